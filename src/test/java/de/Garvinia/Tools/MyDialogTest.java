/*
 * Robolectric tests of the dialogs MyDialog builds. The reminder dialog is opened from the
 * after-call screen or on its own; it presets the current time in a 24-hour picker and saves an
 * RTC wakeup alarm at the picked time's next occurrence. Cancelling it schedules nothing. The
 * message-type dialog starts an SMS view intent or a plain-text send intent to the package it
 * names, and toasts when no app handles SMS. When the email address is empty, it relabels the
 * email button, which then only closes the dialog.
 */
package de.Garvinia.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import de.Garvinia.AfterCall.Activities.AfterCallActivity;
import de.Garvinia.AfterCall.PhoneStart;
import de.Garvinia.AfterCall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyDialogTest {

    private static final String NUMBER = PhoneStart.NUMBER;

    private static ShadowAlarmManager alarms() {
        // Alarm shadow shared across tests through the Robolectric application.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
    }

    /** Picks hour:minute in the reminder dialog, saves, and checks the alarm is their next occurrence. */
    private static void saveAndCheckAlarm(Dialog dialog, long opening, int hour, int minute) {
        TimePicker picker = dialog.findViewById(R.id.reminder_timepicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.findViewById(R.id.dialog_reminder_bSave).performClick();

        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike peek.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Hour and minute are read in the local time zone, as the picker uses.
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // Bounds leave a minute of slack before opening and allow at most a day after it; e.g.
        // opening at 10:30:40 and picking 00:00 gives the next midnight, 13 h 29 min 20 s later.
        assertTrue(alarm.triggerAtTime > opening - 60000);
        assertTrue(alarm.triggerAtTime <= opening + TimeUnit.DAYS.toMillis(1));
        // Saving also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    private static Dialog reminderDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new MyDialog().createReminderDialog(activity, "Erika", NUMBER);
        // Shown, so the checks after a button click can test isShowing.
        dialog.show();
        return dialog;
    }

    @Test
    public void reminderButtonOpensDialogThatSchedulesAlarm() {
        PhoneStart.registerProviders();
        PhoneStart.registerBilling();
        PhoneStart.putCall(NUMBER, "Erika", 95, System.currentTimeMillis());
        AfterCallActivity screen = Robolectric.buildActivity(AfterCallActivity.class).setup().get();
        // The same 700 ms of looper time the other tests wait for the screen to load.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Calendar opening = Calendar.getInstance();
        screen.findViewById(R.id.main_bReminder).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.reminder_timepicker);
        assertTrue(picker.is24HourView());
        assertEquals(opening.get(Calendar.HOUR_OF_DAY), (int) picker.getCurrentHour());
        assertEquals(opening.get(Calendar.MINUTE), (int) picker.getCurrentMinute());
        assertEquals("Call Erika back",
                ((EditText) dialog.findViewById(R.id.reminder_editMsg)).getHint().toString());
        // One hour ahead of opening; at 23:xx, (23 + 1) % 24 wraps to 0 and the alarm lands on the
        // next day, still within the one-day bound.
        saveAndCheckAlarm(dialog, opening.getTimeInMillis(),
                (opening.get(Calendar.HOUR_OF_DAY) + 1) % 24, opening.get(Calendar.MINUTE));
    }

    @Test
    public void reminderEarlierThanOpeningMovesToNextDay() {
        long opening = System.currentTimeMillis();
        Dialog dialog = reminderDialog();
        // Midnight is already past at almost any opening time, so the alarm moves to the next
        // day's 00:00.
        saveAndCheckAlarm(dialog, opening, 0, 0);
    }

    @Test
    public void reminderCancelSchedulesNothing() {
        Dialog dialog = reminderDialog();
        dialog.findViewById(R.id.dialog_reminder_bCancel).performClick();
        assertFalse(dialog.isShowing());
        // peek returns null when nothing was scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    private static Dialog messageTypeDialog(Activity activity, String email) {
        Dialog dialog = new MyDialog().createMessageTypeDialog(activity, NUMBER, email);
        dialog.show();
        return dialog;
    }

    @Test
    public void messageTypeDialogStartsSmsAndWhatsApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = messageTypeDialog(activity, "erika@example.org");
        // This button sends plain text to the package set on the intent, with the number in the
        // address extra.
        dialog.findViewById(R.id.dialog_messagetype_bWhatsApp).performClick();
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsApp.getAction());
        assertEquals("text/plain", whatsApp.getType());
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(NUMBER, whatsApp.getStringExtra("address"));

        // A new dialog is opened for the SMS button.
        dialog = messageTypeDialog(activity, "erika@example.org");
        dialog.findViewById(R.id.dialog_messagetype_bSMS).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(NUMBER, sms.getStringExtra("address"));
        // After starting the SMS intent, the dialog closes.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageTypeSmsWithoutAppToastsAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = messageTypeDialog(activity, "erika@example.org");
        // From here on, an intent that no activity resolves throws on start, so the SMS button
        // finds no app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.dialog_messagetype_bSMS).performClick();
        assertEquals("No App found to handle this request. Please install a SMS app.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageTypeEmptyEmailRelabelsButtonThatCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = messageTypeDialog(activity, "");
        Button email = dialog.findViewById(R.id.dialog_messagetype_bEmail);
        // An empty address replaces the email label with "No email address".
        assertEquals("No email address", email.getText().toString());
        email.performClick();
        assertFalse(dialog.isShowing());
        // Clicking only dismisses the dialog; no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
