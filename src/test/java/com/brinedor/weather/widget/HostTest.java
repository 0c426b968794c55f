/*
 * Shared base for the Robolectric tests and Launch: each subclass runs with native graphics and
 * the widget-manager shadow, and each test starts with WeatherRepository's singleton cleared and
 * the main app's bind action refused. Helpers stage the world (startServer, giveLocation,
 * installMainApp, placeWidget), then runUntilQuiet pumps started services and the main looper
 * until nothing changes, and the view, broadcast and log helpers read the outcome. Started
 * services are tracked by class name in one map, so a repeat start reuses the instance and a stop
 * destroys it.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/**
 * Plays Android's part for the tests and Launch: the stand-in servers behind the HTTPS proxy
 * settings, a location fix, the home screen placing the widget, the main weather app, and running
 * each service the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostTest {
    /**
     * Package of the main weather app; installMainApp installs it, and REMOTE_SERVICE names its
     * service.
     */
    static final String MAIN_APP = "com.brinedor.temperature.weather";
    static final ComponentName REMOTE_SERVICE =
            new ComponentName(MAIN_APP, "com.brinedor.weather.appwidget.WeatherRemoteService");
    /**
     * Bind action of the main app's service; setUpHost marks it unbindable and installMainApp
     * lifts that.
     */
    private static final String REMOTE_ACTION = IWeatherProviderService.class.getName();

    protected App app;
    protected StandInServer server;
    /**
     * Live services keyed by class name: startService fills the map and stopped-service intents in
     * runUntilQuiet empty it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so start ids begin at 1 and never repeat within a
     * test.
     */
    private int startId;

    @Before
    public void setUpHost() throws Exception {
        // Resets the repository singleton so each test builds a fresh one instead of reusing an
        // earlier test's instance.
        Field instance = WeatherRepository.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // The Application Robolectric built from the manifest; the cast fails if that is not App.
        app = (App) RuntimeEnvironment.getApplication();
        // As on a device, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The main weather app's service can't be bound until it is installed.
        shadowOf(app).declareActionUnbindable(REMOTE_ACTION);
    }

    @After
    public void tearDownHost() {
        // Only tests that called startServer set the proxy properties; leaving them set would send
        // later HTTPS traffic to a stopped port.
        if (server != null) {
            server.stop();
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    protected void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reads back.
        server = StandInServer.start(0);
        // Points the JVM's HTTPS proxy at the local server, so HTTPS connections that honour these
        // properties reach it.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    protected void giveLocation(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Both wall and elapsed clocks are set to now, so an age check against either clock sees a
        // fresh fix.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(10);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider, then feeds the fix through it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Installs the main weather app with a launcher activity; its service answers with remote. */
    protected void installMainApp(WeatherRemoteService remote) {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAIN_APP;
        info.applicationInfo.enabled = true;
        // Registers the package so package lookups find the main app.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        // The MAIN/LAUNCHER filter makes a launch-intent query for the main app resolve to this
        // activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Intent bind = new Intent(REMOTE_ACTION).setComponent(REMOTE_SERVICE);
        // Binding with exactly this intent hands back remote as the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, REMOTE_SERVICE, remote);
        // Lifts the mark set in setUpHost, so binding to this action succeeds only from here on.
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().remove(REMOTE_ACTION);
    }

    /** A weather set of the given place, as the main weather app would hold it. */
    protected WeatherSetModel setFor(String city, double lat, double lon) {
        // Fetches with unit 0, language 1 and a pager for the place, blocking until the single
        // result arrives; IpcTest calls it after startServer.
        return WeatherRepository.getInstance(app)
                .fetchWeather(new WeatherConfig(0, 1, new WeatherPager(1, lat, lon, city)))
                .toBlocking().single();
    }

    /** A home screen places the widget: enabled, then updated. Returns its id. */
    protected int placeWidget() {
        // The returned id is the key that widgetView and the partial updates use.
        return shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    protected View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /** Runs the services the app starts and stops, and the main looper, until all is quiet. */
    protected void runUntilQuiet() throws InterruptedException {
        // Ends after 1.5 s without work or 20 s in all, whichever comes first; a timeout throws
        // nothing, so a test still busy goes on to its asserts.
        ShadowApplication host = shadowOf(app);
        long deadline = System.currentTimeMillis() + 20_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline
                && System.currentTimeMillis() - quietSince < 1500) {
            // Pending main-looper messages count as work even before this round runs them.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            Intent intent;
            while ((intent = host.getNextStartedService()) != null) {
                // Only this app's services are run; starts aimed at other packages are drained and
                // dropped but still count as work.
                if (intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    startService(intent);
                }
                busy = true;
            }
            while ((intent = host.getNextStoppedService()) != null) {
                // Destroys the tracked instance and forgets it, so a later start builds a new one;
                // stops for untracked services are ignored.
                ServiceController<? extends Service> controller =
                        services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
                busy = true;
            }
            // Moves the main looper's clock on 250 ms, running messages due in that window,
            // including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            // Real sleep gives background threads time to post their results to the looper before
            // the next round.
            Thread.sleep(50);
        }
    }

    /**
     * Creates the service on first use, then hands each start straight to onStartCommand with
     * flags 0; the unchecked cast to T fails at the caller if the class differs.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create() runs onCreate once; later starts of the same class skip it.
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
        return (T) controller.get();
    }

    protected static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view yields "-" so printed summaries keep their shape.
        return view == null ? "-" : String.valueOf(view.getText());
    }

    /** The resource an image view shows. */
    protected static int imageOf(View root, int id) {
        // Reads the resource id the shadow recorded when the drawable was loaded; it throws if the
        // view is missing or is not an ImageView.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected long broadcasts(String action) {
        // Counts every broadcast with that action sent so far in the test, so callers compare
        // values before and after a step.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    protected static long events(String name) {
        // Counts lines under EventLogger's tag whose whole message equals name; a key=value event
        // never matches a bare name.
        return ShadowLog.getLogsForTag("EventLogger").stream().filter(log -> log.msg.equals(name)).count();
    }

    /** Lays the view out at the given size and saves what it draws as a PNG. */
    protected static void screenshot(View view, int width, int height, String path) throws IOException {
        // EXACTLY specs force the given size whatever the view's layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes draw produce real pixels.
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
