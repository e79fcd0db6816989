/*
 * Checks Worldship's scheduled notifications through Robolectric's alarm and notification shadows.
 * It covers the time send picks for each kind of id, the alarm's broadcast posting the
 * notification, cancel removing it, and a restart broadcast starting the game again. The default
 * time zone is shifted before each test and restored after, because the expected times depend on
 * it.
 */
package com.alsalin.games.worldship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final TimeZone zone = TimeZone.getDefault();
    private Worldship activity;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        // The local time is made 12:xx, so that 20:00 is still ahead today and 3:00 has passed.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // If UTC is now 5:xx, the zone becomes GMT+07:00, making local time 12:xx; offsets run
        // from +12 down to -11 as the UTC hour goes from 0 to 23.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        activity = Robolectric.buildActivity(Worldship.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Returns today at hour:min:00.000 in the shifted zone, the exact instant expected for a
     * same-day alarm.
     */
    private static long today(int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void sendSchedulesByHourByHourAndMinuteOrAfterTheDelay() {
        Worldship.send("m", 1005, 60, 20, 30);
        Worldship.send("m", 2030, 60, 20, 30);
        // Id 1005 given hour 20, minute 30 is set for 20:00, and id 2030 for 20:30, so only the
        // second uses the minute. Each getNextScheduledAlarm call takes one alarm off the list.
        assertEquals(today(20, 0), alarms.getNextScheduledAlarm().triggerAtTime);
        assertEquals(today(20, 30), alarms.getNextScheduledAlarm().triggerAtTime);

        long before = System.currentTimeMillis();
        Worldship.send("m", 42, 3600, 3, 0);
        long at = alarms.getNextScheduledAlarm().triggerAtTime;
        // The delay is in seconds, so 3600 gives one hour, checked to within a second of the time
        // read before the call.
        assertEquals(before + 3600 * 1000, at, 1000);

        alarms.getScheduledAlarms().clear();
        Worldship.send("m", 1005, 60, 3, 0);
        // With the list cleared, 3:00 has already passed at 12:xx, so send sets no alarm rather
        // than one for tomorrow.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theAlarmPostsTheNotificationAndCancelRemovesIt() throws Exception {
        Worldship.send("Your fleet is back", 2030, 0, 20, 30);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Fires the alarm by hand; idling the main looper delivers its broadcast, which posts the
        // notification under id 2030.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(2030);
        assertEquals("Worldship", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your fleet is back", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping launches the package's launch activity, which is Worldship.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Worldship.class.getName(), tapped.getComponent().getClassName());

        Worldship.cancel(2030);
        assertNull(shadowOf(nm).getNotification(2030));
    }

    @Test
    public void restartAlarmStartsTheGameAgain() throws Exception {
        Intent in = new Intent(activity, RestartReceiver.class);
        // Sends RestartReceiver directly the broadcast a restart alarm would send; the started
        // activity is recorded on the application.
        PendingIntent.getBroadcast(activity, 0, in, 0).send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Worldship.class.getName(), started.getComponent().getClassName());
    }
}
