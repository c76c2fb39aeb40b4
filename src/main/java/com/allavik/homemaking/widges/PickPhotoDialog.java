/*
 * A bottom sheet with three choices: take a photo with the camera, pick one from the gallery, or
 * cancel. It is built for either an Activity or a support Fragment and launches the matching
 * intent through whichever host it holds. The result then arrives in that host's onActivityResult,
 * tagged with CAMERA_REQUEST or PIC_REQUEST, and the dialog closes itself after launching.
 */
package com.allavik.homemaking.widges;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.allavik.homemaking.R;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.io.File;

public class PickPhotoDialog extends Dialog implements View.OnClickListener {
    /**
     * Request codes the host checks in onActivityResult. For CAMERA_REQUEST the picture is written
     * to capture.jpg, not returned in the result intent.
     */
    public static final int CAMERA_REQUEST = 1;
    public static final int PIC_REQUEST = 2;
    /**
     * Only one of mActivity and mFragment is set, depending on which constructor was used.
     */
    private Activity mActivity;
    private Fragment mFragment;
    private Button mCameraBtn;
    private Button mLocalPicBtn;
    private Button mCancelBtn;

    public PickPhotoDialog(Activity activity) {
        super(activity, R.style.dialog_fullscreen);
        mActivity = activity;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setWindowAnimations(R.style.photo_dialog_animation);
        setContentView(R.layout.dialog_pick_photo);
        mCameraBtn = (Button) findViewById(R.id.camera);
        mLocalPicBtn = (Button) findViewById(R.id.local_pic);
        mCancelBtn = (Button) findViewById(R.id.cancel);

        mCameraBtn.setOnClickListener(this);
        mLocalPicBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
    }

    public PickPhotoDialog(Fragment fragment) {
        // The dialog takes the fragment's activity as its context, so the fragment must already be
        // attached when this runs.
        super(fragment.getActivity(), R.style.dialog_fullscreen);
        mFragment = fragment;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setWindowAnimations(R.style.photo_dialog_animation);
        setContentView(R.layout.dialog_pick_photo);
        mCameraBtn = (Button) findViewById(R.id.camera);
        mLocalPicBtn = (Button) findViewById(R.id.local_pic);
        mCancelBtn = (Button) findViewById(R.id.cancel);

        mCameraBtn.setOnClickListener(this);
        mLocalPicBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied when the dialog is first created, so the sheet spans the full width, takes only
        // its content height and sits at the bottom of the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app saves its picture to this fixed file name, so each capture
                // replaces the previous one and the host reads that file when handling
                // CAMERA_REQUEST.
                Uri imageUri = Uri.fromFile(new File(AppUtils.getCacheDir("/Homemaking/cache/"), "capture.jpg"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // The fragment is tried first so that its own onActivityResult receives the result
                // rather than its activity's.
                if (mFragment != null) {
                    mFragment.startActivityForResult(intent, CAMERA_REQUEST);
                } else {
                    mActivity.startActivityForResult(intent, CAMERA_REQUEST);
                }
                dismiss();
                break;
            case R.id.local_pic:
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (mFragment != null) {
                    mFragment.startActivityForResult(i, PIC_REQUEST);
                } else {
                    mActivity.startActivityForResult(i, PIC_REQUEST);
                }
                dismiss();
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }
}
