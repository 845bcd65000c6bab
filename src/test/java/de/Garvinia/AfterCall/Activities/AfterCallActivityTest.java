/*
 * Robolectric tests of the after-call screen. Each test fills the call log and contacts through
 * PhoneStart, builds the activity, and then advances the main looper so the screen's delayed
 * loading finishes before its views are read. The tests cover the newest call's name, number,
 * duration and time range, the contact photo, and the intents behind the action buttons. They also
 * cover how the keyguard and wake lock are handled across pause and resume, and the ad banner with
 * its no-ads purchase, whose result is kept in shared preferences. A billing service is registered
 * before every test so the screen has something to bind to.
 */
package de.Garvinia.AfterCall.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.google.ads.AdView;

import de.Garvinia.AfterCall.PhoneStart;
import de.Garvinia.AfterCall.R;
import de.Garvinia.Tools.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AfterCallActivityTest {

    /**
     * The number PhoneStart inserts, so the tel: and smsto: data of the started intents can be
     * compared with it.
     */
    private static final String NUMBER = PhoneStart.NUMBER;

    /**
     * Billing service registered for the current test; tests compare it with the screen's mService
     * or give it owned items.
     */
    private StoreBillingService billing;

    @Before
    public void registerBilling() {
        // Runs before each test, so each test's screen binds to a newly created service object.
        billing = PhoneStart.registerBilling();
    }

    private static ActivityController<AfterCallActivity> open() {
        // setup() runs create, start and resume, so the screen is shown but work posted with a
        // delay has not run yet.
        return Robolectric.buildActivity(AfterCallActivity.class).setup();
    }

    private static void waitForScreen() {
        // Advances main-looper time by 700 ms so tasks posted with that delay run; until then the
        // main layout stays hidden.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    }

    private static String text(AfterCallActivity screen, int id) {
        // Casts to TextView, so an id that names another kind of view throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Minutes from the start to the end of a time range "HH:mm-HH:mm". */
    private static int rangeMinutes(String range) {
        // Splitting on '-' or ':' yields four numbers, e.g. "23:59-00:01" gives 23, 59, 00, 01.
        String[] t = range.split("[-:]");
        int start = Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
        // Adding 1440 before the modulo keeps the result in 0..1439 across midnight: start 1439,
        // end 1, (1 - 1439 + 1440) % 1440 = 2.
        return (Integer.parseInt(t[2]) * 60 + Integer.parseInt(t[3]) - start + 1440) % 1440;
    }

    private static ActivityController<AfterCallActivity> openWithCall(String cachedName,
            int duration) {
        // Providers must be registered before putCall, which inserts through the content resolver.
        PhoneStart.registerProviders();
        PhoneStart.putCall(NUMBER, cachedName, duration, System.currentTimeMillis());
        ActivityController<AfterCallActivity> controller = open();
        // Waits here, so the returned controller's screen already shows the call.
        waitForScreen();
        return controller;
    }

    @Test
    public void showsNewestCallWithContactPhoto() {
        PhoneStart.registerProviders();
        PhoneStart.putContact(7, "Erika", NUMBER, 40, 30);
        long now = System.currentTimeMillis();
        // An older call to a different number, one minute earlier, so the screen has to pick the
        // latest call by date.
        PhoneStart.putCall("0409999", "Older", 10, now - 60000);
        PhoneStart.putCall(NUMBER, "Erika", 95, now);
        AfterCallActivity screen = open().get();
        // Before the looper advances, the main layout is still hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.main_layoutMain).getVisibility());
        waitForScreen();

        assertEquals("Erika", text(screen, R.id.main_txtName));
        assertEquals(NUMBER, text(screen, R.id.main_txtNummber));
        // 95 seconds shows as minutes and seconds, 01:35.
        assertEquals("01:35", text(screen, R.id.main_txtDuration));
        // For this 95-second call, the shown range spans one minute from start to end.
        assertEquals(1, rangeMinutes(text(screen, R.id.main_txtTimerange)));
        Bitmap photo = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.main_ivProfile))
                .getDrawable()).getBitmap();
        // The photo keeps the contact's 40 x 30 size, which shows it came from the contact and not
        // from the layout.
        assertEquals(40, photo.getWidth());
        assertEquals(30, photo.getHeight());
        assertEquals(View.GONE, screen.findViewById(R.id.main_progressWait).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_layoutMain).getVisibility());
    }

    @Test
    public void callOfAnHourShowsHoursInDurationAndRange() {
        AfterCallActivity screen = openWithCall("Erika", 3725).get();
        // 3725 seconds is 1 h 2 min 5 s, so the duration gains an hours field.
        assertEquals("01:02:05", text(screen, R.id.main_txtDuration));
        // The same call's range spans 62 minutes.
        assertEquals(62, rangeMinutes(text(screen, R.id.main_txtTimerange)));
    }

    @Test
    public void unknownCallerKeepsPlaceholderPhoto() {
        PhoneStart.registerProviders();
        // A null cached name marks a caller with no name; the screen shows "Unknown caller".
        PhoneStart.putCall(NUMBER, null, 5, System.currentTimeMillis());
        AfterCallActivity screen = open().get();
        // Drawable captured before the looper runs, so assertSame shows the load did not replace
        // it.
        Drawable placeholder = ((ImageView) screen.findViewById(R.id.main_ivProfile)).getDrawable();
        waitForScreen();
        assertEquals("Unknown caller", text(screen, R.id.main_txtName));
        assertSame(placeholder,
                ((ImageView) screen.findViewById(R.id.main_ivProfile)).getDrawable());
    }

    @Test
    public void withoutCallLogToastsAndLeavesProgressView() {
        // No providers are registered, so the call log cannot be read; the screen toasts yet still
        // swaps the progress view for the main layout.
        AfterCallActivity screen = open().get();
        waitForScreen();
        assertEquals("Error retrieving call log.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.main_progressWait).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_layoutMain).getVisibility());
    }

    private static Intent click(AfterCallActivity screen, int id) {
        // performClick runs the listener synchronously; the shadow then returns the next started
        // intent, or null if none.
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

        // Clock readings taken around the click bound the begin time the appointment intent
        // carries.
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
        // With activity checking on, startActivity throws for an intent that no activity resolves;
        // no calendar app is registered, so the screen shows its toast.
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
        // While shown, the screen keeps the keyguard disabled and holds the latest wake lock.
        assertFalse(shadowOf(lock).isEnabled());
        assertTrue(wakeLock.isHeld());

        // Pausing re-enables the keyguard at once, but the wake lock is still held after 19 s and
        // released only once 20 s have passed.
        controller.pause();
        assertTrue(shadowOf(lock).isEnabled());
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertTrue(wakeLock.isHeld());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void secondResumeWithinTwentySecondsReleasesBothWakeLocks() {
        ActivityController<AfterCallActivity> controller = openWithCall("Erika", 95);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A pause and resume within the 20-second delay acquires a second lock; after 20 s of
        // looper time neither lock is held.
        controller.pause().resume();
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(first.isHeld());
        assertFalse(second.isHeld());
    }

    private static SharedPreferences prefs() {
        // The same preferences in which the screen stores the inappNoAds flag.
        return Helper.getSharedPrefs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void unpaidScreenShowsAdBeforeHintAndBindsBilling() {
        AfterCallActivity screen = openWithCall("Erika", 95).get();
        // Without the flag, the banner holds the ad view first and the remove-ads hint second,
        // with the hint hidden.
        LinearLayout banner = screen.findViewById(R.id.main_adview);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertSame(screen.findViewById(R.id.main_adview_txtRemoveAds), banner.getChildAt(1));
        assertEquals(View.GONE, banner.getChildAt(1).getVisibility());
        // The screen's mService is the very service object registered before the test.
        assertSame(billing, screen.mService);
    }

    @Test
    public void ownedItemStoresNoAdsAndHidesBanner() {
        // An owned no_ads item found after binding is written as inappNoAds and hides the banner.
        billing.addOwnedItem("no_ads");
        AfterCallActivity screen = openWithCall("Erika", 95).get();
        assertTrue(prefs().getBoolean("inappNoAds", false));
        assertEquals(View.GONE, screen.findViewById(R.id.main_adview).getVisibility());
    }

    @Test
    public void paidScreenShowsNoBannerAndBindsNothing() {
        // commit() writes synchronously, so the flag is set before the screen reads it.
        prefs().edit().putBoolean("inappNoAds", true).commit();
        AfterCallActivity screen = openWithCall("Erika", 95).get();
        assertEquals(View.GONE, screen.findViewById(R.id.main_adview).getVisibility());
        // With the flag already set, the screen binds no service at all.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .isEmpty());
    }

    /** Taps the view and checks that the store is asked to buy "no_ads" for result 1001999. */
    static void tapToBuyNoAds(Activity activity, int id) {
        // The click leads to startIntentSenderForResult, whose request the shadow records.
        activity.findViewById(id).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001999, request.requestCode);
        // Sending the recorded request starts the purchase activity, whose ITEM_ID extra names the
        // item.
        request.send();
        assertEquals("no_ads", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getStringExtra("ITEM_ID"));
    }

    @Test
    public void bannerPurchaseRemovesAdsFromNextScreen() {
        AfterCallActivity screen = openWithCall("Erika", 95).get();
        tapToBuyNoAds(screen, R.id.main_adview);
        // The result is delivered directly, with the request code checked above and RESULT_OK.
        screen.onActivityResult(1001999, Activity.RESULT_OK, new Intent());
        assertTrue(prefs().getBoolean("inappNoAds", false));
        // No wait here: the banner is already gone right after setup.
        AfterCallActivity next = open().get();
        assertEquals(View.GONE, next.findViewById(R.id.main_adview).getVisibility());
    }

    @Test
    public void cancelledPurchaseFromHintStoresNothing() {
        AfterCallActivity screen = openWithCall("Erika", 95).get();
        tapToBuyNoAds(screen, R.id.main_adview_txtRemoveAds);
        // A cancelled result leaves the key absent, not merely false.
        screen.onActivityResult(1001999, Activity.RESULT_CANCELED, new Intent());
        assertFalse(prefs().contains("inappNoAds"));
    }
}
