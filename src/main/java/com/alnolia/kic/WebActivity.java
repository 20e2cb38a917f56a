package com.alnolia.kic;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The event's page. Opened with "external_confid" for that event, or from a notification
 * ("notification_pressed") for the stored event, at its question (qid) or at its goto target.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedData.appHasJustOpened = false;

        Intent intent = getIntent();
        String url = "https://www.qa-portal.example/app/";
        if (intent.getBooleanExtra("notification_pressed", false)) {
            url += AppState.getInstance().getConfId();
            String qid = intent.getStringExtra("qid");
            String target = intent.getStringExtra("goto");
            if (target != null && !target.isEmpty()) {
                url += "#" + target;
            } else if (qid != null && !qid.isEmpty()) {
                url += "#q" + qid;
            }
        } else {
            url += intent.getStringExtra("external_confid");
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // links of the page open here, not in a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // read and cleared by MainActivity.onResume
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("from_web", true).apply();
        super.onBackPressed();
    }
}
