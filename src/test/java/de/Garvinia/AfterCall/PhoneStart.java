package de.Garvinia.AfterCall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.vending.billing.StoreBillingService;

import de.Garvinia.AfterCall.Activities.AfterCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the phone's part for the app under Robolectric. It registers the call log,
 * contacts and billing stand-ins, puts one finished call in, lets the phone go off hook and back
 * to idle, opens the screen that the app started and prints what it shows.
 * Run it with: mvn -q test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    /**
     * This number is shared by every test so that calls, contacts and intents all match.
     */
    public static final String NUMBER = "0301234567";

    /** Registers the call log and contacts stand-ins. */
    public static void registerProviders() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Registers the store's billing stand-in for the app's bind intent and returns it. */
    public static StoreBillingService registerBilling() {
        Application app = RuntimeEnvironment.getApplication();
        StoreBillingService billing = new StoreBillingService(app);
        // The action and package must match the app's bind intent exactly, or binding gets no
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /** Puts a finished call in the call log. */
    public static void putCall(String number, String cachedName, int duration, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, cachedName);
        call.put(CallLog.Calls.CACHED_NUMBER_TYPE, 2);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        call.put(CallLog.Calls.DURATION, duration);
        call.put(CallLog.Calls.DATE, date);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** Puts a contact with a photo of the given size in. */
    public static void putContact(long id, String name, String number, int photoWidth,
            int photoHeight) {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The photo's size is what later shows whether the screen used the contact's photo.
        Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, photo);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts._ID, id);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The number is stored on the contact so that looking it up by number finds this contact.
        contact.put(ContactsContract.PhoneLookup.NUMBER, number);
        contact.put(ContactsContract.Contacts.Photo.PHOTO, photo.toByteArray());
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, contact);
    }

    /** Sets the telephony call state and sends PHONE_STATE, as the phone does. */
    public static void setCallState(int state) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony =
                (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The state is set before the broadcast, which carries no extras, so the app must read the
        // state from telephony.
        shadowOf(telephony).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Idling lets the receiver handle the broadcast before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the app started and lets its 700 ms pass. */
    public static AfterCallActivity openStartedScreen() {
        // This returns null when the app started nothing.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AfterCallActivity screen =
                Robolectric.buildActivity(AfterCallActivity.class, started).setup().get();
        // This is the same 700 ms the screen needs to fill in its views.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        return screen;
    }

    /**
     * This test only prints what the screen shows; it asserts nothing.
     */
    @Test
    public void callEnds() {
        registerProviders();
        registerBilling();
        putContact(7, "Erika Mustermann", NUMBER, 40, 30);
        putCall(NUMBER, "Erika Mustermann", 95, System.currentTimeMillis());
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        AfterCallActivity screen = openStartedScreen();

        Bitmap photo = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.main_ivProfile))
                .getDrawable()).getBitmap();
        System.out.println("name:       " + text(screen, R.id.main_txtName));
        System.out.println("number:     " + text(screen, R.id.main_txtNummber));
        System.out.println("duration:   " + text(screen, R.id.main_txtDuration));
        System.out.println("time range: " + text(screen, R.id.main_txtTimerange));
        System.out.println("photo:      " + (photo.getWidth() == 40 && photo.getHeight() == 30
                ? "the contact's" : "none"));
        System.out.println("ad banner:  " + (screen.findViewById(R.id.main_adview)
                .getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    private static CharSequence text(AfterCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
