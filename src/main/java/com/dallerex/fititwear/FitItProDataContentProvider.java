/*
 * Serves per-day fitness data to home-screen widgets from a local SQLite store and refills that
 * store from the Fitbit web API. query() reads today's row for a numeric table index taken from
 * the URI's first path segment, and if none exists it calls the matching insert* method; update()
 * calls the matching update* method. Those methods check a stored rate-limit flag and start
 * AsyncTasks. Each task fetches in the background, then in onPostExecute inserts or updates rows
 * keyed by today's date and calls notifyChange so the affected widgets reload. The client agent
 * and the OAuth access token are static and built once, on first use.
 */
package com.dallerex.fititwear;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.fitbit.api.APIUtil;
import com.fitbit.api.FitbitAPIException;
import com.fitbit.api.client.FitbitAPIEntityCache;
import com.fitbit.api.client.FitbitApiClientAgent;
import com.fitbit.api.client.FitbitApiCredentialsCache;
import com.fitbit.api.client.FitbitApiCredentialsCacheMapImpl;
import com.fitbit.api.client.FitbitApiEntityCacheMapImpl;
import com.fitbit.api.client.FitbitApiSubscriptionStorage;
import com.fitbit.api.client.FitbitApiSubscriptionStorageInMemoryImpl;
import com.fitbit.api.client.LocalUserDetail;
import com.fitbit.api.client.http.AccessToken;
import com.fitbit.api.client.http.HttpClient;
import com.fitbit.api.client.http.PostParameter;
import com.fitbit.api.client.http.Response;
import com.fitbit.api.client.service.FitbitAPIClientService;
import com.fitbit.api.common.model.activities.Activities;
import com.fitbit.api.common.model.activities.ActivitiesSummary;
import com.fitbit.api.common.model.activities.ActivityDistance;
import com.fitbit.api.common.model.body.WeightLog;
import com.fitbit.api.common.model.devices.Device;
import com.fitbit.api.common.model.sleep.Sleep;
import com.fitbit.api.common.model.sleep.SleepLog;
import com.fitbit.api.common.service.FitbitApiService;
import com.fitbit.api.model.APIFormat;
import com.fitbit.api.model.APIResourceCredentials;
import com.fitbit.api.model.APIVersion;
import com.fitbit.api.model.FitbitUser;
import com.dallerex.fititwear.db.ActivityStats;
import com.dallerex.fititwear.db.Alarms;
import com.dallerex.fititwear.db.BodyMeasurements;
import com.dallerex.fititwear.db.DailyActiviytGoals;
import com.dallerex.fititwear.db.FitItDatabaseHelper;
import com.dallerex.fititwear.db.Foods;
import com.dallerex.fititwear.db.Water;
import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.utils.FitItErrorLog;

import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONException;

/**
 * <p/>
 * Android Content Provider. When the widget needs data, the following sequence of steps happen :
 * 1. query() or update() are called.
 * 2. Get the data from the SQLite Database
 * 3. If no data is available, it is fetched from the FitBit APIs
 * <p/>
 * 1. Query SQLite Database
 * 2. If no data exists, fetch from API
 * 3. On Return of the data, insert in the SQLite Database
 */

public class FitItProDataContentProvider extends ContentProvider {

    /**
     * Shared client agent, built by initFitbitAPI on its first call and reused by every task and
     * every provider instance in the process. Nothing here resets it, so the credentials read when
     * it was built stay in use.
     */
    private static FitbitApiClientAgent agent = null;
    /**
     * OAuth access token for the raw HTTP path. httpGet creates it from the stored token and
     * secret on its first call and keeps it for the life of the process.
     */
    private static AccessToken token = null;
    /**
     * Database helper addressed by numeric table index. query() maps 100 to devices, 200 to daily,
     * 300 to goals, 500 to foods, 600 to water, 700 to body measurements, 900 to activity stats
     * and 1000 to alarms. It is static and is replaced each time onCreate runs.
     */
    private static FitItDatabaseHelper databaseFitIt = null;
    /**
     * Base URI. Callers append the table index as the single path segment; for example,
     * CONTENT_URI plus "/200" selects the daily table in query(), update(), insert() and delete().
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dallerex.fititwear.provider");
    private String TAG = "FitItProDataContentProvider";


    /**
     * Preference wrapper read by every fetch path: API host, consumer key and secret, user id,
     * OAuth token and secret, tracker id, and the rate-limit flag with its hour. The tasks write
     * the flag and the tracker id back into it.
     */
    private FitItProPreference mPref = null;

    /**
     * Provider context, used for preferences, the widget manager and component names. It is set in
     * onCreate and must not be read before then.
     */
    private Context mContext = null;

    /**
     * The platform calls this before any query, update, insert or delete, so those methods can
     * assume the helper, context and preferences are set. No network or database work is done
     * here, and returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        databaseFitIt = new FitItDatabaseHelper(getContext());
        mContext = getContext();
        mPref = new FitItProPreference(mContext);

        return true;
    }

    /**
     * Tells widget collection views that depend on a table index to reload, so their factories
     * query this provider again. The stack-view widget is refreshed for every index when the
     * preference says it is shown; the switch then picks widget classes per table. For example,
     * 200 (daily) refreshes seven widgets including sleep and weight, 300 (goals) refreshes five,
     * and 900 has no case, so only the stack view reloads.
     */
    private void notifyChange(int indexTable) {
        // getAppWidgetIds returns an empty array for a widget class with no placed instances, so a
        // notify for a widget the user has not added has nothing to refresh.
        AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);

        ComponentName cnActivity = new ComponentName(mContext, FitItProWidgetProviderActivity.class);
        ComponentName cnCalories = new ComponentName(mContext, FitItProWidgetProviderCalories.class);
        ComponentName cnDevice = new ComponentName(mContext, FitItProWidgetProviderDevice.class);
        ComponentName cnDistance = new ComponentName(mContext, FitItProWidgetProviderDistance.class);
        ComponentName cnFood = new ComponentName(mContext, FitItProWidgetProviderFood.class);
        ComponentName cnScale = new ComponentName(mContext, FitItProWidgetProviderScale.class);
        ComponentName cnSleep = new ComponentName(mContext, FitItProWidgetProviderSleep.class);
        ComponentName cnStackView = new ComponentName(mContext, FitItProWidgetProviderStackView.class);
        ComponentName cnStairs = new ComponentName(mContext, FitItProWidgetProviderStairs.class);
        ComponentName cnSteps = new ComponentName(mContext, FitItProWidgetProviderSteps.class);
        ComponentName cnWater = new ComponentName(mContext, FitItProWidgetProviderWater.class);
        ComponentName cnWeight = new ComponentName(mContext, FitItProWidgetProviderWeight.class);

        // This check sits outside the switch because the stack view shows data from several tables
        // and has to reload whichever table changed.
        if (mPref.StackViewShown(mContext)) {
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnStackView), R.id.stack_view);
        }

        // Each case lists the widgets that read the table with that index. 400 and 500 both
        // refresh the food widget, 1000 refreshes the device widget, and the view id is the same
        // collection id for every class.
        switch (indexTable) {
            case 100:
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnDevice), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnScale), R.id.weather_list);
                break;
            case 200:
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnActivity), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnCalories), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnDistance), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnSleep), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnStairs), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnSteps), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnWeight), R.id.weather_list);
                break;
            case 300:
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnActivity), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnCalories), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnDistance), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnStairs), R.id.weather_list);
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnSteps), R.id.weather_list);
                break;
            case 400:
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnFood), R.id.weather_list);
                break;
            case 500:
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnFood), R.id.weather_list);
                break;
            case 600:
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnWater), R.id.weather_list);
                break;
            case 700:
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnWeight), R.id.weather_list);
                break;
            case 1000:
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cnDevice), R.id.weather_list);
                break;
        }

    }

    /**
     * Returns the shared client agent, building it on the first call. It reads host and
     * credentials from preferences, wires an agent and a client service around in-memory caches,
     * and stores the user's resource credentials under the given LocalUserDetail. It then keeps
     * the service's client in the static field. Later calls return that cached agent at once,
     * whatever user is passed in.
     */
    private FitbitApiClientAgent initFitbitAPI(LocalUserDetail user) {
        if (agent != null)
            return agent;

        // The host and consumer getters take no context, while the user id, token and secret
        // getters read through mContext.
        String apiBaseUrl = mPref.apiBaseUrl();
        String webBaseUrl = mPref.webBaseUrl();
        String consumerKey = mPref.consumerKey();
        String consumerSecret = mPref.consumerSecret();
        String userId = mPref.userId(mContext);
        // This local String hides the static AccessToken field of the same name for the rest of
        // the method. The static field is left untouched here and is only set by httpGet.
        String token = mPref.token(mContext);
        String tokenSecret = mPref.tokenSecret(mContext);


        // All three stores are in-memory maps, so they last only as long as the cached agent, and
        // nothing from them is written to disk.
        FitbitAPIEntityCache entityCache = new FitbitApiEntityCacheMapImpl();
        FitbitApiCredentialsCache credentialsCache = new FitbitApiCredentialsCacheMapImpl();
        FitbitApiSubscriptionStorage subscriptionStore = new FitbitApiSubscriptionStorageInMemoryImpl();

        // create an client agent for invoking web API calls
        FitbitApiClientAgent apiClientAgent = new FitbitApiClientAgent(apiBaseUrl, webBaseUrl, credentialsCache);

        // create a client service which manages OAuth tokens for a user
        FitbitAPIClientService<FitbitApiClientAgent> apiClientService =
                new FitbitAPIClientService<FitbitApiClientAgent>(
                        apiClientAgent, consumerKey, consumerSecret, credentialsCache, entityCache, subscriptionStore);

        // Pairs the preference user id with the OAuth token and secret obtained at login. The two
        // setters below set the same token and secret again on this object.
        APIResourceCredentials resourceCredentials = new APIResourceCredentials(userId, token, tokenSecret);

        // inform the helper of resource credentials used by the user
        resourceCredentials.setAccessToken(token);
        resourceCredentials.setAccessTokenSecret(tokenSecret);

        // saving resource credentials obtained during login
        apiClientService.saveResourceCredentials(user, resourceCredentials);

        // The service returns the agent it was built around, now holding this user's credentials.
        // Caching that agent is what lets every later task skip all of the setup above.
        agent = apiClientService.getClient();

        return agent;
    }

    /**
     * Starts a background refresh of the device table and returns 0 at once. The new rows arrive
     * later through getUpdateDevicesTask, which also calls notifyChange(100).
     */
    private int updateDevices() {
        FitItErrorLog.Log_d(TAG, "updateDevices() is called");

        // An empty stored token means the user has not logged in. No task is started and nothing
        // in the database changes.
        if (mPref.token(mContext).isEmpty())
            return 0;

        // %tF formats the calendar as an ISO year-month-day string. That same string is the date
        // key every table uses, so each day gets its own rows.
        String valueDate = String.format("%tF", Calendar.getInstance());

        // Rate-limit gate shared by every fetch method. Once a task has set the flag, calls start
        // nothing until the current hour of day differs from the stored hour; then the flag is
        // cleared and the fetch proceeds. Example: with the flag set during hour 14, calls at
        // 14:05 and 14:50 do nothing, and a call at 15:01 clears it and fetches. Only the hour of
        // day is compared, not the date.
        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getUpdateDevicesTask().execute(valueDate);
            }
        } else {
            new getUpdateDevicesTask().execute(valueDate);
        }

        return 0;
    }

    /**
     * Refreshes today's daily row from three endpoints (activities, sleep, weight) by starting
     * three independent tasks. Each task updates only its own columns of the row keyed by today's
     * date, so they can finish in any order without losing each other's data.
     */
    private int updateDaily() {
        FitItErrorLog.Log_d(TAG, "updateDaily() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String valueDate = String.format("%tF", Calendar.getInstance());

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getActivitiesTask().execute(valueDate);
                new getSleepTask().execute(valueDate);
                new getWeightTask().execute(valueDate);
            }
        } else {
            new getActivitiesTask().execute(valueDate);
            new getSleepTask().execute(valueDate);
            new getWeightTask().execute(valueDate);
        }

        return 0;
    }

    /**
     * Refreshes today's row in the goals table with a raw signed GET rather than the client agent.
     * The URL for the current user is built before the rate-limit gate, whether or not a task is
     * then started.
     */
    private int updateDailyActivityGoals() {
        FitItErrorLog.Log_d(TAG, "updateDailyActivityGoals() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                "/user/" + mPref.userId(mContext) + "/activities/goals/daily", APIFormat.JSON);

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getDailyActivityGoalsTask().execute(url);
            }
        } else {
            new getDailyActivityGoalsTask().execute(url);
        }

        return 0;
    }

    /**
     * Same pattern for today's water log. The URL carries today's date, and getWaterTask
     * overwrites the water columns of today's row.
     */
    private int updateWater() {
        FitItErrorLog.Log_d(TAG, "updateWater() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String valueDate = String.format("%tF", Calendar.getInstance());

        String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                "/user/" + mPref.userId(mContext) + "/foods/log/water/date/" + valueDate, APIFormat.JSON);

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getWaterTask().execute(url);
            }
        } else {
            new getWaterTask().execute(url);
        }

        return 0;
    }

    /**
     * Refreshes today's body measurements through getBodyMeasurementsTask. Its update only reaches
     * a row whose date equals today, so the row has to have been created first by the insert path
     * that query() triggers.
     */
    private int updateBodyMeasurements() {
        FitItErrorLog.Log_d(TAG, "updateBodyMeasurements() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String valueDate = String.format("%tF", Calendar.getInstance());

        String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                "/user/" + mPref.userId(mContext) + "/body/date/" + valueDate, APIFormat.JSON);

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getBodyMeasurementsTask().execute(url);
            }
        } else {
            new getBodyMeasurementsTask().execute(url);
        }

        return 0;
    }

    /**
     * Alarms have no separate update task. A refresh reuses insertAlarms, which deletes and
     * rewrites today's alarm rows. The result is insertAlarms' return value of 0, or 0 when no
     * token is stored.
     */
    private int updateAlarms() {
        FitItErrorLog.Log_d(TAG, "updateAlarms() is called");

        int c = 0;
        if (!mPref.token(mContext).isEmpty()) {
            c = (int) insertAlarms();
        }

        return c;
    }

    /**
     * Alarms are stored per tracker, so this needs both a token and a tracker id other than "0".
     * The tracker id is written by the device tasks when they see a TRACKER device, so alarm
     * fetching depends on devices having been loaded.
     */
    private long insertAlarms() {
        FitItErrorLog.Log_d(TAG, "insertAlarms() is called");

        if ((!mPref.token(mContext).isEmpty()) && (!mPref.deviceTrackerID(mContext).equalsIgnoreCase("0"))) {

            String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                    "/user/" + mPref.userId(mContext) + "/devices/tracker/" +
                            mPref.deviceTrackerID(mContext) + "/alarms", APIFormat.JSON);

            if (mPref.FitBitRateLimitReached(mContext)) {
                if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    mPref.FitBitRateLimitReached(mContext, false);
                    new getInsertAlarmsTask().execute(url);
                }
            } else {
                new getInsertAlarmsTask().execute(url);
            }
        }

        return 0;
    }

    /**
     * Creates today's body measurement row through getInsertBodyMeasurementsTask. Unlike the food,
     * water, goals and stats insert tasks, that task writes no date-only row on failure. A failed
     * fetch therefore leaves no row for today, and the next query starts another fetch.
     */
    private long insertBodyMeasurements() {
        FitItErrorLog.Log_d(TAG, "insertBodyMeasurements() is called");

        if (!mPref.token(mContext).isEmpty()) {
            String valueDate = String.format("%tF", Calendar.getInstance());

            String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                    "/user/" + mPref.userId(mContext) + "/body/date/" + valueDate, APIFormat.JSON);

            if (mPref.FitBitRateLimitReached(mContext)) {
                if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    mPref.FitBitRateLimitReached(mContext, false);
                    new getInsertBodyMeasurementsTask().execute(url);
                }
            } else {
                new getInsertBodyMeasurementsTask().execute(url);
            }
        }

        return 0;
    }

    /**
     * Refreshes today's foods row. getUpdateFoodsTask fetches the date-specific food log and
     * writes its fields over the row keyed by today.
     */
    private int updateFoods() {
        FitItErrorLog.Log_d(TAG, "updateFoods() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String valueDate = String.format("%tF", Calendar.getInstance());

        String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                "/user/" + mPref.userId(mContext) + "/foods/log/date/" + valueDate, APIFormat.JSON);

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getUpdateFoodsTask().execute(url);
            }
        } else {
            new getUpdateFoodsTask().execute(url);
        }

        return 0;
    }

    /**
     * The stats URL carries no date, yet the result is still stored under today's date key. As a
     * result, stats are read and refreshed per day like the other tables.
     */
    private int updateActivityStats() {
        FitItErrorLog.Log_d(TAG, "updateActivityStats() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                "/user/" + mPref.userId(mContext) + "/activities", APIFormat.JSON);

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getUpdateActivityStatsTask().execute(url);
            }
        } else {
            new getUpdateActivityStatsTask().execute(url);
        }

        return 0;
    }

    /**
     * Insert counterpart that query() uses when no stats row exists for today. It uses the same
     * URL and gate as updateActivityStats but ends in an insert rather than an update.
     */
    private long insertActivityStats() {
        FitItErrorLog.Log_d(TAG, "insertActivityStats() is called");

        if (!mPref.token(mContext).isEmpty()) {
            String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                    "/user/" + mPref.userId(mContext) + "/activities", APIFormat.JSON);

            if (mPref.FitBitRateLimitReached(mContext)) {
                if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    mPref.FitBitRateLimitReached(mContext, false);
                    new getInsertActivityStatsTask().execute(url);
                }
            } else {
                new getInsertActivityStatsTask().execute(url);
            }
        }

        return 0;
    }

    /**
     * Insert counterpart for water. On success the task writes the parsed row; on a parse or API
     * error it writes a row holding only today's date, which stops query() from refetching.
     */
    private long insertWater() {
        FitItErrorLog.Log_d(TAG, "insertWater() is called");

        if (!mPref.token(mContext).isEmpty()) {
            String valueDate = String.format("%tF", Calendar.getInstance());

            String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                    "/user/" + mPref.userId(mContext) + "/foods/log/water/date/" + valueDate, APIFormat.JSON);

            if (mPref.FitBitRateLimitReached(mContext)) {
                if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    mPref.FitBitRateLimitReached(mContext, false);
                    new getInsertWaterTask().execute(url);
                }
            } else {
                new getInsertWaterTask().execute(url);
            }
        }

        return 0;
    }

    /**
     * Insert counterpart for foods, called from query() when today has no foods row. Its task also
     * falls back to a date-only row when parsing or the API fails.
     */
    private long insertFoods() {
        FitItErrorLog.Log_d(TAG, "insertFoods() is called");

        if (!mPref.token(mContext).isEmpty()) {
            String valueDate = String.format("%tF", Calendar.getInstance());

            String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                    "/user/" + mPref.userId(mContext) + "/foods/log/date/" + valueDate, APIFormat.JSON);

            if (mPref.FitBitRateLimitReached(mContext)) {
                if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    mPref.FitBitRateLimitReached(mContext, false);
                    new getInsertFoodsTask().execute(url);
                }
            } else {
                new getInsertFoodsTask().execute(url);
            }
        }

        return 0;
    }

    /**
     * First load of the device table. getInsertDevicesTask inserts every device the agent returns,
     * and a placeholder scale row when no scale is among them.
     */
    private long insertDevices() {
        FitItErrorLog.Log_d(TAG, "insertDevices() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String valueDate = String.format("%tF", Calendar.getInstance());

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getInsertDevicesTask().execute(valueDate);
            }
        } else {
            new getInsertDevicesTask().execute(valueDate);
        }

        return 0;
    }

    /**
     * Starts the three insert tasks that together build today's daily row. Each task's
     * onPostExecute checks for an existing row, so whichever finishes first inserts it and the
     * others update it.
     */
    private long insertDaily() {
        FitItErrorLog.Log_d(TAG, "insertDaily() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String valueDate = String.format("%tF", Calendar.getInstance());

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getInsertActivitiesTask().execute(valueDate);
                new getInsertSleepTask().execute(valueDate);
                new getInsertWeightTask().execute(valueDate);
            }
        } else {
            new getInsertActivitiesTask().execute(valueDate);
            new getInsertSleepTask().execute(valueDate);
            new getInsertWeightTask().execute(valueDate);
        }

        return 0;
    }

    /**
     * Insert counterpart for daily goals. Its task inserts the parsed goals, or a date-only row on
     * error, keyed by today.
     */
    private long insertDailyActivityGoals() {
        FitItErrorLog.Log_d(TAG, "insertDailyActivityGoals() is called");

        if (mPref.token(mContext).isEmpty())
            return 0;

        String url = APIUtil.contextualizeUrl("https://" + mPref.apiBaseUrl(), APIVersion.BETA_1,
                "/user/" + mPref.userId(mContext) + "/activities/goals/daily", APIFormat.JSON);

        if (mPref.FitBitRateLimitReached(mContext)) {
            if (mPref.FitBitRateLimitReachedHour(mContext) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                mPref.FitBitRateLimitReached(mContext, false);
                new getInsertDailyActivityGoalsTask().execute(url);
            }
        } else {
            new getInsertDailyActivityGoalsTask().execute(url);
        }

        return 0;
    }

    /**
     * Returns a cursor over today's data for the table index in the URI, or null for an unknown
     * index. When today's row is missing, it calls the matching insert* method, which only starts
     * a background fetch, and runs the same query again at once. That second cursor may still lack
     * the new row; the row arrives later and triggers notifyChange so widgets query again.
     * synchronized keeps query and update calls on this instance from interleaving.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        assert uri.getPathSegments().isEmpty();

        FitItErrorLog.Log_d(TAG, "FitItDataContentProvider: query() uri = " + uri.toString());

        // The first path segment is the table index; for example, CONTENT_URI plus "/700" gives
        // 700. A non-numeric segment makes parseInt throw NumberFormatException.
        int index = Integer.parseInt(uri.getPathSegments().get(0));

        Cursor cursor = null;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (index) {
            case 100:

                // Rows whose battery reads "not available yet" are removed before reading, so they
                // are never returned. If they were the only rows, the empty-table branch below
                // starts a fresh device fetch.
                databaseFitIt.delete(index, "battery=?", new String[]{"not available yet"});
                databaseFitIt.checkDeviceTableColumns(projection);

                // Only the device case applies the caller's projection, selection, arguments and
                // sort order. Every other case builds its own SELECT * for today's date.
                builder.setTables("device_table");
                SQLiteDatabase dWritable = databaseFitIt.getWritableDatabase();
                cursor = builder.query(dWritable, projection, selection, selectionArgs, null, null, sortOrder);
                cursor.moveToFirst();

                // An empty device table triggers a first load. The old cursor is closed before it
                // is replaced by the second query.
                if (cursor.getCount() == 0) {
                    insertDevices();
                    cursor.close();
                    cursor = builder.query(dWritable, projection, selection, selectionArgs, null, null, sortOrder);
                    cursor.moveToFirst();
                }

                break;

            case 200:
                databaseFitIt.checkDailyTableColumns(projection);

                // Daily rows are keyed by the ISO date string, so this selects only today's row.
                // The first query of a new day finds nothing and starts a fresh fetch, while rows
                // from earlier days stay in the table.
                String selectDQuery = "SELECT  * FROM daily_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableDaily = databaseFitIt.getWritableDatabase();
                cursor = dWritableDaily.rawQuery(selectDQuery, null);
                cursor.moveToFirst();

                // No row for today: insertDaily starts the activities, sleep and weight insert
                // tasks, and the query is repeated right after they are started.
                if (cursor.getCount() == 0) {
                    insertDaily();
                    cursor.close();
                    cursor = dWritableDaily.rawQuery(selectDQuery, null);
                    cursor.moveToFirst();
                }

                break;

            case 300:
                databaseFitIt.checkDailyActivityGoalsTableColumns(projection);

                // Goals are looked up per day too, so each new day fetches the goals once through
                // the insert path, and later refreshes go through update().
                String selectGQuery = "SELECT  * FROM daily_activity_goals_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableGoals = databaseFitIt.getWritableDatabase();
                cursor = dWritableGoals.rawQuery(selectGQuery, null);
                cursor.moveToFirst();

                if (cursor.getCount() == 0) {
                    insertDailyActivityGoals();
                    cursor.close();
                    cursor = dWritableGoals.rawQuery(selectGQuery, null);
                    cursor.moveToFirst();
                }

                break;

            // Foods, water, body measurements, stats and alarms follow the same shape: read
            // today's row, and if it is absent, start the insert task and read again.
            case 500:
                databaseFitIt.checkFoodsTableColumns(projection);

                String selectFoodQuery = "SELECT  * FROM foods_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableFoods = databaseFitIt.getWritableDatabase();
                cursor = dWritableFoods.rawQuery(selectFoodQuery, null);
                cursor.moveToFirst();

                // A missing foods row for today starts insertFoods. Because that task writes at
                // least a date-only row even on error, this branch normally runs once per day.
                if (cursor.getCount() == 0) {
                    insertFoods();
                    cursor.close();
                    cursor = dWritableFoods.rawQuery(selectFoodQuery, null);
                    cursor.moveToFirst();
                }

                break;

            case 600:
                databaseFitIt.checkWaterTableColumns(projection);

                String selectWaterQuery = "SELECT  * FROM water_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableWater = databaseFitIt.getWritableDatabase();
                cursor = dWritableWater.rawQuery(selectWaterQuery, null);
                cursor.moveToFirst();

                // A missing water row for today starts insertWater. Like foods, its task leaves a
                // date-only row on error, so the fetch is not retried on every query.
                if (cursor.getCount() == 0) {
                    insertWater();
                    cursor.close();
                    cursor = dWritableWater.rawQuery(selectWaterQuery, null);
                    cursor.moveToFirst();
                }

                break;

            case 700:
                databaseFitIt.checkBodyMeasurementsTableColumns(projection);

                String selectBodyMeasurementsQuery = "SELECT  * FROM bodymeasurements_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableBodyMeasurements = databaseFitIt.getWritableDatabase();
                cursor = dWritableBodyMeasurements.rawQuery(selectBodyMeasurementsQuery, null);
                cursor.moveToFirst();

                // A missing body-measurement row starts insertBodyMeasurements. That task writes
                // nothing on error, so this branch keeps firing on each query until a fetch
                // succeeds.
                if (cursor.getCount() == 0) {
                    insertBodyMeasurements();
                    cursor.close();
                    cursor = dWritableBodyMeasurements.rawQuery(selectBodyMeasurementsQuery, null);
                    cursor.moveToFirst();
                }

                break;

            case 900:
                databaseFitIt.checkActivityStatsTableColumns(projection);

                // Stats are requested from a dateless endpoint but stored and looked up by today's
                // date, so they are fetched again once a day.
                String selectActivityStatsQuery = "SELECT  * FROM activitystats_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableActivityStats = databaseFitIt.getWritableDatabase();
                cursor = dWritableActivityStats.rawQuery(selectActivityStatsQuery, null);
                cursor.moveToFirst();

                if (cursor.getCount() == 0) {
                    insertActivityStats();
                    cursor.close();
                    cursor = dWritableActivityStats.rawQuery(selectActivityStatsQuery, null);
                    cursor.moveToFirst();
                }

                break;

            case 1000:
                databaseFitIt.checkAlarmsTableColumns(projection);

                // Alarms are read for today's date. insertAlarms starts nothing without a token
                // and a tracker id, so this case can keep returning an empty cursor until devices
                // are loaded.
                String selectAlarmsQuery = "SELECT  * FROM alarms_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableAlarms = databaseFitIt.getWritableDatabase();
                cursor = dWritableAlarms.rawQuery(selectAlarmsQuery, null);
                cursor.moveToFirst();

                if (cursor.getCount() == 0) {
                    insertAlarms();
                    cursor.close();
                    cursor = dWritableAlarms.rawQuery(selectAlarmsQuery, null);
                    cursor.moveToFirst();
                }

                break;

            default:
                // An unknown index is logged and the method returns null. 400 has no case here
                // even though notifyChange handles it.
                Log.e(TAG, "query(): invalid index = " + "[" + index + "]");
                break;
        }

        return cursor;
    }

    /**
     * Starts an asynchronous refresh for the table index and returns 1 right away, whether or not
     * the gate let a fetch start. Callers learn about new data through the widget refresh in
     * notifyChange, not through this return value.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        // Make sure that we are passed a valid row in the URI
        assert uri.getPathSegments().size() == 1;

        FitItErrorLog.Log_d(TAG, "FitItDataContentProvider: update() uri = " + uri.toString());

        // Parsed exactly as in query(), so the same indexes name the same tables. A non-numeric
        // segment throws here too.
        int index = Integer.parseInt(uri.getPathSegments().get(0));

        switch (index) {
            // Devices refresh through getUpdateDevicesTask, which clears and rewrites the whole
            // device table when the API returns at least one device.
            case 100:
                updateDevices();
                break;

            // One call starts three tasks (activities, sleep, weight), each updating its own
            // columns of today's daily row.
            case 200:
                updateDaily();
                break;

            case 300:
                updateDailyActivityGoals();
                break;

            case 500:
                updateFoods();
                break;

            case 600:
                updateWater();
                break;

            case 700:
                updateBodyMeasurements();
                break;

            case 900:
                updateActivityStats();
                break;

            // Index 1000 goes through insertAlarms, because alarms are always replaced rather than
            // updated in place.
            case 1000:
                updateAlarms();
                break;

            default:
                Log.e(TAG, "update(): invalid index = " + "[" + index + "]");
                break;
        }

        return 1;
    }

    /**
     * No MIME type is reported for any URI; the URI is only logged.
     */
    @Override
    public String getType(Uri uri) {

        FitItErrorLog.Log_d(TAG, "FitItDataContentProvider: getType() uri = " + uri.toString());
        return null;
    }

    /**
     * Writes the given values straight into the table for the URI's index, then notifies content
     * observers registered on that URI. It does not refresh widget views through
     * notifyChange(int), and it always returns null instead of a row URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int index = Integer.parseInt(uri.getPathSegments().get(0));

        databaseFitIt.insert(index, values);

        getContext().getContentResolver().notifyChange(uri, null);

        return null;
    }

    /**
     * Deletes rows of the indexed table that match selection and returns the helper's count.
     * Content observers on the URI are then notified, but widget views are not.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        FitItErrorLog.Log_d(TAG, "FitItDataContentProvider: update uri = " + uri.toString());
        int index = Integer.parseInt(uri.getPathSegments().get(0));

        int rows = databaseFitIt.delete(index, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return rows;
    }

    /**
     * Convenience overload with no query parameters, the form every task in this class uses.
     */
    protected Response httpGet(String url, boolean authenticate)
            throws FitbitAPIException {
        return httpGet(url, null, authenticate);
    }

    /**
     * Wraps one name/value pair into a PostParameter array for the main httpGet.
     */
    protected Response httpGet(String url, String name1, String value1,
                               boolean authenticate) throws FitbitAPIException {
        return httpGet(url, new PostParameter[]{new PostParameter(name1,
                value1)}, authenticate);
    }

    /**
     * Wraps two name/value pairs, in the given order, into a PostParameter array for the main
     * httpGet.
     */
    protected Response httpGet(String url, String name1, String value1,
                               String name2, String value2, boolean authenticate)
            throws FitbitAPIException {
        return httpGet(
                url,
                new PostParameter[]{new PostParameter(name1, value1),
                        new PostParameter(name2, value2)}, authenticate);
    }

    /**
     * Performs a signed GET. A new HttpClient is made per call, given the cached access token, the
     * consumer key and secret from preferences, and a read timeout, and then any query parameters
     * are appended. The access token is built from preferences only once, so a token changed later
     * is not picked up by this path while the process lives.
     */
    @SuppressWarnings("deprecation")
    protected Response httpGet(String url, PostParameter[] params,
                               boolean authenticate) throws FitbitAPIException {
        HttpClient http = new HttpClient();

        // Built lazily on the first request rather than in onCreate, so that it reads whatever
        // token login has stored by then.
        if (token == null) {
            token = new AccessToken(mPref.token(mContext), mPref.tokenSecret(mContext));
        }
        http.setOAuthAccessToken(token);
        http.setOAuthConsumer(mPref.consumerKey(), mPref.consumerSecret());

        // 30000 milliseconds is a 30-second read timeout for each request made by this client.
        http.setReadTimeout(30000);

        FitItErrorLog.Log_net(TAG, "httpGet(url) = " + url);

        // authenticate is passed through to HttpClient, which decides whether to attach the OAuth
        // signature; every task here passes true.
        return http.get(appendParamsToUrl(url, params), authenticate);
    }

    /**
     * Null or empty params leave the URL unchanged. Otherwise a '?' and the
     * HttpClient.encodeParameters output are appended, so the URL passed in is expected to carry
     * no query string yet.
     */
    protected static String appendParamsToUrl(String url, PostParameter[] params) {
        if (params != null && params.length > 0)
            return new StringBuilder(String.valueOf(url)).append('?')
                    .append(HttpClient.encodeParameters(params)).toString();
        return url;
    }

    /**
     * Returns the response body when the response reports an error, and an empty string otherwise.
     * Reading the body can itself throw FitbitAPIException.
     */
    public static String getErrorMessage(Response res) throws FitbitAPIException {
        if (res.isError()) {
            return res.asString();
        }
        return "";
    }

    /**
     * Turns an error response into a FitbitAPIException whose message is the response body; a
     * non-error response passes through with no effect.
     */
    public static void throwExceptionIfError(Response res) throws FitbitAPIException {
        if (res.isError()) {
            throw new FitbitAPIException(getErrorMessage(res));
        }
    }

    /**
     * Refreshes the device table. The background step fetches the device list through the cached
     * agent; the UI-thread step replaces the table contents, records the tracker id and adds a
     * placeholder scale row when needed.
     */
    private class getUpdateDevicesTask extends AsyncTask<String, Void, List<Device>> {

        @Override
        protected List<Device> doInBackground(String... valueDate) {
            List<Device> listDevices = null;

            // create user details for the locally authorized user
            LocalUserDetail user = new LocalUserDetail(mPref.userId(mContext));

            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(String.format("%tF", Calendar.getInstance()));
            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                // Any FitbitAPIException sets the rate-limit flag, not only rate-limit responses.
                // One failed call therefore pauses every gated fetch method until the hour
                // changes.
                listDevices = initFitbitAPI(user).getDevices(user);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getUpdateDevicesTask: FitbitAPIException error =" + e.getMessage());
                mPref.FitBitRateLimitReached(mContext, true);
            }

            return listDevices;
        }

        @Override
        protected void onPostExecute(List<Device> listDevices) {

            // null means the background fetch failed; the table keeps its old rows and no widget
            // is notified.
            if (listDevices == null)
                return;

            // An empty list leaves the existing rows in place, so a response without devices does
            // not wipe the table. A non-empty list clears it first so devices no longer on the
            // account disappear.
            if (listDevices.size() > 0) {
                databaseFitIt.delete(100, null, null);
            }
            boolean hasScale = false;

            for (int i = 0; i < listDevices.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("battery", listDevices.get(i).getBattery());
                values.put("deviceversion", listDevices.get(i).getDeviceVersion());
                values.put("lastsynctime", listDevices.get(i).getLastSyncTime());
                values.put("type", listDevices.get(i).getType());
                values.put("id", listDevices.get(i).getId());

                FitItErrorLog.Log_d(TAG, "updateDevices() listDevices.get(i).getId() = " + listDevices.get(i).getId());

                // After the clear above, the update normally finds no row with this id and the
                // insert below runs. The update-then-insert order also copes with a list that
                // names the same id twice.
                int rowsAffected = databaseFitIt.update(
                        100,
                        values,
                        "id = ?",
                        new String[]{listDevices.get(i).getId()});

                if (rowsAffected == 0) {
                    databaseFitIt.insert(100, values);

                    if (listDevices.get(i).getType().equalsIgnoreCase("TRACKER")) {
                        mPref.deviceTrackerID(mContext, listDevices.get(i).getId());
                    }
                }

                // Every tracker id seen is stored, so with several trackers the last one in the
                // list is the one alarms are fetched for. Any type other than TRACKER counts as a
                // scale.
                if (listDevices.get(i).getType().equalsIgnoreCase("TRACKER")) {
                    mPref.deviceTrackerID(mContext, listDevices.get(i).getId());
                } else
                    hasScale = true;

                // Runs once per device inside the loop, so widgets may reload several times during
                // one refresh.
                notifyChange(100);
            }

            // The table was cleared, so the placeholder scale row of getInsertDevicesTask goes back
            if (listDevices.size() > 0 && !hasScale) {
                ContentValues values = new ContentValues();
                values.put("battery", "\u221E");
                values.put("deviceversion", "Aria");
                values.put("id", "\u221E");
                values.put("lastsynctime", "\u221E");
                values.put("type", "SCALE");
                databaseFitIt.insert(100, values);
                notifyChange(100);
            }
        }
    }

    /**
     * Fetches today's activity summary through the agent and writes calories, elevation, floors,
     * sedentary and very-active minutes, steps and total distance into today's daily row. It only
     * updates; creating the row is left to getInsertActivitiesTask.
     */
    private class getActivitiesTask extends AsyncTask<String, Void, Activities> {

        @Override
        protected Activities doInBackground(String... valueDate) {
            Activities activities = null;

            // create user details for the locally authorized user
            LocalUserDetail user = new LocalUserDetail(mPref.userId(mContext));

            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(String.format("%tF", Calendar.getInstance()));
            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                // A FitbitAPIException sets the rate-limit flag and leaves activities null, so
                // onPostExecute returns without writing.
                activities = initFitbitAPI(user).getActivities(user, FitbitUser.CURRENT_AUTHORIZED_USER, dateParameter);
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getActivitiesTask: FitbitAPIException error =" + e.getMessage());
            }

            return activities;
        }

        @Override
        protected void onPostExecute(Activities activities) {
            if (activities == null)
                return;

            ContentValues values = new ContentValues();
            ActivitiesSummary activitiesSummary = activities.getSummary();
            values.put("calories",
                    activitiesSummary.getCaloriesOut());
            values.put("elevation",
                    activitiesSummary.getElevation());
            values.put("floors",
                    activitiesSummary.getFloors());
            values.put("sedmin",
                    activitiesSummary.getSedentaryMinutes());
            // The activemin column receives very-active minutes only, not a sum over the activity
            // levels.
            values.put("activemin",
                    activitiesSummary.getVeryActiveMinutes());
            values.put("steps",
                    activitiesSummary.getSteps());

            // Only the distance entry named "total" (case-insensitive) is stored. If there is
            // none, values has no distance key and the update leaves that column as it was.
            for (ActivityDistance activityDistance : activitiesSummary
                    .getDistances()) {
                if (activityDistance.getActivity().equalsIgnoreCase("total")) {
                    values.put(
                            "distance",
                            activityDistance.getDistance());
                }
            }

            String valueDate = String.format("%tF", Calendar.getInstance());

            // Update the existing values.
            databaseFitIt.update(200, values,
                    "date = ?",
                    new String[]{valueDate});

            notifyChange(200);
        }

    }

    /**
     * Fetches today's sleep through the agent and writes the sleep fields into today's daily row.
     * An API error sets the rate-limit flag and results in no write.
     */
    private class getSleepTask extends AsyncTask<String, Void, Sleep> {

        @Override
        protected Sleep doInBackground(String... valueDate) {
            Sleep sleep = null;

            // create user details for the locally authorized user
            LocalUserDetail user = new LocalUserDetail(mPref.userId(mContext));

            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(String.format("%tF", Calendar.getInstance()));
            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                sleep = initFitbitAPI(user).getSleep(user, FitbitUser.CURRENT_AUTHORIZED_USER, dateParameter);
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getSleepTask: FitbitAPIException error =" + e.getMessage());
            }

            return sleep;
        }

        @Override
        protected void onPostExecute(Sleep sleep) {
            if (sleep == null)
                return;

            ContentValues values = new ContentValues();

            // Each sleep log overwrites the same keys, so with several logs for the day only the
            // last one in the list is stored.
            for (SleepLog sleepLog : sleep.getSleepLogs()) {
                values.put("minasleep", sleepLog.getMinutesAsleep());
                values.put("startime", sleepLog.getStartTime());
                values.put("mintosleep", sleepLog.getMinutesToFallAsleep());
                values.put("awakecount", sleepLog.getAwakeningsCount());
                values.put("timebed", sleepLog.getTimeInBed());
                values.put("efficiency", sleepLog.getEfficiency());
                values.put("duration", sleepLog.getDuration());
                values.put("minafterwakeup", sleepLog.getMinutesAfterWakeup());
                values.put("awakemin", sleepLog.getMinutesAwake());
            }

            // Update the existing values.
            if (values.size() != 0) {
                // With no sleep logs, values is empty and the update is skipped, so today's row
                // keeps its previous sleep columns.
                String valueDate = String.format("%tF", Calendar.getInstance());
                databaseFitIt.update(200, values,
                        "date = ?", new String[]{valueDate});

                notifyChange(200);
            }
        }

    }

    /**
     * Fetches today's logged weights through the agent and writes weight date, time, value and BMI
     * into today's daily row.
     */
    private class getWeightTask extends AsyncTask<String, Void, List<WeightLog>> {

        @Override
        protected List<WeightLog> doInBackground(String... valueDate) {
            List<WeightLog> wwightLogLst = null;

            // create user details for the locally authorized user
            LocalUserDetail user = new LocalUserDetail(mPref.userId(mContext));

            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(String.format("%tF", Calendar.getInstance()));

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                wwightLogLst = initFitbitAPI(user).getLoggedWeight(user, FitbitUser.CURRENT_AUTHORIZED_USER, dateParameter);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getWeightTask: FitbitAPIException error =" + e.getMessage());
                mPref.FitBitRateLimitReached(mContext, true);
            }

            return wwightLogLst;
        }

        @Override
        protected void onPostExecute(List<WeightLog> wwightLogLst) {
            if (wwightLogLst == null)
                return;

            ContentValues values = new ContentValues();

            // As with sleep, each log overwrites the same keys, so the last weight entry of the
            // day is the one kept; the date is stored as its toString form.
            for (WeightLog weightLog : wwightLogLst) {
                values.put("weightdate", weightLog.getDate().toString());
                values.put("weighttime", weightLog.getTime());
                values.put("weight", weightLog.getWeight());
                values.put("weightbmi", weightLog.getBmi());
            }

            // Update the existing values.
            if (values.size() != 0) {
                String valueDate = String.format("%tF", Calendar.getInstance());
                databaseFitIt.update(200, values,
                        "date = ?", new String[]{valueDate});

                notifyChange(200);
            }
        }

    }

    /**
     * Raw GET for the goals JSON. An HTTP failure in the background is only logged and does not
     * set the rate-limit flag, while a FitbitAPIException from reading the response as JSON does
     * set it.
     */
    private class getDailyActivityGoalsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;

            try {
                // true asks for an OAuth-signed request, using the static token and the consumer
                // credentials.
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getDailyActivityGoalsTask: FitbitAPIException httpGet error =" + e.getMessage());
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                // DailyActiviytGoals parses the response object. A JSONException from it is only
                // logged, and today's goals row stays unchanged.
                DailyActiviytGoals dailyActivityGoals = new DailyActiviytGoals(res.asJSONObject());

                ContentValues values = new ContentValues();

                // date is rewritten with the same day string the where-clause matches, so the row
                // keeps its key after the update.
                values.put("date", dateParameter.toString());
                values.put("activeMinutes", dailyActivityGoals.activeMinutes());
                values.put("caloriesOut", dailyActivityGoals.caloriesOut());
                values.put("distance", dailyActivityGoals.distance());
                values.put("floors", dailyActivityGoals.floors());
                values.put("steps", dailyActivityGoals.steps());

                databaseFitIt.update(300, values,
                        "date = ?", new String[]{valueDate});

                notifyChange(300);

            } catch (JSONException e) {
                Log.e(TAG, "getDailyActivityGoalsTask: JSONException error =" + e.getMessage());
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getDailyActivityGoalsTask: FitbitAPIException error =" + e.getMessage());
            }

        }
    }

    /**
     * Raw GET for today's water log. onPostExecute overwrites the summary and goal columns of
     * today's water row.
     */
    private class getWaterTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;

            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getWaterTask: httpGet error =" + e.getMessage());
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                // Water parses the JSON; a parse error leaves today's water row as it was, while
                // an API error while reading the response also sets the rate-limit flag.
                Water water = new Water(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("summary", water.summary_water());
                values.put("goal", water.goal());

                databaseFitIt.update(600, values,
                        "date = ?", new String[]{valueDate});

                notifyChange(600);
            } catch (JSONException e) {
                Log.e(TAG, "getWaterTask: JSONException error =" + e.getMessage());
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getWaterTask: FitbitAPIException error =" + e.getMessage());
            }

        }

    }

    /**
     * Raw GET for today's body measurements. onPostExecute maps each measurement and the weight
     * goal onto today's body measurement row.
     */
    private class getBodyMeasurementsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;

            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getBodyMeasurementsTask: httpGet error =" + e.getMessage());
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                // Any failure to build BodyMeasurements from the response skips the whole update,
                // so no column is changed partway.
                BodyMeasurements bodymeasurements = new BodyMeasurements(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("bicep", bodymeasurements.bicep());
                values.put("bmi", bodymeasurements.bmi());
                values.put("calf", bodymeasurements.calf());
                values.put("chest", bodymeasurements.chest());
                values.put("fat", bodymeasurements.fat());
                values.put("forearm", bodymeasurements.forearm());
                values.put("hips", bodymeasurements.hips());
                values.put("neck", bodymeasurements.neck());
                values.put("thigh", bodymeasurements.thigh());
                values.put("waist", bodymeasurements.waist());
                values.put("weight", bodymeasurements.weight());
                values.put("goals_weight", bodymeasurements.goals_weight());

                databaseFitIt.update(700, values,
                        "date = ?", new String[]{valueDate});

                notifyChange(700);

            } catch (JSONException e) {
                Log.e(TAG, "getBodyMeasurementsTask: JSONException error =" + e.getMessage());
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getBodyMeasurementsTask: FitbitAPIException error =" + e.getMessage());
            }

        }

    }

    /**
     * Raw GET for today's food log, which onPostExecute flattens into the foods-table columns of
     * today's row.
     */
    private class getUpdateFoodsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;
            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getUpdateFoodsTask: httpGets error =" + e.getMessage() + " url = " + url[0]);
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                // The Foods parser supplies one logged-food entry plus the day's summary and
                // goals; which entry it exposes when several foods are logged is decided inside
                // that class.
                Foods foods = new Foods(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("foodLog_isfavorite", foods.isFavorite());
                values.put("foodLog_log_date", foods.logDate());
                values.put("foodLog_logid", foods.logID());

                values.put("foodLog_loggedfood_accesslevel", foods.loggedFood_AccessLevel());
                values.put("foodLog_loggedfood_amount", foods.loggedFood_Amount());
                values.put("foodLog_loggedfood_brand", foods.loggedFood_Brand());
                values.put("foodLog_loggedfood_calories", foods.loggedFood_Calories());
                values.put("foodLog_loggedfood_foodid", foods.loggedFood_FoodID());
                values.put("foodLog_loggedfood_mealtypeid", foods.loggedFood_MealTypeId());
                values.put("foodLog_loggedfood_locale", foods.loggedFood_Locale());
                values.put("foodLog_loggedfood_name", foods.loggedFood_Name());

                values.put("foodLog_nutritionalvalues_calories", foods.nutritionalValues_Calories());
                values.put("foodLog_nutritionalvalues_carbs", foods.nutritionalValues_Carbs());
                values.put("foodLog_nutritionalvalues_fat", foods.nutritionalValues_Fat());
                values.put("foodLog_nutritionalvalues_fiber", foods.nutritionalValues_Fiber());
                values.put("foodLog_nutritionalvalues_protein", foods.nutritionalValues_Protein());
                values.put("foodLog_nutritionalvalues_sodium", foods.nutritionalValues_Sodium());

                values.put("summary_calories", foods.summary_Calories());
                values.put("summary_carbs", foods.summary_Carbs());
                values.put("summary_fat", foods.summary_Fat());
                values.put("summary_fiber", foods.summary_Fiber());
                values.put("summary_protein", foods.summary_Protein());
                values.put("summary_sodium", foods.summary_Sodium());
                values.put("summary_water", foods.summary_Water());

                values.put("goals_calories", foods.Goals_Calories());
                values.put("goals_estimatedcaloriesout", foods.goals_EstimatedCaloriesOut());

                databaseFitIt.update(500, values,
                        "date = ?", new String[]{valueDate});

                notifyChange(500);

            } catch (JSONException e) {
                Log.e(TAG, "getUpdateFoodsTask: JSONException error =" + e.getMessage());
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getUpdateFoodsTask: FitbitAPIException error =" + e.getMessage());
            }

        }

    }

    /**
     * Insert counterpart of getUpdateFoodsTask that creates today's foods row from the same field
     * mapping.
     */
    private class getInsertFoodsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;
            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertFoodsTask: httpGet error =" + e.getMessage() + " url = " + url[0]);
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                Foods foods = new Foods(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("foodLog_isfavorite", foods.isFavorite());
                values.put("foodLog_log_date", foods.logDate());
                values.put("foodLog_logid", foods.logID());

                values.put("foodLog_loggedfood_accesslevel", foods.loggedFood_AccessLevel());
                values.put("foodLog_loggedfood_amount", foods.loggedFood_Amount());
                values.put("foodLog_loggedfood_brand", foods.loggedFood_Brand());
                values.put("foodLog_loggedfood_calories", foods.loggedFood_Calories());
                values.put("foodLog_loggedfood_foodid", foods.loggedFood_FoodID());
                values.put("foodLog_loggedfood_mealtypeid", foods.loggedFood_MealTypeId());
                values.put("foodLog_loggedfood_locale", foods.loggedFood_Locale());
                values.put("foodLog_loggedfood_name", foods.loggedFood_Name());

                values.put("foodLog_nutritionalvalues_calories", foods.nutritionalValues_Calories());
                values.put("foodLog_nutritionalvalues_carbs", foods.nutritionalValues_Carbs());
                values.put("foodLog_nutritionalvalues_fat", foods.nutritionalValues_Fat());
                values.put("foodLog_nutritionalvalues_fiber", foods.nutritionalValues_Fiber());
                values.put("foodLog_nutritionalvalues_protein", foods.nutritionalValues_Protein());
                values.put("foodLog_nutritionalvalues_sodium", foods.nutritionalValues_Sodium());

                values.put("summary_calories", foods.summary_Calories());
                values.put("summary_carbs", foods.summary_Carbs());
                values.put("summary_fat", foods.summary_Fat());
                values.put("summary_fiber", foods.summary_Fiber());
                values.put("summary_protein", foods.summary_Protein());
                values.put("summary_sodium", foods.summary_Sodium());
                values.put("summary_water", foods.summary_Water());

                values.put("goals_calories", foods.Goals_Calories());
                values.put("goals_estimatedcaloriesout", foods.goals_EstimatedCaloriesOut());

                databaseFitIt.insert(500, values);

                notifyChange(500);

            } catch (JSONException e) {
                // On a JSON or API error a row holding only today's date is inserted. query() then
                // finds a row and does not restart the fetch for the rest of the day, and a later
                // updateFoods can fill the columns.
                Log.e(TAG, "getInsertFoodsTask: JSONException error =" + e.getMessage());
                ContentValues values = new ContentValues();
                values.put("date", valueDate);
                databaseFitIt.insert(500, values);
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getInsertFoodsTask: FitbitAPIException error =" + e.getMessage());
                ContentValues values = new ContentValues();
                values.put("date", valueDate);
                databaseFitIt.insert(500, values);
            }

        }

    }

    /**
     * Insert counterpart of getWaterTask that creates today's water row with the summary and goal.
     */
    private class getInsertWaterTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;

            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertWaterTask: httpGet error =" + e.getMessage() + " url = " + url[0]);
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                Water water = new Water(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("summary", water.summary_water());
                values.put("goal", water.goal());

                databaseFitIt.insert(600, values);

                notifyChange(600);
            } catch (JSONException e) {
                // Same date-only fallback as foods: a failed parse or API read still creates
                // today's row, so query() does not refetch on every call.
                Log.e(TAG, "getInsertWaterTask: JSONException error =" + e.getMessage());
                ContentValues values = new ContentValues();
                values.put("date", valueDate);
                databaseFitIt.insert(600, values);
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getInsertWaterTask: FitbitAPIException error =" + e.getMessage());
                ContentValues values = new ContentValues();
                values.put("date", valueDate);
                databaseFitIt.insert(600, values);
            }

        }

    }

    /**
     * Insert counterpart for daily goals. Its fallback rows on error use dateParameter, which
     * equals valueDate unless parsing that string failed.
     */
    private class getInsertDailyActivityGoalsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;

            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertDailyActivityGoalsTask: httpGet error =" + e.getMessage() + " url = " + url[0]);
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                DailyActiviytGoals dailyActivityGoals = new DailyActiviytGoals(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("activeMinutes", dailyActivityGoals.activeMinutes());
                values.put("caloriesOut", dailyActivityGoals.caloriesOut());
                values.put("distance", dailyActivityGoals.distance());
                values.put("floors", dailyActivityGoals.floors());
                values.put("steps", dailyActivityGoals.steps());

                databaseFitIt.insert(300, values);

                notifyChange(300);

            } catch (JSONException e) {
                Log.e(TAG, "getInsertDailyActivityGoalsTask: JSONException error =" + e.getMessage());
                ContentValues values = new ContentValues();
                values.put("date", dateParameter.toString());
                databaseFitIt.insert(300, values);
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getInsertDailyActivityGoalsTask: FitbitAPIException error =" + e.getMessage());
                ContentValues values = new ContentValues();
                values.put("date", dateParameter.toString());
                databaseFitIt.insert(300, values);
            }

        }
    }

    /**
     * Replaces today's alarm rows. After the response parses, all rows dated today are deleted and
     * one row per entry in mAlarmList is inserted. A parse or API error leaves the old rows in
     * place, because the delete only runs once parsing has succeeded.
     */
    private class getInsertAlarmsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;

            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertAlarmsTask: httpGet error =" + e.getMessage() + " url = " + url[0]);
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                Alarms alarms = new Alarms(res.asJSONObject());

                if (alarms != null) {
                    // delete the existing values.
                    databaseFitIt.delete(1000,
                            "date = ? ",
                            new String[]{valueDate});
                }

                // An empty alarm list leaves no rows for today and sends no widget refresh,
                // because notifyChange is only called after each insert.
                for (Alarms.Alarm alarm : alarms.mAlarmList) {
                    ContentValues values = new ContentValues();

                    values.put("date", dateParameter.toString());
                    values.put("alarmid", alarm.alarmId());
                    values.put("deleted", alarm.deleted());
                    values.put("enabled", alarm.enabled());
                    values.put("label", alarm.label());
                    values.put("recurring", alarm.recurring());
                    values.put("snoozeCount", alarm.snoozeCount());
                    values.put("snoozeLength", alarm.snoozeLength());
                    values.put("syncedtodevice", alarm.syncedToDevice());
                    values.put("time", alarm.time());
                    values.put("vibe", alarm.vibe());
                    values.put("weekdays", alarm.weekDays());

                    databaseFitIt.insert(1000, values);

                    notifyChange(1000);
                }


            } catch (JSONException e) {
                Log.e(TAG, "getInsertAlarmsTask: JSONException error =" + e.getMessage());
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getInsertAlarmsTask: FitbitAPIException error =" + e.getMessage());
            }

        }

    }

    /**
     * Insert counterpart for body measurements. On error nothing is written, unlike the food,
     * water, goals and stats insert tasks.
     */
    private class getInsertBodyMeasurementsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;

            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertBodyMeasurementsTask: httpGet error =" + e.getMessage() + " url = " + url[0]);
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                BodyMeasurements bodymeasurements = new BodyMeasurements(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("bicep", bodymeasurements.bicep());
                values.put("bmi", bodymeasurements.bmi());
                values.put("calf", bodymeasurements.calf());
                values.put("chest", bodymeasurements.chest());
                values.put("fat", bodymeasurements.fat());
                values.put("forearm", bodymeasurements.forearm());
                values.put("hips", bodymeasurements.hips());
                values.put("neck", bodymeasurements.neck());
                values.put("thigh", bodymeasurements.thigh());
                values.put("waist", bodymeasurements.waist());
                values.put("weight", bodymeasurements.weight());
                values.put("goals_weight", bodymeasurements.goals_weight());

                databaseFitIt.insert(700, values);

                notifyChange(700);

            } catch (JSONException e) {
                Log.e(TAG, "getInsertBodyMeasurementsTask: JSONException error =" + e.getMessage());
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getInsertBodyMeasurementsTask: FitbitAPIException error =" + e.getMessage());
            }

        }

    }

    /**
     * Raw GET for the lifetime and best activity totals. onPostExecute copies each date/value pair
     * into today's stats row.
     */
    private class getUpdateActivityStatsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;
            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getUpdateActivityStatsTask: httpGet error =" + e.getMessage() + " url = " + url[0]);
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                // Each best and lifetime total is stored as a separate date column and value
                // column, sixteen in all, alongside today's key.
                ActivityStats activityStats = new ActivityStats(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("best_total_caloriesOut_date", activityStats.best_total_caloriesOut_date());
                values.put("best_total_caloriesOut_value", activityStats.best_total_caloriesOut_value());
                values.put("best_total_distance_date", activityStats.best_total_distance_date());
                values.put("best_total_distance_value", activityStats.best_total_distance_value());
                values.put("best_total_floors_date", activityStats.best_total_floors_date());
                values.put("best_total_floors_value", activityStats.best_total_floors_value());
                values.put("best_total_steps_date", activityStats.best_total_steps_date());
                values.put("best_total_steps_value", activityStats.best_total_steps_value());
                values.put("lifetime_total_caloriesOut_date", activityStats.lifeTime_total_caloriesOut_date());
                values.put("lifetime_total_caloriesOut_value", activityStats.lifeTime_total_caloriesOut_value());
                values.put("lifetime_total_distance_date", activityStats.lifeTime_total_distance_date());
                values.put("lifetime_total_distance_value", activityStats.lifeTime_total_distance_value());
                values.put("lifetime_total_floors_date", activityStats.lifeTime_total_floors_date());
                values.put("lifetime_total_floors_value", activityStats.lifeTime_total_floors_value());
                values.put("lifetime_total_steps_date", activityStats.lifeTime_total_steps_date());
                values.put("lifetime_total_steps_value", activityStats.lifeTime_total_steps_value());

                databaseFitIt.update(900, values,
                        "date = ?", new String[]{valueDate});

                notifyChange(900);

            } catch (JSONException e) {
                Log.e(TAG, "getUpdateActivityStatsTask: JSONException error =" + e.getMessage());
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getUpdateActivityStatsTask: FitbitAPIException error =" + e.getMessage());
            }

        }
    }

    /**
     * Insert counterpart for activity stats, used by query() when today has no stats row.
     */
    private class getInsertActivityStatsTask extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... url) {
            Response mResponse = null;
            try {
                mResponse = httpGet(url[0], true);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertActivityStatsTask: getInsertActivityStatsTask error =" + e.getMessage() + " url = " + url[0]);
            }

            return mResponse;

        }

        @Override
        protected void onPostExecute(Response res) {
            if (res == null)
                return;

            String valueDate = String.format("%tF", Calendar.getInstance());
            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                ActivityStats activityStats = new ActivityStats(res.asJSONObject());

                ContentValues values = new ContentValues();

                values.put("date", dateParameter.toString());
                values.put("best_total_caloriesOut_date", activityStats.best_total_caloriesOut_date());
                values.put("best_total_caloriesOut_value", activityStats.best_total_caloriesOut_value());
                values.put("best_total_distance_date", activityStats.best_total_distance_date());
                values.put("best_total_distance_value", activityStats.best_total_distance_value());
                values.put("best_total_floors_date", activityStats.best_total_floors_date());
                values.put("best_total_floors_value", activityStats.best_total_floors_value());
                values.put("best_total_steps_date", activityStats.best_total_steps_date());
                values.put("best_total_steps_value", activityStats.best_total_steps_value());
                values.put("lifetime_total_caloriesOut_date", activityStats.lifeTime_total_caloriesOut_date());
                values.put("lifetime_total_caloriesOut_value", activityStats.lifeTime_total_caloriesOut_value());
                values.put("lifetime_total_distance_date", activityStats.lifeTime_total_distance_date());
                values.put("lifetime_total_distance_value", activityStats.lifeTime_total_distance_value());
                values.put("lifetime_total_floors_date", activityStats.lifeTime_total_floors_date());
                values.put("lifetime_total_floors_value", activityStats.lifeTime_total_floors_value());
                values.put("lifetime_total_steps_date", activityStats.lifeTime_total_steps_date());
                values.put("lifetime_total_steps_value", activityStats.lifeTime_total_steps_value());

                databaseFitIt.insert(900, values);

                notifyChange(900);

            } catch (JSONException e) {
                // On a JSON or API error a date-only stats row is inserted, so the next query
                // finds a row and does not refetch until the next day.
                Log.e(TAG, "getInsertActivityStatsTask: JSONException error =" + e.getMessage());
                ContentValues values = new ContentValues();
                values.put("date", valueDate);
                databaseFitIt.insert(900, values);
            } catch (FitbitAPIException e) {
                mPref.FitBitRateLimitReached(mContext, true);
                Log.e(TAG, "getInsertActivityStatsTask: FitbitAPIException error =" + e.getMessage());
                ContentValues values = new ContentValues();
                values.put("date", valueDate);
                databaseFitIt.insert(900, values);
            }

        }

    }

    /**
     * First load of the device table. It inserts every device without clearing the table first, so
     * it relies on query() calling it only when the table is empty. Unlike the update variant, an
     * API error here does not set the rate-limit flag.
     */
    private class getInsertDevicesTask extends AsyncTask<String, Void, List<Device>> {

        @Override
        protected List<Device> doInBackground(String... valueDate) {
            List<Device> listDevices = null;

            // create user details for the locally authorized user
            LocalUserDetail user = new LocalUserDetail(mPref.userId(mContext));

            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(String.format("%tF", Calendar.getInstance()));

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                listDevices = initFitbitAPI(user).getDevices(user);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertDevicesTask: initFitbitAPI error =" + e.getMessage());
            }

            return listDevices;
        }

        @Override
        protected void onPostExecute(List<Device> listDevices) {
            if (listDevices == null)
                return;

            // Stays false unless a non-TRACKER device is seen, which decides whether the
            // placeholder row is written after the loop.
            boolean hasScale = false;

            FitItErrorLog.Log_d(TAG, "listDevices.size() = " + listDevices.size());

            for (int i = 0; i < listDevices.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("battery", listDevices.get(i).getBattery());
                values.put("deviceversion", listDevices.get(i).getDeviceVersion());
                values.put("id", listDevices.get(i).getId());
                values.put("lastsynctime", listDevices.get(i).getLastSyncTime());
                values.put("type", listDevices.get(i).getType());

                databaseFitIt.insert(100, values);

                // The tracker id stored here is what insertAlarms later puts into the alarms URL;
                // with several trackers, the last one seen is kept.
                if (listDevices.get(i).getType().equalsIgnoreCase("TRACKER")) {
                    mPref.deviceTrackerID(mContext, listDevices.get(i).getId());
                } else
                    hasScale = true;
            }

            FitItErrorLog.Log_d(TAG, "hasScale = " + hasScale);

            // placeholder scale row when the account has no scale
            if (!hasScale) {
                ContentValues values = new ContentValues();
                values.put("battery", "\u221E");
                values.put("deviceversion", "Aria");
                values.put("id", "\u221E");
                values.put("lastsynctime", "\u221E");
                values.put("type", "SCALE");
                databaseFitIt.insert(100, values);
            }

            // Called once after the loop, and also when the list is empty and only the placeholder
            // row was written.
            notifyChange(100);
        }
    }

    /**
     * Creates or fills today's daily row with the activity summary. On an API error the background
     * step inserts a row holding only today's date, so query() stops refetching for the day; that
     * insert runs on the worker thread rather than in onPostExecute.
     */
    private class getInsertActivitiesTask extends AsyncTask<String, Void, Activities> {

        @Override
        protected Activities doInBackground(String... valueDate) {
            Log.e(TAG, "getInsertActivitiesTask: doInBackground()");
            Activities activities = null;

            // create user details for the locally authorized user
            LocalUserDetail user = new LocalUserDetail(mPref.userId(mContext));

            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(String.format("%tF", Calendar.getInstance()));
            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                activities = initFitbitAPI(user).getActivities(user, FitbitUser.CURRENT_AUTHORIZED_USER, dateParameter);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertActivitiesTask: getActivities error =" + e.getMessage());

                // The fallback row is written before doInBackground returns null, so onPostExecute
                // has nothing left to do for this failure.
                String valueDate2 = String.format("%tF", Calendar.getInstance());
                ContentValues values = new ContentValues();
                values.put("date", valueDate2);
                databaseFitIt.insert(200, values);
            }

            return activities;
        }

        @Override
        protected void onPostExecute(Activities activities) {
            Log.e(TAG, "getInsertActivitiesTask: onPostExecute()");

            if (activities != null) {
                String valueDate = String.format("%tF", Calendar.getInstance());
                LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

                if (dateParameter == null) {
                    dateParameter = new LocalDate();
                }

                // Unlike getActivitiesTask, the date column is set here because these values may
                // be inserted as a new row rather than applied to an existing one.
                ContentValues values = new ContentValues();
                values.put("date", dateParameter.toString());

                ActivitiesSummary activitiesSummary = activities.getSummary();

                Log.e(TAG, "ActivitiesSummary activitiesSummary.getCaloriesOut() = " + activitiesSummary.getCaloriesOut());

                values.put("calories", activitiesSummary.getCaloriesOut());
                values.put("elevation", activitiesSummary.getElevation());
                values.put("floors", activitiesSummary.getFloors());
                values.put("sedmin", activitiesSummary.getSedentaryMinutes());
                values.put("activemin", activitiesSummary.getVeryActiveMinutes());
                values.put("steps", activitiesSummary.getSteps());


                for (ActivityDistance activityDistance : activitiesSummary
                        .getDistances()) {

                    FitItErrorLog.Log_d(TAG, "activityDistance.getActivity() = " + activityDistance.getActivity() +
                            " activityDistance.getDistance() = " + activityDistance.getDistance());

                    if (activityDistance.getActivity().equalsIgnoreCase("total")) {
                        values.put(
                                "distance",
                                activityDistance.getDistance());
                    }
                }

                String selectDQuery = "SELECT  * FROM daily_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableDaily = databaseFitIt.getWritableDatabase();
                Cursor headerCursor = dWritableDaily.rawQuery(selectDQuery, null);
                headerCursor.moveToFirst();

                // Three insert tasks write this same row. This check makes the first to reach
                // onPostExecute insert it and the later ones update it, and onPostExecute calls
                // run one at a time on the UI thread.
                if (headerCursor.getCount() == 0) {
                    databaseFitIt.insert(200, values);
                } else {
                    databaseFitIt.update(200, values,
                            "date = ?", new String[]{valueDate});
                }
                headerCursor.close();

                notifyChange(200);
            }
        }

    }

    /**
     * Insert counterpart of getSleepTask for today's daily row. It falls back to a date-only row
     * in the background on an API error.
     */
    private class getInsertSleepTask extends AsyncTask<String, Void, Sleep> {

        @Override
        protected Sleep doInBackground(String... valueDate) {
            Log.e(TAG, "getInsertSleepTask: doInBackground()");
            Sleep sleep = null;

            // create user details for the locally authorized user
            LocalUserDetail user = new LocalUserDetail(mPref.userId(mContext));

            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(String.format("%tF", Calendar.getInstance()));

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                sleep = initFitbitAPI(user).getSleep(user, FitbitUser.CURRENT_AUTHORIZED_USER, dateParameter);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertSleepTask: getSleep error =" + e.getMessage());

                String valueDate2 = String.format("%tF", Calendar.getInstance());
                ContentValues values = new ContentValues();
                values.put("date", valueDate2);
                databaseFitIt.insert(200, values);
            }

            return sleep;
        }

        @Override
        protected void onPostExecute(Sleep sleep) {
            Log.e(TAG, "getInsertSleepTask: onPostExecute()");

            if (sleep != null) {
                String valueDate = String.format("%tF", Calendar.getInstance());

                LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

                if (dateParameter == null) {
                    dateParameter = new LocalDate();
                }

                ContentValues values = new ContentValues();
                values.put("date", dateParameter.toString());

                // The last sleep log in the list wins, as in getSleepTask. With no logs, values
                // holds only the date, which still creates the row when none exists.
                for (SleepLog sleepLog : sleep.getSleepLogs()) {
                    Log.e(TAG, "getInsertSleepTask: sleepLog.getMinutesAsleep() = " + sleepLog.getMinutesAsleep());

                    values.put("minasleep", sleepLog.getMinutesAsleep());
                    values.put("startime", sleepLog.getStartTime());
                    values.put("mintosleep", sleepLog.getMinutesToFallAsleep());
                    values.put("awakecount", sleepLog.getAwakeningsCount());
                    values.put("timebed", sleepLog.getTimeInBed());
                    values.put("efficiency", sleepLog.getEfficiency());
                    values.put("duration", sleepLog.getDuration());
                    values.put("minafterwakeup", sleepLog.getMinutesAfterWakeup());
                    values.put("awakemin", sleepLog.getMinutesAwake());
                }

                String selectDQuery = "SELECT  * FROM daily_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableDaily = databaseFitIt.getWritableDatabase();
                Cursor headerCursor = dWritableDaily.rawQuery(selectDQuery, null);
                headerCursor.moveToFirst();

                // Same insert-or-update choice as the activities task, so the sleep columns land
                // in the single row for today whichever daily task ran first.
                if (headerCursor.getCount() == 0) {
                    databaseFitIt.insert(200, values);
                } else {
                    databaseFitIt.update(200, values,
                            "date = ?", new String[]{valueDate});
                }
                headerCursor.close();

                notifyChange(200);
            }

        }

    }

    /**
     * Insert counterpart of getWeightTask for today's daily row. It writes the date-only fallback
     * row from the background on an API error.
     */
    private class getInsertWeightTask extends AsyncTask<String, Void, List<WeightLog>> {

        @Override
        protected List<WeightLog> doInBackground(String... valueDate) {
            Log.e(TAG, "getInsertWeightTask: getInsertWeightTask()");

            List<WeightLog> wwightLogLst = null;

            // create user details for the locally authorized user
            LocalUserDetail user = new LocalUserDetail(mPref.userId(mContext));

            LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(String.format("%tF", Calendar.getInstance()));

            if (dateParameter == null) {
                dateParameter = new LocalDate();
            }

            try {
                wwightLogLst = initFitbitAPI(user).getLoggedWeight(user, FitbitUser.CURRENT_AUTHORIZED_USER, dateParameter);
            } catch (FitbitAPIException e) {
                Log.e(TAG, "getInsertWeightTask: getLoggedWeight error =" + e.getMessage());

                String valueDate2 = String.format("%tF", Calendar.getInstance());
                ContentValues values = new ContentValues();
                values.put("date", valueDate2);
                databaseFitIt.insert(200, values);
            }

            return wwightLogLst;
        }

        @Override
        protected void onPostExecute(List<WeightLog> wwightLogLst) {
            Log.e(TAG, "getInsertWeightTask: onPostExecute()");

            if (wwightLogLst != null) {

                String valueDate = String.format("%tF", Calendar.getInstance());

                LocalDate dateParameter = FitbitApiService.getValidLocalDateOrNull(valueDate);

                if (dateParameter == null) {
                    dateParameter = new LocalDate();
                }

                ContentValues values = new ContentValues();
                values.put("date", dateParameter.toString());

                // The last weight log of the day is the one kept. With none, only the date goes
                // into values, which still creates the row when it is missing.
                for (WeightLog weightLog : wwightLogLst) {
                    Log.e(TAG, "getInsertWeightTask: weightLog.getWeight()  = " + weightLog.getWeight());

                    values.put("weightdate", weightLog.getDate().toString());
                    values.put("weighttime", weightLog.getTime());
                    values.put("weight", weightLog.getWeight());
                    values.put("weightbmi", weightLog.getBmi());
                }

                String selectDQuery = "SELECT  * FROM daily_table WHERE date = \""
                        + String.format("%tF", Calendar.getInstance()) + "\"";

                SQLiteDatabase dWritableDaily = databaseFitIt.getWritableDatabase();
                Cursor headerCursor = dWritableDaily.rawQuery(selectDQuery, null);
                headerCursor.moveToFirst();

                // Same insert-or-update choice as the other two daily insert tasks, keeping one
                // row per date in the daily table.
                if (headerCursor.getCount() == 0) {
                    databaseFitIt.insert(200, values);
                } else {
                    databaseFitIt.update(200, values,
                            "date = ?", new String[]{valueDate});
                }
                headerCursor.close();

                notifyChange(200);
            }

        }

    }

}
