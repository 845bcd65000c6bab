/*
 * Info screen with a close button and a remove-ads button that buys the no_ads in-app item. The
 * billing service is bound in onCreate and unbound in onDestroy. A purchase can start only after
 * onServiceConnected has set mService. A successful purchase stores the inappNoAds preference,
 * which the after-call screen reads to skip its ads.
 */
package de.Garvinia.AfterCall.Activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import de.Garvinia.AfterCall.R;
import de.Garvinia.Tools.Helper;

public class InfoActivity extends Activity {

	/**
	 * Null until the bind completes, and again after a disconnect.
	 */
	IInAppBillingService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_info);
		super.onCreate(savedInstanceState);

		bindService(new Intent(
				"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Handles the close and remove-ads buttons by view id; any other id is ignored.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.info_bClose:

			finish();

			break;
		case R.id.info_bRemoveAds:

			startInAppPurchaseRemoveAds();

			break;
		default:
			break;
		}

	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Helper.Log("Inap Service disconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Helper.Log("Inap Service connected");
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * A click before the service connects does nothing. Otherwise it requests the no_ads buy
	 * intent and launches it with request code 1001999, the code that onActivityResult checks for.
	 */
	private void startInAppPurchaseRemoveAds() {
		Helper.Log(getPackageName());
		try {

			if (mService != null) {

				Bundle buyIntentBundle = mService.getBuyIntent(3,
						getPackageName(), "no_ads", "inapp", "hallo");
				Helper.Log("Response code: "
						+ buyIntentBundle.get("BILLING_RESPONSE_RESULT_OK"));
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");
				if (pendingIntent != null)
					startIntentSenderForResult(
							pendingIntent.getIntentSender(), 1001999,
							new Intent(), 0, 0, 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only RESULT_OK for the purchase request code writes inappNoAds as true; a cancelled flow
	 * leaves the preference as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1001999) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data
					.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				Helper.Log("INAPP PURCHASE ERFOLGREICH ABGESCHLOSSEN!");

				SharedPreferences prefs = Helper.getSharedPrefs(this);
				prefs.edit().putBoolean("inappNoAds", true).commit();

			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

}
