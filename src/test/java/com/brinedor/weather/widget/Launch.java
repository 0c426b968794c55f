/*
 * Runs the app end to end with no assertions, so it fails only on an exception. It starts the
 * local server and a location (lat/lon properties, 52.52/13.405 by default), opens the launcher
 * activity the manifest resolves, places the widget and waits. It then saves screenshots of both
 * and prints the widget's text and the recommendation titles.
 */
package com.brinedor.weather.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app as Android would (not one of the tests): mvn -B -q test -Dtest=Launch
 * [-Dlat=.. -Dlon=..]. Screenshots go to target/launch/.
 */
public class Launch extends HostTest {

    @Test
    public void launch() throws Exception {
        startServer();
        giveLocation(Double.parseDouble(System.getProperty("lat", "52.52")),
                Double.parseDouble(System.getProperty("lon", "13.405")));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first launcher match for this package, then names it explicitly so the
        // activity gets the intent Android would deliver.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup();

        int widgetId = placeWidget();
        runUntilQuiet();

        File out = new File("target/launch");
        out.mkdirs();
        screenshot(activity.get().getWindow().getDecorView(), 1080, 1920,
                new File(out, "launcher.png").getPath());
        View widget = widgetView(widgetId);
        screenshot(widget, 1000, 400, new File(out, "widget.png").getPath());

        // The current temperature comes from the repository's cached set, not from the widget's
        // views; "-" is printed when nothing is cached.
        WeatherSetModel cached = WeatherRepository.getInstance(app).loadWeatherSet();
        System.out.println("Widget:");
        System.out.println("  city: " + text(widget, R.id.city) + " (" + text(widget, R.id.weather_des) + ")");
        System.out.println("  temperature now: " + (cached == null ? "-" : cached.getWeatherModel().getCurrentTemp() + " C")
                + ", today " + text(widget, R.id.tv_max) + " / " + text(widget, R.id.tv_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        // One line per child of the forecast container, with its weekday and temperature text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + text(row, R.id.item_week) + "  " + text(row, R.id.item_temp));
        }
        System.out.println("Recommended widgets:");
        ViewGroup grid = activity.get().findViewById(R.id.recyclerview);
        printTitles(grid);
        System.out.println("Screenshots: " + out.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints each title view's text whatever the grid's nesting; a view with
     * the title id is printed and not searched further.
     */
    private static void printTitles(View view) {
        if (view.getId() == R.id.fragment_widget_title) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTitles(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
