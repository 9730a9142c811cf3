/*
 * Checks the watch notification that the widget factories post. Each RemoteViewsService is built
 * under Robolectric, its factory is loaded the way a widget host would, and the shadow
 * NotificationManager is inspected afterwards. Data comes from a StandIn sign-in, with the steps
 * display switched on in setup so the steps factory has a line to show.
 */
package com.dallerex.fititwear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.dallerex.fititwear.preferences.FitItProPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WearNotificationTest {
    private Context context;
    private FitItProPreference pref;
    private ShadowNotificationManager notifications;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StandIn.signIn(context);
        pref = new FitItProPreference(context);
        pref.StepsShown(context, true);
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Builds the steps factory through its service and loads it as the widget host does. */
    private RemoteViewsService.RemoteViewsFactory loadSteps() throws Exception {
        return load(FitItProWidgetServiceSteps.class);
    }

    /**
     * The same intent, with widget id 1 as an extra, goes both to the service and to
     * onGetViewFactory.
     */
    private RemoteViewsService.RemoteViewsFactory load(Class<? extends RemoteViewsService> service) throws Exception {
        Intent intent = new Intent(context, service)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        // Settling between the two onDataSetChanged calls lets whatever the first call started
        // finish before the second call reads.
        StandIn.settle();
        factory.onDataSetChanged();
        return factory;
    }

    private static CharSequence[] lines(Notification notification) {
        return notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void stepsFactoryAddsTheStepsLineOnceAStoredValueIsReplaced() throws Exception {
        RemoteViewsService.RemoteViewsFactory factory = loadSteps();
        // Right after loading, the summary already exists with an empty line list; only the next
        // onDataSetChanged adds the steps line.
        assertEquals(0, lines(notifications.getNotification(1)).length);
        factory.onDataSetChanged();
        Notification summary = notifications.getNotification(1);
        assertEquals(1, notifications.getAllNotifications().size());
        // The sample's 8137 steps appear with a grouping comma and the unit, and they are the only
        // line in a single group-summary notification.
        assertArrayEquals(new CharSequence[] {"Steps: 8,137 steps"}, lines(summary));
        assertEquals(context.getString(R.string.wear_title), shadowOf(summary).getContentTitle());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(R.drawable.battery_empty, summary.getSmallIcon().getResId());
        assertNotNull(summary.getLargeIcon());
        factory.onDestroy();
    }

    @Test
    public void stairsFactoryKeepsTheFloorsGoalForTheWatch() throws Exception {
        load(FitItProWidgetServiceStairs.class).onDestroy();
        // The stairs factory keeps the floors goal as display text, e.g. "10 floors", in
        // preferences for the watch.
        assertEquals("10 floors", pref.wearFloorsGoal(context));
    }

    @Test
    public void wearSyncOffPostsNothing() throws Exception {
        // With wear sync turned off, loading the steps factory fully must leave the notification
        // manager empty.
        pref.syncWear(context, false);
        loadSteps().onDestroy();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
