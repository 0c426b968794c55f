/*
 * Shows the saved widget background, or the built-in one if none is saved, using the same layout
 * as AddImageFragment but with the add controls hidden. Apply broadcasts ACTION_CLICK_SKIN without
 * storing anything new. Both buttons end by calling onSkinFinished on the HomeScreenActivity host,
 * which onAttach casts and requires.
 */
package com.brinedor.weather.widget.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.WidgetActions;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.PreferenceHelper;
import com.brinedor.weather.widget.util.SkinChangeListener;
import com.brinedor.weather.widget.activity.HomeScreenActivity;

public class DefaultFragment extends Fragment {
    private ImageView previewView;
    private ImageView addImageView;
    private ImageView addIcon;
    private TextView addLabel;
    private Button cancelButton;
    private Button applyButton;
    private SkinChangeListener listener = null;
    private ImageView previewBackground;
    private String selectedPath = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);
        previewView = view.findViewById(R.id.preView);
        previewBackground = view.findViewById(R.id.preview_bg);
        addImageView = view.findViewById(R.id.addView);
        cancelButton = view.findViewById(R.id.cancle);
        applyButton = view.findViewById(R.id.apply);
        addIcon = view.findViewById(R.id.iv_add);
        addLabel = view.findViewById(R.id.tv_add);
        addLabel.setVisibility(View.GONE);
        addIcon.setVisibility(View.GONE);
        loadBackground();

        return view;
    }

    private void loadBackground() {
        // Both a missing key (null) and an empty string count as no custom background and lead to
        // the built-in images.
        selectedPath = PreferenceHelper.getString(getActivity().getApplicationContext(), "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (selectedPath != null && !selectedPath.equals("")) {
            // Decodes the crop file path written by AddImageFragment and applies the same
            // processBitmap(…, 2) it used. The same processed bitmap fills both the add slot and
            // the preview background.
            Bitmap bitmap = BitmapUtils.decodeFile(selectedPath);
            Bitmap outBitmap = BitmapUtils.processBitmap(bitmap, 2);
            addImageView.setImageBitmap(outBitmap);
            previewBackground.setImageBitmap(outBitmap);
            previewView.setImageResource(R.mipmap.mode1);
        } else {
            // With no saved path, both image views use the bundled resources instead.
            addImageView.setImageResource(R.mipmap.widget_bg);
            previewView.setImageResource(R.mipmap.widget_preview);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart, so they are set again on every start; each one
        // replaces the previous one.
        cancelButton.setOnClickListener(this::onCancelClick);
        applyButton.setOnClickListener(this::onApplyClick);
    }

    final void onCancelClick(View view) {
        listener.onSkinFinished();
    }

    final void onApplyClick(View view) {
        onSkinConfirmed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (HomeScreenActivity) activity;
    }

    private void onSkinConfirmed() {
        // Nothing is saved here; the broadcast just asks receivers to redraw with the background
        // already stored.
        getActivity().sendBroadcast(new Intent(WidgetActions.ACTION_CLICK_SKIN));
        listener.onSkinFinished();
    }

}
