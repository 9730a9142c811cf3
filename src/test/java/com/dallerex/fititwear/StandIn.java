/*
 * Test support shared by the Robolectric tests. On first need it copies the sample data with
 * today's date, launches the server process once per JVM and records its address in a system
 * property. use resets the app's static state and stores that address as the app's API and web
 * base URLs. signIn then runs the three-step OAuth exchange through those URLs, and settle polls
 * the AsyncTask executors and the main looper until they stay idle.
 */
package com.dallerex.fititwear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.utils.SyncAlarm;
import com.fitbit.api.client.FitbitApiClientAgent;
import com.fitbit.api.client.FitbitApiCredentialsCacheMapImpl;
import com.fitbit.api.client.http.AccessToken;
import com.fitbit.api.client.http.TempCredentials;

import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs stubs/FitbitWebApiStandIn.java once per JVM over a copy of stubs/data dated today, points
 * the app at it and signs in through it, and lets the app's AsyncTasks finish.
 */
public final class StandIn {
    /**
     * copyDated replaces every occurrence of this date in file names and contents with today's
     * date.
     */
    public static final String SAMPLE_DATE = "2026-12-15";
    /**
     * This is relative to the working directory, so tests must run from the module root, where
     * stubs and target sit.
     */
    public static final Path DATA = Paths.get("target", "standin-data");

    private StandIn() {
    }

    /** "127.0.0.1:port" of the running stand-in; starts it on the first call. */
    public static synchronized String host() throws Exception {
        // The system property caches the address for the life of the JVM, so later calls from any
        // test class skip copying and launching.
        String host = System.getProperty("standin.host");
        if (host != null)
            return host;
        copyDated(Paths.get("stubs", "data"), DATA);
        // The port is not chosen here; it is read back from the process's first stdout line, while
        // stderr is appended to target/standin.log.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/FitbitWebApiStandIn.java", "0", DATA.toString(),
                System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"))
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/standin.log"))).start();
        // The hook ends the child process when the JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // This blocks until the server prints its first line; a null means the stream ended before
        // the server started listening.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening on "))
            throw new IllegalStateException("stand-in did not start: " + line);
        // A first line "listening on 8443" yields the loopback host followed by ":8443".
        host = "127.0.0.1:" + line.substring("listening on ".length()).trim();
        System.setProperty("standin.host", host);
        return host;
    }

    /** Copies a data folder, giving the sample's date in names and contents today's date. */
    public static void copyDated(Path from, Path to) throws Exception {
        String today = String.format("%tF", Calendar.getInstance());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // The replacement also applies to the relative path, so a sample file named after the
            // sample date lands under today's date.
            Path target = to.resolve(from.relativize(file).toString().replace(SAMPLE_DATE, today));
            Files.createDirectories(target.getParent());
            Files.write(target, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                    .replace(SAMPLE_DATE, today).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Forgets the app's per-process state (as a new process would) and points it at the stand-in. */
    public static void use(Context context) throws Exception {
        // Clearing these statics makes the app rebuild its preference context, category list,
        // client agent and cached token on next use. Each name must match a field exactly, or
        // getDeclaredField throws NoSuchFieldException.
        clearStatic(FitItProPreference.class, "mContext");
        clearStatic(FitItProPreference.class, "list_categories");
        clearStatic(FitItProDataContentProvider.class, "agent");
        clearStatic(FitItProDataContentProvider.class, "token");
        ReflectionHelpers.setStaticField(SyncAlarm.class, "mRefCount", 0);
        String host = host();
        // commit writes synchronously, so both URLs are stored before anything reads them. The web
        // URL gets an https scheme, while the API URL is the bare host:port.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("apiBaseUrl", host).putString("webBaseUrl", "https://" + host).commit();
    }

    /** Signs in as the setup screen does and stores the user id and token pair. */
    public static void signIn(Context context) throws Exception {
        use(context);
        FitItProPreference pref = new FitItProPreference(context);
        FitbitApiClientAgent agent = new FitbitApiClientAgent(pref.apiBaseUrl(), pref.webBaseUrl(),
                new FitbitApiCredentialsCacheMapImpl());
        agent.setOAuthConsumer(pref.consumerKey(), pref.consumerSecret());
        // The order is fixed: temporary credentials, then the PIN from their authorization page,
        // then the access token, with each step using the previous result.
        TempCredentials credentials = agent.getOAuthTempToken();
        AccessToken token = agent.getOAuthAccessToken(credentials, pin(credentials.getAuthorizationURL()));
        pref.userId(context, token.getEncodedUserId());
        pref.token(context, token.getToken());
        pref.tokenSecret(context, token.getTokenSecret());
    }

    /** The PIN that the authorization page shows, read as the user reads it. */
    public static String pin(String authorizationUrl) throws Exception {
        try (InputStream in = new URL(authorizationUrl).openStream()) {
            // The first span with id "pin" wins, and its text up to the next '<' is taken as the
            // PIN.
            Matcher m = Pattern.compile("<span id=\"pin\">([^<]+)</span>")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find())
                throw new IllegalStateException("no PIN on " + authorizationUrl);
            return m.group(1);
        }
    }

    /** Lets the app's AsyncTasks and what they post to the main thread run to the end. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // After 30 seconds the loop gives up without failing, so a stuck task surfaces as a later
        // assertion failure rather than a hang.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            boolean idle = pool.getTaskCount() == pool.getCompletedTaskCount() && !serialBusy()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // Three idle checks in a row (about 60 ms) are required because finishing work can
            // post a new task; any busy check resets the count to 0.
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /**
     * Whether AsyncTask.execute()'s serial executor holds a task: the pool does not count a task
     * handed to a worker that has not started it yet.
     */
    private static boolean serialBusy() {
        // SerialExecutor's execute and scheduleNext are synchronized on the executor, so holding
        // its lock reads mActive consistently with a task being handed over.
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null instance argument is ignored for a static field. Setting null would fail on a
        // primitive field, which is why mRefCount goes through setStaticField with 0 instead.
        field.set(null, null);
    }
}
