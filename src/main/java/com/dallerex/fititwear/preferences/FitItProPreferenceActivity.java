/*
 * Builds the widget settings screen. onCreate reads each stored setting from a FitItProPreference,
 * shows it in a switch, spinner or text view, and attaches a listener that writes the changed
 * value back. Unit and colour listeners then send a FORCE_REFRESH_ACTION broadcast through a
 * PendingIntent to the stack view and to the affected widget providers, each only if its Shown
 * flag is set. Frequency and wear changes restart the sync alarm instead, and the options-menu
 * refresh item broadcasts to all providers without checking the flags. mPref and mContext are
 * assigned at the top of onCreate and read by the listeners and by an inner AsyncTask that
 * requests a UserInfo from the Fitbit API client on a worker thread.
 */
package com.dallerex.fititwear.preferences;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fitbit.api.FitbitAPIException;
import com.fitbit.api.client.FitbitAPIEntityCache;
import com.fitbit.api.client.FitbitApiClientAgent;
import com.fitbit.api.client.FitbitApiCredentialsCache;
import com.fitbit.api.client.FitbitApiCredentialsCacheMapImpl;
import com.fitbit.api.client.FitbitApiEntityCacheMapImpl;
import com.fitbit.api.client.FitbitApiSubscriptionStorage;
import com.fitbit.api.client.FitbitApiSubscriptionStorageInMemoryImpl;
import com.fitbit.api.client.LocalUserDetail;
import com.fitbit.api.client.service.FitbitAPIClientService;
import com.fitbit.api.common.model.user.UserInfo;
import com.fitbit.api.model.APIResourceCredentials;
import com.dallerex.fititwear.FitItProWidgetProviderActivity;
import com.dallerex.fititwear.FitItProWidgetProviderCalories;
import com.dallerex.fititwear.FitItProWidgetProviderDevice;
import com.dallerex.fititwear.FitItProWidgetProviderDistance;
import com.dallerex.fititwear.FitItProWidgetProviderFood;
import com.dallerex.fititwear.FitItProWidgetProviderScale;
import com.dallerex.fititwear.FitItProWidgetProviderSleep;
import com.dallerex.fititwear.FitItProWidgetProviderStackView;
import com.dallerex.fititwear.FitItProWidgetProviderStairs;
import com.dallerex.fititwear.FitItProWidgetProviderSteps;
import com.dallerex.fititwear.FitItProWidgetProviderWater;
import com.dallerex.fititwear.FitItProWidgetProviderWeight;
import com.dallerex.fititwear.R;
import com.dallerex.fititwear.utils.FitItErrorLog;
import com.dallerex.fititwear.utils.SyncAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements PopupMenu.OnMenuItemClickListener so that popup item clicks can be routed to
 * onMenuItemClick on this activity.
 */
public class FitItProPreferenceActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Log tag passed to each FitItErrorLog.Log_d call in this class, including the calls from the
     * anonymous listeners and from the inner task.
     */
    private String TAG = "FitItPreferenceActivity";
    /**
     * Preference store is null until onCreate assigns it. The listeners and the inner task
     * dereference it, and the listeners are registered only after the assignment.
     */
    private FitItProPreference mPref = null;
    /**
     * Application context rather than the activity. It is used for every preference read and write
     * and for building the refresh intents, so those objects are tied to the application and not
     * to this activity instance.
     */
    private Context mContext = null;

    /**
     * Item id matched in onMenuItemClick. A popup item must be added with id 1 to reach that case;
     * any other id goes to the default branch.
     */
    final private static int POPUP_MENU_REFRESH = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The framework requires the super call before anything else in onCreate.
        super.onCreate(savedInstanceState);
        // Inflates the layout that every findViewById below depends on. It must run before them,
        // or they would return null.
        setContentView(R.layout.preference);
        // The preference store is built from the application context, the same context that is
        // then kept in mContext and passed to each getter and setter.
        mPref = new FitItProPreference(getApplicationContext());
        mContext = getApplicationContext();

        // Starts the sync alarm whenever this screen is created, before any setting is touched,
        // with whatever settings are already stored.
        SyncAlarm mSyncAlarm = new SyncAlarm();
        mSyncAlarm.startSyncAlarm(mContext);

        ImageView sync = (ImageView) findViewById(R.id.sync_image);
        // Shows the sync icon only when the stored rate-limit flag is set. INVISIBLE rather than
        // GONE keeps the icon's space in the layout, so nearby views do not shift when it appears.
        if ( mPref.FitBitRateLimitReached(mContext) ) {
            sync.setVisibility(View.VISIBLE);
        } else {
            sync.setVisibility(View.INVISIBLE);
        }

        TextView prefName = (TextView) findViewById(R.id.name_text);
        // Name and time zone are read-only here: they are shown as stored, and nothing on this
        // screen writes them.
        prefName.setText(mPref.fullName(mContext));

        TextView prefTimeZone = (TextView) findViewById(R.id.timezone_text);
        prefTimeZone.setText(mPref.timezone(mContext));

        Switch prefDistance = (Switch) findViewById(R.id.switch_show_in_kilometer);
        // The switch starts from the stored value. The click listener below negates the stored
        // value instead of reading isChecked(), so the switch and the preference agree only
        // because they start equal here.
        prefDistance.setChecked(mPref.distanceInKm(mContext));
        prefDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored distance-unit flag: true is written back as false, and false as
                // true.
                mPref.distanceInKm(mContext, !mPref.distanceInKm(mContext));
                // A distance-unit change refreshes only the stack view and the distance widget,
                // and each only if its Shown flag is set.
                if ( mPref.StackViewShown(mContext) ) {
                    Intent intentStackView = new Intent(mContext, FitItProWidgetProviderStackView.class);
                    intentStackView.setAction("com.dallerex.fititwear.stackview.FORCE_REFRESH_ACTION");
                    // FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching this
                    // explicit intent and request code 0, then creates a new one, so the send
                    // below uses the action set just above.
                    PendingIntent pendingStackView = PendingIntent.getBroadcast(mContext, 0, intentStackView,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    try {
                        // send() throws CanceledException if this PendingIntent has been cancelled
                        // meanwhile. The exception is only logged, so the preference written above
                        // stays stored and the next provider is still tried.
                        pendingStackView.send();
                    } catch (PendingIntent.CanceledException exception) {
                        FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderStackView.FORCE_REFRESH_ACTION) is cancelled");
                    }
                }
                // The distance widget gets the same forced refresh, with its own action string and
                // its own PendingIntent built the same way.
                if ( mPref.DistanceShown(mContext) ) {
                    Intent intentDistance = new Intent(mContext, FitItProWidgetProviderDistance.class);
                    intentDistance.setAction("com.dallerex.fititwear.distance.FORCE_REFRESH_ACTION");
                    PendingIntent pendingDistance = PendingIntent.getBroadcast(mContext, 0, intentDistance,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    try {
                        pendingDistance.send();
                    } catch (PendingIntent.CanceledException exception) {
                        FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderDistance.FORCE_REFRESH_ACTION) is cancelled");
                    }
                }
            }
        });
        Switch prefWeight = (Switch) findViewById(R.id.switch_show_weight_in_kg);
        // Same pattern as the distance switch: the switch is initialised from the stored
        // weight-unit flag, and a click negates the stored flag.
        prefWeight.setChecked(mPref.weightInKg(mContext));
        prefWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the negated weight-unit flag before any refresh is sent, so providers
                // that read it on refresh see the new value.
                mPref.weightInKg(mContext, !mPref.weightInKg(mContext));
                // A weight-unit change goes to the stack view and to the weight widget, each only
                // if its Shown flag is set.
                if ( mPref.StackViewShown(mContext) ) {
                    Intent intentStackView = new Intent(mContext, FitItProWidgetProviderStackView.class);
                    intentStackView.setAction("com.dallerex.fititwear.stackview.FORCE_REFRESH_ACTION");
                    PendingIntent pendingStackView = PendingIntent.getBroadcast(mContext, 0, intentStackView,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    try {
                        pendingStackView.send();
                    } catch (PendingIntent.CanceledException exception) {
                        FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderStackView.FORCE_REFRESH_ACTION) is cancelled");
                    }
                }
                // Weight widget refresh. The action string is the only part that differs from the
                // stack view block above.
                if ( mPref.WeightShown(mContext) ) {
                    Intent intentWeight = new Intent(mContext, FitItProWidgetProviderWeight.class);
                    intentWeight.setAction("com.dallerex.fititwear.weight.FORCE_REFRESH_ACTION");
                    PendingIntent pendingWeight = PendingIntent.getBroadcast(mContext, 0, intentWeight,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    try {
                        pendingWeight.send();
                    } catch (PendingIntent.CanceledException exception) {
                        FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderDistance.FORCE_REFRESH_ACTION) is cancelled");
                    }
                }
            }

        });
        Switch prefVolume = (Switch) findViewById(R.id.switch_show_volume_in_oz);
        // The volume-unit switch follows the same pattern: it is initialised from the stored flag,
        // and a click negates that flag.
        prefVolume.setChecked(mPref.volumeInOz(mContext));
        prefVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The negated volume flag is stored first, then the stack view and water widgets
                // are refreshed.
                mPref.volumeInOz(mContext, !mPref.volumeInOz(mContext));
                if ( mPref.StackViewShown(mContext) ) {
                    Intent intentStackView = new Intent(mContext, FitItProWidgetProviderStackView.class);
                    intentStackView.setAction("com.dallerex.fititwear.stackview.FORCE_REFRESH_ACTION");
                    PendingIntent pendingStackView = PendingIntent.getBroadcast(mContext, 0, intentStackView,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    try {
                        pendingStackView.send();
                    } catch (PendingIntent.CanceledException exception) {
                        FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderStackView.FORCE_REFRESH_ACTION) is cancelled");
                    }
                }
                // A volume-unit change refreshes the water widget in addition to the stack view.
                if ( mPref.WaterShown(mContext) ) {
                    Intent intentWater = new Intent(mContext, FitItProWidgetProviderWater.class);
                    intentWater.setAction("com.dallerex.fititwear.water.FORCE_REFRESH_ACTION");
                    PendingIntent pendingWater = PendingIntent.getBroadcast(mContext, 0, intentWater,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    try {
                        pendingWater.send();
                    } catch (PendingIntent.CanceledException exception) {
                        FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderDistance.FORCE_REFRESH_ACTION) is cancelled");
                    }
                }
            }
        });

        Switch prefSync = (Switch) findViewById(R.id.switch_update_freq);
        // The sync switch writes only the on/off flag. The frequency itself is kept by the spinner
        // below.
        prefSync.setChecked(mPref.sync(mContext));
        prefSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPref.sync(mContext, !mPref.sync(mContext));
                // The spinner is looked up again inside the listener, because the final spinner
                // variable is declared further down in onCreate.
                Spinner spinner_sync_freq = (Spinner) findViewById(R.id.spinner_sync_freq);
                // Enables the frequency spinner only while sync is on, using the value just
                // written. For example, turning sync off stores false and disables the spinner.
                spinner_sync_freq.setEnabled( mPref.sync(mContext) );
            }
        });

        final Spinner spinner_sync_freq = (Spinner) findViewById(R.id.spinner_sync_freq);
        // Spinner positions correspond to entries of this string array. The stored frequency is an
        // int, so lookups go through the array's text.
        final String[] array_freq = getResources().getStringArray(R.array.sync_freq_values);
        List<String> list = Arrays.asList(array_freq);
        // Copied into an ArrayList so indexOf can map a stored value to a position. The listener
        // captures this list, so the list must be final.
        final ArrayList<String> freq = new ArrayList<String>(list);

        FitItErrorLog.Log_d(TAG, "freq.indexOf(" + freq.indexOf(String.valueOf(mPref.synFreqency(mContext))) +
                " ) mPref.synFreqency(mContext) = " + mPref.synFreqency(mContext)
                );
        // The stored int is turned into text and searched among the entries. For example, if the
        // entries were "15", "30" and "60" and 30 were stored, indexOf would return 1, and
        // position 1 would be selected.
        spinner_sync_freq.setSelection(freq.indexOf(String.valueOf(mPref.synFreqency(mContext))) );
        spinner_sync_freq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Ignores a selection that matches the stored value, such as the one the spinner
                // reports after the setSelection above. Only a real change stores a new frequency
                // and restarts the alarm.
                if ( position != freq.indexOf(String.valueOf(mPref.synFreqency(mContext))) ) {
                    FitItErrorLog.Log_d(TAG,
                            "position = " + position +
                                    "freq = " + Integer.parseInt(getResources().getStringArray(R.array.sync_freq_values)[spinner_sync_freq.getSelectedItemPosition()])
                    );
                    // The entry at the selected position is parsed as an int and stored. A
                    // non-numeric entry would throw NumberFormatException here, before anything is
                    // written.
                    mPref.synFreqency(mContext, Integer.parseInt(getResources().getStringArray(R.array.sync_freq_values)[spinner_sync_freq.getSelectedItemPosition()]));
                    // The alarm is restarted only after the new frequency is stored, so the
                    // restart comes after the write.
                    SyncAlarm mSyncAlarm = new SyncAlarm();
                    mSyncAlarm.startSyncAlarm(mContext);
                }
            }

            // Nothing is written when the selection is cleared, so the stored frequency stays as
            // it was.
            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        } );
        // The spinner starts disabled when sync is off. The sync switch listener keeps this in
        // step afterwards.
        spinner_sync_freq.setEnabled(mPref.sync(mContext));

        final Spinner spinner_color_schema = (Spinner) findViewById(R.id.spinner_color_scheme);
        // Colour schemes are kept as numbers in a string array and looked up the same way as the
        // sync frequencies.
        final String[] array_color = getResources().getStringArray(R.array.color_scheme_values);
        List<String> listColor = Arrays.asList(array_color);
        final ArrayList<String> color = new ArrayList<String>(listColor);

        FitItErrorLog.Log_d(TAG, "color.indexOf(" + color.indexOf(String.valueOf(mPref.colorScheme(mContext))) +
                        " ) mPref.synFreqency(mContext) = " + mPref.colorScheme(mContext)
        );
        // Selects the entry whose text equals the stored scheme number, found by the same
        // String.valueOf and indexOf lookup as the frequency spinner.
        spinner_color_schema.setSelection(color.indexOf(String.valueOf(mPref.colorScheme(mContext))) );
        spinner_color_schema.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Same guard as the frequency spinner: the selection event for the stored scheme
                // is ignored, so widgets are not refreshed when the screen opens.
                if ( position != color.indexOf(String.valueOf(mPref.colorScheme(mContext))) ) {
                    FitItErrorLog.Log_d(TAG,
                            "position = " + position +
                                    "freq = " + Integer.parseInt(getResources().getStringArray(R.array.color_scheme_values)[spinner_color_schema.getSelectedItemPosition()])
                    );
                    // The selected entry is parsed as an int and stored as the colour scheme
                    // before any widget is refreshed.
                    mPref.colorScheme(mContext, Integer.parseInt(getResources().getStringArray(R.array.color_scheme_values)[spinner_color_schema.getSelectedItemPosition()]));

                    // A scheme change refreshes the stack view and then eleven per-metric
                    // providers, each guarded by its own Shown flag. Each provider gets its own
                    // PendingIntent and its own try block, so one cancelled send does not stop the
                    // rest.
                    if ( mPref.StackViewShown(mContext) ) {
                        Intent intentStackView = new Intent(mContext, FitItProWidgetProviderStackView.class);
                        intentStackView.setAction("com.dallerex.fititwear.stackview.FORCE_REFRESH_ACTION");
                        PendingIntent pendingStackView = PendingIntent.getBroadcast(mContext, 0, intentStackView,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pendingStackView.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderStackView.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    // From here on, each block reuses the local names intent and pending. They are
                    // scoped to their own if block, so the names do not clash.
                    if ( mPref.ActivityShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderActivity.class);
                        intent.setAction("com.dallerex.fititwear.activity.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderActivity.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    if ( mPref.CaloriesShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderCalories.class);
                        intent.setAction("com.dallerex.fititwear.calories.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderCalories.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    if ( mPref.DeviceShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderDevice.class);
                        // This action string spells Device with a capital D. Intent actions are
                        // compared case-sensitively, so the capitalisation must match exactly what
                        // the receiver expects.
                        intent.setAction("com.dallerex.fititwear.Device.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderDevice.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    // The distance widget is refreshed here as well as on a unit change, so either
                    // setting redraws it.
                    if ( mPref.DistanceShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderDistance.class);
                        intent.setAction("com.dallerex.fititwear.distance.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderDistance.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    if ( mPref.FoodShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderFood.class);
                        intent.setAction("com.dallerex.fititwear.food.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderFood.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    if ( mPref.ScaleShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderScale.class);
                        // The Scale action is also capitalised, unlike most of the other provider
                        // actions. The exact spelling matters for matching.
                        intent.setAction("com.dallerex.fititwear.Scale.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderScale.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    // The sleep widget refresh, guarded like the others by its Shown flag.
                    if ( mPref.SleepShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderSleep.class);
                        intent.setAction("com.dallerex.fititwear.sleep.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderSleep.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    if ( mPref.StairsShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderStairs.class);
                        intent.setAction("com.dallerex.fititwear.stairs.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderStairs.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    // The steps widget refresh, guarded by its Shown flag.
                    if ( mPref.StepsShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderSteps.class);
                        intent.setAction("com.dallerex.fititwear.steps.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderSteps.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    // The water widget is refreshed here as well as on a volume-unit change.
                    if ( mPref.WaterShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderWater.class);
                        intent.setAction("com.dallerex.fititwear.water.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderWater.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }

                    // The last provider in the colour sequence. The weight widget is refreshed
                    // after all the others.
                    if ( mPref.WeightShown(mContext) ) {
                        Intent intent = new Intent(mContext, FitItProWidgetProviderWeight.class);
                        intent.setAction("com.dallerex.fititwear.weight.FORCE_REFRESH_ACTION");
                        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException exception) {
                            FitItErrorLog.Log_d(TAG, "pending.send(FitItProWidgetProviderWeight.FORCE_REFRESH_ACTION) is cancelled");
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        } );

        Switch prefWear = (Switch) findViewById(R.id.switch_sync_wear);
        // The wear switch starts from the stored flag. A click negates the stored value, as the
        // other switches do.
        prefWear.setChecked(mPref.syncWear(mContext));
        prefWear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The negated wear flag is written before the alarm is restarted below.
                mPref.syncWear(mContext, !mPref.syncWear(mContext));
                // Unlike the calls in onCreate and the frequency listener, this SyncAlarm is built
                // with the context before startSyncAlarm is called.
                SyncAlarm alarm = new SyncAlarm(mContext);
                alarm.startSyncAlarm(mContext);
            }
        });

        TextView toc = (TextView) findViewById(R.id.company_terms_and_conditions);
        // Blue text marks the view as clickable, since nothing else in the layout code styles it
        // as a link.
        toc.setTextColor(Color.BLUE);
        toc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the URI in whatever app handles ACTION_VIEW for it. If no app can,
                // startActivity throws ActivityNotFoundException, and nothing here catches it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.company.example/toc.html"));
                startActivity(i);
            }
        });

        // The debug view is shown only when FitItErrorLog.Log_show_in_Pref() returns true.
        // Otherwise it keeps the visibility set in the layout.
        if ( FitItErrorLog.Log_show_in_Pref() ) {
            TextView debug = (TextView) findViewById(R.id.debug);
            debug.setVisibility(View.VISIBLE);

            // An empty debug string is replaced by a placeholder, so the view never appears blank.
            // showDebug is read twice, once for the length test and once for the text.
            debug.setText(mPref.showDebug(mContext).length() != 0 ? mPref.showDebug(mContext) : "*** Nothing is in Debug ***");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the items from menu_preference, including action_refresh, to the options menu.
        getMenuInflater().inflate(R.menu.menu_preference, menu);
        // Activity's default implementation returns true, which lets the inflated menu be shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Only action_refresh is handled here. Other ids fall to the default branch.
        switch ( item.getItemId() ) {
            case R.id.action_refresh: {
                FitItErrorLog.Log_d(TAG, "R.id.action_refresh");

                // Ask every widget provider to refresh itself
                Intent stackviewIntent = new Intent(this, FitItProWidgetProviderStackView.class);
                // Unlike the listeners in onCreate, these broadcasts go out directly through
                // sendBroadcast, with no PendingIntent and no Shown check. Each of the twelve
                // providers is sent its action every time.
                stackviewIntent.setAction("com.dallerex.fititwear.stackview.FORCE_REFRESH_ACTION");
                sendBroadcast(stackviewIntent);


                Intent deviceIntent = new Intent(this, FitItProWidgetProviderDevice.class);
                // Same capital-D action string as the PendingIntent in onCreate, so both paths
                // reach the device provider with an identical action.
                deviceIntent.setAction("com.dallerex.fititwear.Device.FORCE_REFRESH_ACTION");
                sendBroadcast(deviceIntent);

                Intent scaleIntent = new Intent(this, FitItProWidgetProviderScale.class);
                // The Scale action keeps the same capitalisation as in onCreate.
                scaleIntent.setAction("com.dallerex.fititwear.Scale.FORCE_REFRESH_ACTION");
                sendBroadcast(scaleIntent);

                Intent waterIntent = new Intent(this, FitItProWidgetProviderWater.class);
                waterIntent.setAction("com.dallerex.fititwear.water.FORCE_REFRESH_ACTION");
                sendBroadcast(waterIntent);


                Intent activityIntent = new Intent(this, FitItProWidgetProviderActivity.class);
                activityIntent.setAction("com.dallerex.fititwear.activity.FORCE_REFRESH_ACTION");
                sendBroadcast(activityIntent);

                Intent caloriesIntent = new Intent(this, FitItProWidgetProviderCalories.class);
                caloriesIntent.setAction("com.dallerex.fititwear.calories.FORCE_REFRESH_ACTION");
                sendBroadcast(caloriesIntent);

                Intent distanceIntent = new Intent(this, FitItProWidgetProviderDistance.class);
                distanceIntent.setAction("com.dallerex.fititwear.distance.FORCE_REFRESH_ACTION");
                sendBroadcast(distanceIntent);

                Intent foodIntent = new Intent(this, FitItProWidgetProviderFood.class);
                foodIntent.setAction("com.dallerex.fititwear.food.FORCE_REFRESH_ACTION");
                sendBroadcast(foodIntent);

                Intent sleepIntent = new Intent(this, FitItProWidgetProviderSleep.class);
                sleepIntent.setAction("com.dallerex.fititwear.sleep.FORCE_REFRESH_ACTION");
                sendBroadcast(sleepIntent);

                Intent stairsIntent = new Intent(this, FitItProWidgetProviderStairs.class);
                stairsIntent.setAction("com.dallerex.fititwear.stairs.FORCE_REFRESH_ACTION");
                sendBroadcast(stairsIntent);

                Intent stepsIntent = new Intent(this, FitItProWidgetProviderSteps.class);
                stepsIntent.setAction("com.dallerex.fititwear.steps.FORCE_REFRESH_ACTION");
                sendBroadcast(stepsIntent);

                Intent weightIntent = new Intent(this, FitItProWidgetProviderWeight.class);
                weightIntent.setAction("com.dallerex.fititwear.weight.FORCE_REFRESH_ACTION");
                sendBroadcast(weightIntent);

                // Returning true marks the selection as consumed, so it is not passed on to other
                // handlers.
                ret = true;

                break;
            }
            default: {
                // Every other item gets Activity's default handling, and its return value is
                // passed back unchanged.
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }

        return ret;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Dispatches on the clicked popup item's id. Only POPUP_MENU_REFRESH has its own branch,
        // and both branches just log.
        switch( item.getItemId() ) {
            case( POPUP_MENU_REFRESH ): {
                FitItErrorLog.Log_d(TAG, "POPUP_MENU_REFRESH");
                break;
            }
            default: {
                FitItErrorLog.Log_d(TAG, "default");
                break;
            }
        }

        // Returns false for every id, which reports the click as not handled.
        return false;
    }

    /**
     * The AsyncTask runs doInBackground on a worker thread and passes its UserInfo to
     * onPostExecute on the UI thread. An instance can be executed only once.
     */
    private class PreferenceGetUserInfoTask extends AsyncTask<Void, Void, UserInfo> {
        @Override
        protected UserInfo doInBackground(Void... params) {
            // Full fitbit-api-java-client setup
            String apiBaseUrl     = mPref.apiBaseUrl();
            // The base URLs and consumer key and secret are read from mPref without a context,
            // while the user id and token pair below are read through mContext.
            String webBaseUrl     = mPref.webBaseUrl();
            String consumerKey    = mPref.consumerKey();
            String consumerSecret = mPref.consumerSecret();
            String userId         = mPref.userId(mContext);
            String token          = mPref.token(mContext);
            String tokenSecret    = mPref.tokenSecret(mContext);
            // The entity cache, credentials cache and subscription storage are new in-memory
            // objects made on every run, so nothing in them is reused by a later task.
            FitbitAPIEntityCache entityCache = new FitbitApiEntityCacheMapImpl();
            FitbitApiCredentialsCache credentialsCache = new FitbitApiCredentialsCacheMapImpl();
            FitbitApiSubscriptionStorage subscriptionStore = new FitbitApiSubscriptionStorageInMemoryImpl();
            // The agent and the service are given the same credentialsCache instance.
            FitbitApiClientAgent apiClientAgent = new FitbitApiClientAgent(apiBaseUrl, webBaseUrl, credentialsCache);
            FitbitAPIClientService<FitbitApiClientAgent> apiClientService = new FitbitAPIClientService<FitbitApiClientAgent>(
                    apiClientAgent,
                    consumerKey,
                    consumerSecret,
                    credentialsCache,
                    entityCache,
                    subscriptionStore
            );
            // The same LocalUserDetail instance is used both to save the credentials and to make
            // the request below.
            LocalUserDetail user = new LocalUserDetail(userId);
            // The token and token secret are passed in the constructor and set again through the
            // setters, so both places hold the same pair.
            APIResourceCredentials resourceCredentials = new APIResourceCredentials(userId, token, tokenSecret);
            resourceCredentials.setAccessToken(token);
            resourceCredentials.setAccessTokenSecret(tokenSecret);
            // The credentials are saved before the getUserInfo request, which is made for the same
            // user.
            apiClientService.saveResourceCredentials(user, resourceCredentials);
            apiClientService.getClient();
            UserInfo userInfo;
            try {
                // Performs the network request on this worker thread, never on the UI thread.
                userInfo = apiClientService.getClient().getUserInfo(user);
            } catch (FitbitAPIException e) {
                // A FitbitAPIException is logged, and the result becomes null. Any other exception
                // type is not caught here.
                FitItErrorLog.Log_d(TAG, "GetUserInfoTask doInBackground: exception in getUserInfo()");
                userInfo = null;
            }
            // Returns null when the request failed with a FitbitAPIException, otherwise the
            // UserInfo returned by the client.
            return userInfo;
        }

        /**
         * Runs on the UI thread with the value from doInBackground, which may be null. Its body
         * takes no action, so the screen is left unchanged.
         */
        @Override
        protected void onPostExecute(UserInfo userInfo) {
        }
    }
}
