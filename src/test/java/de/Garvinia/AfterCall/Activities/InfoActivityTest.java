/*
 * Robolectric tests of the info screen reached through the launcher intent. The screen shows the
 * remove-ads button, finishes when its close button is tapped, and stores the no-ads flag after a
 * successful purchase; the purchase helper is shared with the after-call tests.
 */
package de.Garvinia.AfterCall.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import de.Garvinia.AfterCall.PhoneStart;
import de.Garvinia.AfterCall.R;
import de.Garvinia.Tools.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private static InfoActivity openFromLauncher() {
        // Billing is registered before setup, where the activity binds.
        PhoneStart.registerBilling();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must resolve to the info screen.
        assertEquals(InfoActivity.class.getName(), launch.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, launch).setup().get();
        // Runs main-looper tasks queued during setup before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    @Test
    public void launcherOpensInfoScreenWhoseCloseFinishesIt() {
        InfoActivity info = openFromLauncher();
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_bRemoveAds).getVisibility());
        info.findViewById(R.id.info_bClose).performClick();
        // isFinishing turns true once finish() has been called.
        assertTrue(info.isFinishing());
    }

    @Test
    public void removeAdsPurchaseStoresNoAds() {
        InfoActivity info = openFromLauncher();
        AfterCallActivityTest.tapToBuyNoAds(info, R.id.info_bRemoveAds);
        // Uses the same request code and OK result the after-call screen handles; the info screen
        // also stores inappNoAds.
        info.onActivityResult(1001999, Activity.RESULT_OK, new Intent());
        assertTrue(Helper.getSharedPrefs(info).getBoolean("inappNoAds", false));
    }
}
