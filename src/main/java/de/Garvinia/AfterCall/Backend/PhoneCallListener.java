package de.Garvinia.AfterCall.Backend;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.Garvinia.Tools.Helper;

/**
 * Dieser Listener verfolgt den Anrufstatus und protokolliert die Nummer, wenn ein Anruf endet
 */
class PhoneCallListener extends PhoneStateListener
{

    // Läuft gerade ein Anruf?
    private boolean isPhoneCalling = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        Helper.Log("onCallStateChanged");
        // RINGING and OFFHOOK both mark a call as running, so an incoming or outgoing call is
        // logged when it ends.
        if (TelephonyManager.CALL_STATE_RINGING == state)
        {
            // incoming call
            isPhoneCalling = true;
        }

        if (TelephonyManager.CALL_STATE_OFFHOOK == state)
        {
            // active
            isPhoneCalling = true;
        }

        // IDLE also arrives when the listener is first registered; the flag keeps that first event
        // from being logged as a finished call.
        if (state == TelephonyManager.CALL_STATE_IDLE)
        {
            // run when class initial and phone call ended,
            // need detect flag from CALL_STATE_OFFHOOK
            if (isPhoneCalling)
            {
                Helper.Log("nummber= " + incomingNumber);
            }

            // Reset so the next IDLE without a call in between logs nothing.
            isPhoneCalling = false;
        }
    }
}
