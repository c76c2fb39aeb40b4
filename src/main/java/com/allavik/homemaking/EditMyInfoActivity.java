/*
 * Edits the signed-in user's profile: name, gender, birthday, mobile phone, email and avatar. Text
 * fields are edited in EditTextActivity, which returns the new text under "result" with result
 * code 1. Gender comes from GenderDialog and birthday from a DatePickerDialog, and all values are
 * held only in the views and mGender until save. Save validates the fields in checkInput and then
 * sends them in one updateUserInfo call. The avatar takes its own path: the image is picked,
 * cropped to a square cache file, scaled, shown and uploaded at once, without waiting for save.
 */
package com.allavik.homemaking;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.GenderDialog;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.homemaking.widges.PickPhotoDialog;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditMyInfoActivity extends BaseActivity {

    /**
     * These request codes share one switch in onActivityResult with the PickPhotoDialog request
     * codes, so each needs a distinct value.
     */
    private static final int IMAGE_CUT_REQUEST = 5;
    private static final int EDIT_REALNAME_REQUEST = 10;
    private static final int EDIT_MOBILEPHONE_REQUEST = 13;
    private static final int EDIT_EMAIL_REQUEST = 14;

    /**
     * File name of the cropped avatar in the cache directory. The crop intent writes this file,
     * and both the IMAGE_CUT_REQUEST branch and onPickImage read the same path.
     */
    private static final String AVATAR_TEMP_NAME = "avatar.jpg";

    private ImageView mAvatarImage;
    private TextView mNameText;
    private TextView mGenderText;
    private TextView mBirthdayText;
    private TextView mMobilephoneText;
    private TextView mEmailText;

    /**
     * Gender sent on save. It starts with this default and is replaced by the stored user's
     * gender, if any, or by the dialog's choice. Because it always holds a value, checkInput does
     * not test it.
     */
    private String mGender = "男";
    private LoadingDialog mLoadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_myinfo);

        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.edit_info);

        mAvatarImage = (ImageView) findViewById(R.id.avatar);
        mNameText = (TextView) findViewById(R.id.name_text);
        mGenderText = (TextView) findViewById(R.id.gender_text);
        mBirthdayText = (TextView) findViewById(R.id.birthday_text);
        mMobilephoneText = (TextView) findViewById(R.id.mobilephone_text);
        mEmailText = (TextView) findViewById(R.id.email_text);

        // 修改头像
        findViewById(R.id.item_avatar).setOnClickListener(this);

        //修改姓名
        findViewById(R.id.item_name).setOnClickListener(this);

        //修改性别
        findViewById(R.id.item_gender).setOnClickListener(this);

        //修改生日
        findViewById(R.id.item_birthday).setOnClickListener(this);

        //修改手机号
        findViewById(R.id.item_mobilephone).setOnClickListener(this);

        //修改邮箱
        findViewById(R.id.item_email).setOnClickListener(this);

        // Fields that are null on the stored user keep whatever text the layout gives them.
        User user = MemberUtils.getInstance(this).getUser();
        if (user.getRealName() != null) {
            mNameText.setText(user.getRealName());
        }
        if (user.getGender() != null) {
            mGenderText.setText(user.getGender());
            mGender = user.getGender();
        }
        if (user.getBirthday() != null) {
            mBirthdayText.setText(user.getBirthday());
        }
        if (user.getMobilePhone() != null) {
            mMobilephoneText.setText(user.getMobilePhone());
        }
        if (user.getEmail() != null) {
            mEmailText.setText(user.getEmail());
        }

        mLoadingDlg = new LoadingDialog(this);

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        AppUtils.setBackgroundDrawable(saveBtn,
            ThemeManager.getInstance(this).getButtonSelector());
        saveBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        Calendar calendar;
        switch (v.getId()) {
        // 修改头像
        case R.id.item_avatar:
            PickPhotoDialog pickPhotoDialog = new PickPhotoDialog(this);
            pickPhotoDialog.show();
            break;
        // 修改姓名
        case R.id.item_name:
            intent = new Intent(EditMyInfoActivity.this, EditTextActivity.class);
            // EditTextActivity shows this title, keeps the input on one line and starts from the
            // current text. Its result comes back under EDIT_REALNAME_REQUEST.
            intent.putExtra("title", "请输入真实姓名");
            intent.putExtra("singleLine", true);
            intent.putExtra("text", mNameText.getText().toString());
            startActivityForResult(intent, EDIT_REALNAME_REQUEST);
            break;
        //修改性别
        case R.id.item_gender:
            // The dialog starts from the displayed gender. The callback updates both the label and
            // mGender, so the saved value matches what is shown.
            GenderDialog genderDlg = new GenderDialog(this, mGenderText.getText().toString());
            genderDlg.show(new GenderDialog.OnGenderResultListener() {
                @Override
                public void onGenderResult(String gender) {
                    mGenderText.setText(gender);
                    mGender = gender;
                }
            });
            break;
        //修改生日
        case R.id.item_birthday:
            // The picker opens on today's date, not on the user's current birthday.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            new DatePickerDialog(EditMyInfoActivity.this,
                                 android.R.style.Theme_Holo_Dialog_NoActionBar,
                                 new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {
                    // DatePicker months are zero-based like Calendar's, so passing monthOfYear
                    // straight to set keeps them aligned. The MM pattern then prints month index 2
                    // as "03".
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    mBirthdayText.setText(sdf.format(c.getTime()));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
            break;
        //修改手机号
        case R.id.item_mobilephone:
            intent = new Intent(EditMyInfoActivity.this, EditTextActivity.class);
            intent.putExtra("title", "请输入手机号码");
            intent.putExtra("singleLine", true);
            // The editMobilephone flag makes EditTextActivity use a phone keyboard and reject
            // numbers that fail validateMobile before returning.
            intent.putExtra("editMobilephone", true);
            intent.putExtra("text", mMobilephoneText.getText().toString());
            startActivityForResult(intent, EDIT_MOBILEPHONE_REQUEST);
            break;
        //修改邮箱
        case R.id.item_email:
            intent = new Intent(EditMyInfoActivity.this, EditTextActivity.class);
            intent.putExtra("title", "请输入邮箱");
            intent.putExtra("singleLine", true);
            // The editEmail flag switches the editor to an email keyboard and applies
            // validateEmail on OK.
            intent.putExtra("editEmail", true);
            intent.putExtra("text", mEmailText.getText().toString());
            startActivityForResult(intent, EDIT_EMAIL_REQUEST);
            break;
        case R.id.save_btn:
            if (checkInput()) {
                save();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns true only when name, birthday, phone and email are all non-empty, the phone passes
     * validateMobile and the email passes validateEmail. The first failing check shows its toast
     * and the remaining checks are skipped.
     */
    private boolean checkInput() {
        boolean res = false;
        if (mNameText.getText().length() != 0
                && mBirthdayText.getText().length() != 0
                && mMobilephoneText.getText().length() != 0
                && mEmailText.getText().length() != 0) {
            if (!AppUtils.validateMobile(mMobilephoneText.getText().toString())) {
                AppUtils.showToast(this, R.string.invalid_phone);
            } else if (!AppUtils.validateEmail(mEmailText.getText().toString())) {
                AppUtils.showToast(this, R.string.invalid_email);
            } else {
                res = true;
            }
        } else {
            AppUtils.showToast(this, R.string.intact_toast);
        }
        return res;
    }

    /**
     * Shows the loading dialog, then sends every profile field in one request. On success it
     * toasts and finishes; on failure it shows the server message and stays on the screen. In both
     * cases the callback dismisses the dialog.
     */
    private void save() {

        // 上传用户信息
        mLoadingDlg.show();
        MemberUtils.getInstance(this).updateUserInfo(
            mNameText.getText().toString(),
            mGender,
            mBirthdayText.getText().toString(),
            mMobilephoneText.getText().toString(),
            mEmailText.getText().toString(),
            new OnAppRequestFinished() {
                @Override
                public void onAppRequestFinished(int code, String errorMsg, Object data) {
                    if (code == AppServer.REQUEST_SUCCESS) {
                        AppUtils.showToast(EditMyInfoActivity.this, R.string.save_success);
                        finish();
                    } else {
                        AppUtils.showToast(EditMyInfoActivity.this, errorMsg);
                    }
                    mLoadingDlg.dismiss();
                }
            });
    }

    /**
     * Shows the scaled bitmap, points the cached user's localPortrait at the cropped file and
     * uploads that file as JPEG. The upload runs separately from save. A failed upload only shows
     * the error, and the preview and local path stay set.
     */
    private void onPickImage(Bitmap bmp) {
        String sdPath = AppUtils.getCacheDir("/Homemaking/cache/") + AVATAR_TEMP_NAME;
        mAvatarImage.setImageBitmap(bmp);
        MemberUtils.getInstance(this).getUser().localPortrait = sdPath;
        // 上传头像
        MemberUtils.getInstance(this).uploadAvatar(sdPath, "image/jpeg", new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int code, String errorMsg, Object data) {
                if (code != AppServer.REQUEST_SUCCESS) {
                    AppUtils.showToast(EditMyInfoActivity.this, errorMsg);
                }
            }
        });
    }

    /**
     * Starts the system crop activity on the picked image with a 1:1 aspect and a 152 by 152
     * output, written as JPEG to the avatar cache file. Because return-data is false, the
     * IMAGE_CUT_REQUEST branch reads the cropped image back from that file rather than from the
     * result intent.
     */
    private void showImageCutter(Uri imageUri) {
        File file = new File(AppUtils.getCacheDir("/Homemaking/cache/"), AVATAR_TEMP_NAME);
        Uri outputUri = Uri.fromFile(file);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 152);
        intent.putExtra("outputY", 152);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, IMAGE_CUT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // 拍照
        case PickPhotoDialog.CAMERA_REQUEST:
            if (resultCode == RESULT_OK) {
                // The camera is expected to have written capture.jpg to the cache directory. If
                // that file is absent, no crop is started.
                File srcFile = new File(AppUtils.getCacheDir("/Homemaking/cache/"), "capture.jpg");
                if (srcFile.exists()) {
                    showImageCutter(Uri.fromFile(srcFile));
                }
            }
            break;
        // 从相册选择
        case PickPhotoDialog.PIC_REQUEST:
            if (resultCode == RESULT_OK) {
                // The gallery result carries the chosen image's URI as its data.
                Uri pickedImageUri = data.getData();
                showImageCutter(pickedImageUri);
            }
            break;
        case IMAGE_CUT_REQUEST:
            if (resultCode == RESULT_OK) {
                String sdPath = AppUtils.getCacheDir("/Homemaking/cache/") + AVATAR_TEMP_NAME;
                // Loads the crop output from disk, scaled to AVATAR_SIZE on each side, before it
                // is shown and uploaded.
                Bitmap bmp = AppUtils.scaleBitmap(sdPath, AppConstants.AVATAR_SIZE, AppConstants.AVATAR_SIZE);
                onPickImage(bmp);
            }
            break;
        case EDIT_REALNAME_REQUEST:
            // EditTextActivity sets result code 1 when its OK is accepted. Backing out returns a
            // cancel result instead and leaves the old text in place.
            if (resultCode == 1) {
                mNameText.setText(data.getStringExtra("result"));
            }
            break;
        case EDIT_MOBILEPHONE_REQUEST:
            if (resultCode == 1) {
                mMobilephoneText.setText(data.getStringExtra("result"));
            }
            break;
        case EDIT_EMAIL_REQUEST:
            if (resultCode == 1) {
                mEmailText.setText(data.getStringExtra("result"));
            }
            break;
        default:
            break;
        }
    }
}
