/*
 * A stepper widget: a minus button, a plus button and an editable number field inflated from
 * number_panel. A click parses the current text as an int, steps it by one within the bounds given
 * to setMinNum and setMaxNum, writes it back, and reports either the new value or the bound it
 * reached to the optional listener. setNumber writes text directly and skips both bound checks and
 * callbacks.
 */
package com.allavik.homemaking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.allavik.homemaking.R;

public class NumberPanelView extends FrameLayout implements View.OnClickListener {
    private EditText mNumberEt;
    /**
     * Lower bound for the minus button. A value is decremented only while it is above this, so
     * with the default 0 the buttons never take the panel below 0.
     */
    private int mMinNum = 0;
    /**
     * Upper bound for the plus button. Zero or a negative value means no upper limit, because the
     * check requires it to be positive.
     */
    private int mMaxNum = 0;
    private OnNumberChangedListener mNumberChangedListener;

    public interface OnNumberChangedListener {
        public void onMinNumber();

        public void onMaxNumber();

        public void onNumberChanged(int number);
    }

    public NumberPanelView(Context context) {
        super(context);
        initView(context);
    }

    public NumberPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NumberPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setOnNumberChangedListener(OnNumberChangedListener listener) {
        mNumberChangedListener = listener;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.number_panel, this);
        findViewById(R.id.btn_sub).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        mNumberEt = (EditText) findViewById(R.id.et_number);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sub) {
            // The field text must parse as an int, or Integer.valueOf throws
            // NumberFormatException. With min 1 and text 1, the text stays and onMinNumber fires.
            // With text 3, the field becomes 2 and onNumberChanged(2) fires.
            int num = Integer.valueOf(mNumberEt.getText().toString());
            if (num > mMinNum) {
                num--;
                mNumberEt.setText(String.valueOf(num));
                if (mNumberChangedListener != null) {
                    mNumberChangedListener.onNumberChanged(num);
                }
            } else if (mNumberChangedListener != null) {
                mNumberChangedListener.onMinNumber();
            }

        } else if (v.getId() == R.id.btn_add) {
            int num = Integer.valueOf(mNumberEt.getText().toString());
            // At or above a positive maximum the step stops. With max 5, text 5 or 7 (say from
            // setNumber) reports onMaxNumber.
            if (mMaxNum > 0 && num >= mMaxNum) {
                if (mNumberChangedListener != null) {
                    mNumberChangedListener.onMaxNumber();
                }
            } else {
                num++;
                mNumberEt.setText(String.valueOf(num));
                if (mNumberChangedListener != null) {
                    mNumberChangedListener.onNumberChanged(num);
                }
            }
        }
    }

    /**
     * Parses the field again on every call, so the result reflects typed edits as well as button
     * steps.
     */
    public int getNowNumber() {
        return Integer.valueOf(mNumberEt.getText().toString());
    }

    /**
     * Neither bound applies here and no listener method is called.
     */
    public void setNumber(int number) {
        mNumberEt.setText(String.valueOf(number));
    }

    public void setMinNum(int num) {
        mMinNum = num;
    }

    public void setMaxNum(int num) {
        mMaxNum = num;
    }
}
