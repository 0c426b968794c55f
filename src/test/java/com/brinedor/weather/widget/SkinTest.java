/*
 * Walks through the skin screen, HomeScreenActivity, as a user would. Tapping the widget
 * background opens it, the add tab picks a gallery image, a 2:1 crop returns a file, and apply
 * saves the file's path and redraws the widget. Pictures are real 440×220 PNGs written to the
 * cache directory, and the width checks expect 220 wherever they are shown. The second test starts
 * from a saved background path and checks the default tab and the cancel button.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Changing the widget's skin. */
public class SkinTest extends HostTest {
    private static final String BACKGROUND_KEY = "KEY_LASTEST_WIDGET_BACKGROUND";

    /**
     * Writes a 440×220 magenta PNG into the file and returns the file; it also writes the crop's
     * output.
     */
    private File picture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(440, 220, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Width of the bitmap an ImageView shows; the cast throws unless the drawable is a
     * BitmapDrawable, so use it only on views that were given a picture.
     */
    private static int bitmapWidth(View root, int id) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void backgroundTapOpensTheSkinScreenAndAnAppliedPictureRedrawsTheWidget() throws Exception {
        startServer();
        giveLocation(52.5, 13.4);
        View widget = widgetView(placeWidget());
        runUntilQuiet();
        // The tap fires the background's click intent, and Robolectric records the activity that
        // intent starts.
        widget.findViewById(R.id.widget_background).performClick();
        runUntilQuiet();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), opened.getComponent().getClassName());

        // Built from the recorded intent, so the activity gets whatever extras the widget put in
        // it.
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, opened).setup().get();
        View screen = activity.getWindow().getDecorView();
        // With no saved background, the add slot shows the placeholder and the preview shows the
        // default picture.
        assertEquals(R.mipmap.widget_bg, imageOf(screen, R.id.addView));
        assertEquals(R.mipmap.widget_preview, imageOf(screen, R.id.preView));
        screen.findViewById(R.id.tab_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_add).getVisibility());
        // Apply on the add tab with no picture chosen keeps the screen open.
        screen.findViewById(R.id.apply).performClick();
        assertFalse(activity.isFinishing());

        screen.findViewById(R.id.addView).performClick();
        ShadowActivity host = shadowOf(activity);
        // The add slot asks the media store for an image through startActivityForResult.
        Intent pick = host.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File file = picture(new File(app.getCacheDir(), "picked.png"));
        // Answering the pick with a file Uri makes the activity ask the camera crop action for a
        // 2:1 result.
        host.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = host.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(2, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        // The crop writes to its output file and returns no intent.
        file = picture(new File(crop.<Uri>getParcelableExtra("output").getPath()));
        host.receiveResult(crop, Activity.RESULT_OK, null);
        // The cropped 440×220 picture shows in the add slot at a width of 220.
        assertEquals(220, bitmapWidth(screen, R.id.addView));

        screen.findViewById(R.id.apply).performClick();
        assertTrue(activity.isFinishing());
        // Apply stores the crop's file path under the background key and finishes the activity.
        assertEquals(file.getPath(), PreferenceHelper.getString(app, BACKGROUND_KEY, null));
        // Idling runs the widget update; after it, the widget background shows the same picture.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(220, bitmapWidth(widget, R.id.widget_background));
    }

    @Test
    public void theDefaultTabShowsTheSavedPictureAndCancelCloses() throws Exception {
        // A saved path makes the default tab show that picture and the mode1 preview, with the add
        // hint hidden.
        PreferenceHelper.putString(app, BACKGROUND_KEY, picture(new File(app.getCacheDir(), "saved.png")).getPath());
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        assertEquals(220, bitmapWidth(screen, R.id.addView));
        assertEquals(R.mipmap.mode1, imageOf(screen, R.id.preView));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_add).getVisibility());
        // Cancel finishes the activity without any picture having been chosen.
        screen.findViewById(R.id.cancle).performClick();
        assertTrue(activity.isFinishing());
    }
}
