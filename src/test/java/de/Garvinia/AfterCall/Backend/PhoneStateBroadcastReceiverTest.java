/*
 * Robolectric tests of call-end detection. PhoneStart sets the telephony state and sends the
 * PHONE_STATE broadcast; the after-call screen must start once when the state goes from off hook
 * to idle, and not again on a repeated idle. The second test drives the registered
 * PhoneStateListener directly and counts the log lines that carry the number.
 */
package de.Garvinia.AfterCall.Backend;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.Garvinia.AfterCall.Activities.AfterCallActivity;
import de.Garvinia.AfterCall.PhoneStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateBroadcastReceiverTest {

    @Test
    public void callEndOpensAfterCallScreenOnce() {
        // Going off hook alone starts nothing.
        PhoneStart.setCallState(CALL_STATE_OFFHOOK);
        assertNull(nextStarted());
        PhoneStart.setCallState(CALL_STATE_IDLE);
        assertEquals(AfterCallActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A second idle with no off-hook in between starts no screen.
        PhoneStart.setCallState(CALL_STATE_IDLE);
        assertNull(nextStarted());
    }

    @Test
    public void registeredListenerLogsNumberOnlyWhenCallEnds() {
        // An idle broadcast by itself logs no number line.
        PhoneStart.setCallState(CALL_STATE_IDLE);
        assertEquals(0, ShadowLog.getLogsForTag("After Call").stream()
                .filter(log -> log.msg.startsWith("nummber=")).count());
        // Telephony hands the registered listener the number with each state.
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The listener registered with telephony, taken from the shadow.
        PhoneStateListener listener = shadowOf(telephony).getListener();
        listener.onCallStateChanged(CALL_STATE_OFFHOOK, PhoneStart.NUMBER);
        listener.onCallStateChanged(CALL_STATE_IDLE, PhoneStart.NUMBER);
        // The repeated idle adds no log line, so the count stays at one.
        listener.onCallStateChanged(CALL_STATE_IDLE, PhoneStart.NUMBER);
        assertEquals(1, ShadowLog.getLogsForTag("After Call").stream()
                .filter(log -> log.msg.equals("nummber= " + PhoneStart.NUMBER)).count());
    }

    private static Intent nextStarted() {
        // Pops the next started intent, or null if none; each call consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
