/*
 * Shows one-time full-screen tutorial images for six screens: member, index, map, reserve, search
 * and chat. Each screen has a boolean preference that reads true when absent. Its show method
 * displays the matching image only while that flag is true and then stores false, so each tutorial
 * appears once until the preference is cleared. The static isShow methods read the same keys
 * without changing them, so callers can check before building a dialog.
 */
package com.allavik.homemaking.widges;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allavik.homemaking.R;
import com.allavik.homemaking.utils.SharedPreferencesHelper;

public class TutorialDialog extends Dialog {
    /**
     * A single image view is reused, and each show method swaps its drawable before showing the
     * dialog.
     */
    private ImageView mImageView;

    public TutorialDialog(Context context) {
        super(context, R.style.dialog_tutorials);
        getWindow().setWindowAnimations(R.style.tutorials_dialog_animation);
        setCancelable(true);
        setContentView(R.layout.dialog_tutorial);
        mImageView = (ImageView) findViewById(R.id.image);
        // Any tap on the image dismisses the dialog, and setCancelable(true) also lets the back
        // key close it.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Match-parent in both directions, set once on creation, so the tutorial image covers the
        // whole screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * The key must match the one showMemberTutorials writes; otherwise this would keep returning
     * true after the tutorial has been seen.
     */
    public static boolean isShowMemberTutorials(Context context) {
        return SharedPreferencesHelper
                .getInstance(context).getBoolean("tutorials_member_pref", true);
    }

    public static boolean isShowIndexTutorials(Context context) {
        return SharedPreferencesHelper
                .getInstance(context).getBoolean("tutorials_index_pref", true);
    }

    public static boolean isShowMapTutorials(Context context) {
        return SharedPreferencesHelper
                .getInstance(context).getBoolean("tutorials_map_pref", true);
    }

    public static boolean isShowReserveTutorials(Context context) {
        return SharedPreferencesHelper
                .getInstance(context).getBoolean("tutorials_reserve_pref", true);
    }

    public static boolean isShowSearchTutorials(Context context) {
        return SharedPreferencesHelper
                .getInstance(context).getBoolean("tutorials_search_pref", true);
    }

    public static boolean isShowChatTutorials(Context context) {
        return SharedPreferencesHelper
                .getInstance(context).getBoolean("tutorials_chat_pref", true);
    }

    /**
     * The flag is set to false right after show(), not on dismissal, so the tutorial counts as
     * seen even if it is closed at once or the process ends while it is on screen.
     */
    public void showMemberTutorials() {
        final boolean isShow = SharedPreferencesHelper
                .getInstance(getContext()).getBoolean("tutorials_member_pref", true);
        if (isShow) {
            mImageView.setImageResource(R.drawable.tutorials_member);
            show();
            SharedPreferencesHelper.getInstance(getContext())
                    .setBoolean("tutorials_member_pref", false);
        }
    }

    public void showIndexTutorials() {
        final boolean isShow = SharedPreferencesHelper
                .getInstance(getContext()).getBoolean("tutorials_index_pref", true);
        if (isShow) {
            mImageView.setImageResource(R.drawable.tutorials_index);
            show();
            SharedPreferencesHelper.getInstance(getContext())
                    .setBoolean("tutorials_index_pref", false);
        }
    }

    public void showMapTutorials() {
        final boolean isShow = SharedPreferencesHelper
                .getInstance(getContext()).getBoolean("tutorials_map_pref", true);
        if (isShow) {
            // Unlike the other show methods, this one dismisses first, so a dialog already on
            // screen, for example one still showing another tutorial, is closed and then reopened
            // with the map image.
            dismiss();
            mImageView.setImageResource(R.drawable.tutorials_map);
            show();
            SharedPreferencesHelper.getInstance(getContext())
                    .setBoolean("tutorials_map_pref", false);
        }
    }

    public void showReserveTutorials() {
        final boolean isShow = SharedPreferencesHelper
                .getInstance(getContext()).getBoolean("tutorials_reserve_pref", true);
        if (isShow) {
            mImageView.setImageResource(R.drawable.tutorials_reserve);
            show();
            SharedPreferencesHelper.getInstance(getContext())
                    .setBoolean("tutorials_reserve_pref", false);
        }
    }

    public void showSearchTutorials() {
        final boolean isShow = SharedPreferencesHelper
                .getInstance(getContext()).getBoolean("tutorials_search_pref", true);
        if (isShow) {
            mImageView.setImageResource(R.drawable.tutorials_search);
            show();
            SharedPreferencesHelper.getInstance(getContext())
                    .setBoolean("tutorials_search_pref", false);
        }
    }

    /**
     * Follows the same once-only pattern with the chat key: the first call shows the image, and
     * later calls do nothing.
     */
    public void showChatTutorials() {
        final boolean isShow = SharedPreferencesHelper
                .getInstance(getContext()).getBoolean("tutorials_chat_pref", true);
        if (isShow) {
            mImageView.setImageResource(R.drawable.tutorials_chat);
            show();
            SharedPreferencesHelper.getInstance(getContext())
                    .setBoolean("tutorials_chat_pref", false);
        }
    }
}
