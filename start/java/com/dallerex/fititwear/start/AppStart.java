package com.dallerex.fititwear.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dallerex.fititwear.*;
import com.dallerex.fititwear.preferences.FitItProPreferenceActivity;
import com.dallerex.fititwear.setup.FitItProSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start here: Robolectric plays the launcher's widget host. It signs in through the
 * configure activity against the stand-in in stubs/, places one widget of each kind, runs each
 * factory as the host does, prints each widget's rows and writes PNGs under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final File OUT = new File("target/start");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        dalvik.system.CloseGuard.setEnabled(false); // the widgets' cursor warnings would drown the rows
        StandIn.use(context);
        signIn();
        place("Device", FitItProWidgetProviderDevice.class, FitItProWidgetServiceDevice.class);
        place("Steps", FitItProWidgetProviderSteps.class, FitItProWidgetServiceSteps.class);
        place("Distance", FitItProWidgetProviderDistance.class, FitItProWidgetServiceDistance.class);
        place("Calories", FitItProWidgetProviderCalories.class, FitItProWidgetServiceCalories.class);
        place("Sleep", FitItProWidgetProviderSleep.class, FitItProWidgetServiceSleep.class);
        place("Food", FitItProWidgetProviderFood.class, FitItProWidgetServiceFood.class);
        place("Water", FitItProWidgetProviderWater.class, FitItProWidgetServiceWater.class);
        place("Activity", FitItProWidgetProviderActivity.class, FitItProWidgetServiceActivity.class);
        place("Weight", FitItProWidgetProviderWeight.class, FitItProWidgetServiceWeight.class);
        place("Stairs", FitItProWidgetProviderStairs.class, FitItProWidgetServiceStairs.class);
        place("Scale", FitItProWidgetProviderScale.class, FitItProWidgetServiceScale.class);
        place("StackView", FitItProWidgetProviderStackView.class, FitItProWidgetServiceStackView.class);
        Activity settings = Robolectric.buildActivity(FitItProPreferenceActivity.class).setup().get();
        StandIn.settle();
        png(settings.getWindow().getDecorView(), "settings");
    }

    /** Placing the first widget opens the configure activity: Login, the PIN off the page, OK. */
    private void signIn() throws Exception {
        Intent intent = new Intent(context, FitItProSetupActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        Activity setup = Robolectric.buildActivity(FitItProSetupActivity.class, intent).setup().get();
        setup.findViewById(R.id.setup_login).performClick();
        StandIn.settle();
        String url = shadowOf((WebView) setup.findViewById(R.id.setup_webview)).getLastLoadedUrl();
        ((EditText) setup.findViewById(R.id.setup_pin_edit)).setText(StandIn.pin(url));
        png(setup.getWindow().getDecorView(), "sign-in");
        setup.findViewById(R.id.setup_pin_ok).performClick();
        StandIn.settle();
        System.out.println("Sign-in: " + (shadowOf(setup).getResultCode() == Activity.RESULT_OK ? "OK" : "failed"));
    }

    private void place(String name, Class<? extends AppWidgetProvider> provider,
                       Class<? extends RemoteViewsService> service) throws Exception {
        provider.getDeclaredConstructor().newInstance()
                .onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider,
                name.equals("StackView") ? R.layout.widget_layout_stackview : R.layout.widget_layout);
        Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        // The host reloads the list each time the provider's data changes (the device widget's
        // alarms are fetched once its tracker is known).
        for (int pass = 0; pass < 3; pass++) {
            factory.onDataSetChanged();
            StandIn.settle();
        }
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            View view = row.apply(context, new FrameLayout(context));
            List<String> texts = new ArrayList<>();
            texts(view, texts);
            System.out.println(name + " widget, row " + i + ": " + String.join(" | ", texts));
            png(view, name.toLowerCase() + "-" + i);
        }
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static void png(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
