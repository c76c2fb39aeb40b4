/*
 * Runs the service chat screen: it fills a ChatFragment with a toolbar and tool panel, sends text,
 * voice and image messages, shows received ones and confirms staff sign-in actions on a map. An
 * outgoing message is first added to the fragment as a sending item keyed by its creation time in
 * milliseconds. Voice and image files are uploaded first, and the message then goes out through
 * the bound service's mqttSendMessage. Its callbacks find the item by that client timestamp and
 * update its status. History comes from the local MessageHelper store on each resume, and from the
 * server when the service reports no sync or the group id is still unknown. The static mGroupId is
 * set from server responses and is used for DB reads, voice cache keys and filtering incoming MQTT
 * messages. onResume uses mToolbar and mEditText, which are assigned only in onCreateToolBar.
 */
package com.allavik.homemaking.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.AbsServiceFragmentActivity;
import com.allavik.homemaking.MainApplication;
import com.allavik.homemaking.R;
import com.allavik.homemaking.SignMapActivity;
import com.allavik.homemaking.provider.MessageHelper;
import com.allavik.homemaking.provider.VoiceCacheHelper;
import com.allavik.homemaking.provider.VoiceInfo;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.Order;
import com.allavik.homemaking.server.bean.ServiceMessage;
import com.allavik.homemaking.service.MessageEntity;
import com.allavik.homemaking.service.SignAction;
import com.allavik.homemaking.service.WorkService;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.chat.AudioHelper;
import com.allavik.hy_android_comm.chat.ChatFragment;
import com.allavik.hy_android_comm.chat.ChatItemData;
import com.allavik.hy_android_comm.chat.ChatItemView;
import com.allavik.hy_android_comm.chat.OnChatAddonCallback;
import com.allavik.hy_android_comm.chat.emoji.EmojiconEditText;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragment's addon callback (toolbar, tool panel, item styling, voice playback) and
 * its listener (list clicks, loading older records).
 */
public class ChatActivity extends AbsServiceFragmentActivity implements OnChatAddonCallback,
        ChatFragment.OnChatFragmentListener {
    private static final String TAG = ChatActivity.class.getName();

    // 语音输入模式
    private static final int INPUT_MODE_VOICE = 1;
    // 文字输入模式
    private static final int INPUT_MODE_KEYBOARD = 2;

    /**
     * Request codes for startActivityForResult; onActivityResult tells camera and gallery results
     * apart by them, and confirmSign uses SIGN_CONFIRM_REQUEST.
     */
    private static final int PIC_REQUEST = 3;
    private static final int CAMERA_REQUEST = 2;
    private static final int SIGN_CONFIRM_REQUEST = 1;

    private static final int ACTION_SIGN = 10;

    /**
     * Static, so it is shared by every instance of this activity. It stays -1 until a server
     * response sets it; onServiceBind fetches again while it is -1, and incoming MQTT messages are
     * shown only when their groupId equals it.
     */
    private static long mGroupId = -1;

    // 当前输入模式
    private int mInputMode = INPUT_MODE_KEYBOARD;

    /**
     * The toolbar views below are assigned in onCreateToolBar, not in onCreate, and are null until
     * that runs.
     */
    private View mToolbar;
    private View mRecordingTip;
    private View mRecordReleaseTip;
    private TextView mRecordingTipText;
    private EmojiconEditText mEditText;
    private Button mVoiceBtn;
    private TextView mSendBtn;
    private Button mPanelBtn;
    private Button mInputSwitchBtn;
    /**
     * Time of the last ACTION_DOWN on the voice button; dispatchTouchEvent acts on release and
     * moves only after 500 ms from it, matching the delayed recording start.
     */
    private long mVoicePressStart = 0;
    /**
     * Raw screen Y of the press; a finger that ends more than mCancelRecordingDelta pixels above
     * it cancels the recording.
     */
    private float mVoiceTouchY;
    /**
     * Created when the activity is constructed, so the runnables posted from network and recorder
     * callbacks and the delayed steps run on that thread.
     */
    private Handler mHandler = new Handler();
    private ChatFragment mChatFragment;

    private AnimationDrawable mPlayingDrawable;
    private ImageView mVoiceVolumeState;
    /**
     * Pixel value of R.dimen.cancel_recording_delta, truncated to int and set again in each
     * onCreate.
     */
    private static int mCancelRecordingDelta;
    /**
     * toDate strings of older pages already loaded; static, so the set outlives this activity, and
     * nothing in this class removes entries.
     */
    private static List<String> mLoadedRecordDates = new ArrayList<String>();

    /**
     * onActivityResult clears this so the resume that follows skips the DB reload, which would
     * otherwise replace items just added; that resume sets it back to true.
     */
    private boolean mIsLoadFromDB = true;
    /**
     * Set on a voice press when storage is available and cleared on release, cancel or completion;
     * the delayed start runnable starts the recorder only while it is still true.
     */
    private boolean mIsRecording = false;
    private long mPlayingVoiceId = -1;

    /**
     * Makes the local tip message appear at most once per activity instance, even if the DB stays
     * empty over several resumes.
     */
    private boolean mIsShowMessageTip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_chat);
        super.onCreate(savedInstanceState);
        // getDimension returns pixels as a float; the cast drops the fraction.
        mCancelRecordingDelta = (int) getResources().getDimension(R.dimen.cancel_recording_delta);

        mRecordingTip = findViewById(R.id.recording_tip);
        mRecordReleaseTip = findViewById(R.id.record_release_tip);
        mRecordingTipText = (TextView) findViewById(R.id.record_tip_text);

        mVoiceVolumeState = (ImageView) findViewById(R.id.volume_state);

        // Theme colours and callbacks are set before the commit, and the fragment then replaces
        // whatever is in R.id.content of the layout set above.
        mChatFragment = new ChatFragment();
        mChatFragment.setTitleBgColor(ThemeManager.getInstance(this).getThemeColor());
        mChatFragment.setBackBtnSelector(ThemeManager.getInstance(this).getButtonSelector());
        mChatFragment.setTitle(getString(R.string.chat_title));
        mChatFragment.setOnChatAddonCallback(this);
        mChatFragment.setOnChatFragmentListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, mChatFragment).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set back to true so only the first resume after an activity result is skipped.
        if (!mIsLoadFromDB) {
            mIsLoadFromDB = true;

        } else {
            // Reads stored messages for the current group and user; before any server response
            // mGroupId is still -1 and that value is used.
            MessageHelper.getInstance(this).read(mGroupId, MemberUtils.getInstance(this).getUser().getId(),
                    new MessageHelper.OnReadMessageListener() {

                        @Override
                        public void onReadMessage(List<MessageEntity> list) {

                            LogUtil.debug(TAG, "Read Message From DB: " + list.size());
                            // With no stored messages, a local incoming text tip is stamped with
                            // the current time in the server's date format, so createIncomingData
                            // can parse it back into a timestamp.
                            if (list.size() == 0 && !mIsShowMessageTip) {
                                MessageEntity entity = new MessageEntity();
                                entity.setMessageType(AppConstants.TYPE_MESSAGE_TEXT);
                                entity.setContentText(getString(R.string.chat_tip_message));
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                entity.setCreatedDate(sdf.format(new Date(System.currentTimeMillis())));
                                incoming(entity);
                                mIsShowMessageTip = true;
                            }
                            // With an empty list this does nothing, so the tip added above stays
                            // visible; otherwise the fragment's list is set from the stored
                            // messages.
                            updateMessageList(list);
                        }
                    });

            // Closes the tool panel, moves focus to the toolbar and hides the soft keyboard, so
            // the screen always resumes with neither open.
            mChatFragment.hidePanel(null);
            mToolbar.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            MobclickAgent.onResume(this);

        }
    }

    @Override
    protected void onPause() {

        // Detaching the MQTT handler keeps received messages from reaching this activity while it
        // is paused.
        if (mService != null) {
            MainApplication.removeMessageNotify();
            mService.setMqttHandler(null);
        }

        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public View onCreateToolBar() {
        // Inflated without a parent; the returned view is handed back to the fragment as the
        // toolbar.
        mToolbar = getLayoutInflater().inflate(R.layout.view_chat_toolbar, null);

        mEditText = (EmojiconEditText) mToolbar.findViewById(R.id.edit);

        AppUtils.setBackgroundDrawable(mEditText, ThemeManager.getInstance(this).getEditBgDrawable());


        mSendBtn = (TextView) mToolbar.findViewById(R.id.send_btn);
        AppUtils.setBackgroundDrawable(mSendBtn, ThemeManager.getInstance(this).getButtonSelector());
        mSendBtn.setOnClickListener(mToolbarClickListener);

        mPanelBtn = (Button) mToolbar.findViewById(R.id.panel_btn);
        mPanelBtn.setOnClickListener(mToolbarClickListener);

        mInputSwitchBtn = (Button) mToolbar.findViewById(R.id.switch_btn);
        mInputSwitchBtn.setOnClickListener(mToolbarClickListener);

        mVoiceBtn = (Button) mToolbar.findViewById(R.id.voice_btn);
        mVoiceBtn.setOnTouchListener(mVoiceTouchListener);

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Non-empty text shows the send button in place of the panel button, and empty
                // text swaps them back. The visibility checks make the swap run once per change of
                // state rather than on every keystroke.
                if (mEditText.getText().length() > 0) {
                    if (mSendBtn.getVisibility() == View.GONE) {
                        switchBtn(mSendBtn, mPanelBtn);
                    }
                } else if (mSendBtn.getVisibility() == View.VISIBLE) {
                    switchBtn(mPanelBtn, mSendBtn);
                }


            }
        });


        mEditText.setMyTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any press on the edit box closes the tool panel, with the edit box passed to
                // hidePanel.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mChatFragment.hidePanel(mEditText);
                }
                return true;
            }
        });


        return mToolbar;
    }

    @Override
    public View onCreateToolPanel() {
        // The video button gets the same listener as picture and camera, but
        // mToolpanelClickListener has cases only for btnCamera and btnPicture.
        View toolPanel = getLayoutInflater().inflate(R.layout.view_chat_toolpanel, null);
        Button videoBtn = (Button) toolPanel.findViewById(R.id.btnVideo);
        videoBtn.setOnClickListener(mToolpanelClickListener);

        Button pictureBtn = (Button) toolPanel.findViewById(R.id.btnPicture);
        AppUtils.setBackgroundDrawable(pictureBtn, ThemeManager.getInstance(this).getChatPictureDrawable());
        pictureBtn.setOnClickListener(mToolpanelClickListener);

        Button cameraBtn = (Button) toolPanel.findViewById(R.id.btnCamera);
        AppUtils.setBackgroundDrawable(cameraBtn, ThemeManager.getInstance(this).getChatCameraDrawable());
        cameraBtn.setOnClickListener(mToolpanelClickListener);

        return toolPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetItemView(int position, Object data, View convertView, ViewGroup viewGroup) {

        // The holder comes from convertView's tag, so convertView must already carry a
        // ChatItemView.MessageHolder.
        ChatItemData itemData = (ChatItemData) data;
        ChatItemView.MessageHolder holder = (ChatItemView.MessageHolder) convertView.getTag();

        // Bottom padding of 8 px on the body; text padding comes from direction-specific
        // dimensions.
        holder.mMessageBody.setPadding(0, 0, 0, 8);
        if (itemData.messageType == ChatItemView.MESSAGE_INCOMING) {
            float left = getResources().getDimension(R.dimen.msg_incoming_paddingLeft);
            float top = getResources().getDimension(R.dimen.msg_incoming_paddingTop);
            float right = getResources().getDimension(R.dimen.msg_incoming_paddingRight);
            float bottom = getResources().getDimension(R.dimen.msg_incoming_paddingBottom);
            holder.mItemText.setPadding((int) left, (int) top, (int) right, (int) bottom);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.mItemImage.getLayoutParams();
            // Image margins in raw pixels: incoming items get 20 on the left, outgoing items 20 on
            // the right, and 10 on the other sides.
            lp.setMargins(20, 10, 10, 10);
            holder.mItemImage.setLayoutParams(lp);
        } else if (itemData.messageType == ChatItemView.MESSAGE_OUTGOING) {
            float left = getResources().getDimension(R.dimen.msg_outgoing_paddingLeft);
            float top = getResources().getDimension(R.dimen.msg_outgoing_paddingTop);
            float right = getResources().getDimension(R.dimen.msg_outgoing_paddingRight);
            float bottom = getResources().getDimension(R.dimen.msg_outgoing_paddingBottom);
            holder.mItemText.setPadding((int) left, (int) top, (int) right, (int) bottom);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.mItemImage.getLayoutParams();
            lp.setMargins(10, 10, 20, 10);
            holder.mItemImage.setLayoutParams(lp);
        }
        // The single-argument setTextSize uses scaled pixels, so this is 16 sp for both
        // directions.
        holder.mItemText.setTextSize(16);
    }

    @Override
    public void playVoice(final ChatItemData itemData, final long playingVoiceId, final AudioHelper.OnPlayListener listener) {

        // A local file is played directly when its path is set and the file still exists;
        // otherwise the audio is downloaded by voiceId.
        if (itemData.audio != null && new File(itemData.audio).exists()) {
            AudioHelper.getInstance(this).playRecord(itemData.audio, listener);
        } else {
            // The user id is read before the request so the cache entry below uses the user who
            // started the download.
            final long userId = MemberUtils.getInstance(this).getUser().getId();
            MemberUtils.getInstance(this).getMessageAudioV2(itemData.voiceId, new OnAppRequestFinished() {

                @Override
                public void onAppRequestFinished(int status, String msg, Object data) {
                    // On success, data is taken as the downloaded file's path.
                    if (status == AppServer.REQUEST_SUCCESS) {
                        final String fileName = (String) data;
                        if (ChatActivity.this != null) {
                            ChatActivity.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Caches the voice id to path mapping, plays only if the
                                    // playingVoiceId given by the caller equals this item's
                                    // voiceId, and stores the path so the next play skips the
                                    // download.
                                    VoiceCacheHelper.getInstance(ChatActivity.this).addVoiceInfo(userId, mGroupId, itemData.voiceId, fileName, itemData.voiceDuration);
                                    if (itemData.voiceId == playingVoiceId) {
                                        AudioHelper.getInstance(ChatActivity.this).playRecord(fileName, listener);
                                    }
                                    itemData.audio = fileName;
                                }
                            });
                        }
                    } else {
                        // On failure the listener is told PLAY_FAILED on mHandler's thread; a null
                        // listener means no report.
                        if (listener != null) {
                            ChatActivity.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onPlayCompletion(AudioHelper.PLAY_FAILED);
                                }
                            });

                        }
                    }
                }
            });
        }
    }

    /**
     * Tracking the gesture here lets a release or move anywhere on screen end a recording that
     * began on the voice button.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // If the press ends within 500 ms, mIsRecording is cleared here before the delayed
                // start runs, so a short tap never records and only the button look is reset.
                if (mIsRecording) {
                    mIsRecording = false;
                    mVoiceBtn.setBackgroundResource(R.drawable.voice_btn_n);
                    mVoiceBtn.setText(R.string.voice_btn_press);

                    // After 500 ms the recorder was started, so it is cancelled or finished. For
                    // example, pressing at Y 1500 and releasing at 1350 with a delta of 100 gives
                    // 150 > 100 and cancels.
                    if (System.currentTimeMillis() - mVoicePressStart > 500) {
                        hideRecordingTip();
                        hideRecordReleaseTip();

                        // Released after swiping up far enough: discard the recording
                        if (mVoiceTouchY - ev.getRawY() > mCancelRecordingDelta) {
                            AudioHelper.getInstance(this).cancelRecord();
                        } else {
                            AudioHelper.getInstance(this).finishRecord();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsRecording && System.currentTimeMillis() - mVoicePressStart > 500) {
                    int[] pos = new int[2];
                    mVoiceBtn.getLocationOnScreen(pos);
                    int voiceBtnX = pos[0];

                    // The release tip shows when the finger is above the cancel distance, or left
                    // or right of the button's horizontal span; otherwise the recording tip shows.
                    if (mVoiceTouchY - ev.getRawY() > mCancelRecordingDelta || voiceBtnX > ev.getX() || voiceBtnX + mVoiceBtn.getWidth() < ev.getX()) {
                        mVoiceBtn.setBackgroundResource(R.drawable.voice_btn_s);
                        mVoiceBtn.setText(R.string.voice_btn_release);
                        hideRecordingTip();
                        showRecordReleaseTip();
                    } else {
                        mVoiceBtn.setBackgroundResource(R.drawable.voice_btn_s);
                        mVoiceBtn.setText(R.string.voice_btn_up);
                        showRecordingTip();
                        hideRecordReleaseTip();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the recording: it is finished, not discarded.
                if (mIsRecording) {
                    mIsRecording = false;
                    AudioHelper.getInstance(this).finishRecord();
                }
                break;
            default:
                break;

        }
        // Always passes the event on to normal dispatch, so views still get their touches.
        return super.dispatchTouchEvent(ev);
    }


    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 150 ms.
        vibrator.vibrate(150);
    }

    private void postVoice(final String path, final int second) {

        // The item is shown at once with voice id -1 and the local path; its timestamp later links
        // the send callbacks back to it.
        ChatItemData itemData = outgoing(AppConstants.TYPE_MESSAGE_VOICE, String.valueOf(-1), path, String.valueOf(second));
        final long timeStamp = itemData.timeStamp;
        MemberUtils.getInstance(this).uploadMessageVoiceV2(path, new OnAppRequestFinished() {

            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                // On upload success the server voice id is cached against the local path, so this
                // sender's own item can play without downloading, and the id is sent as the
                // message content.
                if (status == AppServer.REQUEST_SUCCESS) {
                    Long voiceId = (Long) data;
                    if (ChatActivity.this != null) {
                        long userId = MemberUtils.getInstance(ChatActivity.this).getUser().getId();
                        VoiceCacheHelper.getInstance(ChatActivity.this).addVoiceInfo(userId, mGroupId, voiceId, path, second);
                    }
                    sendMessage(AppConstants.TYPE_MESSAGE_VOICE, timeStamp, String.valueOf(voiceId), path, String.valueOf(second));
                } else {
                    AppUtils.showToast(ChatActivity.this, msg);
                }
            }
        });
    }

    private View.OnTouchListener mVoiceTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Every press sets the pressed look and start time; without an SD card the look is
            // reset and a toast shown, and no recording starts.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mVoiceBtn.setBackgroundResource(R.drawable.voice_btn_s);
                mVoiceBtn.setText(R.string.voice_btn_up);

                mVoicePressStart = System.currentTimeMillis();

                if (!AppUtils.checkSDCard()) {
                    mVoiceBtn.setBackgroundResource(R.drawable.voice_btn_n);
                    mVoiceBtn.setText(R.string.voice_btn_press);
                    AppUtils.showToast(ChatActivity.this, R.string.audio_no_sd);
                } else {

                    mVoiceTouchY = event.getRawY();

                    mIsRecording = true;

                    mRecordingTipText.setText(R.string.swipe_up_release);
                    // Recording starts 500 ms after the press, with a vibration, only if the press
                    // is still held.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            LogUtil.debug(TAG, "Voice Record: " + mIsRecording);
                            if (mIsRecording) {
                                vibrate();
                                showRecordingTip();
                                hideRecordReleaseTip();
                                AudioHelper.getInstance(ChatActivity.this).startRecord(VoiceCacheHelper.getCacheDir(), mOnRecordListener);
                            }
                        }
                    }, 500);
                }
            }

            // Returning false leaves the event to the button's own touch handling.
            return false;
        }
    };

    private AudioHelper.OnRecordListener mOnRecordListener = new AudioHelper.OnRecordListener() {

        @Override
        public void onRecordCompletion(long duration, String path) {

            // Clears the flag so dispatchTouchEvent does not finish or cancel a recording that has
            // already completed.
            mIsRecording = false;

            // Milliseconds to whole seconds, truncating: 2900 ms gives 2.
            int second = (int) (duration / 1000);
            LogUtil.debug(TAG, "Finish Audio Duration: " + second);

            mVoiceBtn.setBackgroundResource(R.drawable.voice_btn_n);
            mVoiceBtn.setText(R.string.voice_btn_press);

            hideRecordingTip();
            hideRecordReleaseTip();

            postVoice(path, second);
        }

        @Override
        public void onRecordError() {
            AppUtils.showToast(ChatActivity.this, R.string.record_error);
            mVoiceBtn.setBackgroundResource(R.drawable.voice_btn_n);
            mVoiceBtn.setText(R.string.voice_btn_press);
            hideRecordingTip();
            hideRecordReleaseTip();
        }

        @Override
        public void onRecordVolumeChanged(double volume) {
            // The cast applies to volume before the integer division: 30.5 becomes 30, and 30 / 7
            // = 4, which shows ic_voice_lv5.
            speechVolumeToLevelAnim((int) volume / 7);
        }

        @Override
        public void onRecordTick(int tick) {
            // For tick values 10 and below, the tip text shows left_record_time formatted with the
            // tick; the update is posted to mHandler.
            if (tick <= 10) {
                final String formatString = getString(R.string.left_record_time);
                final String tickString = String.format(formatString, tick);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mRecordingTipText.setText(tickString);
                    }
                });
            }
        }
    };


    /**
     * Level currently shown by the volume image; speechVolumeToLevelAnim steps it toward each new
     * target.
     */
    private int mCurrentVolumeLevel = 1;

    /**
     * Moves the shown level one step every 50 ms until it reaches the target. From 1 to 4 it shows
     * 2, 3 and 4 at 50, 100 and 150 ms. Each call starts its own chain, and each chain stops when
     * the level equals its own target.
     */
    private synchronized void speechVolumeToLevelAnim(final int level) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mCurrentVolumeLevel < level) {
                    mCurrentVolumeLevel++;
                    updateSpeechVolumeState(mCurrentVolumeLevel);
                    mHandler.postDelayed(this, 50);
                } else if (mCurrentVolumeLevel > level) {
                    mCurrentVolumeLevel--;
                    updateSpeechVolumeState(mCurrentVolumeLevel);
                    mHandler.postDelayed(this, 50);
                }
            }
        }, 50);
    }

    private void updateSpeechVolumeState(int level) {

        // Levels 0 to 6 map to ic_voice_lv1 to ic_voice_lv7; any other level leaves the image
        // unchanged.
        switch (level) {
            case 0:
                mVoiceVolumeState.setImageResource(R.drawable.ic_voice_lv1);
                break;
            case 1:
                mVoiceVolumeState.setImageResource(R.drawable.ic_voice_lv2);
                break;
            case 2:
                mVoiceVolumeState.setImageResource(R.drawable.ic_voice_lv3);
                break;
            case 3:
                mVoiceVolumeState.setImageResource(R.drawable.ic_voice_lv4);
                break;
            case 4:
                mVoiceVolumeState.setImageResource(R.drawable.ic_voice_lv5);
                break;
            case 5:
                mVoiceVolumeState.setImageResource(R.drawable.ic_voice_lv6);
                break;
            case 6:
                mVoiceVolumeState.setImageResource(R.drawable.ic_voice_lv7);
                break;
            default:
                break;
        }

    }

    private void showRecordingTip() {
        // Only a hidden tip fades in, over 200 ms from alpha 0, so repeated move events do not
        // restart the fade.
        if (mRecordingTip.getVisibility() != View.VISIBLE) {
            ViewHelper.setAlpha(mRecordingTip, 0);
            mRecordingTip.setVisibility(View.VISIBLE);
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(mRecordingTip, "alpha", 1);
            fadeAnim.setDuration(200);
            fadeAnim.start();
        }
    }

    private void hideRecordingTip() {

        // Fades out over 200 ms and becomes GONE only when the fade ends; until then it still
        // counts as visible.
        if (mRecordingTip.getVisibility() != View.GONE) {
            ViewHelper.setAlpha(mRecordingTip, 1);
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(mRecordingTip, "alpha", 0);
            fadeAnim.setDuration(200);
            fadeAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mRecordingTip.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            fadeAnim.start();

        }

    }

    private void showRecordReleaseTip() {
        // Same 200 ms fade-in as showRecordingTip, applied to the release tip.
        if (mRecordReleaseTip.getVisibility() != View.VISIBLE) {
            ViewHelper.setAlpha(mRecordReleaseTip, 0);
            mRecordReleaseTip.setVisibility(View.VISIBLE);
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(mRecordReleaseTip, "alpha", 1);
            fadeAnim.setDuration(200);
            fadeAnim.start();
        }
    }

    private void hideRecordReleaseTip() {

        // Same fade-out and end-of-fade GONE as hideRecordingTip, applied to the release tip.
        if (mRecordReleaseTip.getVisibility() != View.GONE) {
            ViewHelper.setAlpha(mRecordReleaseTip, 1);
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(mRecordReleaseTip, "alpha", 0);
            fadeAnim.setDuration(200);
            fadeAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mRecordReleaseTip.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            fadeAnim.start();
        }

    }

    @Override
    public void onListViewClicked() {
        // A tap on the message list closes both the keyboard and the tool panel.
        hideKeyboard();
        mChatFragment.hidePanel(null);
    }

    private View.OnClickListener mToolbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.switch_btn: {

                    // Voice mode shows the hold-to-talk button and hides the edit box and
                    // keyboard; keyboard mode does the reverse. The switch icon shows the other
                    // mode.
                    if (mInputMode == ChatActivity.INPUT_MODE_VOICE) {
                        mInputMode = ChatActivity.INPUT_MODE_KEYBOARD;
                        mInputSwitchBtn.setBackgroundResource(R.drawable.chat_voice_selector);
                        mVoiceBtn.setVisibility(View.GONE);
                        mEditText.setVisibility(View.VISIBLE);
                    } else if (mInputMode == ChatActivity.INPUT_MODE_KEYBOARD) {

                        mInputMode = ChatActivity.INPUT_MODE_VOICE;
                        mInputSwitchBtn.setBackgroundResource(R.drawable.chat_keyboard_selector);

                        mVoiceBtn.setVisibility(View.VISIBLE);
                        mEditText.setVisibility(View.GONE);
                        AppUtils.hideKeyboard(ChatActivity.this, mEditText);
                    }
                    break;
                }
                case R.id.send_btn: {

                    // The item is added first so its timestamp can be sent with the message.
                    // Clearing the text afterwards triggers the watcher, which swaps the panel
                    // button back in.
                    if (mEditText.getText().length() > 0) {
                        ChatItemData itemData = outgoing(AppConstants.TYPE_MESSAGE_TEXT, mEditText.getText().toString());
                        sendMessage(AppConstants.TYPE_MESSAGE_TEXT, itemData.timeStamp, mEditText.getText().toString());
                        mEditText.getText().clear();
                    }
                    break;
                }
                case R.id.panel_btn: {

                    // When the fragment reports the input bar shown, the keyboard is hidden and
                    // the panel is shown 500 ms later; otherwise it is shown at once.
                    if (mChatFragment.isInputBarShown()) {
                        hideKeyboard();
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mChatFragment.showPanel();

                            }
                        }, 500);
                    } else {
                        mChatFragment.showPanel();
                    }
                    break;
                }
            }
        }
    };

    private View.OnClickListener mToolpanelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.btnCamera: {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to a fixed capture.jpg in the cache dir, so each capture
                    // overwrites the last; onActivityResult reads the same path.
                    Uri imageUri = Uri.fromFile(new File(AppUtils.getCacheDir("/Homemaking/cache/"), "capture.jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, CAMERA_REQUEST);
                }
                break;
                case R.id.btnPicture: {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, PIC_REQUEST);
                }
                break;
            }
        }
    };

    // Shrinks and fades out hideBtn, then grows and fades in showBtn
    private void switchBtn(final View showBtn, final View hideBtn) {
        // Each stage lasts 100 ms and the two run one after the other, so a swap takes 200 ms.
        int duration = 100;

        ObjectAnimator hideScaleX = ObjectAnimator.ofFloat(hideBtn, "scaleX", 0.3f);
        hideScaleX.setDuration(duration);
        ObjectAnimator hideScaleY = ObjectAnimator.ofFloat(hideBtn, "scaleY", 0.3f);
        hideScaleY.setDuration(duration);
        ObjectAnimator hideAlpha = ObjectAnimator.ofFloat(hideBtn, "alpha", 0f);
        hideAlpha.setDuration(duration);

        AnimatorSet hideSet = new AnimatorSet();
        hideSet.playTogether(hideScaleX, hideScaleY, hideAlpha);
        hideSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Scale is reset to full size as the hide stage starts.
                ViewHelper.setScaleX(hideBtn, 1f);
                ViewHelper.setScaleY(hideBtn, 1f);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                hideBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // The shown button is made visible at 30% scale before its grow-and-fade-in stage.
        showBtn.setVisibility(View.VISIBLE);
        ViewHelper.setScaleX(showBtn, 0.3f);
        ViewHelper.setScaleY(showBtn, 0.3f);

        ObjectAnimator showScaleX = ObjectAnimator.ofFloat(showBtn, "scaleX", 1f);
        showScaleX.setDuration(duration);
        ObjectAnimator showScaleY = ObjectAnimator.ofFloat(showBtn, "scaleY", 1f);
        showScaleY.setDuration(duration);
        ObjectAnimator showAlpha = ObjectAnimator.ofFloat(showBtn, "alpha", 1f);
        showAlpha.setDuration(duration);

        AnimatorSet showSet = new AnimatorSet();
        showSet.playTogether(showScaleX, showScaleY, showAlpha);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(hideSet, showSet);
        animSet.start();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs the fragment's view to exist, since its window token is used.
        imm.hideSoftInputFromWindow(mChatFragment.getView().getWindowToken(), 0);
    }

    /**
     * params depend on media: text takes [text], image takes [thumbnail, full image], voice takes
     * [voice id, local path, duration or null]. A non-numeric voice id or duration makes valueOf
     * throw. Other media values leave mediaType unset.
     */
    private ChatItemData createOutgoingData(int media, String... params) {
        ChatItemData data = new ChatItemData();

        data.messageType = ChatItemView.MESSAGE_OUTGOING;

        if (media == AppConstants.TYPE_MESSAGE_TEXT) {
            data.message = new SpannableString(params[0]);
            data.mediaType = ChatItemView.MEDIA_TEXT;
            data.textColor = Color.WHITE;
            data.backgroundRes = ThemeManager.getInstance(this).getChatLocalBubbleResource();
        } else if (media == AppConstants.TYPE_MESSAGE_IMAGE) {
            data.thumbnailImage = Uri.parse(params[0]);
            data.bigImage = Uri.parse(params[1]);
            data.mediaType = ChatItemView.MEDIA_IMAGE;
            data.backgroundRes = ThemeManager.getInstance(this).getChatLocalBubbleResource();
        } else if (media == AppConstants.TYPE_MESSAGE_VOICE) {
            data.voiceId = Long.valueOf(params[0]);
            data.audio = params[1];
            if (params[2] != null)
                data.voiceDuration = Integer.valueOf(params[2]);
            data.backgroundRes = ThemeManager.getInstance(this).getChatLocalBubbleSelector();
            data.mediaType = ChatItemView.MEDIA_AUDIO;
        }

        // The avatar is the static host joined with the user's portrait URL, and only when that
        // URL is non-null.
        if (MemberUtils.getInstance(this).getUser().getPortraitUrl() != null)
            data.avatar = Uri.parse(AppConstants.getStaticHost() + MemberUtils.getInstance(this).getUser().getPortraitUrl());

        // Creation time in ms, used as the client timestamp that matches send callbacks to this
        // item.
        data.timeStamp = System.currentTimeMillis();

        return data;

    }

    private ChatItemData outgoing(int media, String... params) {

        // Marked sending and added to the fragment; the caller keeps the returned item for its
        // timestamp.
        ChatItemData data = createOutgoingData(media, params);
        data.status = ChatItemData.MESSAGE_STATUS.STATUS_SENDING;
        // 加入消息列表中
        mChatFragment.addMessage(data);


        return data;
    }

    private void sendMessage(int type, final long timeStamp, String... params) {

        // Without a bound service nothing is sent, and no status callback arrives for the item.
        if (mService != null) {
            mService.mqttSendMessage(type, mGroupId, timeStamp, new WorkService.OnSendMessageFinished() {
                @Override
                public void onSendMessageSuccess(MessageEntity entity) {
                    List<ChatItemData> list = mChatFragment.getMessageList();
                    // The first item whose timestamp equals the message's client timestamp is
                    // updated, then the loop stops.
                    for (int i = 0; i < list.size(); i++) {
                        ChatItemData item = list.get(i);
                        if (entity.getClientTimpstamp() == item.timeStamp) {
                            item.status = ChatItemData.MESSAGE_STATUS.STATUS_SUCCESS;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                // The timestamp is replaced by the server's creation time, so
                                // later lookups by client time no longer find this item; a parse
                                // failure keeps the client time.
                                item.timeStamp = sdf.parse(entity.getCreatedDate()).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // A null server voice id becomes -1.
                            item.voiceId = entity.getMessageVoiceId() == null ? -1 : entity.getMessageVoiceId();
                            mChatFragment.onMessageStatusChanged(i, ChatItemData.MESSAGE_STATUS.STATUS_SUCCESS, item);
                            break;
                        }
                    }

                }

                @Override
                public void onSendMessageFailed(MessageEntity entity) {
                    List<ChatItemData> list = mChatFragment.getMessageList();
                    for (int i = 0; i < list.size(); i++) {
                        ChatItemData item = list.get(i);
                        if (entity.getClientTimpstamp() == item.timeStamp) {
                            item.status = ChatItemData.MESSAGE_STATUS.STATUS_FAILED;
                            mChatFragment.onMessageStatusChanged(i, ChatItemData.MESSAGE_STATUS.STATUS_FAILED, item);
                            break;
                        }
                    }
                }
            }, params);
        }
    }

    private ChatItemData createIncomingData(MessageEntity entity) {
        ChatItemData data = new ChatItemData();

        data.messageType = ChatItemView.MESSAGE_INCOMING;

        int media = entity.getMessageType();
        // Text uses the theme colour and the remote bubble; images take their URIs from the server
        // URLs.
        if (media == AppConstants.TYPE_MESSAGE_TEXT) {
            data.message = new SpannableString(entity.getContentText());
            data.mediaType = ChatItemView.MEDIA_TEXT;
            data.textColor = ThemeManager.getInstance(this).getThemeColor();
            data.backgroundRes = ThemeManager.getInstance(this).getChatRemoteBubbleResource();
        } else if (media == AppConstants.TYPE_MESSAGE_IMAGE) {
            data.thumbnailImage = Uri.parse(entity.getContentImageThumbUrl());
            data.bigImage = Uri.parse(entity.getContentImageUrl());
            data.mediaType = ChatItemView.MEDIA_IMAGE;
            data.backgroundRes = ThemeManager.getInstance(this).getChatRemoteBubbleResource();
        } else if (entity.getMessageType() == AppConstants.TYPE_MESSAGE_VOICE) {
            data.voiceId = entity.getMessageVoiceId();
            long userId = MemberUtils.getInstance(this).getUser().getId();
            // An incoming voice item gets a local path only if the cache has one for this user,
            // group and voice id; otherwise playVoice downloads it. A null length becomes 0.
            VoiceInfo voiceInfo = VoiceCacheHelper.getInstance(this).getVoiceInfoByVoiceId(userId, mGroupId, entity.getMessageVoiceId());
            if (voiceInfo != null)
                data.audio = voiceInfo.voicePath;
            data.voiceDuration = entity.getMessageVoiceLength() == null ? 0 : entity.getMessageVoiceLength();
            data.mediaType = ChatItemView.MEDIA_AUDIO;
            data.backgroundRes = ThemeManager.getInstance(this).getChatRemoteBubbleSelector();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // On a parse failure, timeStamp keeps its initial value.
            data.timeStamp = sdf.parse(entity.getCreatedDate()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return data;
    }

    private void incoming(MessageEntity entity) {
        ChatItemData data = createIncomingData(entity);

        // The item is appended to the fragment's list.
        mChatFragment.addMessage(data);
    }

    private void postImage(final String thumbnailPath, final String path) {

        // The item is shown with the local thumbnail and full paths before the upload.
        final ChatItemData itemData = outgoing(AppConstants.TYPE_MESSAGE_IMAGE, thumbnailPath, path);

        // MIME comes from the extension: "photo.png" gives image/png; "jpg", any other suffix or
        // no dot gives image/jpeg. The comparison is case-sensitive, so "PNG" falls to image/jpeg.
        int index = path.lastIndexOf(".");

        String mime = "image/jpeg";
        if (index > 0) {
            String suffix = path.substring(index + 1);
            if (suffix.equals("jpg")) {
                mime = "image/jpeg";
            } else if (suffix.equals("png")) {
                mime = "image/png";
            }
        }
        final long timeStamp = itemData.timeStamp;
        MemberUtils.getInstance(this).uploadMessageImageV2(path, mime, new OnAppRequestFinished() {

            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == AppServer.REQUEST_SUCCESS) {
                    try {
                        // The upload response is parsed as JSON, and both URLs are prefixed with
                        // the static host before sending; a JSON error is only logged.
                        JSONObject jsonObject = new JSONObject((String) data);
                        sendMessage(AppConstants.TYPE_MESSAGE_IMAGE, timeStamp, AppConstants.getStaticHost() + jsonObject.getString("imageThumbnailUrl"), AppConstants.getStaticHost() + jsonObject.getString("imageUrl"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtils.showToast(ChatActivity.this, msg);

                    // A failed upload marks the matching item, found by its client timestamp, as
                    // failed.
                    List<ChatItemData> list = mChatFragment.getMessageList();
                    for (int i = 0; i < list.size(); i++) {
                        ChatItemData item = list.get(i);
                        if (timeStamp == item.timeStamp) {
                            item.status = ChatItemData.MESSAGE_STATUS.STATUS_FAILED;
                            mChatFragment.onMessageStatusChanged(i, ChatItemData.MESSAGE_STATUS.STATUS_FAILED, item);
                            break;
                        }
                    }
                }
            }
        });
    }

    private void onPickImage(Bitmap bmp) {

        // File names come from the current time to the second, so two picks within one second
        // write to the same files.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateStr = sdf.format(new Date(System.currentTimeMillis()));

        String newImagePath = AppUtils.getCacheDir("/Homemaking/cache/") + dateStr + ".jpg";
        AppUtils.saveBitmap(bmp, newImagePath);
        String thumbnailPath = AppUtils.getCacheDir("/Homemaking/cache/") + dateStr + "_thumbnail.jpg";
        // The thumbnail is scaled with 300 by 300 bounds, saved beside the full image with a
        // _thumbnail suffix, and both paths are posted.
        Bitmap thumbnail = AppUtils.scaleBitmap(bmp, 300f, 300f);

        AppUtils.saveBitmap(thumbnail, thumbnailPath);
        postImage(thumbnailPath, newImagePath);
    }

    /**
     * Every received message updates the stored last-message date. Type 2, a staff sign-in or
     * sign-out, is not shown but opens the map to confirm it: for the order this chat was opened
     * for, or else for the user's order whose current task is the action's task.
     */
    private void onReceive(int type, Object msg) {
        MessageEntity messageEntity = (MessageEntity) msg;
        // Runs before the type check, so action messages also update the stored date.
        recordLastMessageDate(messageEntity.getCreatedDate());
        if (type != AppConstants.TYPE_ACTION) {
            incoming(messageEntity);
        } else if (getIntent().hasExtra("orderId")) {
            // The intent's orderId is used; a missing value cannot reach here because hasExtra is
            // checked first.
            confirmSign(new SignAction(messageEntity), getIntent().getLongExtra("orderId", 0L));
        } else {
            final SignAction signAction = new SignAction(messageEntity);
            MemberUtils.getInstance(this).getMyAllOrders(0, new OnAppRequestFinished() {
                @Override
                public void onAppRequestFinished(int code, String msg, Object data) {
                    if (code == AppServer.REQUEST_SUCCESS) {
                        // Only the first order whose current task id equals the action's task id
                        // is confirmed; if none match or the request fails, nothing happens.
                        for (Order order : (List<Order>) data) {
                            if (order.getCurrentTask() != null && signAction.getTaskId().equals(order.getCurrentTask().getId())) {
                                confirmSign(signAction, order.getId());
                                return;
                            }
                        }
                    }
                }
            });
        }
    }

    private void confirmSign(SignAction signAction, long orderId) {
        Intent intent = new Intent(this, SignMapActivity.class);
        // SignMapActivity gets the action and order id; its result comes back as
        // SIGN_CONFIRM_REQUEST.
        intent.putExtra("signAction", signAction);
        intent.putExtra("orderId", orderId);
        startActivityForResult(intent, SIGN_CONFIRM_REQUEST);
    }

    /**
     * MQTT_RECEIVED carries a received message. Messages for other groups are ignored.
     */
    private Handler mReceiveHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == WorkService.MQTT_RECEIVED) {
                int type = msg.arg1;

                // The group id comes from the message bundle; a bundle without it reads as 0.
                long groupId = msg.getData().getLong("groupId");

                if (groupId == mGroupId) {

                    if (mService != null) {
                        // Clears message notifications only while a service is bound, since this
                        // chat is on screen.
                        MainApplication.removeMessageNotify();

                    }
                    ChatActivity.this.onReceive(type, msg.obj);
                }
            }
        }
    };

    @Override
    protected void onServiceBind() {

        // From here on, received MQTT messages go to mReceiveHandler until pause or unbind clears
        // it.
        mService.setMqttHandler(mReceiveHandler);

        // 清除所有来自该消息源的通知
        MainApplication.removeMessageNotify();
        // The server list is fetched when the service reports no sync or the group is unknown. The
        // synced flag is set right after the request is issued, not when it succeeds.
        if (!mService.isMessageSynced() || mGroupId == -1) {
            getMessageList();
            mService.setMessageSynced();
        }
    }

    @Override
    protected void onServiceUnBind() {
        // Detaching stops the service from posting to this activity after unbinding.
        mService.setMqttHandler(null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Set for every result, including cancelled ones and SIGN_CONFIRM_REQUEST, so the next
        // onResume skips the DB reload.
        mIsLoadFromDB = false;

        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                File f = new File(AppUtils.getCacheDir("/Homemaking/cache/"), "capture.jpg");
                if (f.exists()) {
                    String imgPath = f.getAbsolutePath();

                    // The captured file is loaded scaled with 800 by 800 bounds, then saved and
                    // posted through onPickImage.
                    Bitmap bmp = AppUtils.scaleBitmap(imgPath, 800, 800);
                    onPickImage(bmp);

                }
            }

        } else if (requestCode == PIC_REQUEST) {

            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();

                try {
                    // The gallery image is decoded through the content resolver and scaled with
                    // the same 800 bounds; a read failure is only logged.
                    Bitmap bmp = AppUtils.scaleBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), uri), 800f, 800f);
                    onPickImage(bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds an item for the user's own stored message. Types other than text, image and voice
     * return null, which callers skip.
     */
    private ChatItemData convertOutgoing(MessageEntity entity) {
        ChatItemData data = null;
        switch (entity.getMessageType()) {
            case AppConstants.TYPE_MESSAGE_TEXT:
                data = createOutgoingData(entity.getMessageType(), entity.getContentText());
                break;
            case AppConstants.TYPE_MESSAGE_IMAGE:
                data = createOutgoingData(entity.getMessageType(), entity.getContentImageThumbUrl(), entity.getContentImageUrl());
                break;
            case AppConstants.TYPE_MESSAGE_VOICE:
                long userId = MemberUtils.getInstance(this).getUser().getId();
                VoiceInfo voiceInfo = VoiceCacheHelper.getInstance(this).getVoiceInfoByVoiceId(userId, mGroupId, entity.getMessageVoiceId());
                String voicePath = null;
                if (voiceInfo != null)
                    voicePath = voiceInfo.voicePath;
                // A null voice length is passed as null, so createOutgoingData leaves the duration
                // unset; a length of 5 becomes "5" and then 5.
                data = createOutgoingData(entity.getMessageType(), String.valueOf(entity.getMessageVoiceId()), voicePath, entity.getMessageVoiceLength() == null ? null : String.valueOf(entity.getMessageVoiceLength()));
                break;

            default:
                break;
        }

        return data;
    }

    private void updateMessageList(List<MessageEntity> list) {

        List<ChatItemData> chatList = new ArrayList<ChatItemData>();

        for (MessageEntity entity : list) {

            Integer media = entity.getMessageType();

            ChatItemData data;
            // A message counts as the user's own when its sender id equals the current user's id;
            // everything else is shown as incoming.
            if (entity.getFromUserId() == MemberUtils.getInstance(this).getUser().getId()) {
                if (media == null || (data = convertOutgoing(entity)) == null)
                    continue;
            } else {
                data = createIncomingData(entity);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // Each item's time is set from the server creation date, replacing the client time
                // from createOutgoingData.
                data.timeStamp = sdf.parse(entity.getCreatedDate()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            chatList.add(data);

        }
        // The fragment list is replaced only when at least one item was built, so an empty result
        // leaves the current items in place.
        if (chatList.size() > 0)
            mChatFragment.setMessage(chatList);

    }

    /**
     * Appends converted items to itemDataList. Own messages with a null type or a type other than
     * 1, 3 and 4 are skipped. Only the first incoming message in list order updates the stored
     * last-message date.
     */
    private void syncMessage(List<MessageEntity> entityList, List<ChatItemData> itemDataList) {
        boolean flagRecordDate = false;
        for (MessageEntity entity : entityList) {
            ChatItemData itemData = null;

            Integer media = entity.getMessageType();
            if (entity.getFromUserId() == MemberUtils.getInstance(this).getUser().getId()) {
                if (media == null || (itemData = convertOutgoing(entity)) == null)
                    continue;
            } else {
                // This runs only on the first incoming message in list order.
                if (!flagRecordDate) {
                    recordLastMessageDate(entity.getCreatedDate());
                    flagRecordDate = true;
                }
                itemData = createIncomingData(entity);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // As in updateMessageList, the server creation date replaces the item's time.
                itemData.timeStamp = sdf.parse(entity.getCreatedDate()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            itemDataList.add(itemData);

        }

    }

    private void getMessageList() {

        // Null for both arguments requests the latest page, unlike onLoadRecord, which passes a
        // toDate.
        MemberUtils.getInstance(this).getServiceMessage(null, null, new OnAppRequestFinished() {

            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {

                if (status == AppServer.REQUEST_SUCCESS) {

                    ServiceMessage message = (ServiceMessage) data;
                    List<MessageEntity> recordList = message.getMessageList();
                    // The group id is set before the empty check and before syncMessage, because
                    // the voice cache lookups in the conversion read mGroupId.
                    mGroupId = message.getMessageGroup().getId();
                    if (recordList == null || recordList.size() == 0)
                        return;

                    LogUtil.debug(TAG, "Load Message From Server: " + recordList.size());

                    List<ChatItemData> itemDataList = new ArrayList<ChatItemData>();

                    syncMessage(recordList, itemDataList);

                    // Stored rows for this group and user are deleted before the fresh list is
                    // written, so the store holds just this server page.
                    MessageHelper.getInstance(ChatActivity.this).delete(mGroupId, MemberUtils.getInstance(ChatActivity.this).getUser().getId());
                    MessageHelper.getInstance(ChatActivity.this).writeMessage(recordList, MemberUtils.getInstance(ChatActivity.this).getUser().getId(), null);

                    // Replaces the fragment's list with the server items.
                    mChatFragment.setMessage(itemDataList);

                }

            }
        });
    }

    /**
     * Loads an older page ending at d, formatted as yyyyMMddHHmmss. Each toDate is fetched at most
     * once per process, because mLoadedRecordDates is static. The date is added only on a successful
     * response, so a failed page can be requested again. The check is repeated inside the callback
     * because two requests for the same date can be in flight at once.
     */
    @Override
    public void onLoadRecord(Date d) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The page end is formatted to the second, so two dates in the same second count as the
        // same page.
        final String toDate = sdf.format(d);

        if (mLoadedRecordDates.contains(toDate))
            return;
        LogUtil.debug(TAG, "Load Record : " + toDate);
        MemberUtils.getInstance(this).getServiceMessage(null, toDate, new OnAppRequestFinished() {

            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {

                if (status == AppServer.REQUEST_SUCCESS) {

                    if (mLoadedRecordDates.contains(toDate))
                        return;
                    mLoadedRecordDates.add(toDate);

                    ServiceMessage message = (ServiceMessage) data;
                    // The group id is refreshed from every successful page, even an empty one.
                    mGroupId = message.getMessageGroup().getId();

                    List<MessageEntity> recordList = message.getMessageList();
                    if (recordList == null || recordList.size() == 0)
                        return;

                    List<ChatItemData> itemDataList = new ArrayList<ChatItemData>();

                    syncMessage(recordList, itemDataList);

                    // Older pages are added to the store without deleting first, unlike
                    // getMessageList.
                    MessageHelper.getInstance(ChatActivity.this).writeMessage(recordList,
                            MemberUtils.getInstance(ChatActivity.this).getUser().getId(),
                            null);

                    // The older items go to addMessageAll, not setMessage, so current items stay.
                    mChatFragment.addMessageAll(itemDataList);

                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard and finishes directly, without the default back handling.
        hideKeyboard();
        finish();
    }

    private void recordLastMessageDate(String createdDateText) {
        // Converts the server format to the compact yyyyMMddHHmmss form used for pages. A parse
        // failure stores an empty string under last_message_date_pref.
        SimpleDateFormat prefFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date createdDate = null;
        try {
            createdDate = serverFormat.parse(createdDateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String lastMessageDate = createdDate == null ? "" : prefFormat.format(createdDate);

        SharedPreferencesHelper.getInstance(this).setString("last_message_date_pref", lastMessageDate);

    }
}
