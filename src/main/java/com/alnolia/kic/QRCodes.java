package com.alnolia.kic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodes extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    private void showAlert(String text) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(text);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The scanner stops after each result, so the preview is resumed here to allow
                // another scan.
                mScannerView.resumeCameraPreview(QRCodes.this);
                dialog.dismiss();
            }
        });
        // The back button or a tap outside dismisses the alert without OK, and scanning goes on.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(QRCodes.this);
            }
        });
        alertDialog.show();
    }
    // Boolean variable that controls if the scanner was created or not,that way it avoids staliing in the screen
    private boolean isScannerInit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check that allows to access to camera
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the camera permission is requested at runtime. If it is granted,
            // recreate() restarts the activity so the scanner starts with access.
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
            }
        }

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        isScannerInit=true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
        isScannerInit=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Distinguishes the first resume after onCreate, when the camera is already running, from
        // later resumes that follow onPause.
        if(!isScannerInit){
            mScannerView.stopCamera();
            mScannerView.startCamera();      // Start camera on resume
            mScannerView.resumeCameraPreview(this);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
//         Converts the information which the the QR code contains to a string and browses to the corresponding Event.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (rawResult.getText().startsWith("https://www.meeting.example/app/")) {
            // The prefix is 32 characters, so a code ending in /app/ABC123 yields "ABC123". A bare
            // prefix yields an empty id, which MainActivity ignores.
            String confID = rawResult.getText().substring(32);    // 32 is the length of the URL prefix that is cut off
            System.out.println(confID);

            // Stored under "confid" in the preferences file named after MainActivity. commit()
            // finishes before MainActivity starts.
            SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("confid", confID);                                         // store the fetched Event ID to the appropriate preference
            editor.commit();

            // MainActivity connects to this id at once when it reads the extra.
            Intent launch = new Intent(getBaseContext(), MainActivity.class);           // Redirects to MainActivity when QR code is scanned correct
            launch.putExtra("external_confid", confID);
            startActivity(launch);
        } else {
            showAlert("The scanned QR code is invalid. Please try again.");
        }
    }
}
