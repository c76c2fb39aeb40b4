/*
 * A frameless two-choice gender picker. The constructor ticks the checkbox that matches the passed
 * string. Tapping either row reports that row's string to the listener handed to show(listener),
 * moves the tick to that row and closes the dialog.
 */
package com.allavik.homemaking.widges;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.allavik.homemaking.R;

public class GenderDialog extends Dialog implements View.OnClickListener {

    private CheckBox mMaleCheck;
    private CheckBox mFemaleCheck;
    /**
     * Set only by show(listener). While it is null, a tap still updates the boxes and dismisses
     * the dialog.
     */
    private OnGenderResultListener mListener;

    public interface OnGenderResultListener {
        void onGenderResult(String gender);
    }

    public GenderDialog(Context context, String gender) {
        super(context, R.style.dialog_no_frame);
        setContentView(R.layout.dialog_gender);
        setCanceledOnTouchOutside(true);
        mMaleCheck = (CheckBox) findViewById(R.id.male_check);
        mFemaleCheck = (CheckBox) findViewById(R.id.female_check);
        findViewById(R.id.item_male).setOnClickListener(this);
        findViewById(R.id.item_female).setOnClickListener(this);
        // A null, empty or unmatched string leaves both boxes as the layout defines them.
        if (gender != null && !gender.isEmpty()) {
            if (gender.equals("男")) {
                mMaleCheck.setChecked(true);
                mFemaleCheck.setChecked(false);
            } else if (gender.equals("女")) {
                mMaleCheck.setChecked(false);
                mFemaleCheck.setChecked(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each row reports the same string the constructor matches, so passing a reported result
        // into a new GenderDialog ticks the same box again.
        if (v.getId() == R.id.item_male) {
            if (mListener != null) {
                mListener.onGenderResult("男");
            }
            mFemaleCheck.setChecked(false);
            mMaleCheck.setChecked(true);
            dismiss();
        } else if (v.getId() == R.id.item_female) {
            if (mListener != null) {
                mListener.onGenderResult("女");
            }
            mFemaleCheck.setChecked(true);
            mMaleCheck.setChecked(false);
            dismiss();
        }
    }

    public void show(OnGenderResultListener listener) {
        mListener = listener;
        show();
    }
}
