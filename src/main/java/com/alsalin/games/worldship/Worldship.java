/*
 * Hosts the Cocos2d-x game surface and gives static helpers that reach the running activity
 * through the static instance set in onCreate, so none of them may run before onCreate. Between
 * onPause and onResume it releases and then reacquires a screen-bright wake lock. Web pages are
 * shown as WebViews inside two overlay FrameLayouts added in onCreate, sized from a 1136x640
 * design layout via m_scaleX and m_scaleY. Local notifications are scheduled as AlarmManager
 * broadcasts. Video results come back through onActivityResult, and onResume then reports them to
 * the Lua function movieCallBack.
 */
package com.alsalin.games.worldship;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bse.bigshop.R;

import java.util.Calendar;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Worldship extends Cocos2dxActivity {

    /**
     * Set in onCreate and cleared by restart; every static helper dereferences it without a null
     * check except setLuaInit.
     */
    public static Worldship instance = null;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Becomes true when the video activity returns (request code 1) or when playback is skipped on
     * old SDKs; with isInit it makes onResume fire movieCallBack at most once per activity.
     */
    public static Boolean isVideoBack = false;
    private Boolean isInit = false;
    /**
     * Stays false until setLuaInit runs, so onResume does not call gameOnResume before that.
     */
    private Boolean luaInit = false;
    /**
     * openWebview and openHelpView both overwrite these same fields, so removeWebView removes
     * whichever page was opened last.
     */
    public static WebView m_webView = null;
    public static ProgressDialog m_dialog = null;
    public static FrameLayout m_webLayout = null;
    public static LinearLayout m_topLayout = null;
    public static FrameLayout.LayoutParams m_lytp = null;
    public static String m_urlStr;

    public static WebView m_myCardWebView = null;
    public static FrameLayout m_myCardLayout = null;
    public static LinearLayout m_myCardTopLayout = null;
    public static FrameLayout.LayoutParams m_myCardParams = null;
    public static Button m_myCardButton = null;

    /**
     * Screen pixels per design unit; on a 1920x1080 display m_scaleX is 1920/1136, about 1.69, and
     * m_scaleY is 1080/640, about 1.69.
     */
    public static float m_scaleX;
    public static float m_scaleY;

    /**
     * Assigned in onCreate and used by send and cancel, which therefore need onCreate to have run.
     */
    private static NotificationManager nm;
    private static AlarmManager am;
    public static String app_name;
    private static String package_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because getApplicationName below and every static helper read instance.
        instance = this;

        //渠道相关
        NicePlayHelper.init(this, savedInstanceState);

        // 保持屏幕常亮
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the display on at full brightness while held; onPause
        // releases it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                this.getClass().getCanonicalName());
        mWakeLock.acquire();

        m_webLayout = new FrameLayout(this);
        // This 100x100 size lasts only until openWebview or openHelpView writes size and margins
        // into this same params object.
        m_lytp = new FrameLayout.LayoutParams(100, 100);
        m_lytp.gravity = Gravity.CENTER;
        this.addContentView(m_webLayout, m_lytp);

        m_myCardLayout = new FrameLayout(this);
        // Likewise 960x480 only until openMyCardWebview rewrites these params.
        m_myCardParams = new FrameLayout.LayoutParams(960, 480);
        m_myCardParams.gravity = Gravity.CENTER;
        this.addContentView(m_myCardLayout, m_myCardParams);

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        float screenW = d.getWidth();
        float screenH = d.getHeight();

        // Dividing by the 1136x640 design size lets later code turn design units into pixels by
        // multiplying.
        m_scaleX = screenW / 1136f;
        m_scaleY = screenH / 640f;

        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any of this app's notifications still showing when the activity is created.
        nm.cancelAll();

        am = (AlarmManager) getSystemService(ALARM_SERVICE);

        app_name = getApplicationName();
        package_name = this.getPackageName();
    }

    @Override
    public void onPause() {
        super.onPause();
        NicePlayHelper.onPause();
        // Nulling the field is what tells onResume to build and acquire a new lock, so each
        // pause/resume pair holds at most one lock.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NicePlayHelper.onResume();
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    this.getClass().getCanonicalName());
            mWakeLock.acquire();
        }
        onWindowFocusChanged(true);
        // onActivityResult runs before onResume when the video activity returns, so isVideoBack is
        // already set here; isInit keeps the callback from repeating on later resumes.
        if(isVideoBack && !isInit){
            isInit = true;
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("movieCallBack", "1");
        }

        if(luaInit) {
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gameOnResume", "1");
        }

        Log.d("onResume", "onResume over");
    }

    /**
     * 返回游戏客户端的包名
     * @return 包名，未初始化时为空串
     */
    public static String getWorldShipPackageName() {
        // package_name stays null until onCreate has run.
        if(package_name == null) {
            return "";
        }
        else {
            return package_name;
        }
    }

    /**
     * 返回游戏客户端的名称
     * @return 应用名称
     */
    public static String getApplicationName() {
        // labelRes is the resource id of the application label, which getString resolves to the
        // display name.
        ApplicationInfo applicationInfo = instance.getApplicationContext().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return instance.getApplicationContext().getString(stringId);
    }

    /**
     * 初始化Google Play相关支持
     * @param serverid 服务器ID
     * @param func 支付成功回调
     * @param showfunc 显示加载回调
     * @param hidefunc 隐藏加载回调
     */
    public static void initGooglePlay(String serverid, int func, int showfunc, int hidefunc) {
        // Stores the server id on the helper before the start event is logged and billing is set
        // up with the public key from resources; the three ints are passed through unchanged.
        NicePlayHelper.sRegionId = serverid;
        Log.d("Worldship", "initGooglePlay serverid=" + serverid);
        NicePlayHelper.LogEvent_GameStart();
        GooglePlayHelper.initWithKey(instance, instance.getString(R.string.base64_encoded_public_key),
                func, showfunc, hidefunc);
    }

    /**
     * 生成随机UUID
     * @return UUID字串
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 返回机型名称
     * @return 机型名字串
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * 跳转到指定url
     * @param url 跳转地址
     */
    public static void turnToPage(final String url) {
        // The view intent hands the URL to whichever app handles its scheme; runOnUiThread makes
        // it safe to call from any thread.
        m_urlStr = url;
        instance.runOnUiThread(new Runnable() {
            public void run() {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                instance.startActivity(it);
            }
        });
    }

    /**
     * 打开MyCard页面
     * @param url 打开的http地址
     */
    public static void openMyCardWebview(final String url) {
        m_urlStr = url;

        instance.runOnUiThread(new Runnable() {
            public void run() {
                // These write into the params m_myCardLayout was added with, so the container is
                // laid out with the new size; with both scales 1.5 it becomes 1305x708 pixels with
                // a 3-pixel top margin.
                m_myCardParams.leftMargin = 0;
                m_myCardParams.topMargin  = (int) (2 * m_scaleY);
                m_myCardParams.width  = (int) (870 * m_scaleX);
                m_myCardParams.height = (int) (472 * m_scaleY);

                m_myCardWebView = new WebView(instance);
                m_myCardWebView.getSettings().setJavaScriptEnabled(true);
                m_myCardWebView.getSettings().setSupportZoom(true);
                m_myCardWebView.getSettings().setBuiltInZoomControls(true);
                m_myCardWebView.setBackgroundColor(Color.TRANSPARENT);
                m_myCardWebView.clearCache(true);
                m_myCardWebView.loadUrl(url);
                // The dialog stays up until onPageFinished dismisses it; m_dialog is shared by all
                // three openers and holds the latest one.
                m_dialog = ProgressDialog.show(instance, null, "Loading..");
                m_myCardWebView.requestFocus();
                m_myCardWebView.setWebViewClient(new WebViewClient() {

                    public void onPageFinished(WebView view, String url) {
                        m_dialog.dismiss();
                    }

                    // Returning true for every URL keeps navigation out of the system's hands:
                    // ordinary links reload in this WebView, and URLs containing "tel:" are simply
                    // not loaded.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //对特殊字符进行处理
                        if(url.indexOf("tel:") < 0) {
                            view.loadUrl(url);
                        }
                        //返回true代表WebView处理URL请求；返回false处理请求交给Android系统处理
                        return true;
                    }
                });

                // The vertical wrapper holds the WebView and is the view removeMyCardWebView takes
                // back out of m_myCardLayout.
                m_myCardTopLayout = new LinearLayout(instance);
                m_myCardTopLayout.setOrientation(LinearLayout.VERTICAL);
                m_myCardTopLayout.addView(m_myCardWebView);
                m_myCardLayout.addView(m_myCardTopLayout);
            }
        });
    }

    /**
     * 打开页面显示
     * @param url 页面地址
     */
    public static void openWebview(final String url) {
        m_urlStr = url;

        instance.runOnUiThread(new Runnable() {
            public void run() {
                m_lytp.leftMargin = 0;
                // The negative margin lifts the page slightly; with m_scaleX 1.5 the box is 1068
                // pixels wide.
                m_lytp.topMargin  = (int) (-5* m_scaleY);
                m_lytp.width  = (int) (712 * m_scaleX);
                m_lytp.height = (int) (472 * m_scaleY);

                m_webView = new WebView(instance);
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setSupportZoom(true);
                m_webView.getSettings().setBuiltInZoomControls(true);
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                m_webView.clearCache(true);
                // setInitialScale takes a percentage, so m_scaleX 1.5 gives 150 and page content
                // grows with screen width.
                m_webView.setInitialScale((int) (100 * m_scaleX));
                m_webView.loadUrl(url);
                m_dialog = ProgressDialog.show(instance, null, "Loading..");
                m_webView.requestFocus();
                m_webView.setWebViewClient(new WebViewClient() {

                    public void onPageFinished(WebView view, String url) {
                        m_dialog.dismiss();
                    }

                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //对特殊字符进行处理
                        if(url.indexOf("tel:") < 0) {
                            view.loadUrl(url);
                        }
                        //返回true代表WebView处理URL请求；返回false处理请求交给Android系统处理
                        return true;
                    }
                });

                m_topLayout = new LinearLayout(instance);
                m_topLayout.setOrientation(LinearLayout.VERTICAL);
                m_topLayout.addView(m_webView);
                m_webLayout.addView(m_topLayout);
            }
        });
    }

    /**
     * 打开游戏指导页面
     * @param url 页面地址
     */
    public static void openHelpView(final String url) {
        m_urlStr = url;

        instance.runOnUiThread(new Runnable() {
            public void run() {
                // Same flow as openWebview, but in a wider 870-unit box with no initial scale.
                m_lytp.leftMargin = 0;
                m_lytp.topMargin  = (int) (2 * m_scaleY);
                m_lytp.width  = (int) (870 * m_scaleX);
                m_lytp.height = (int) (472 * m_scaleY);

                m_webView = new WebView(instance);
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setSupportZoom(true);
                m_webView.getSettings().setBuiltInZoomControls(true);
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                m_webView.clearCache(true);
                m_webView.loadUrl(url);
                m_dialog = ProgressDialog.show(instance, null, "Loading..");
                m_webView.requestFocus();
                m_webView.setWebViewClient(new WebViewClient() {

                    public void onPageFinished(WebView view, String url) {
                        m_dialog.dismiss();
                    }

                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //对特殊字符进行处理
                        if(url.indexOf("tel:") < 0) {
                            view.loadUrl(url);
                        }
                        //返回true代表WebView处理URL请求；返回false处理请求交给Android系统处理
                        return true;
                    }
                });

                m_topLayout = new LinearLayout(instance);
                m_topLayout.setOrientation(LinearLayout.VERTICAL);
                m_topLayout.addView(m_webView);
                m_webLayout.addView(m_topLayout);
            }
        });
    }

    /**
     * 移除页面显示
     */
    public static void removeWebView() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                // The game view takes input focus back from the WebView before the WebView goes.
                Worldship.getGLSurfaceView().requestFocus();
                if (m_topLayout != null) {
                    // The wrapper is detached from the container first; then the WebView is
                    // detached from the wrapper and destroyed. The fields still point at these
                    // views afterwards.
                    m_webLayout.removeView(m_topLayout);
                    m_topLayout.destroyDrawingCache();
                }
                if (m_webView != null) {
                    m_topLayout.removeView(m_webView);
                    m_webView.destroy();
                }
            }
        });
    }

    /**
     * 移除MyCard页面
     */
    public static void removeMyCardWebView() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                Worldship.getGLSurfaceView().requestFocus();
                if (m_myCardTopLayout != null) {
                    m_myCardLayout.removeView(m_myCardTopLayout);
                    m_myCardTopLayout.destroyDrawingCache();
                }
                if (m_myCardWebView != null) {
                    m_myCardTopLayout.removeView(m_myCardWebView);
                    m_myCardWebView.destroy();
                }
            }
        });
    }

    /**
     * 播放视频
     * @param url 视频地址
     * @param skipName 跳过按钮显示名称
     */
    public static void playVideo4Android(String url, String skipName) {
        // ICE_CREAM_SANDWICH is API 14. On older devices the video is skipped: the flags are set
        // as if it had returned and movieCallBack fires at once, while isInit keeps onResume from
        // firing it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent intent = new Intent(Worldship.instance,
                    VideoActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("skip", skipName);

            // Request code 1 is the value onActivityResult checks to set isVideoBack.
            Worldship.instance.startActivityForResult(intent, 1);
        } else {
            isVideoBack = true;
            Worldship.instance.isInit = true;
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("movieCallBack", "1");
        }
    }

    /**
     * 游戏重启
     */
    public static void restart() {
        // A broadcast to RestartReceiver is scheduled 100 ms ahead on the system AlarmManager,
        // which outlives this process, and then System.exit ends the process.
        Intent in = new Intent(instance, RestartReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(instance, 0, in, 0);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.MILLISECOND, 100);

        AlarmManager am = (AlarmManager) instance.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
        instance = null;
        System.exit(0);
    }

    /**
     * lua环境初始化完成后调用
     */
    public static void setLuaInit() {
        // The null check lets the call do nothing after restart has cleared instance.
        if(instance != null) {
            //需要将标识对应修改为true，确保onResume调用时可以一次
            instance.luaInit = true;
        }
    }

    private static boolean detectOpenGLES20() {
        ActivityManager am =
                (ActivityManager)instance.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        if (info.reqGlEsVersion >= 0x20000)
            return true;
        else
            return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // 视频播放页面返回时调用，用于标示完成回调
        super.onActivityResult(requestCode, resultCode, data);
        // Only the flag is set here; the onResume that follows sends movieCallBack.
        if (requestCode == 1) {
            isVideoBack = true;
        } else if (requestCode == NicePlayHelper.AUTH_REQUEST) {
            NicePlayHelper.OnActivityResult(requestCode, resultCode, data);
        }
        // 渠道相关
        NicePlayHelper.onActivityResult(this, requestCode, resultCode, data);
    }


    // 渠道相关
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 渠道相关接口
        NicePlayHelper.onSaveInstanceState(outState);
    }

    /**
     * 统计相关函数
     */
    @Override
    protected void onStart(){
        super.onStart();
        // Sends a screen-view hit, named by a string resource, each time the activity starts.
        GoogleAnalyzer.sendScreenTracker(getString(R.string.app_view_start));
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * 重写返回键,当点击手机返回键时,不销毁activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {  
        // For the back key, returning false without calling super.onKeyDown means the default back
        // handling never starts, so the activity stays open.
        switch(keyCode)  
        {  
        case KeyEvent.KEYCODE_BACK:  
        return false;  
        }  
        return super.onKeyDown(keyCode, event);  
    }

    /**
     * 推送通知
     * @param message 消息内容
     * @param id 通知id(id/1000 == 1 按整点通知, id/1000 == 2 按指定时分通知, 其他按间隔时间通知)
     * @param delay 间隔时间(秒)
     * @param hour 时间(小时)
     * @param min 时间(分) id/1000 == 2时有效
     */
    public static void send(String message, int id, int delay, int hour, int min) {
        // The broadcast carries the message, the id and the icon resource id as strings, plus the
        // app and package names, for the receiver registered for this action.
        Intent in = new Intent("TUISONG");
        in.putExtra("msg", message);

        String str_id = String.valueOf(id);
        in.putExtra("id", str_id);

        in.putExtra("app_name", app_name);
        in.putExtra("package_name", package_name);

        int icon = R.drawable.icon;
        in.putExtra("icon", String.valueOf(icon));

        // Integer division picks the mode: 1005 gives 1 (hour:00 today), 2030 gives 2 (hour:min
        // today), and 500 or 3001 give 0 or 3, which fall through to the delay branch.
        if (id / 1000 == 1) {
            // Extras are ignored when PendingIntents are matched, so the id is the request code:
            // each id keeps its own alarm, and sending an id again replaces that id's alarm.
            PendingIntent pi = PendingIntent.getBroadcast(instance, id, in,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // A time that has already passed today is dropped, not moved to tomorrow; hour 8 sent
            // at 09:30 schedules nothing.
            if (System.currentTimeMillis() <= c.getTimeInMillis()) {
                am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
            }
        } else if (id / 1000 == 2) {
            PendingIntent pi = PendingIntent.getBroadcast(instance, id, in,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.MINUTE, min);

            if (System.currentTimeMillis() <= c.getTimeInMillis()) {
                am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
            }
        } else {
            PendingIntent pi = PendingIntent.getBroadcast(instance, id, in,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // delay is in seconds from now; 3600 fires one hour later.
            c.add(Calendar.SECOND, delay);
            am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
        }
    }

    /**
     * 取消通知
     * @param id 通知id
     */
    public static void cancel(int id) {
        // Only removes a notification already shown with this id; an alarm still pending from send
        // is not cancelled.
        nm.cancel(id);
    }

    static {
        // Loads the native game library when the class loads, before any activity instance exists;
        // if it is missing, class loading fails.
        System.loadLibrary("game");
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests RGB565 color with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        mGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return mGLSurfaceView;
    }

    public static Cocos2dxGLSurfaceView getGLSurfaceView() {
        // Returns the view built in onCreateView, so it needs both instance and that call to have
        // run.
        return instance.mGLSurfaceView;
    }

    public Cocos2dxGLSurfaceView mGLSurfaceView;


    public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
        return new LuaGLSurfaceView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helper is torn down after the framework's own onDestroy.
        NicePlayHelper.onDestroy(this);
    }
}
