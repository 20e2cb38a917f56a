/*
 * Drives the overlay service CustomNotifForOldVersions under Robolectric. start() builds it and
 * starts it with the extras of a push message. Each test then checks the views it adds to the
 * window manager and how it reacts to a tap, a swipe, its dots button and a ringing call. The last
 * test checks that a second start, onDestroy or a restart with no intent leave at most one view
 * and no extra timer threads. The main looper is idled only where a test needs the delayed work to
 * run.
 */
package com.alnolia.kic;

import static com.alnolia.kic.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** The overlay notification of old Android versions. */
@RunWith(RobolectricTestRunner.class)
public class CustomNotifForOldVersionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Started with the extras that NotificationsMessagingService gives it; the looper is not run. */
    private CustomNotifForOldVersions start() {
        // With goto empty, the tap test expects the page of the qid, so the opened address ends in
        // #q7.
        Intent intent = new Intent(app, CustomNotifForOldVersions.class).putExtra("eventid", "ABCDEFGHIJKL")
                .putExtra("title", "Q?").putExtra("message", "Why?").putExtra("qid", "7").putExtra("goto", "")
                .putExtra("time", "10:05 PM");
        // create() runs only onCreate, so onStartCommand is called by hand with the same intent
        // and nothing else on the looper runs.
        CustomNotifForOldVersions overlay = Robolectric.buildService(CustomNotifForOldVersions.class, intent).create().get();
        overlay.onStartCommand(intent, 0, 1);
        return overlay;
    }

    private static String text(CustomNotifForOldVersions overlay, int id) {
        return ((TextView) overlay.mView.findViewById(id)).getText().toString();
    }

    /** A touch on the overlay below its header, from (100, 120) to (upX, 120). */
    private static void touch(CustomNotifForOldVersions overlay, float upX) {
        // Both events go to the swipe layout at y = 120, with down and up times of 0 and 50 ms.
        View swipe = overlay.mView.findViewById(R.id.swipeLayout);
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 120, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, upX, 120, 0));
    }

    /**
     * A resolved activity with only a package and a class name, which is enough for the package
     * manager shadow to offer it for a view intent.
     */
    private static ResolveInfo browser(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void showsTheMessageAndATapOpensTheQuestionInChrome() {
        Uri question = Uri.parse("https://www.qa-portal.example/app/ABCDEFGHIJKL#q7");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(question, "text/html");
        // Two browsers can show the page, and the test expects the overlay to pick the Chrome
        // entry even though it is registered second.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser("org.other", "org.other.Browser"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser("com.android.chrome", "com.google.android.apps.chrome.Main"));
        // With the keyguard in restricted input mode, a tap is expected to show the unlock toast
        // and to open the page only later.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);

        CustomNotifForOldVersions overlay = start();
        // The shadow lists the views added through this window manager.
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.mWindowManager);
        assertTrue(windows.getViews().contains(overlay.mView));
        // The 12-character id ABCDEFGHIJKL is shown as its first nine characters plus three dots.
        // The time 10:05 PM is lowercased and padded with two spaces on each side.
        assertEquals("ABCDEFGHI...", text(overlay, R.id.event_right));
        assertEquals("  10:05 pm  ", text(overlay, R.id.time));
        assertEquals("Q?", text(overlay, R.id.notifHeader));
        assertEquals("Why?", text(overlay, R.id.notifText));

        // Up at the same x as down, so the touch counts as a tap.
        touch(overlay, 100);
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        assertEquals("Unlock the screen to access the event", ShadowToast.getTextOfLatestToast());
        // Nothing is started until the main looper has run one second of delayed work.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.chrome.Main", opened.getComponent().getClassName());
        assertEquals(question, opened.getData());
    }

    @Test
    public void aSwipeDotsOrRingingCallCloseIt() {
        CustomNotifForOldVersions swiped = start();
        // Up 30 pixels to the right of down counts as a swipe: the overlay stops itself, and
        // nothing opens even after a second.
        touch(swiped, 130);
        assertTrue(shadowOf(swiped).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());

        CustomNotifForOldVersions dots = start();
        dots.mView.findViewById(R.id.dots).performClick();
        assertTrue(shadowOf(dots).isStoppedBySelf());
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        CustomNotifForOldVersions called = start();
        // Only the call state changes here, and the overlay is expected to stop itself in
        // reaction, without a touch.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(shadowOf(called).isStoppedBySelf());
    }

    /**
     * Counts the live threads named "text effect". The last test compares this count before the
     * overlay starts and after it is destroyed.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("text effect")).count();
    }

    @Test
    public void aSecondStartReplacesTheOverlayAndDestroyLeavesNothingRunning() throws Exception {
        // Taken as the baseline so that threads left by earlier services in the same JVM don't
        // fail the final check.
        long timers = timerThreads();
        CustomNotifForOldVersions overlay = start();
        // A second start, with only an event id, must leave exactly one view, the one that mView
        // now holds.
        overlay.onStartCommand(new Intent().putExtra("eventid", "XYZ"), 0, 2);
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.mWindowManager);
        assertEquals(List.of(overlay.mView), windows.getViews());
        overlay.onDestroy();
        assertTrue(windows.getViews().isEmpty());
        // A ringing call after onDestroy must not bring the overlay back. waitFor then polls up to
        // 500 times with 20 ms sleeps, about ten seconds, until the timer threads are back to the
        // baseline.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> timerThreads() == timers);

        // restarted by the system in a new process, with no intent
        CustomNotifForOldVersions restarted = Robolectric.buildService(CustomNotifForOldVersions.class).create().get();
        // A null intent must make the service stop itself without adding a view, so onDestroy has
        // nothing to remove either.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        restarted.onDestroy();
        assertTrue(windows.getViews().isEmpty());
    }
}
