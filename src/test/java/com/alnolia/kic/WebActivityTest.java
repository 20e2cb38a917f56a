package com.alnolia.kic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The event's page. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    @Test
    public void showsTheEventAndTellsMainActivityWhenTheUserGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("external_confid", "ABC123");
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        assertEquals("https://www.qa-portal.example/app/ABC123", urlOf(controller.get()));
        assertFalse(SharedData.appHasJustOpened);

        controller.get().onBackPressed();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("from_web", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(prefs.getBoolean("from_web", true));
    }

    @Test
    public void fromANotificationShowsTheStoredEventAtTheQuestionOrTheTarget() {
        SharedData.setConfid("ABC123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("notification_pressed", true).putExtra("qid", "7").putExtra("goto", "");
        assertEquals("https://www.qa-portal.example/app/ABC123#q7", urlOf(Robolectric.buildActivity(WebActivity.class, intent).setup().get()));

        intent.putExtra("goto", "agenda");
        assertEquals("https://www.qa-portal.example/app/ABC123#agenda", urlOf(Robolectric.buildActivity(WebActivity.class, intent).setup().get()));
    }

    private static String urlOf(WebActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }
}
