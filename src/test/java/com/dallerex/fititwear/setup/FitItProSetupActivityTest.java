package com.dallerex.fititwear.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dallerex.fititwear.R;
import com.dallerex.fititwear.StandIn;
import com.dallerex.fititwear.preferences.FitItProPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FitItProSetupActivityTest {
    private static final int WIDGET_ID = 42;
    private Context context;
    private FitItProPreference pref;

    @Before
    public void useStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StandIn.use(context);
        pref = new FitItProPreference(context);
    }

    private Activity open() {
        Intent intent = new Intent(context, FitItProSetupActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        return Robolectric.buildActivity(FitItProSetupActivity.class, intent).setup().get();
    }

    private void enterPin(Activity activity, String pin) throws Exception {
        ((EditText) activity.findViewById(R.id.setup_pin_edit)).setText(pin);
        activity.findViewById(R.id.setup_pin_ok).performClick();
        StandIn.settle();
    }

    private void assertResult(Activity activity, int resultCode) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        assertEquals(WIDGET_ID, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    @Test
    public void signInStoresTokenAndProfileAndReturnsOk() throws Exception {
        assertEquals("", pref.token(context));
        Activity activity = open();
        activity.findViewById(R.id.setup_login).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.setup_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setup_description).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup_progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup_pin_edit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup_pin_ok).getVisibility());
        StandIn.settle();
        String url = shadowOf((WebView) activity.findViewById(R.id.setup_webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&display=touch"));

        enterPin(activity, StandIn.pin(url));

        assertEquals("2ABCDE", pref.userId(context));
        assertFalse(pref.token(context).isEmpty());
        assertFalse(pref.tokenSecret(context).isEmpty());
        assertEquals("Alex", pref.displayName(context));
        assertEquals("Alex Rivera", pref.fullName(context));
        assertEquals("America/Los_Angeles", pref.timezone(context));
        assertResult(activity, Activity.RESULT_OK);
    }

    @Test
    public void shortOrRefusedPinStoresNothing() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.setup_login).performClick();
        StandIn.settle();

        enterPin(activity, "0123456789");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.setup_pin_too_short), ShadowToast.getTextOfLatestToast());

        enterPin(activity, "0123456789a");
        assertEquals(context.getString(R.string.error_getOAuthAccessToken), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref.userId(context));
        assertEquals("", pref.token(context));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedTokenRequestSaysSoAndLoadsNoPage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("apiBaseUrl", "127.0.0.1:1").commit();
        Activity activity = open();
        activity.findViewById(R.id.setup_login).performClick();
        StandIn.settle();
        assertEquals(context.getString(R.string.error_getOAuthAccessToken), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.setup_webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup_login).getVisibility());
    }

    @Test
    public void signedInReturnsOkAtOnce() throws Exception {
        StandIn.signIn(context);
        assertResult(open(), Activity.RESULT_OK);
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        Activity activity = open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_cancel));
        assertResult(activity, Activity.RESULT_CANCELED);
    }
}
