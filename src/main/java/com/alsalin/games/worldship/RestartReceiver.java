/*
 * Relaunches the Worldship activity on any broadcast it gets and ignores the intent's contents.
 */
package com.alsalin.games.worldship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 重启游戏，由restart设置的闹钟触发
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent start = new Intent(context, Worldship.class);
        // This flag is needed to start an activity from a receiver's context, which is not an
        // activity.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
