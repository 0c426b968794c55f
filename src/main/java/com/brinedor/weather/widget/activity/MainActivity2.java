/*
 * Full-screen intro screen where a tap anywhere on the root view opens the store page of the main
 * weather app, while the download button keeps pulsing. A tap disables the root view so repeated
 * taps cannot launch the store twice, and onResume enables it again when the user comes back.
 */
package com.brinedor.weather.widget.activity;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.util.EventLogger;

public class MainActivity2 extends Activity {

  private View downloadButton;
  public ScaleAnimation animation;
  private View rootView;
  private AnimatorSet animatorSet;
  private boolean destroyed = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_main2);
    EventLogger.logEvent("进入天气介绍界面");
    downloadButton = findViewById(R.id.btn_download);
    rootView = findViewById(R.id.view_root);
    rootView.setOnClickListener(this::openGooglePlay);
    startPulseAnimation();
  }

  final void openGooglePlay(View v) {
    // The view stays disabled until onResume, so only the first tap in each visit logs the events
    // and opens the store.
    rootView.setEnabled(false);
    EventLogger.logEvent("跳到googleplay");
    EventLogger.logEvent("引导页跳到googleplay");
    AppStoreLauncher.openMarket(this,
        "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DWeatherClockWidgetBeach_w");
  }

  @Override protected void onResume() {
    super.onResume();
    rootView.setEnabled(true);
  }

  private void startPulseAnimation() {
    // The check keeps one shared instance if this method runs again on the same activity.
    if (animation == null) {
      // Scales from full size to 75% around the view's centre. With INFINITE repeats in REVERSE
      // mode, it shrinks for 500 ms and grows back for 500 ms, over and over.
      animation =
          new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
      animation.setRepeatCount(Animation.INFINITE);
      animation.setRepeatMode(Animation.REVERSE);
      animation.setFillAfter(false);
      animation.setDuration(500);
      animation.setStartTime(2000);
    }
    downloadButton.startAnimation(animation);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyed = true;
    overridePendingTransition(R.anim.hold, R.anim.anim);
    // animation is never null here, because onCreate always calls startPulseAnimation, which
    // creates it.
    animation.cancel();
    downloadButton.clearAnimation();
  }
}
