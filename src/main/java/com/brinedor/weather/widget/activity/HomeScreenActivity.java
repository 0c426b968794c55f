/*
 * Activity that swaps one of two fragments into a container on tab clicks, and closes itself when
 * a skin change is reported through SkinChangeListener.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.fragment.AddImageFragment;
import com.brinedor.weather.widget.fragment.DefaultFragment;
import com.brinedor.weather.widget.util.SkinChangeListener;

/**
 * The widget skin screen: a tab with the saved background and a tab to add a picture.
 */
public class HomeScreenActivity extends Activity implements SkinChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        // Each click builds a new fragment and replaces the current one, so no fragment state is
        // kept between tabs.
        findViewById(R.id.tab_default).setOnClickListener(v -> show(new DefaultFragment()));
        findViewById(R.id.tab_add).setOnClickListener(v -> show(new AddImageFragment()));
        // On recreation the fragment manager restores the previous fragment, so the default is
        // added only on first start.
        if (savedInstanceState == null) {
            show(new DefaultFragment());
        }
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onSkinFinished() {
        finish();
    }
}
