/*
 * Stand-in for Google Analytics, which is not part of this project: the screen that would be
 * sent is logged.
 */
package com.alsalin.games.worldship;

import android.util.Log;

public class GoogleAnalyzer {

    public static void sendScreenTracker(String screenName) {
        Log.d("GoogleAnalyzer", "screen " + screenName);
    }
}
