/*
 * Shows an incoming question alert as a full-width overlay window built from R.layout.notification
 * and filled from the start intent's extras. On the swipe layout, a swipe dismisses the alert and
 * a tap opens the event's question page in a browser, preferring a Chrome activity. Tapping the
 * title dismisses the alert, and the dots open SettingsActivity. A Timer alternates the event
 * label with a hint, and a phone state listener stops the service when a call rings. Most paths
 * end in stopSelf(), and onDestroy unregisters the listener, cancels the timer and removes the
 * view, so teardown happens in one place.
 */
package com.alnolia.kic;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Draws the notification as an overlay window rather than a status-bar notification. Each start
 * inflates a new view and adds it to the window manager, in place of the one already showing.
 */
public class CustomNotifForOldVersions extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; isInstanceCreated and the call listener read it,
     * so it points at the running service only between those two callbacks.
     */
    public static CustomNotifForOldVersions instance;
    WindowManager mWindowManager;
    View mView;
    TextView time, event_right, notifHeader, notifText, textTitle;
    String eventid, message, qid, title, timeString;
    TelephonyManager telephonyManager;
    CustomPhoneStateListener phoneStateListener;
    ImageView settings;
    /**
     * 0 while the event id is shown, 1 while the hint is shown; it is not reset per start, so a
     * later start continues from the last state.
     */
    int textSwitch = 0;
    GestureDetector gestureDetector;
    /**
     * Coordinates recorded on ACTION_DOWN (x1, y1) and ACTION_UP (x2, y2), relative to the touched
     * view.
     */
    float x1, x2;
    float y1, y2;
    float difference;
    LinearLayout notLay, mainLayout;
    /**
     * Kept in a field so the next start or onDestroy can cancel it; otherwise each start would add
     * another repeating task.
     */
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent comes from a sticky restart; the fields then keep whatever values they
        // had, which are null in a new process.
        if (intent != null) {
            if (intent.getStringExtra("title") != null) {
                title = intent.getStringExtra("title");
            } else {
                title = "wrong title";
            }

            if (intent.getStringExtra("eventid") != null) {
                eventid = intent.getStringExtra("eventid");
            } else {
                eventid = "unknown";
            }

            if (intent.getStringExtra("message") != null) {
                message = intent.getStringExtra("message");
            } else {
                message = "wrong message";
            }

            if (intent.getStringExtra("qid") != null) {
                qid = intent.getStringExtra("qid");
            } else {
                qid = "qid";
            }

            if (intent.getStringExtra("time") != null) {
                timeString = intent.getStringExtra("time");
            } else {
                timeString = " ";
            }


        }

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view is replaced on every start, so a second alert first detaches the old one;
        // getParent() is null once it has been removed.
        if (mView != null && mView.getParent() != null) {
            mWindowManager.removeView(mView);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.notification, null);

        notLay = mView.findViewById(R.id.swipeLayout);


        notLay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                System.out.println("touched");
                switch (event.getAction()) {

                    // Returning true here makes the view keep delivering the rest of the gesture,
                    // including ACTION_UP.
                    case MotionEvent.ACTION_DOWN:
                        System.out.println("down");
                        x1 = event.getX();
                        y1 = event.getY();
                        return true;
                    case MotionEvent.ACTION_UP: {
                        System.out.println("up");
                        x2 = event.getX();
                        y2 = event.getY();
                        // Horizontal and vertical distances are summed. For example, dx = 20 and
                        // dy = -10 gives 30, which is over the threshold and counts as a swipe.
                        difference = Math.abs(x2 - x1) + Math.abs(y2 - y1);
                        System.out.println(difference);
                        // a swipe dismisses the notification, a tap opens the question page
                        if (Math.abs(difference) > 15) {
                            stopSelf();
                            return true;
                        }
                        // For example, eventid "demo" and qid "7" give ".../app/demo#q7", so the
                        // fragment points the page at that question.
                        final Uri uri = Uri
                                .parse("https://www.qa-portal.example/app/" + eventid + "#q" + qid);
                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, "text/html");

                        try {

                            // Lists every activity that can view the URI; if the list is empty,
                            // both chosen class name strings stay empty.
                            List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(
                                    intent, 0);
                            int i = 0;
                            String name, packageName, chrome_name = "", chrome_pack = "", first_activity_name = "", first_activity_pack = "";
                            boolean chromeFound = false;
                            // prefer a Chrome activity, otherwise fall back to the first handler
                            for (ResolveInfo info : list) {
                                name = info.activityInfo.name;
                                packageName = info.activityInfo.packageName;

                                // i counts iterations only so the first handler can be captured as
                                // the fallback.
                                if (i == 0) {
                                    first_activity_pack = packageName;
                                    first_activity_name = name;
                                }
                                // The match is case-insensitive on the activity class name, and a
                                // later match overwrites an earlier one, so the last Chrome-named
                                // activity wins.
                                if (name.toLowerCase().contains("chrome")) {
                                    chrome_pack = packageName;
                                    chrome_name = name;
                                    chromeFound = true;

                                }

                                i++;
                            }

                            // Naming an explicit component opens that activity directly instead of
                            // offering a chooser.
                            final Intent newIntent = new Intent(
                                    android.content.Intent.ACTION_VIEW);
                            newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            if (chromeFound) {
                                newIntent.setClassName(chrome_pack, chrome_name);
                            } else {
                                newIntent.setClassName(first_activity_pack, first_activity_name);
                            }

                            // Needed because the activity is started from a service context, which
                            // has no task of its own.
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newIntent.setData(uri);

                            // The launch runs one second later, so it is wrapped in its own catch;
                            // the enclosing try has already finished by then.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        startActivity(newIntent);
                                    } catch (ActivityNotFoundException e) {
                                        System.out.println("no browser activity");
                                    }
                                }
                            }, 1000);
                        } catch (ActivityNotFoundException e) {
                            System.out.println("no browser activity");
                        }


                        // On a locked device, a centered toast asks the user to unlock the screen
                        // to reach the event page.
                        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                        if (myKM.inKeyguardRestrictedInputMode()) {
                            Toast toast = Toast.makeText(getBaseContext(), "Unlock the screen to access the event", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                        stopSelf();
                        return true;

                    }
                    // Other actions, such as ACTION_MOVE, go to the view's default handling;
                    // distance is measured only at ACTION_UP.
                    default:
                        return v.onTouchEvent(event);
                }
            }
        });


        ///// start detecting calls

        telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // One listener serves every start. It is unregistered in onDestroy, which relies on both
        // telephonyManager and phoneStateListener being set here.
        if (phoneStateListener == null) {
            phoneStateListener = new CustomPhoneStateListener();
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // stopSelf() does not return early. Without an event (a sticky restart) the method returns
        // here; during a call the rest still runs and adds the view, and onDestroy removes it.
        if (eventid == null) {
            stopSelf();
            return START_STICKY;
        } else {
            // OFFHOOK means a call is already in progress; ringing calls that arrive later are
            // handled by the listener instead.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                // stopping service if there is a phone call
                stopSelf();

            }
        }

        textTitle = mView.findViewById(R.id.title);
        // Tapping the title dismisses the alert without opening anything.
        textTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onDestroy removes the view from the window manager
                stopSelf();

            }
        });

        event_right = mView.findViewById(R.id.event_right);


        if (eventid != null) {
            // Ids up to 9 characters show in full; longer ones keep 9 characters plus "...", so
            // "ABCDEFGHIJ" becomes "ABCDEFGHI..." (12 characters).
            if (eventid.length() < 10) {
                event_right.setText(eventid);
            } else {
                event_right.setText(eventid.substring(0, 9) + "...");
            }

        } else {
            stopSelf();
        }

        // After truncation the label is either at most 9 or exactly 12 characters long, so short
        // ids are centered and truncated ones are left-aligned.
        if (event_right.getText().toString().length() < 11) {
            event_right.setGravity(Gravity.CENTER);
        } else {
            event_right.setGravity(Gravity.LEFT);
        }

        // alternate between the event id and a hint every 6 seconds
        if (timer != null) {
            timer.cancel();
        }
        // The first tick runs immediately, then every 6000 ms, on the Timer's own thread; posting
        // to mView moves the view updates onto the UI thread.
        timer = new Timer("text effect");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                mView.post(new Runnable() {

                    @Override
                    public void run() {

                        // The toggle runs before the check, so on a first start (from 0) the first
                        // tick shows the hint; 6 seconds later the full, untruncated id returns as
                        // a single-line marquee.
                        textSwitch = textSwitch == 0 ? 1 : 0;
                        if (textSwitch == 0) {
                            event_right.setText(eventid);
                            event_right.setTextColor(Color.BLACK);
                            event_right.setTypeface(null, Typeface.BOLD);
                            event_right.setSelected(true);
                            event_right.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            event_right.setSingleLine(true);
                        } else {
                            event_right.setText("tap to open questions");
                            event_right.setTextColor(Color.parseColor("#0070BB"));
                            event_right.setTypeface(null, Typeface.NORMAL);
                            event_right.setEllipsize(null);
                            event_right.setSingleLine(false);
                        }

                        // The hint is always centered; the id is centered only when it is shorter
                        // than 11 characters, matching the initial layout.
                        if (event_right.getText().toString().length() < 11 || textSwitch != 0) {
                            event_right.setGravity(Gravity.CENTER);
                        } else {
                            event_right.setGravity(Gravity.LEFT);
                        }
                    }
                });

            }

        }, 0, 1000 * 6);

        time = mView.findViewById(R.id.time);
        notifHeader = mView.findViewById(R.id.notifHeader);
        notifText = mView.findViewById(R.id.notifText);


        // Lowercases the AM/PM marker and pads the time with two spaces on each side, so "9:05 PM"
        // is shown as "  9:05 pm  ".
        timeString = timeString.replace("AM", "am");
        timeString = timeString.replace("PM", "pm");
        time.setText("  " + timeString + "  ");
        notifHeader.setText(title);
        notifText.setText(message);

        settings = mView.findViewById(R.id.dots);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NEW_TASK is required to start an activity from the service context.
                Intent newintent = new Intent(getApplicationContext(), SettingsActivity.class);
                newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newintent);

                KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM.inKeyguardRestrictedInputMode()) {
                    Toast toast = Toast.makeText(getBaseContext(), "Unlock the screen to access settings", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                stopSelf();
            }
        });

        // Full width and content height, drawn as a system-level window that can show over the
        // lock screen, turn the screen on and keep it on while the alert is displayed.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.OPAQUE);


                mWindowManager.addView(mView, params);



        // Asks the system to recreate the service after it is killed; that restart arrives with a
        // null intent and is caught by the eventid check above.
        return START_STICKY;

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service creation, before the first onStartCommand.
        instance = this;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering with LISTEN_NONE stops call-state callbacks before instance is cleared
        // below, since the listener calls stopSelf through instance.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager = null;
        if (timer != null) {
            timer.cancel();
        }
        // Detaches the view only if it is still attached, so it is never removed twice.
        if (mView.getParent() != null) {
            mWindowManager.removeView(mView);
        }
        instance = null;
        gestureDetector = null;
    }

    /**
     * Detaches the view at once without stopping the service; setting mView to null stops
     * onStartCommand from removing it again.
     */
    public void removeNow() {
        if (mView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(mView);
            mView = null;
        }
    }

    /**
     * Only the xlarge size class counts as a tablet. For example, a large screen masks to 3, which
     * is below XLARGE (4), so it returns false.
     */
    public static boolean isTablet(Context con) {
        return (con.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public class CustomPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int callState, String incomingNumber) {
            // Only a ringing call dismisses the alert here; other states are ignored.
            switch (callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    instance.stopSelf();
                    break;

            }
        }
    }

    public void adjustHeight(String s) {
        int stringLength = s.length();
    }

}
