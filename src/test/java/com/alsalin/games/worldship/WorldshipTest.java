/*
 * Tests the Worldship activity's Java side in Robolectric: its layers and wake lock, the resume
 * call into Lua, values given to Lua, the browser, web and card pages, video playback and the back
 * key. It also holds logged and luaCalls, which GooglePlayHelperTest imports to see what was
 * logged and sent to Lua. Each test builds a fresh activity with setup(), but static fields of
 * Worldship such as isVideoBack live on across tests, so launch resets that one first.
 */
package com.alsalin.games.worldship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WorldshipTest {

    private ActivityController<Worldship> controller;
    private Worldship activity;

    /**
     * Collects all messages logged under tag, in order, from Robolectric's captured log; the list
     * is empty when none were logged.
     */
    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What the game sent to Lua, read from the engine stand-in's log: the messages starting with prefix. */
    static List<String> luaCalls(String prefix) {
        // For the prefix "callLuaFunctionWithString 11 ", the line "callLuaFunctionWithString 11
        // x" yields "x", while a line for id 110 fails to match because the prefix ends in a
        // space. Prefixes without that space also match longer names.
        List<String> calls = new ArrayList<String>();
        for (String msg : logged("Cocos2dxLuaJavaBridge")) {
            if (msg.startsWith(prefix)) {
                calls.add(msg.substring(prefix.length()));
            }
        }
        return calls;
    }

    @Before
    public void launch() {
        Worldship.isVideoBack = false;
        controller = Robolectric.buildActivity(Worldship.class).setup();
        activity = controller.get();
    }

    @Test
    public void launchShowsTheEngineAndWebLayersAndReportsTheStartScreen() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view sits in the frame layout that the engine activity set as content, which is
        // why the check goes two parents up.
        assertSame(content, activity.mGLSurfaceView.getParent().getParent());
        assertSame(content, Worldship.m_webLayout.getParent());
        assertSame(content, Worldship.m_myCardLayout.getParent());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        assertEquals("Worldship", Worldship.getApplicationName());
        // The package name reported differs from these classes' Java package.
        assertEquals("com.bse.bigshop", Worldship.getWorldShipPackageName());
        assertTrue(logged("GoogleAnalyzer").contains("screen Start"));
        assertTrue(logged("NicePlayHelper").contains("init Worldship"));
    }

    @Test
    public void pauseReleasesTheWakeLockAndResumeTellsLuaOnlyAfterSetLuaInit() {
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Resume sends gameOnResume to Lua only after setLuaInit. Before that, pause and resume
        // still move the wake lock but send nothing.
        assertEquals(0, luaCalls("callLuaGlobalFunctionWithString gameOnResume").size());

        Worldship.setLuaInit();
        controller.pause().resume();
        assertEquals(1, luaCalls("callLuaGlobalFunctionWithString gameOnResume").size());
    }

    @Test
    public void factsForLua() {
        String uuid = Worldship.getUUID();
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // Expects a random UUID in lower-case standard form, different on each call.
        assertNotEquals(uuid, Worldship.getUUID());
        assertEquals(Build.MODEL, Worldship.getDeviceName());
    }

    @Test
    public void turnToPageOpensTheBrowser() {
        Worldship.turnToPage("http://example.com/news");

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/news", browser.getDataString());
    }

    @Test
    public void webViewAndHelpViewOpenOverTheGameAndClose() {
        Worldship.openWebview("http://example.com/notice");
        ShadowWebView page = shadowOf(Worldship.m_webView);
        assertSame(Worldship.m_webLayout, Worldship.m_webView.getParent().getParent());
        assertEquals("http://example.com/notice", page.getLastLoadedUrl());

        // A link stays in the page, a tel: link goes nowhere, and a finished page hides "Loading..".
        page.getWebViewClient().shouldOverrideUrlLoading(Worldship.m_webView, "tel:123");
        assertEquals("http://example.com/notice", page.getLastLoadedUrl());
        page.getWebViewClient().shouldOverrideUrlLoading(Worldship.m_webView, "http://example.com/next");
        assertEquals("http://example.com/next", page.getLastLoadedUrl());
        // The loading dialog stays up after a link loads in the page, until onPageFinished.
        assertTrue(Worldship.m_dialog.isShowing());
        page.getWebViewClient().onPageFinished(Worldship.m_webView, "http://example.com/next");
        assertFalse(Worldship.m_dialog.isShowing());

        // Removing empties the layer, so the help view then gets the same layer.
        Worldship.removeWebView();
        assertEquals(0, Worldship.m_webLayout.getChildCount());

        Worldship.openHelpView("http://example.com/help");
        assertSame(Worldship.m_webLayout, Worldship.m_webView.getParent().getParent());
        assertEquals("http://example.com/help", shadowOf(Worldship.m_webView).getLastLoadedUrl());
        Worldship.removeWebView();
        assertEquals(0, Worldship.m_webLayout.getChildCount());
    }

    @Test
    public void myCardPageOpensOverTheGameAndCloses() {
        Worldship.openMyCardWebview("http://example.com/mycard");
        // Like the web view, the card page is nested one layout below its layer.
        assertSame(Worldship.m_myCardLayout, Worldship.m_myCardWebView.getParent().getParent());
        assertEquals("http://example.com/mycard", shadowOf(Worldship.m_myCardWebView).getLastLoadedUrl());

        Worldship.removeMyCardWebView();
        assertEquals(0, Worldship.m_myCardLayout.getChildCount());
    }

    @Test
    public void videoPlaysWithASkipButtonAndTellsLuaOnceWhenItComesBack() {
        Worldship.playVideo4Android("file:///sdcard/intro.mp4", "Skip");

        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 belongs to the video, and the skip text travels as an extra.
        assertEquals(1, started.requestCode);
        assertEquals(VideoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Skip", started.intent.getStringExtra("skip"));

        // The recorded intent is replayed into a real VideoActivity, since Robolectric only
        // records the start.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        VideoView player = (VideoView) layout.getChildAt(0);
        assertEquals("file:///sdcard/intro.mp4", shadowOf(player).getVideoURIString());
        View skip = layout.getChildAt(1);
        assertTrue(((ImageView) skip).getDrawable() != null);
        // The skip button is the layout's second child; one click finishes the activity, and a
        // second click after that must not throw.
        skip.performClick();
        assertTrue(video.isFinishing());
        skip.performClick();

        // The result alone sends nothing; movieCallBack goes to Lua on the next resume and not on
        // later ones.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertEquals(1, luaCalls("callLuaGlobalFunctionWithString movieCallBack").size());
        controller.pause().resume();
        assertEquals(1, luaCalls("callLuaGlobalFunctionWithString movieCallBack").size());
    }

    @Test
    public void backKeyDoesNotCloseTheGame() {
        // Both the down and the up event are dispatched, as a real key press would produce.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }
}
