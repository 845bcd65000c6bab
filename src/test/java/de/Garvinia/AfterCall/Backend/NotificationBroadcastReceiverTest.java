/*
 * Robolectric tests of reminder notifications. A reminder dialog saves an alarm and the test fires
 * it; the receiver then posts one notification. Its text is the typed message, or a call-back hint
 * with the name when the message is empty, and tapping it calls the number. A broadcast sent
 * straight to the receiver without a number gives a tap intent with no action and no data.
 */
package de.Garvinia.AfterCall.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import de.Garvinia.AfterCall.PhoneStart;
import de.Garvinia.AfterCall.R;
import de.Garvinia.Tools.MyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

    /**
     * Robolectric's application, whose alarm and notification shadows the helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves a reminder with the typed message, fires its alarm and returns the notification. */
    private Notification remind(String typed) {
        // A plain Activity is enough to host the dialog MyDialog builds.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new MyDialog().createReminderDialog(activity, "Erika", PhoneStart.NUMBER);
        ((EditText) dialog.findViewById(R.id.reminder_editMsg)).setText(typed);
        // Saving schedules the alarm; fireAlarm then sends its pending broadcast to the receiver.
        dialog.findViewById(R.id.dialog_reminder_bSave).performClick();
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        return onlyNotification();
    }

    private Notification onlyNotification() {
        // Idles the main looper so the broadcast is delivered before notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must exist, so a second post fails this check.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static Intent tapIntent(Notification notification) {
        // contentIntent is a PendingIntent; the shadow exposes the intent it wraps.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void firedReminderPostsNotificationThatCallsBack() {
        Notification notification = remind("Ask about the offer");
        assertEquals("After Call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ask about the offer",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Intent.ACTION_CALL, tapIntent(notification).getAction());
        assertEquals("tel:" + PhoneStart.NUMBER, tapIntent(notification).getDataString());
    }

    @Test
    public void reminderWithoutTextShowsHintWithName() {
        // An empty message falls back to the hint text the dialog also shows.
        Notification notification = remind("");
        assertEquals("Call Erika back",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void broadcastWithoutNumberOffersNoCall() {
        // Only the msg extra is set, with no number.
        app.sendBroadcast(new Intent(app, NotificationBroadcastReceiver.class).putExtra("msg", "x"));
        Intent tap = tapIntent(onlyNotification());
        assertNull(tap.getAction());
        assertNull(tap.getData());
    }
}
