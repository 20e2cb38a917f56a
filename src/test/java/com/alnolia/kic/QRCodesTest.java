package com.alnolia.kic;

import static com.alnolia.kic.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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

import server.EventServer;

/** Job 7: a scanned event code connects to the event. */
@RunWith(RobolectricTestRunner.class)
public class QRCodesTest {

    private static EventServer server;
    private final Application app = RuntimeEnvironment.getApplication();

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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private ActivityController<QRCodes> openScanner() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.scanQRButton).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QRCodes.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(QRCodes.class, started).setup();
    }

    @Test
    public void anEventCodeIsStoredAndConnectedAtOnce() throws Exception {
        openScanner().get().handleResult(new Result("https://www.meeting.example/app/ABC123", null, null, BarcodeFormat.QR_CODE));
        assertEquals("ABC123", app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("confid", null));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ABC123", main.getStringExtra("external_confid"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> !activity.findViewById(R.id.enterEventID).isEnabled());
        assertEquals("ABC123", server.lastConfid(AppState.getInstance().getSecret()));
    }

    @Test
    public void anotherCodeIsRefusedAndScanningGoesOn() {
        ActivityController<QRCodes> scanner = openScanner();
        scanner.get().handleResult(new Result("https://elsewhere.example/ABC123", null, null, BarcodeFormat.QR_CODE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The scanned QR code is invalid. Please try again.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        scanner.pause().resume();
    }
}
