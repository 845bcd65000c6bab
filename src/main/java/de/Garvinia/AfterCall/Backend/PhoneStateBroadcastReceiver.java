package de.Garvinia.AfterCall.Backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.Garvinia.AfterCall.Activities.AfterCallActivity;

/**
 * Dies Aktion wird benutzt um zu hören, ob ein Anruf endet. Um dann die After-Call Activity zu
 * entfalten
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Static so the previous state survives between broadcasts, since each broadcast may use a new
     * receiver instance; it starts at 0, which equals CALL_STATE_IDLE.
     */
    private static int lastState;
    private static TelephonyManager telephonyManager;
    // One listener for the process; listening with it again only renews its registration.
    private static PhoneCallListener phoneCallListener;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneCallListener == null)
            phoneCallListener = new PhoneCallListener();
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Fires only on a change to IDLE from a non-idle state, so repeated IDLE broadcasts open
        // the activity once per call.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && lastState != TelephonyManager.CALL_STATE_IDLE)
        { // Starte bei Ende eines Anrufs
            startMainActivity(context);
        }

        lastState = telephonyManager.getCallState();
    }

    private void startMainActivity(Context context)
    {
        Intent i = new Intent(context, AfterCallActivity.class);
        // NEW_TASK is required because the activity is started from a receiver context, not from
        // an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
