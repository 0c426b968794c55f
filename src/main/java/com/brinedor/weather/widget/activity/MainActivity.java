/*
 * Full-screen screen that shows other widgets in a two-column grid and this widget's own preview
 * image. loadWidgets fetches the list from WeatherRepository. filterWidgets then loads the entry
 * whose package equals this app's into previewImage and passes the rest to the adapter through
 * showWidgets. The subscription is kept in a CompositeSubscription that onDestroy unsubscribes.
 * The tv_add button opens MainActivity2 with a custom transition.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.api.model.NewWidgetBean;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.widget.AppConstants;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.views.RatioImageView;
import com.brinedor.weather.widget.views.WidgetAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends Activity {
  private WidgetAdapter adapter;
  private final CompositeSubscription subscriptions = new CompositeSubscription();
  /**
   * Read once in onCreate and shared by the adapter and the span lookup; it is not refreshed if
   * the main app is installed or removed while this screen is open.
   */
  private boolean mainAppInstalled;
  private BroadcastReceiver receiver;
  private RatioImageView previewImage;

  @Override protected void onCreate(Bundle savedInstanceState) {
    EventLogger.logEvent("进入widget主app");
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // requestWindowFeature has to come before setContentView, because Android throws once content
    // has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_main);
    previewImage = findViewById(R.id.img_widget);
    mainAppInstalled = AppStoreLauncher.isMainAppInstalled(getApplication());
    NestedScrollView scrollView = findViewById(R.id.scrollview);
    scrollView.smoothScrollTo(0, 0);
    // The adapter must exist before loadWidgets, because showWidgets writes into it when the
    // result arrives.
    adapter = new WidgetAdapter(this, mainAppInstalled);
    loadWidgets();
    setupEmptyState();

    findViewById(R.id.tv_add).setOnClickListener(this::openWidgetActivity);

    RecyclerView recyclerView = findViewById(R.id.recyclerview);

    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override public int getSpanSize(int position) {
        // When the main app is missing, item 0 spans both columns. With 5 items the rows are then
        // 1, 2 and 2; with the app installed they are 2, 2 and 1.
        if (!mainAppInstalled) {
          if (position == 0) {
            return 2;
          }
        }
        return 1;
      }
    });
    recyclerView.setLayoutManager(gridLayoutManager);
    recyclerView.setNestedScrollingEnabled(false);
    recyclerView.setHasFixedSize(false);
    recyclerView.setAdapter(adapter);
  }

  private void openWidgetActivity(View view) {
    startActivity(new Intent(this, MainActivity2.class));
    overridePendingTransition(R.anim.anim, R.anim.hold);
  }

  private void setupEmptyState() {
  }

  public void loadWidgets() {
    addSubscription(
        WeatherRepository.getInstance(this).fetchNewWidgets().compose(RxSchedulers.applySchedulers()).map(this::filterWidgets)
        .subscribe(this::showWidgets, MainActivity::logError));
  }

  //过滤
  private List<NewWidgetBean> filterWidgets(List<NewWidgetBean> list) {
    List<NewWidgetBean> widgets = new ArrayList<>();
    for (NewWidgetBean bean : list) {
      // Entries for other packages are kept in order. This app's own entry is dropped from the
      // list and used only for the preview.
      if (!AppConstants.PACKAGE_NAME.equals(bean.getPackageX())) {
        widgets.add(bean);
      } else {
        // Each matching entry starts a load into the same previewImage, and the placeholder shows
        // until the image arrives.
        Picasso.with(this)
            .load(bean.getImage())
            .placeholder(R.mipmap.tanchuang_default)
            .into(previewImage);
      }
    }
    return widgets;
  }

  private void showWidgets(List<NewWidgetBean> list) {
    adapter.setListData(list);
  }

  /**
   * A failure is only logged; the adapter keeps whatever list it had, so the grid may stay empty.
   */
  private static void logError(Throwable e) {
    Log.e("MainActivity", "loading the widget list failed", e);
  }

  protected void addSubscription(Subscription subscription) {
    subscriptions.add(subscription);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    overridePendingTransition(R.anim.hold, R.anim.anim);
    // Unsubscribing stops a pending fetch from calling showWidgets or Picasso after the views are
    // gone.
    subscriptions.unsubscribe();
  }
}
