/*
 * Turns each incoming Firebase data message into a notification, subject to the user's
 * preferences. A "count" value in default preferences throttles posting to one message in every
 * sync_frequency. When the event is known and the screen is off or locked, a service is first
 * stopped and, below Lollipop and outside a call, restarted with the message fields. Each posted
 * notification opens WebActivity with its qid and goto. The same qid and goto are also written to
 * preferences.
 */
package com.alnolia.kic;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class NotificationsMessagingService extends FirebaseMessagingService {
	/**
	 * Used both as the notification ID and as the PendingIntent request code, then incremented.
	 * Being static, it lives only in process memory and starts again at 1 in a new process.
	 */
	public static int nextNotificationId=1;
	Date today;
	DateFormat timeFormatter = new SimpleDateFormat("hh:mm aa");
	String cTime;
	private NotificationManager mNotificationManager;
	public static final String TAG = "GCM Demo";
	TelephonyManager telephonyManager;

	public void onMessageReceived(RemoteMessage message) {
		Log.d("error","Yeeeeeeeees");
		makeNotification(message.getData());
	}
//     This method is the one that makes the notification
    private void makeNotification(Map<String, String> pushData) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The counter throttles notifications. With sync_frequency "3": a stored count of 1 is
		// below 3, so 2 is stored; then 3 is stored; at 3 the notification posts, counter becomes
		// 0 and 1 is stored again. So every third message posts. The counter rises on every
		// message, even when notifications are switched off.
		int counter = prefs.getInt("count", 1);
		Map<String, ?> allEntries = prefs.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			Log.d("heeeeey map values", entry.getKey() + ": " + entry.getValue().toString());
		}
        // Check the Preferences and only if all the right options are selected continue with the notification
		if(prefs.getBoolean("notifications_new_message", true)             // Notifications option is on
                && prefs.getBoolean("netnotif",true)                        // Network Notifications are on
				&& counter >= Integer.parseInt(prefs.getString("sync_frequency", "1"))     // Only when the counter has reached the frequency
		        ){
			today = new Date();
			cTime =timeFormatter.format(today);
            String eventid, message, title, qid, target;

            // I check if the message contains each of the needed fields for the notification
            if(pushData.get("title") != null){
                // Missing fields get fallback values, so the builder and extras never receive
                // null.
                title = pushData.get("title");
            } else {
                title = "New Question";
            }
            if(pushData.get("eventid") != null){
                eventid = pushData.get("eventid");
            }else{
                eventid = "unknown";
            }
            if(pushData.get("message") != null){
                message = pushData.get("message");
            } else {
                message = "Message";
            }
			if(pushData.get("qid") != null){
				qid = pushData.get("qid");
			} else {
				qid = "";
			}
			if(pushData.get("goto") != null){
				target = pushData.get("goto");
			} else {
				target = "";
			}
            // With vibration on, the pattern waits 1000 ms, vibrates 1000 ms, then pauses 1000 ms;
            // the defaults here apply only if MainActivity has not yet seeded these keys.
            long[] vibrate =    (prefs.getBoolean("notifications_new_message_vibrate",false)) ?   new long[]{1000, 1000, 1000} :     new long[]{0};
            Uri sound =         (prefs.getBoolean("notifications_new_message_sound",true)) ?     Uri.parse(prefs.getString("notifications_new_message_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())) :  Uri.parse("");

			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			// Both checks use older APIs; either a locked keyguard or an off screen selects the
			// branch below.
			boolean phoneIsLocked = myKM.inKeyguardRestrictedInputMode();
			boolean phoneIsOn = powerManager.isScreenOn();

			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// A running instance of the service is stopped first, so a new message replaces it.
			if (!"unknown".equals(eventid) && (!phoneIsOn || phoneIsLocked)) {
				if (CustomNotifForOldVersions.isInstanceCreated())
					stopService(new Intent(getApplicationContext(), CustomNotifForOldVersions.class));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				} else {
					// CALL_STATE_OFFHOOK means a call is in progress, so no service is started
					// during a call.
					if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
						Intent notifIntent = new Intent(getApplicationContext(), CustomNotifForOldVersions.class);
						notifIntent.putExtra("eventid", eventid);
						notifIntent.putExtra("message", message);
						notifIntent.putExtra("title", title);
						notifIntent.putExtra("qid", qid);
						notifIntent.putExtra("goto", target);
						notifIntent.putExtra("time", cTime);
						startService(notifIntent);
					}
				}
			}

			// These are the same qid and goto values that go into the notification's intent below.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("qid", qid);
			editor.putString("goto", target);
			editor.apply();

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Create a new intent that will be passed on to WebActivity and will bring in the proper event in case multiple are running
			Intent notIntent = new Intent(getApplicationContext(), WebActivity.class);
			notIntent.putExtra("notification_pressed", true);
			notIntent.putExtra("qid", qid);
			notIntent.putExtra("goto", target);
			// NEW_TASK is needed because the intent is started from a service context, not from an
			// activity.
			notIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			// The notification's id is the request code, so each notification keeps its own
			// PendingIntent and a tap delivers that notification's qid and goto.
			PendingIntent pIntent = PendingIntent.getActivity(this, nextNotificationId, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder mBuilder = new Notification.Builder(this)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_notif)
					.setContentTitle(title)
					.setStyle(new Notification.BigTextStyle().bigText(message))
					.setContentText(message)
					.setSound(sound)
					.setVibrate(vibrate);
			// On O and later this must match the channel MainActivity created, or the notification
			// is dropped.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				mBuilder.setChannelId(getString(R.string.notif_channel));
			}
			mBuilder.setPriority(Notification.PRIORITY_HIGH);
			mBuilder.setContentIntent(pIntent);

			// Each notification gets a new ID, so new messages add to the shade and do not replace
			// the last one.
			mNotificationManager.notify(nextNotificationId, mBuilder.build());
			nextNotificationId++;
			SharedPreferences.Editor countEditor = prefs.edit();
			countEditor.putInt("count", 1);
			countEditor.apply();
            // Reset to 0 so the increment below stores 1, matching the value written just above.
            counter=0;

        }
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("count", ++counter);
		editor.apply();
    }

}
