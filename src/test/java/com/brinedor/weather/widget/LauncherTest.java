/*
 * Tests the launcher's recommended-widget grid and the intro page. The grid is read row by row:
 * row 0 is a single store header when the main app is absent, and later rows hold the items in
 * pairs. The cases cover the online catalogue with one sibling app installed, the cached list when
 * the catalogue request is refused, and the intro's store button with its re-enable on resume.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.widget.activity.MainActivity;
import com.brinedor.weather.widget.activity.MainActivity2;
import com.brinedor.weather.widget.util.PreferenceHelper;
import com.brinedor.weather.widget.views.WidgetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3 (launcher screen) and 4 (weather intro page). */
public class LauncherTest extends HostTest {

    /** The launcher activity the manifest declares, started as the launcher would. */
    private MainActivity launcher() throws Exception {
        // Resolves the launcher intent through the package manager; the assertion checks that the
        // manifest still points it at MainActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                main.setClassName(info.packageName, info.name)).setup().get();
        // Lets loading and adapter updates finish before the caller inspects the grid.
        runUntilQuiet();
        return activity;
    }

    /**
     * Reads RecyclerView children, so index is the on-screen position among laid-out rows.
     */
    private static ViewGroup row(MainActivity activity, int index) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recyclerview)).getChildAt(index);
    }

    /**
     * With the main app absent and the catalogue served, the preview is not the default image, and
     * the rows are the header, sunny and rainy, then night and autumn. Labels are hot, new, and
     * for autumn a drawable with no bitmap. The installed package shows as already downloaded.
     * Item clicks open the store page of the item's package, and the header opens the main app's
     * page.
     */
    @Test
    public void catalogueFillsPreviewAndGridUnderAStoreHeaderWhileTheMainAppIsAbsent() throws Exception {
        startServer();
        // Only the package name is set; installing it is enough for that item to show as already
        // downloaded.
        PackageInfo nightSky = new PackageInfo();
        nightSky.packageName = "com.weather.widget.NightSkyClock";
        shadowOf(app.getPackageManager()).installPackage(nightSky);
        MainActivity activity = launcher();

        assertNotEquals(R.mipmap.tanchuang_default, imageOf(activity.getWindow().getDecorView(), R.id.img_widget));
        assertEquals(1, row(activity, 0).getChildCount());
        View header = row(activity, 0).getChildAt(0);
        View sunny = row(activity, 1).getChildAt(0);
        View rainy = row(activity, 1).getChildAt(1);
        View night = row(activity, 2).getChildAt(0);
        View autumn = row(activity, 2).getChildAt(1);
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.recyclerview)).getChildCount());
        assertEquals("Sunny Morning Clock", text(sunny, R.id.fragment_widget_title));
        assertEquals(R.mipmap.widget_hot, imageOf(sunny, R.id.fragment_item_label));
        assertEquals(R.mipmap.widget_new, imageOf(rainy, R.id.fragment_item_label));
        assertNull(((BitmapDrawable) ((ImageView) autumn.findViewById(R.id.fragment_item_label)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, night.findViewById(R.id.fragment_item_already_down).getVisibility());
        assertEquals(View.GONE, night.findViewById(R.id.fragment_item_down).getVisibility());
        assertEquals(View.GONE, sunny.findViewById(R.id.fragment_item_already_down).getVisibility());
        // One holder bound to position 4 and then 2 must show the download button again, so the
        // second binding keeps nothing from the first.
        WidgetAdapter adapter = new WidgetAdapter(activity, false);
        // last() blocks until fetchNewWidgets completes and takes its final emission.
        adapter.setListData(WeatherRepository.getInstance(app).fetchNewWidgets().toBlocking().last());
        RecyclerView.ViewHolder reused = adapter.onCreateViewHolder(new LinearLayout(app), 1);
        adapter.onBindViewHolder(reused, 4);
        adapter.onBindViewHolder(reused, 2);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.fragment_item_down).getVisibility());

        sunny.findViewById(R.id.fragment_item_img).performClick();
        assertEquals("market://details?id=com.weather.widget.SunnyMorningClock",
                shadowOf(app).getNextStartedActivity().getDataString());
        rainy.findViewById(R.id.fragment_item_down).performClick();
        assertEquals("market://details?id=com.weather.widget.RainyWindowWeather",
                shadowOf(app).getNextStartedActivity().getDataString());
        header.performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.brinedor.temperature.weather"));
    }

    /**
     * With the catalogue refused, the list stored under KEY_WEATHER_WIDGET is shown. Because the
     * main app is installed there is no header, so row 0 is the only row and holds both cached
     * items. Tapping download on a cached item starts no activity.
     */
    @Test
    public void theCachedListShowsWhenTheCatalogueIsDownAndNoHeaderWithTheMainApp() throws Exception {
        startServer();
        server.refuse("/widget/recommend");
        // Two entries with package and title, the shape the test expects the app to read back.
        PreferenceHelper.putString(app, "KEY_WEATHER_WIDGET",
                "[{\"package\":\"com.example.cached\",\"title\":\"Cached Clock\"},"
                        + "{\"package\":\"com.example.second\",\"title\":\"Second Clock\"}]");
        installMainApp(new WeatherRemoteService(null, 1));
        MainActivity activity = launcher();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.recyclerview)).getChildCount());
        assertEquals("Cached Clock", text(row(activity, 0).getChildAt(0), R.id.fragment_widget_title));
        assertEquals("Second Clock", text(row(activity, 0).getChildAt(1), R.id.fragment_widget_title));
        row(activity, 0).getChildAt(0).findViewById(R.id.fragment_item_down).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Add opens MainActivity2. The intro's download button pulses endlessly with a 500 ms
     * animation. A tap on the root opens the store with a utm referrer and disables the root, so
     * repeat taps do nothing until a pause and resume enable it again.
     */
    @Test
    public void addOpensTheIntroWhosePulsingButtonOpensTheStoreOnceUntilResumed() throws Exception {
        MainActivity activity = launcher();
        activity.findViewById(R.id.tv_add).performClick();
        assertEquals(MainActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Built by hand, since Robolectric only records the started intent and doesn't run it.
        ActivityController<MainActivity2> intro = Robolectric.buildActivity(MainActivity2.class).setup();
        Animation pulse = intro.get().findViewById(R.id.btn_download).getAnimation();
        assertEquals(Animation.INFINITE, pulse.getRepeatCount());
        assertEquals(500, pulse.getDuration());
        View root = intro.get().findViewById(R.id.view_root);
        root.performClick();
        // The referrer is URL-encoded: %3D is "=".
        assertEquals("market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DWeatherClockWidgetBeach_w",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(root.isEnabled());
        intro.pause().resume();
        assertTrue(root.isEnabled());
    }
}
