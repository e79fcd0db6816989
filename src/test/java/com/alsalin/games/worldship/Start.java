/*
 * Starts the game once and checks nothing. main runs the single test under JUnit and exits with 0
 * on success or 1 on failure, and the test prints every captured log line as tag: message.
 */
package com.alsalin.games.worldship;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game in its host, Robolectric: Worldship is created, started and resumed, and what
 * it logged is printed. Run by mvn -q test-compile exec:exec.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // There is no visible() step, unlike setup(), so the activity is resumed but never made
        // visible.
        Robolectric.buildActivity(Worldship.class).create().start().resume();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
