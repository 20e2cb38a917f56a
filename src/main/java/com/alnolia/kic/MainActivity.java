/*
 * Main screen for joining an event by its ID. A typed ID, or one passed in by QRCodes, goes
 * through sendConnect to ServerCom.registerForEvent. On success the screen locks the field, turns
 * the connect button into a shortcut to WebActivity, and shows a disconnect button that logs out
 * after a Yes/No dialog. While SharedData.mainScreenJustOpened is set, onCreate clears it and
 * chains app registration, push-token lookup and push registration, then rejoins the last event
 * named in the server response. disableEventTextField and enableEventTextField swap the button
 * wiring between the connected and unconnected modes.
 */
package com.alnolia.kic;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	// used to store the registration id together with the app version
	private static AppState appState = AppState.getInstance();

	ImageButton settingsButton;
	/**
	 * regid is read only by sendRegistrationIdToBackend, and nothing shown assigns it; secret is
	 * taken from the launch extras in onCreate.
	 */
	String regid, secret;
	Context context;
	Button scanQRButton, connectButton, disconnectButton;
	TextView enterEventID;
	String SENDER_ID = "YOUR_SENDER_ID";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * The hh and aa fields give a 12-hour clock with an AM/PM marker, so 14:05 is formatted as
	 * 02:05:00 PM.
	 */
	DateFormat dateTime = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");

	AtomicInteger msgId = new AtomicInteger();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedData.context = getApplicationContext();
		// Loads the user settings when the application is first run.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each of these lines writes back the stored value, or the default if the key is absent,
		// so a first run fills in every default without overwriting choices made in
		// SettingsActivity. NotificationsMessagingService reads these same keys.
		prefs.edit().putString("sync_frequency", prefs.getString("sync_frequency", "1")).apply();
		prefs.edit().putBoolean("notifications_new_message", prefs.getBoolean("notifications_new_message", true)).apply();
		prefs.edit().putBoolean("netnotif", prefs.getBoolean("netnotif", true)).apply();
		prefs.edit().putBoolean("agnotif", prefs.getBoolean("agnotif", false)).apply();
		prefs.edit().putBoolean("notifications_new_message_sound", prefs.getBoolean("notifications_new_message_sound", false)).apply();
		prefs.edit().putBoolean("notifications_new_message_vibrate", prefs.getBoolean("notifications_new_message_vibrate", true)).apply();
		// Unlike the apply() calls above, commit() writes to storage synchronously.
		prefs.edit().putString("notifications_new_message_ringtone", prefs.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound")).commit();

		// Display the main activity
		setContentView(R.layout.activity_main);

		Toolbar tool = findViewById(R.id.my_toolbar);
		setSupportActionBar(tool);
		// The toolbar is installed as the action bar only to be hidden, so the screen shows no
		// title bar.
		getSupportActionBar().hide();

		/*
		 * Settings opens the settings menu to modify user's Notifications
		 * options
		 */
		settingsButton = findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			}
		});

		enterEventID = findViewById(R.id.enterEventID);

		/*
		 * ConnectButton connects to the Event with that is typed in the TextView
		 */
		connectButton = findViewById(R.id.connectButton);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This listener is replaced by whichever of disableEventTextField or
				// enableEventTextField runs last.
				sendConnect(enterEventID.getText().toString());

			}

		});


		disconnectButton = findViewById(R.id.disconnectButton);
		// The button starts hidden and is shown only by disableEventTextField once a connection
		// succeeds.
		disconnectButton.setVisibility(View.GONE);
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons share dialogYesNoListener, which tells them apart by the `which`
				// argument.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("This will end your session. Are you sure you want to end now?")
						.setPositiveButton("Yes", dialogYesNoListener)
						.setNegativeButton("No", dialogYesNoListener)
						.show();
			}
		});

		/*
		 * Scan QR button starts QRCodes-Activity for reading QR codes
		 */
		scanQRButton = findViewById(R.id.scanQRButton);
		scanQRButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), QRCodes.class));
			}

		});



		// On Android O and later a notification without a channel is not shown, so the channel ID
		// set by NotificationsMessagingService must be created here. Creating a channel that
		// already exists does not replace the one the user may have changed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	// create notification channel for Android Oreo (or more recent)
			NotificationManager notificationManager
					= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel
					= new NotificationChannel(getString(R.string.notif_channel),
					getString(R.string.notif_channel_desc), NotificationManager.IMPORTANCE_HIGH);
			// The pattern starts at once, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
			channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			channel.enableVibration(true);
			notificationManager.createNotificationChannel(channel);}


		/*
		 * Get Event ID from the QR code and straight away send to server
		 */
		Bundle extras = getIntent().getExtras();
		// QRCodes relaunches this activity with external_confid set to the scanned event ID.
		if (extras != null) {
			String confid = extras.getString("external_confid");
			secret = extras.getString("secret");
			if (confid != null) {
				if (!confid.equals("")) {
					enterEventID.setText(confid);
					// This works because the connect listener was set above; the click runs
					// sendConnect with the text just placed in the field.
					connectButton.performClick();
				}
			}
		}

		// The flag is cleared before the server calls, so later onCreate calls skip the whole
		// registration chain.
		if (SharedData.mainScreenJustOpened) {
			SharedData.mainScreenJustOpened = false;

			//register app with server
			ServerCom.registerAppInstance(new ServerCallback() {
				@Override
				public void onSuccess(String serverResponse) {
					//get regid from firebase
					final ServerCallback regidCallback = new ServerCallback() {
						@Override
						public void onSuccess(String serverResponse) {
							// regid obtained successfully from FireBase cloud (as well as locally stored), now register with Server
							ServerCom.registerForPush();  //register to server for authorizing GCM push service
						}
						@Override
						public void onError(String errorMessage) {
							// regid not obtained from FireBase cloud (but we might have a locally stored one - doesn't matter)
							ServerCom.registerForPush();  //register to server for authorizing GCM push service
						}
					};
					// Push registration follows in both callbacks, so it runs whether or not a
					// fresh token was obtained.
					ServerCom.acquireRegid(regidCallback);
					//Get last confid from response
					final String lastConfid  = ServerCom.extractLastConfid(serverResponse);
					System.out.println("extracted lastconfid: " + lastConfid);
					// An empty last ID means no event to rejoin, so the field is unlocked for
					// typing.
					if (!lastConfid.isEmpty()) {
						//if last confid is not empty
						ServerCom.registerForEvent(lastConfid, "", new ServerCallback() {
							@Override
							public void onSuccess(String serverResponse) {
								disableEventTextField(lastConfid);
								// The UI is locked either way, but WebActivity opens automatically
								// only while SharedData.appHasJustOpened is set.
								if (SharedData.appHasJustOpened) {
									Intent launch = new Intent(getBaseContext(), WebActivity.class);
									launch.putExtra("external_confid", lastConfid);
									startActivity(launch);
								}
							}
							@Override
							public void onError(String errorMessage)
							{
								AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
								dialog.setMessage("There was an error connecting to the event: " + lastConfid + ". Please make sure you are connected to the internet and try again.")
										.setPositiveButton("Ok", null).show();
							}
						});
					}
					else
						enableEventTextField();
				}

				@Override
				public void onError(String errorMessage) {
					//debug to console
					System.out.println(errorMessage);
				}
			});

		}

	}

	@Override
	protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The from_web flag is a one-shot marker: the first resume that sees it clears it.
        if (prefs.getBoolean("from_web", false)) {
            prefs.edit().putBoolean("from_web", false).apply();
        } else {
			System.out.println("entered on resume");
        }
    }

	/**
	 * Replacing the stored intent makes later getIntent() calls return this one; onCreate's extras
	 * handling does not run again here.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// To cleanup intent after processing new intent context.
		setIntent(intent);
	}

	/**
	 * Gets the current registration ID for application from Firebase. If none
	 * is available, the locally stored one is used.
	 *
	 * @return registration ID from Firebase, or the locally stored one.
	 */
	private String getRegistrationId(Context context) {
		// Uses the Firebase token when there is one, and stores it both in preferences under
		// PROPERTY_REG_ID and in SharedData.
		String registrationId = FirebaseInstanceId.getInstance().getToken();
		Log.d("error","What the heeeeck");
		Log.d("error","This is the regid: " + registrationId);

		// A null or empty token falls back to SharedData's stored value, without writing anything.
		if (registrationId == null || registrationId.isEmpty()) {
			return SharedData.getRegid();
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
			SharedData.setRegid(registrationId);
			return registrationId;
		}
	}

	private void disableEventTextField(String confid) {
		Log.d("entered","disable");
		// Shows the joined ID in a disabled field, so sendDisconnect can later read the ID back
		// from it.
		enterEventID.setText(confid);
		enterEventID.setGravity(Gravity.CENTER);
		enterEventID.setEnabled(false);
		connectButton.setText("ΕΙΣΟΔΟΣ");
		// Once connected, the button opens WebActivity directly with the stored ID and makes no
		// server call.
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launch = new Intent(getBaseContext(), WebActivity.class);
				launch.putExtra("external_confid", confid);
				startActivity(launch);
			}
		});
		disconnectButton.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the scan button's layout space, so the other views do not move.
		scanQRButton.setVisibility(View.INVISIBLE);
		Log.d("finished","disable");
	}

	private void enableEventTextField() {
		enterEventID.setText("");
		enterEventID.setEnabled(true);
		enterEventID.setGravity(Gravity.LEFT);
		connectButton.setText("ΣΥΝΔΕΣΗ");
		// Restores the original behaviour: the trimmed field text goes to sendConnect.
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String enteredConfid = enterEventID.getText().toString();
				sendConnect(enteredConfid);
			}
		});
		// GONE removes the disconnect button from layout as well as hiding it.
		disconnectButton.setVisibility(View.GONE);
		scanQRButton.setVisibility(View.VISIBLE);
	}

	/**
	 * DISCONNECT FROM EVENT BY SENDING A LOGOUT TO THE SERVER
	 *
	 */
	private void sendDisconnect(final String confid) {
		// The field was cleared by enableEventTextField when not connected, so an empty ID means
		// there is nothing to log out from.
		if (confid.isEmpty())	//if not connected, return
			return;
		// Disconnect from event.
		ServerCom.logoutFromEvent(new ServerCallback() {
			@Override
			public void onSuccess(String serverResponse) {	//relinquish UI to connect to event functionality
				enableEventTextField();
				Toast.makeText(getBaseContext(), "Successfully disconnected from " + confid,Toast.LENGTH_LONG).show();
				// The UI and SharedData are reset only on success; on error the screen stays in
				// connected mode.
				SharedData.setConfid("");
			}

			@Override
			public void onError(String errorMessage) {
				Toast.makeText(getBaseContext(), "There was a problem disconnecting from " + confid + ", please make sure you are connected to the internet",Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * CONNECT TO EVENT BY SENDING A LOGON TO THE SERVER
	 *
	 */
	private void sendConnect(String confid) {
		//remove spaces before and after text
		final String finalConfid = confid.trim();
		// Trimming first means "  42 " is sent as "42", and whitespace-only input counts as empty.
		if (finalConfid.isEmpty()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
			dialog.setMessage("Please enter a valid Event ID and try again.")
					.setPositiveButton("Ok", null).show();
		} else {
			// The empty second argument is the same one used when rejoining the last event in
			// onCreate.
			ServerCom.registerForEvent(finalConfid, "", new ServerCallback() {
				@Override
				public void onSuccess(String serverResponse) {	//relinquish UI to connect to event functionality, like logging out
					// The ID is recorded in SharedData before the UI changes, and only after the
					// server accepts it.
					SharedData.setConfid(finalConfid);
					disableEventTextField(finalConfid);
					Toast.makeText(getBaseContext(), "Successfully connected to " + finalConfid,Toast.LENGTH_LONG).show();
					Intent launch = new Intent(getBaseContext(), WebActivity.class);
					launch.putExtra("external_confid", finalConfid);
					startActivity(launch);
				}

				@Override
				public void onError(String errorMessage)
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					// The dialog shows the error text from ServerCom unchanged.
					dialog.setMessage(errorMessage)
							.setPositiveButton("Ok", null).show();
				}
			});
		}

	}

	/*
	 * Sending the Registration ID to the backend server that way we can
	 * directly send notifications to it
	 */
	private void sendRegistrationIdToBackend() {
		// Volley POSTs form fields to the register_url resource. A reply that is not JSON, or that
		// has no status key, reaches the JSONException handler and is only printed.
		StringRequest postRegid = new StringRequest(Request.Method.POST, getString(R.string.register_url), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					System.out.println("register Response: " + response);
					JSONObject jResponse = new JSONObject(response);
					String status = jResponse.getString("status");
					System.out.println("register Response: " + response + "Status: " + status);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Overriding getParams makes Volley send these pairs as a URL-encoded form body.
				Map<String, String> params = new HashMap<String, String>();
				params.put("regid", regid);
				params.put("device", "android");
				return params;
			}
		};

		// A new request queue is built on each call, not shared.
		Volley.newRequestQueue(this).add(postRegid);

	}

	public void storeRegistrationId(String regId) {
		// The version code is stored with the ID, so it can later be compared with the installed
		// version.
		int appVersion = getAppVersion(MyApp.getContext());
		appState.setRegId(regId);
		appState.setAppVersion(appVersion);
		appState.commit();
	}


	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// versionCode is the integer build number of this package, not the display version
			// name.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * The positive button logs out the ID shown in the disabled field; the negative button does
	 * nothing, and the dialog closes itself.
	 */
	DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					sendDisconnect(enterEventID.getText().toString());
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}

		}
	};
	DialogInterface.OnClickListener dialogYesNoListenerExit = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					sendDisconnect(enterEventID.getText().toString());
					// finish() runs right after the logout is started, so the result callbacks may
					// run after the activity has finished.
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}

		}
	};

	public static boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout. Only the xlarge size class or above counts, so
		// a large 7-inch screen returns false.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
