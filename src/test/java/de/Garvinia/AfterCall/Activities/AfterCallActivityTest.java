package de.Garvinia.AfterCall.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.Garvinia.AfterCall.PhoneStart;
import de.Garvinia.AfterCall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AfterCallActivityTest {

    private static final String NUMBER = PhoneStart.NUMBER;

    private static ActivityController<AfterCallActivity> open() {
        return Robolectric.buildActivity(AfterCallActivity.class).setup();
    }

    private static void waitForScreen() {
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    }

    private static String text(AfterCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Minutes from the start to the end of a time range "HH:mm-HH:mm". */
    private static int rangeMinutes(String range) {
        String[] t = range.split("[-:]");
        int start = Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
        return (Integer.parseInt(t[2]) * 60 + Integer.parseInt(t[3]) - start + 1440) % 1440;
    }

    private static ActivityController<AfterCallActivity> openWithCall(String cachedName,
            int duration) {
        PhoneStart.registerProviders();
        PhoneStart.registerBilling();
        PhoneStart.putCall(NUMBER, cachedName, duration, System.currentTimeMillis());
        ActivityController<AfterCallActivity> controller = open();
        waitForScreen();
        return controller;
    }

    @Test
    public void showsNewestCallWithContactPhoto() {
        PhoneStart.registerProviders();
        PhoneStart.registerBilling();
        PhoneStart.putContact(7, "Erika", NUMBER, 40, 30);
        long now = System.currentTimeMillis();
        PhoneStart.putCall("0409999", "Older", 10, now - 60000);
        PhoneStart.putCall(NUMBER, "Erika", 95, now);
        AfterCallActivity screen = open().get();
        assertEquals(View.GONE, screen.findViewById(R.id.main_layoutMain).getVisibility());
        waitForScreen();

        assertEquals("Erika", text(screen, R.id.main_txtName));
        assertEquals(NUMBER, text(screen, R.id.main_txtNummber));
        assertEquals("01:35", text(screen, R.id.main_txtDuration));
        assertEquals(1, rangeMinutes(text(screen, R.id.main_txtTimerange)));
        Bitmap photo = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.main_ivProfile))
                .getDrawable()).getBitmap();
        assertEquals(40, photo.getWidth());
        assertEquals(30, photo.getHeight());
        assertEquals(View.GONE, screen.findViewById(R.id.main_progressWait).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_layoutMain).getVisibility());
    }

    @Test
    public void callOfAnHourShowsHoursInDurationAndRange() {
        AfterCallActivity screen = openWithCall("Erika", 3725).get();
        assertEquals("01:02:05", text(screen, R.id.main_txtDuration));
        assertEquals(62, rangeMinutes(text(screen, R.id.main_txtTimerange)));
    }

    @Test
    public void unknownCallerKeepsPlaceholderPhoto() {
        PhoneStart.registerProviders();
        PhoneStart.registerBilling();
        PhoneStart.putCall(NUMBER, null, 5, System.currentTimeMillis());
        AfterCallActivity screen = open().get();
        Drawable placeholder = ((ImageView) screen.findViewById(R.id.main_ivProfile)).getDrawable();
        waitForScreen();
        assertEquals("Unknown caller", text(screen, R.id.main_txtName));
        assertSame(placeholder,
                ((ImageView) screen.findViewById(R.id.main_ivProfile)).getDrawable());
    }

    @Test
    public void withoutCallLogToastsAndLeavesProgressView() {
        PhoneStart.registerBilling();
        AfterCallActivity screen = open().get();
        waitForScreen();
        assertEquals("Error retrieving call log.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.main_progressWait).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_layoutMain).getVisibility());
    }

    private static Intent click(AfterCallActivity screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void buttonsStartTheirIntents() {
        AfterCallActivity screen = openWithCall("Erika", 95).get();

        Intent message = click(screen, R.id.main_bMessage);
        assertEquals(Intent.ACTION_SENDTO, message.getAction());
        assertEquals("smsto:" + NUMBER, message.getDataString());
        Intent call = click(screen, R.id.main_bCall);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + NUMBER, call.getDataString());
        assertEquals(Intent.ACTION_DIAL, click(screen, R.id.main_bNewCall).getAction());

        long before = System.currentTimeMillis();
        Intent termin = click(screen, R.id.main_bTermin);
        assertEquals(Intent.ACTION_EDIT, termin.getAction());
        assertEquals("vnd.android.cursor.item/event", termin.getType());
        assertEquals("Call Erika", termin.getStringExtra("title"));
        long begin = termin.getLongExtra("beginTime", 0);
        assertTrue(begin >= before && begin <= System.currentTimeMillis());

        Intent edit = click(screen, R.id.main_ivEditContact);
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", edit.getAction());
        assertEquals("tel:" + NUMBER, edit.getDataString());
    }

    @Test
    public void appointmentWithoutCalendarAppToasts() {
        AfterCallActivity screen = openWithCall("Erika", 95).get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.main_bTermin).performClick();
        assertEquals("No Calender App found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsScreenAwakeAboveKeyguardWhileShown() {
        ActivityController<AfterCallActivity> controller = openWithCall("Erika", 95);
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = keyguard.newKeyguardLock("test");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(shadowOf(lock).isEnabled());
        assertTrue(wakeLock.isHeld());

        controller.pause();
        assertTrue(shadowOf(lock).isEnabled());
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertTrue(wakeLock.isHeld());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(wakeLock.isHeld());
    }
}
