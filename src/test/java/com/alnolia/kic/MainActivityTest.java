/*
 * Runs MainActivity under Robolectric against a local event server that knows one event, ABC123.
 * It checks registration, connecting by a typed id or a QR code, disconnecting, rejoining on a
 * fresh start and uploading the push token. Each test starts from newProcess(), which resets
 * SharedData's flags and clears AppState, and then from start(), which waits until the instance is
 * registered. The server's replies come through Volley on the main looper, so every check on them
 * goes through waitFor. One server is shared by the whole class, and the one test that stops it
 * starts it again.
 */
package com.alnolia.kic;

import static com.alnolia.kic.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import server.EventServer;

/** MainActivity against the event server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static because it is started once for the class in startServer and stopped in stopServer.
     * aFailedLogoutKeepsTheEventAndSaysSo replaces it after stopping it.
     */
    private static EventServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance. start() and the push test compare the server's regid with it.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    /** Starts the main screen and waits until the instance and its push regid are registered. */
    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server holds this token under the instance's secret only after registerAppInstance
        // has given the instance a secret and the regid has been posted with that secret. So the
        // screen is fully registered when this returns.
        waitFor(() -> token.equals(server.regid(AppState.getInstance().getSecret())));
        return activity;
    }

    private void connect(MainActivity activity, String typed) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.enterEventID)).setText(typed);
        activity.findViewById(R.id.connectButton).performClick();
        // Either outcome ends the wait: a dialog for a refused id, or a started activity for a
        // joined event.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null || shadowOf(app).peekNextStartedActivity() != null);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Connected mode: the id field shows the confid and is locked, and the connect button has its
     * connected label. The disconnect button is shown, and the scan button is hidden but keeps its
     * space.
     */
    private void assertConnected(MainActivity activity, String confid) {
        TextView field = activity.findViewById(R.id.enterEventID);
        assertEquals(confid, field.getText().toString());
        assertFalse(field.isEnabled());
        assertEquals("ΕΙΣΟΔΟΣ", ((Button) activity.findViewById(R.id.connectButton)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnectButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scanQRButton).getVisibility());
    }

    private void assertWebActivityStarted(String confid) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(confid, started.getStringExtra("external_confid"));
    }

    @Test
    public void startStoresDefaultsKeepsUserSettingsHidesBarAndCreatesChannel() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the value is in place before the activity stores its
        // defaults.
        prefs.edit().putBoolean("netnotif", false).commit();
        MainActivity activity = start();

        assertEquals("1", prefs.getString("sync_frequency", null));
        assertTrue(prefs.getBoolean("notifications_new_message_vibrate", false));
        assertEquals("content://settings/system/notification_sound", prefs.getString("notifications_new_message_ringtone", null));
        // The value set before start survives, so the defaults fill in only keys that are missing.
        assertFalse(prefs.getBoolean("netnotif", true));
        assertFalse(activity.getSupportActionBar().isShowing());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.notif_channel)));
    }

    @Test
    public void connectTrimsTheIdStoresItAndOpensTheEvent() throws Exception {
        MainActivity activity = start();
        // The padded id is expected back trimmed in the field, in AppState and on the server.
        connect(activity, " ABC123 ");

        assertConnected(activity, "ABC123");
        assertEquals("ABC123", AppState.getInstance().getConfId());
        // The server keeps the last event per secret, and registerAppInstance later hands it back
        // as lastconfid.
        assertEquals("ABC123", server.lastConfid(AppState.getInstance().getSecret()));
        assertEquals("Successfully connected to ABC123", ShadowToast.getTextOfLatestToast());
        assertWebActivityStarted("ABC123");

        // in connected mode the button enters the event
        activity.findViewById(R.id.connectButton).performClick();
        assertWebActivityStarted("ABC123");
    }

    @Test
    public void connectToAnUnknownOrBlankIdShowsWhyAndStaysInConnectMode() throws Exception {
        MainActivity activity = start();
        connect(activity, "NOPE");
        // The message is the server's own error text, which ServerCom passes on unchanged to the
        // dialog.
        assertEquals("Event NOPE was not found", dialogMessage());
        assertTrue(activity.findViewById(R.id.enterEventID).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((TextView) activity.findViewById(R.id.enterEventID)).setText("   ");
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals("Please enter a valid Event ID and try again.", dialogMessage());
        // Still empty, because newProcess cleared it and neither attempt stored anything.
        assertEquals("", AppState.getInstance().getConfId());
    }

    @Test
    public void disconnectAsksAndOnYesLogsOut() throws Exception {
        MainActivity activity = start();
        connect(activity, "ABC123");
        // Drops the WebActivity started by connect, so that it isn't taken for a later start.
        shadowOf(app).clearNextStartedActivities();

        activity.findViewById(R.id.disconnectButton).performClick();
        // Answering no on the confirmation changes nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertConnected(activity, "ABC123");

        activity.findViewById(R.id.disconnectButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The logout reply arrives through Volley, so the test waits for the field to unlock.
        waitFor(() -> activity.findViewById(R.id.enterEventID).isEnabled());
        assertEquals("ΣΥΝΔΕΣΗ", ((Button) activity.findViewById(R.id.connectButton)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.disconnectButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanQRButton).getVisibility());
        assertEquals("Successfully disconnected from ABC123", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppState.getInstance().getConfId());
        assertEquals("", server.lastConfid(AppState.getInstance().getSecret()));
    }

    @Test
    public void aFailedLogoutKeepsTheEventAndSaysSo() throws Exception {
        MainActivity activity = start();
        connect(activity, "ABC123");
        // With the server down, Volley's error listener fires and the logout fails. The finally
        // block starts a new server on the same port, so that later tests and stopServer have one.
        server.stop();
        try {
            activity.findViewById(R.id.disconnectButton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String failed = "There was a problem disconnecting from ABC123, please make sure you are connected to the internet";
            waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            assertConnected(activity, "ABC123");
            assertEquals("ABC123", AppState.getInstance().getConfId());
        } finally {
            server = TestSupport.startServer();
        }
    }

    @Test
    public void aFreshStartRejoinsTheLastEventOnlyWhenThereIsOne() throws Exception {
        MainActivity first = start();
        // There is no last event yet, so the first start opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        connect(first, "ABC123");
        shadowOf(app).clearNextStartedActivities();

        // Setting the flag back makes the second activity act as if the app had just opened. It
        // registers again under the stored secret, and the reply's lastconfid ABC123 is expected
        // to reconnect and open the event.
        SharedData.mainScreenJustOpened = true;
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !again.findViewById(R.id.enterEventID).isEnabled());
        assertConnected(again, "ABC123");
        assertWebActivityStarted("ABC123");
    }

    @Test
    public void pushRegistrationSendsTheTokenAndAgainWhenRefreshed() throws Exception {
        start();
        String secret = AppState.getInstance().getSecret();
        assertEquals(token, SharedData.getRegid());

        // A stale regid is posted first, so the refresh can be seen to replace it on the server.
        SharedData.setRegid("stale");
        ServerCom.registerForPush();
        waitFor(() -> "stale".equals(server.regid(secret)));
        // Starting the token service is expected to store the current Firebase token as the regid
        // and post it again.
        Robolectric.buildService(FirebaseTokenID.class).create().startCommand(0, 1);
        waitFor(() -> token.equals(server.regid(secret)));
        assertEquals(token, SharedData.getRegid());
    }

    /** The scan button opens the scanner, with the camera permission granted. */
    private ActivityController<QRCodes> openScanner() throws InterruptedException {
        // Granted beforehand, so the scan button opens the scanner rather than asking for the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start().findViewById(R.id.scanQRButton).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QRCodes.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(QRCodes.class, started).setup();
    }

    @Test
    public void anEventCodeIsStoredAndConnectedAtOnce() throws Exception {
        // A code with this host and /app/ plus an id is accepted. The id goes into the
        // MainActivity preferences under confid, and MainActivity is started with it as
        // external_confid.
        openScanner().get().handleResult(new Result("https://www.meeting.example/app/ABC123", null, null, BarcodeFormat.QR_CODE));
        assertEquals("ABC123", app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("confid", null));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ABC123", main.getStringExtra("external_confid"));

        // MainActivity, started with that intent, connects at once, which the server's last event
        // confirms.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> !activity.findViewById(R.id.enterEventID).isEnabled());
        assertEquals("ABC123", server.lastConfid(AppState.getInstance().getSecret()));
    }

    @Test
    public void anotherCodeIsRefusedAndScanningGoesOn() throws Exception {
        ActivityController<QRCodes> scanner = openScanner();
        // A code from another host is refused with a dialog. Its neutral button closes the dialog,
        // and nothing is started.
        scanner.get().handleResult(new Result("https://elsewhere.example/ABC123", null, null, BarcodeFormat.QR_CODE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The scanned QR code is invalid. Please try again.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // dismissed with the back button, the alert lets the scanner, which let go of its
        // handler with the result, scan again
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);
        // Cleared to stand for the scanner after it has delivered a result.
        view.setResultHandler(null);
        scanner.get().handleResult(new Result("https://elsewhere.example/ABC123", null, null, BarcodeFormat.QR_CODE));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // mResultHandler is private to the scanner view, so it is read by reflection.
        assertSame(scanner.get(), ReflectionHelpers.getField(view, "mResultHandler"));

        // The scanner's pause and resume must run through with the handler restored.
        scanner.pause().resume();
    }
}
