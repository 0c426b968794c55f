/*
 * Lets the user pick a gallery image, crop it to 2:1 at 440x230 into temp.jpg on external storage,
 * preview it and apply it as the widget background. The steps are: pick (request 111), crop
 * (request 20) writing to tempFile, decode and show the result while recording its path in
 * selectedPath, then apply. Apply stores the path under KEY_LASTEST_WIDGET_BACKGROUND, broadcasts
 * ACTION_CLICK_SKIN and tells the host. The host must be a HomeScreenActivity, since onAttach
 * casts to it; it gets onSkinFinished on cancel and on a successful apply.
 */
package com.brinedor.weather.widget.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.WidgetActions;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PreferenceHelper;
import com.brinedor.weather.widget.util.SkinChangeListener;
import com.brinedor.weather.widget.activity.HomeScreenActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AddImageFragment extends Fragment {
    private ImageView previewView;
    private ImageView addImageView;
    private TextView addLabel;
    private ImageView addIcon;
    private Button cancelButton;
    private Button applyButton;
    /**
     * Stays null until a cropped image has been decoded; while it is null the apply button does
     * nothing but log.
     */
    private String selectedPath = null;
    private File tempFile;
    private SkinChangeListener listener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);
        previewView = view.findViewById(R.id.preView);
        addImageView = view.findViewById(R.id.addView);
        cancelButton = view.findViewById(R.id.cancle);
        addIcon = view.findViewById(R.id.iv_add);
        addLabel = view.findViewById(R.id.tv_add);
        applyButton = view.findViewById(R.id.apply);
        previewView.setImageResource(R.mipmap.mode1);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before any click listener exists, so cropImage and onActivityResult always have a
        // file to point at.
        tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        addImageView.setOnClickListener(this::onPickImageClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        applyButton.setOnClickListener(this::onApplyClick);
    }

    final void onPickImageClick(View v) {
        pickImage();
    }

    final void onCancelClick(View v) {
        // Cancelling stores nothing, so the previously applied background stays.
        listener.onSkinFinished();
        EventLogger.logEvent("取消更换背景");
    }

    private void onApplyClick(View v) {
        applyBackground();
        EventLogger.logEvent("确认更换背景");
    }

    private void pickImage() {
        EventLogger.logEvent("点击更换背景");
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); // 设置文件类型
        // 111 is the request code that onActivityResult routes to cropImage.
        startActivityForResult(intentFromGallery, 111);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED is treated as success, including custom result
        // codes.
        if (resultCode != Activity.RESULT_CANCELED) {
            // The crop writes its output to tempFile and may return no intent, so its result is
            // read from tempFile. Other results without a data URI are ignored, leaving the
            // current selection as it was.
            Uri uri = requestCode == 20 ? Uri.fromFile(tempFile) : data == null ? null : data.getData();
            Log.e("TAG", requestCode + "    " + uri);
            if (uri == null) {
                return;
            }
            switch (requestCode) {
                case 20: {
                    // If the crop wrote no file, the exception is only printed and the selection
                    // is unchanged.
                    try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            // The preview shows the processed bitmap, but the stored path points
                            // to the unprocessed crop file; DefaultFragment applies the same
                            // processBitmap(…, 2) when it loads that file.
                            addImageView.setImageBitmap(BitmapUtils.processBitmap(bitmap, 2));
                            // The saved path is tempFile's.
                            selectedPath = getPathFromUri(App.getInstance(), uri);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 111: {
                    cropImage(uri);
                    break;
                }
            }
        }
    }

    private void cropImage(Uri uri) {
        // Requests a crop through this implicit action; the 2:1 aspect matches the 440x230 output
        // size.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 440);
        intent.putExtra("outputY", 230);
        intent.putExtra("scale", true);

        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        // Every crop writes to the same file, so each new crop overwrites the previous one. The
        // path saved by applyBackground therefore always names this one file.
        intent.putExtra("output", Uri.fromFile(tempFile));
        startActivityForResult(intent, 20);
    }

    //获取图片绝对路径
    private String getPathFromUri(Context context, Uri uri) {
        // A URI with no scheme or the file scheme gives its path directly. For example, a file URI
        // for /x/temp.jpg yields "/x/temp.jpg". A content URI is resolved through the DATA column;
        // any other scheme, an empty cursor or a missing column returns null.
        String path = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null)
                path = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (index > -1) {
                            path = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return path;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host of any other activity type makes this cast throw a ClassCastException when the
        // fragment attaches.
        listener = (HomeScreenActivity) activity;
    }

    private void applyBackground() {
        if (selectedPath != null) {
            // DefaultFragment reads this same key to show the current background.
            PreferenceHelper.putString(getActivity().getApplicationContext(), "KEY_LASTEST_WIDGET_BACKGROUND", selectedPath);
            getActivity().sendBroadcast(new Intent(WidgetActions.ACTION_CLICK_SKIN));
            // The host is told to finish only after a path was saved; without a selection the
            // apply click leaves the fragment open.
            listener.onSkinFinished();
        }
    }
}
