/*
 * Shows details of the most recent call-log entry after a call and offers follow-up actions: text
 * or call back the number, dial a new call, create a calendar event, set a reminder, or open the
 * contact. onResume drives everything: it sets up ads, then after a 700 ms delay queries the call
 * log, fills in name, number, duration and time range, resolves the contact photo, and swaps the
 * progress view for the main layout. The name and nummber fields, set by setCallInfo, are read
 * later by onClick. While the activity is resumed the keyguard is disabled and a screen wake lock
 * is held for up to 20 seconds. Ads appear unless the inappNoAds preference is set, which an owned
 * purchase or a finished purchase flow sets.
 */
package de.Garvinia.AfterCall.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.Garvinia.AfterCall.R;
import de.Garvinia.Tools.Helper;
import de.Garvinia.Tools.MyDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AfterCallActivity extends Activity{
	
	private Context ctx;
	/**
	 * Holds the call-log cursor only inside the delayed runnable; it is closed right after
	 * setCallInfo has read it.
	 */
	private Cursor c;
	private PowerManager.WakeLock wl;
	/**
	 * Filled by setCallInfo from the newest call-log row; onClick uses them for SMS, call-back,
	 * calendar title, reminder and contact actions, so they are still null if a button is pressed
	 * before the delayed load has run or when no cursor came back.
	 */
	private String name, nummber, email;
	private long contactId;
	/**
	 * Kept as a field so onPause re-enables the same lock that disableLockScreen disabled.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Billing binder set in onServiceConnected and cleared on disconnect; it stays null until the
	 * bind completes, which startInAppPurchaseRemoveAds checks before use.
	 */
	IInAppBillingService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_aftercall_newdesign);
		ctx = this;
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {

		// Ads anzeigen
		handleAdvertisment();

		// The handler is created on the UI thread, so the posted runnable runs there and may touch
		// views.
		Handler handler = new Handler();
		final Runnable r = new Runnable() {
			public void run() {

				// Zeige die Daten des letzten anrufen
				c = getCallInfo();
				// getCallInfo returns null after showing a toast; the main layout is then still
				// revealed, with its default texts.
				if (c != null) {
					setCallInfo(c);
					c.close();
				}

				findViewById(R.id.main_progressWait).setVisibility(
						View.GONE);
				findViewById(R.id.main_layoutMain).setVisibility(
						View.VISIBLE);

			}
		};

		// The progress view stays visible during these 700 ms before the call data is loaded and
		// shown.
		handler.postDelayed(r, 700);

		// Each resume creates a new keyguard lock and a new wake lock.
		disableLockScreen();
		setWakeLock();
		super.onResume();
	}

	/**
	 * disables the device keyguard so the activity is shown above the lock screen
	 */
	private void disableLockScreen() {
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();
	}

	@Override
	protected void onPause() {
		// re-enable the keyguard
		keyguardLock.reenableKeyguard();
		super.onPause();
	}

	/**
	 * Queries the call log for number, type, cached name, cached number type and duration, newest
	 * first by date, and returns the cursor moved to its first row; the caller must close it. Any
	 * failure shows a toast, logs through Helper.errorLog and returns null.
	 */
	private Cursor getCallInfo() {
		try {
			String[] strFields = {
					android.provider.CallLog.Calls.NUMBER,
					android.provider.CallLog.Calls.TYPE,
					android.provider.CallLog.Calls.CACHED_NAME,
					android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
					android.provider.CallLog.Calls.DURATION };
			String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
			Cursor c = getApplicationContext().getContentResolver().query(
					android.provider.CallLog.Calls.CONTENT_URI, strFields,
					android.provider.CallLog.Calls.TYPE + "=type", null,
					strOrder);
			if (c != null) {
				c.moveToFirst();
				return c;
			} else {
				Toast.makeText(this, "Error retrieving call log.",
						Toast.LENGTH_LONG).show();
				Helper.errorLog("Error retrieving call log. Cursor is null.");
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error retrieving call log.",
					Toast.LENGTH_LONG).show();
			Helper.errorLog("Error retrieving call log. Exception was thrown: "
					+ e.fillInStackTrace() + "  cause:" + e.getCause());
		}
		return null;
	}

	/**
	 * Reads the cursor's current row, resolves the contact ID and photo, and fills the views. A
	 * missing cached name falls back to the unknown-caller string. Example: duration 3725 s is
	 * shown as 01:02:05, and the range starts 1 h 2 min before now.
	 */
	private void setCallInfo(Cursor c) {
		name = c.getString(c
				.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
		if (name == null)
			name = getString(R.string.main_unbekannterAnrufer);

		nummber = c.getString(c
				.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
		int duration = c.getInt(c
				.getColumnIndex(android.provider.CallLog.Calls.DURATION));

		// get Contact ID
		contactId = getContactID(nummber);
		Helper.Log(contactId);
		// load Profile Picture
		Bitmap profilePicture = loadContactPhoto(contactId);

		TextView txtName = (TextView) findViewById(R.id.main_txtName);
		TextView txtNummber = (TextView) findViewById(R.id.main_txtNummber);
		TextView txtDuration = (TextView) findViewById(R.id.main_txtDuration);
		ImageView ivProfile = (ImageView) findViewById(R.id.main_ivProfile);

		// set Profile Picture
		if (profilePicture != null)
			ivProfile.setImageBitmap(profilePicture);

		txtName.setText(name);
		txtNummber.setText(nummber);
		txtDuration.setText(createDurationString(duration));
		// Only whole hours and minutes reach setTimeRange, so leftover seconds are dropped: a 59 s
		// call shows the same start and end time.
		setTimeRange(duration / 3600, (duration % 3600) / 60);

	}

	/**
	 * Returns the contact's photo or null. From Ice Cream Sandwich on it uses
	 * openContactPhotoInputStream, asking for the high-resolution photo; below that it falls back
	 * to openDisplayPhoto. Any exception is printed and null is returned.
	 */
	private Bitmap loadContactPhoto(long id) {
		Bitmap bitmap = null;
		try {
			ContentResolver cr = getContentResolver();
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, id);

			// retrieve contact photo based on SDK version
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(cr, uri, true);
				Helper.Log("retrieving Contact photo: new method");
				if (input != null) {
					bitmap = BitmapFactory.decodeStream(input);
					input.close();
					return bitmap;
				}
			} else {
				bitmap = openDisplayPhoto(id);
			}

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Opens the display-photo sub-path of the contact URI and decodes it; an IOException leaves
	 * the result null.
	 */
	public Bitmap openDisplayPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

		Bitmap bitmap = null;
		try {
			AssetFileDescriptor fd = getContentResolver()
					.openAssetFileDescriptor(photoUri, "r");
			Helper.Log("retrieving Contact photo: old method");
			bitmap = BitmapFactory.decodeStream(fd.createInputStream());
			fd.close();
		} catch (IOException e) {
		}

		return bitmap;
	}

	/**
	 * Dispatches on the clicked view's id; every action works on the name and number loaded by
	 * setCallInfo.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.main_bMessage:

			String uri = "smsto:" + nummber;

			Intent messageIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(uri));
			// The sms_body extra prefills the text of the new message.
			messageIntent.putExtra("sms_body", "My Message");
			startActivity(messageIntent);

			break;
		case R.id.main_bCall:

			// Nummer anrufen
			Intent recall = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL places the call at once, while the next case's ACTION_DIAL only opens an
			// empty dialer.
			recall.setData(Uri.parse("tel:" + nummber));

			startActivity(recall);
			break;

		case R.id.main_bNewCall:

			Intent newCall = new Intent(Intent.ACTION_DIAL);
			startActivity(newCall);
			break;

		case R.id.main_bTermin:

			// startActivity throws when no app handles the event intent, and the catch turns that
			// into a toast.
			try {

				Calendar cal = Calendar.getInstance();
				// The event starts now, and its title is the termin_title format string with the
				// caller name inserted.
				Intent intentTermin = new Intent(Intent.ACTION_EDIT);
				intentTermin.setType("vnd.android.cursor.item/event");
				intentTermin.putExtra("title",
						String.format(getString(R.string.termin_title), name));
				intentTermin.putExtra("beginTime", cal.getTimeInMillis());

				startActivity(intentTermin);

			} catch (Exception e) {
				// no calendar application installed
				Toast.makeText(this, "No Calender App found.",
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.main_bReminder:

			MyDialog dialog = new MyDialog();
			Dialog d = dialog.createReminderDialog(this, name, nummber);
			d.show();
			break;
		case R.id.main_ivEditContact:

			// Shows the contact for this number, or the screen for creating one when none matches;
			// FORCE_CREATE skips the prompt before creating.
			Intent intent = new Intent(
					"com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
					Uri.parse("tel:" + nummber));
			intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Looks up the number through PhoneLookup and returns the _ID of the last matching row, or 0
	 * when nothing matches or the query returns null.
	 */
	private long getContactID(String nummber) {
		long contactId = 0;

		ContentResolver cr = getContentResolver();

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(nummber));
		Cursor cursor = cr.query(uri, new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				contactId = cursor
						.getLong(cursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
			}
			cursor.close();
		}
		return contactId;
	}

	private void setWakeLock() {

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The lock acquired here is captured in lock, so each delayed runnable releases the
		// instance from its own call even after a later resume replaces wl; the release happens
		// after 20 s, and only if the lock is still held.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNotDimScreen");

		wl.acquire();
		final PowerManager.WakeLock lock = wl;

		Handler handler = new Handler();
		final Runnable r = new Runnable() {
			public void run() {
				if (lock.isHeld())
					lock.release();

				Helper.Log("wake lock released");
			}
		};

		handler.postDelayed(r, 20000);

	}

	/**
	 * Formats seconds as mm:ss, or as hh:mm:ss from one hour on, padding each part below 10 with a
	 * leading zero. Example: 185 gives h 0, m 3, s 5, so 03:05.
	 */
	private String createDurationString(int d) {

		int h = d / 3600;
		int m = (d % 3600) / 60;
		int s = (d % 3600) % 60;

		Helper.Log("d=" + d + "m=" + m + "s=" + s);

		Helper.Log(11);

		// Wenn kleiner 10, "fülle" mit 0 auf - 3:08 statt 3:8
		String mS, sS;
		mS = (m < 10) ? "0" + m : "" + m;
		sS = (s < 10) ? "0" + s : "" + s;

		if (h > 0) {
			String hS;
			hS = (h < 10) ? "0" + h : "" + h;

			return hS + ":" + mS + ":" + sS;
		} else
			return mS + ":" + sS;
	}

	/**
	 * Shows the span from now minus h hours and m minutes up to now, as HH:mm-HH:mm. Calendar is
	 * lenient by default, so a negative field rolls back: at 10:05 with m 10 the minute becomes -5
	 * and the start reads 09:55.
	 */
	private void setTimeRange(int h, int m) {
		TextView txtRange = (TextView) findViewById(R.id.main_txtTimerange);
		Calendar callEnded = Calendar.getInstance();
		Calendar callStart = Calendar.getInstance();
		callStart.set(Calendar.HOUR_OF_DAY, callEnded.get(Calendar.HOUR_OF_DAY)
				- h);
		callStart.set(Calendar.MINUTE, callEnded.get(Calendar.MINUTE) - m);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String timeRange = sdf.format(callStart.getTime()) + "-"
				+ sdf.format(callEnded.getTime());
		txtRange.setText(timeRange);
	}

	/**
	 * Runs only while inappNoAds is false. It binds the billing service so owned items get
	 * checked, shows the ad container, and makes both the container and the remove-ads text start
	 * a purchase on click. It then puts a new banner at index 0.
	 */
	private void handleAdvertisment() {
		 if (Helper.getSharedPrefs(this).getBoolean("inappNoAds", false) ==
		 false) {
	
			 // Bind to service to buy in apps via google play
			 bindService(new
			 Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
			 mServiceConn, Context.BIND_AUTO_CREATE);
			 
				final LinearLayout adLayout = (LinearLayout) findViewById(R.id.main_adview);
				final TextView txtRemoveAds = (TextView) findViewById(R.id.main_adview_txtRemoveAds);
				adLayout.setVisibility(View.VISIBLE);
				adLayout.setOnClickListener(adViewClicked);
				txtRemoveAds.setOnClickListener(adViewClicked);
			
	
			// Create the adView
			AdView adView = new AdView(this, AdSize.BANNER,
					"YOUR_ADMOB_AD_UNIT_ID");
	
			// add the bannerAd
			adLayout.addView(adView, 0);
	
			adView.setAdListener(new AdListener() {
	
				@Override
				public void onReceiveAd(Ad ad) {
					// hide the remove-ads hint
					txtRemoveAds.setVisibility(View.GONE);
					// Each resume adds another AdView at index 0; once an ad arrives, children are
					// removed from index 0 until two remain.
					while (adLayout.getChildCount() > 2) {
						adLayout.removeViewAt(0);
						Helper.Log("remove adview");
					}
				}
	
				@Override
				public void onPresentScreen(Ad ad) {
	
				}
	
				@Override
				public void onLeaveApplication(Ad ad) {
	
				}
	
				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
				}
	
				@Override
				public void onDismissScreen(Ad ad) {
					adLayout.removeViewAt(0);
				}
			});
	
			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
	
			adView.loadAd(adRequest);
		}

		
	}

	/**
	 * Both the ad container and the remove-ads text route here to start the no_ads purchase.
	 */
	View.OnClickListener adViewClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_adview:
			case R.id.main_adview_txtRemoveAds:

				startInAppPurchaseRemoveAds();

				break;

			default:
				break;
			}

		}
	};


	/**
	 * On connect it wraps the binder and checks owned items at once; on disconnect it clears
	 * mService.
	 */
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

			loadTransactions();
		}
	};

	/**
	 * Asks billing API version 3 for owned in-app items. With RESPONSE_CODE 0 and at least one
	 * owned SKU, of any kind, it stores inappNoAds as true and hides the ad container, so later
	 * handleAdvertisment calls skip ads.
	 */
	private void loadTransactions() {
		try {

			// Query Owned Items
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems
						.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				
				if (ownedSkus.size() > 0) {
					Helper.Log("Mindestens 1 InApp Purchase. Deaktiviere Werbung.");
					
					SharedPreferences prefs = Helper.getSharedPrefs(this);
					prefs.edit().putBoolean("inappNoAds", true).commit();
					
					// Hide Ad Banner
					LinearLayout adLayout = (LinearLayout) findViewById(R.id.main_adview);
					adLayout.setVisibility(View.GONE);

				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until the service is bound. Otherwise it asks for a buy intent for the no_ads
	 * item and launches it with request code 1001999, which onActivityResult matches.
	 */
	private void startInAppPurchaseRemoveAds() {
		Helper.Log(getPackageName());
		try {
			if (mService != null) {
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
						"no_ads", "inapp", "hallo");
				Helper.Log("Response code: "
						+ buyIntentBundle.get("BILLING_RESPONSE_RESULT_OK"));
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");
				if (pendingIntent != null)
					startIntentSenderForResult(pendingIntent.getIntentSender(), 1001999,
							new Intent(), 0, 0, 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only RESULT_OK for the purchase request code stores inappNoAds as true; other results leave
	 * the preference unchanged.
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
		// The unbind is wrapped because the service is bound only when ads were handled, and
		// unbinding a connection that was never bound throws.
		if (mServiceConn != null) {
			try {
				unbindService(mServiceConn);
			} catch (Exception e) {
				
			}
		}
	}
	
	
	
}
