/*
 * Builds a chat screen: a title bar, a message list backed by MessageAdapter, an optional tool bar
 * and tool panel supplied by OnChatAddonCallback, and a full-screen image preview overlay.
 * Messages enter through addMessage, addMessageAll or setMessage, which each run addTimeStamp in
 * timestamp order so that only messages separated by more than five minutes show a date label. The
 * setters for title, colour, back button selector and add-on callback are read only in
 * onCreateView, so they must be called before the view is created. The adapter exists only after
 * onActivityCreated, so the message methods need that step first. Voice playback state (playing
 * id, animated drawable, its image view) is shared between row binding and click handlers so that
 * a recycled row can show the right icon.
 */
package com.allavik.hy_android_comm.chat;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allavik.hy_android_comm.R;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.photoview.PhotoView;
import com.allavik.hy_android_comm.photoview.PhotoViewAttacher;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.LogUtil;
import com.allavik.hy_android_comm.utils.WebImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChatFragment extends Fragment implements ResizeRelativeLayout.OnResizeListener,
        AbsListView.OnScrollListener {
    private static final String TAG = "ChatFragment";

    /**
     * Five minutes in milliseconds (300000). A message gets a date label only when its timestamp
     * is more than this after the message processed just before it.
     */
    private static final int MESSAGE_TIME_DURATION = 5 * 60 * 1000;

    private String mTitle;
    private int mTitleBgColor;

    private Handler mHandler = new Handler();

    private OnChatFragmentListener mListener;

    private ListView mListView;

    // Tool view
    private LinearLayout mToolBarContent;
    private LinearLayout mToolPanelContent;
    private View mToolPanel;
    /**
     * Set by showPanel and cleared by hidePanel. The guards there keep the panel and the tool bar
     * from being shifted twice in the same direction.
     */
    private boolean mIsToolShown = false;
    /**
     * Derived only from OnResize. It is true after the root layout last shrank in height, which is
     * taken to mean the soft keyboard opened.
     */
    private boolean mIsKeyboardShown = false;

    /**
     * Created in onActivityCreated. It is null before that, so addMessage, setMessage, getMessage
     * and the other list methods must not run earlier.
     */
    MessageAdapter mAdapter;

    private OnChatAddonCallback mAddonCallback;

    private Drawable mBackBtnSelector;

    private ImageView mBackgroundImage;

    // Behavior
    private long mMessageTimeStamp = 0;

    // Preview Image
    private ProgressBar mIndicator;
    private PhotoView mPhotoImage;

    //语音相关
    private long mPlayingVoiceId = -1; // 正在播放的语音消息id
    /**
     * The audio image view that currently holds the playing animation. It is remembered so that
     * starting or stopping another voice message can put the off icon back on it.
     */
    private ImageView mPlayingImage;
    /**
     * Only one animation runs at a time. Every path that starts a new one first stops this one and
     * drops it.
     */
    private AnimationDrawable mPlayingDrawable;


    /**
     * Stored only. onCreateView copies it into the title view, so a call made after the view
     * exists has no visible effect.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleBgColor(int color) {
        mTitleBgColor = color;
    }

    public void setBackBtnSelector(Drawable selector) {
        mBackBtnSelector = selector;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is a ResizeRelativeLayout, and registering this fragment makes OnResize receive
        // its size changes, which is how keyboard visibility is tracked.
        ResizeRelativeLayout view = (ResizeRelativeLayout) inflater.inflate(R.layout.fragment_chat, null);
        view.setOnResizeListener(this);
        TextView title = (TextView) view.findViewById(R.id.title);
        View titleLayout = view.findViewById(R.id.title_layout);
        // When setTitleBgColor was never called the colour is 0, which Android treats as fully
        // transparent.
        titleLayout.setBackgroundColor(mTitleBgColor);
        title.setText(mTitle);
        ImageButton btn = (ImageButton) view.findViewById(R.id.back_btn);
        AppUtils.setBackgroundDrawable(btn, mBackBtnSelector);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mListView = (ListView) view.findViewById(R.id.msg_list);
        // ALWAYS_SCROLL makes the list jump to its last row whenever the adapter data changes.
        // addMessageAll switches to NORMAL so that loading older history does not pull the view to
        // the bottom.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mListView.setOnScrollListener(this);

        mListView.setOnTouchListener(new View.OnTouchListener() {
            private float mLastX;
            private float mLastY;

            // A press and release that each move no more than 8 pixels on both axes counts as a
            // tap on the list. For example, moving 5 px horizontally and 10 px vertically is not a
            // tap. While the keyboard or the panel is shown, the down event is consumed here so
            // the list itself does not handle the press.
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastX = motionEvent.getX();
                    mLastY = motionEvent.getY();
                    if (mIsKeyboardShown || mIsToolShown) {
                        return true;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (Math.abs(motionEvent.getX() - mLastX) <= 8
                            && Math.abs(motionEvent.getY() - mLastY) <= 8) {
                        hidePanel(null);
                        if (mAddonCallback != null) {
                            mAddonCallback.onListViewClicked();
                        }
                    }
                }
                return false;
            }
        });

        // 底部操作区域
        mToolBarContent = (LinearLayout) view.findViewById(R.id.tool_bar_content);
        mToolPanelContent = (LinearLayout) view.findViewById(R.id.tool_panel_content);
        if (mAddonCallback != null) {
            View toolbar = mAddonCallback.onCreateToolBar();
            mToolPanel = mAddonCallback.onCreateToolPanel();

            if (toolbar != null) {
                mToolBarContent.addView(toolbar);

                // This listener is never removed, so on every layout pass the list height is reset
                // to the distance from the list top to the tool bar top. For example, a tool bar
                // at y=1600 and a list at y=120 give a height of 1480, which keeps the last rows
                // from hiding behind the tool bar.
                mToolBarContent.getViewTreeObserver().
                        addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                mListView.getLayoutParams().height = (int) (ViewHelper
                                        .getY(mToolBarContent)
                                        - ViewHelper.getY(mListView));
                                mListView.requestLayout();
                            }
                        });
            }

            if (mToolPanel != null) {
                mToolPanelContent.addView(mToolPanel);

                // This listener runs once and removes itself after the first layout. It measures
                // the panel, moves the panel container down by that height so it starts off
                // screen, and records the height in mPanelHeight. showPanel and hidePanel then
                // move the containers by exactly that amount.
                mToolPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        AppUtils.removeOnGlobalLayoutListener(mToolPanel, this);
                        ViewHelper.setY(mToolPanelContent,
                                ViewHelper.getY(mToolPanelContent) + mToolPanel.getHeight());
                        mPanelHeight = mToolPanel.getHeight();
                        mToolPanel.setVisibility(View.GONE);
                    }
                });
            }
        }

        mBackgroundImage = (ImageView) view.findViewById(R.id.background);
        mIndicator = (ProgressBar) view.findViewById(R.id.indicator);
        mPhotoImage = (PhotoView) view.findViewById(R.id.photoImage);
        // Tapping the preview fades it to alpha 0 over 300 ms and then sets it GONE. A cancelled
        // animation also ends as GONE, so the overlay never stays invisible while still catching
        // touches.
        mPhotoImage.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            public void onPhotoTap(View view, float x, float y) {
                if (mPhotoImage.getVisibility() == ImageView.VISIBLE) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mPhotoImage, "alpha", 0.0F)
                            .setDuration(300);
                    anim.addListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animator) {

                        }

                        public void onAnimationEnd(Animator animator) {
                            mPhotoImage.setVisibility(View.GONE);
                        }

                        public void onAnimationCancel(Animator animator) {
                            mPhotoImage.setVisibility(View.GONE);
                        }

                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    anim.start();
                }
            }
        });
        return view;
    }

    public void setOnChatFragmentListener(OnChatFragmentListener listener) {
        mListener = listener;
    }


    // Tool panel
    private int mPanelHeight;

    /**
     * 判断输入法是否显示
     */
    public boolean isInputBarShown() {
        return mIsKeyboardShown;
    }

    /**
     * Needs a panel from the add-on callback and a height measured by the one-shot layout
     * listener. It raises the panel container and the tool bar together by mPanelHeight; for
     * example, with a 500 px panel a tool bar at y=1600 moves to y=1100.
     */
    public void showPanel() {
        if (!mIsToolShown) {
            mToolPanel.setVisibility(View.VISIBLE);
            ViewHelper.setY(mToolPanelContent, ViewHelper.getY(mToolPanelContent) - mPanelHeight);
            ViewHelper.setY(mToolBarContent, ViewHelper.getY(mToolBarContent) - mPanelHeight);
            mIsToolShown = true;
        }
    }

    /**
     * Reverses showPanel's shift when the panel is open. In both branches a non-null edit field
     * takes focus and the soft keyboard is asked to show implicitly, so closing the panel can hand
     * input straight back to typing.
     */
    public void hidePanel(EditText edit) {
        if (mIsToolShown) {
            ViewHelper.setY(mToolPanelContent, ViewHelper.getY(mToolPanelContent) + mPanelHeight);
            ViewHelper.setY(mToolBarContent, ViewHelper.getY(mToolBarContent) + mPanelHeight);
            mToolPanel.setVisibility(View.GONE);
            mIsToolShown = false;
            if (edit != null) {
                edit.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }
        } else if (edit != null) {
            edit.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void setBackground(int resId) {
        mBackgroundImage.setBackgroundResource(resId);
    }

    public void setOnChatAddonCallback(OnChatAddonCallback cb) {
        mAddonCallback = cb;
    }

    /**
     * The gap is compared with the message processed immediately before this one, not with the
     * last labelled one. Example: previous at 10:00:00, this at 10:04:59 gives a gap of 299000 ms
     * and no label; at 10:05:01 the gap is 301000 ms and the label is formatted. A gap of exactly
     * 300000 ms gets no label because the test is strict. The formatter uses the default locale
     * and time zone.
     */
    private void addTimeStamp(ChatItemData itemData) {
        if ((itemData.timeStamp - mMessageTimeStamp) > MESSAGE_TIME_DURATION) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            itemData.timeString = format.format(itemData.timeStamp);
        } else {
            itemData.timeString = null;  // Gone TimeStamp Text
        }
        mMessageTimeStamp = itemData.timeStamp;
    }

    /**
     * 在尾部增加消息
     */
    public void addMessage(ChatItemData itemData) {
        if (mListView != null) {
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
        addTimeStamp(itemData);
        mAdapter.addData(itemData);
        toListViewBottom();
    }

    /**
     * 添加消息到首部
     */
    public void addMessageAll(List<ChatItemData> messageList) {
        if (mListView != null) {
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
        List<ChatItemData> dataList = mAdapter.getData();
        if(dataList == null) dataList = new ArrayList<>();
        dataList.addAll(messageList);
        Collections.sort(dataList, new Comparator<ChatItemData>() {
            @Override
            public int compare(ChatItemData lhs, ChatItemData rhs) {
                return lhs.timeStamp < rhs.timeStamp ? -1
                        : (lhs.timeStamp == rhs.timeStamp ? 0 : 1);
            }
        });

        mMessageTimeStamp = 0;
        for(ChatItemData item: dataList) {
            addTimeStamp(item);
        }
        mAdapter.setData(dataList);
    }

    /**
     * Replaces the whole list. Collections.sort reorders the caller's list in place, every label
     * is recomputed from a zero baseline, and the list is then scrolled to the bottom.
     */
    public void setMessage(List<ChatItemData> messageList) {
        if (mListView != null) {
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
        Collections.sort(messageList, new Comparator<ChatItemData>() {
            @Override
            public int compare(ChatItemData lhs, ChatItemData rhs) {
                return lhs.timeStamp < rhs.timeStamp ? -1
                        : (lhs.timeStamp == rhs.timeStamp ? 0 : 1);
            }
        });

        mMessageTimeStamp = 0;
        for(ChatItemData item: messageList) {
            addTimeStamp(item);
        }

        mAdapter.setData(messageList);
        toListViewBottom();
    }

    public ChatItemData getMessage(int position){
        return (ChatItemData) mAdapter.getItem(position);
    }

    public List<ChatItemData> getMessageList() {
        return mAdapter.getData();
    }

    public void refreshMessage() {
        mAdapter.notifyDataSetChanged();
    }

    private DataSetObserver mScrollObserver;

    /**
     * The observer is registered at most once, guarded by mScrollObserver being non-null. It
     * reacts only to onInvalidated, meaning notifyDataSetInvalidated on the adapter, and not to
     * the onChanged that refreshMessage triggers.
     */
    public void scrollToBottom(){
        if (mScrollObserver != null) {
            return;
        }
        mAdapter.registerDataSetObserver(mScrollObserver = new DataSetObserver() {
            @Override
            public void onInvalidated() {
                super.onInvalidated();
                mListView.smoothScrollToPosition(mListView.getLastVisiblePosition());
            }
        });
    }

    /**
     * Selects index getCount() - 1, which is the newest message because every list this fragment
     * sets is sorted in ascending time order.
     */
    public void toListViewBottom() {
        if (mListView != null) {
            mListView.setSelection(mAdapter.getCount() - 1);
        }
    }

    /**
     * onCreateView has already run at this point in the fragment lifecycle, so mListView exists
     * and can take the new adapter.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new MessageAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.smoothScrollToPosition(mListView.getLastVisiblePosition());
    }

    /**
     * Any shrink in height counts as the keyboard opening, for example 1800 to 1100. An equal or
     * larger height counts as it closing.
     */
    public void OnResize(int w, int h, int oldw, int oldh) {
        if (h < oldh) {
            mIsKeyboardShown = true;

        } else {
            mIsKeyboardShown = false;
        }
    }

    class MessageAdapter extends CustomBaseAdapter {
        public MessageAdapter(Context context) {
            super(context);
        }

        /**
         * Rows are ChatItemView instances reused through convertView. ChatItemView.getItemView
         * binds the message and returns the inner layout, whose tag is the MessageHolder used
         * below. Every listener and width is set again on each bind because a recycled row still
         * carries the settings of its previous message.
         */
        protected View getItemView(final int position, final Object data, View convertView, ViewGroup viewGroup) {
            ChatItemView chatItemView;
            if (convertView == null) {
                chatItemView = new ChatItemView(mContext);
            } else {
                chatItemView = (ChatItemView) convertView;
            }

            final ChatItemData itemData = (ChatItemData) data;
            RelativeLayout msgView = chatItemView.getItemView(
                    ChatFragment.this,
                    position,
                    itemData
            );

            final ChatItemView.MessageHolder msgHolder = (ChatItemView.MessageHolder) msgView.getTag();
            msgHolder.mItemImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The image view's tag holds the media Uri. Fading to alpha 1 after the image
                    // is set restores the preview after an earlier tap has faded it to 0.
                    Uri mediaUri = (Uri) view.getTag();
                    // The schemes "http" and "https" are fetched through WebImage with a progress
                    // indicator. Every other URI goes straight to setImageURI.
                    if (mediaUri.getScheme() != null && (mediaUri.getScheme().equals("http") || mediaUri.getScheme().equals("https"))) {
                        mIndicator.setVisibility(View.VISIBLE);
                        WebImage.getInstance(mContext)
                                .loadImage(mediaUri.toString(), new ImageLoadingListener() {
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        mIndicator.setVisibility(View.GONE);
                                        mPhotoImage.setVisibility(View.GONE);
                                        AppUtils.showToast(mContext, "图片加载失败");
                                    }

                                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                        mIndicator.setVisibility(View.GONE);
                                        mPhotoImage.setImageBitmap(bitmap);
                                        mPhotoImage.setVisibility(View.VISIBLE);
                                        ObjectAnimator.ofFloat(mPhotoImage, "alpha", 1.0F)
                                                .setDuration(300).start();
                                    }

                                    public void onLoadingCancelled(String imageUri, View view) {
                                        mIndicator.setVisibility(View.GONE);
                                        mPhotoImage.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        mPhotoImage.setImageURI(mediaUri);
                        mPhotoImage.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(mPhotoImage, "alpha", 1.0F)
                                .setDuration(300).start();
                    }
                }
            });

            if (itemData.timeString != null) {
                chatItemView.getTimeText().setVisibility(View.VISIBLE);
                chatItemView.setTimeStamp(itemData.timeString);
            } else {
                chatItemView.getTimeText().setVisibility(View.GONE);
            }

            // The row's icon follows the shared playback state so that a row scrolled back into
            // view during playback shows the animation again. An outgoing message with a negative
            // voiceId shows a transparent background, and its click handler below ignores it.
            if (itemData.mediaType == ChatItemView.MEDIA_AUDIO) {
                if (itemData.messageType == ChatItemView.MESSAGE_OUTGOING) {
                    LogUtil.debug(TAG, "Playing Voice Id : " + mPlayingVoiceId + "; \nItem Voice Id: " + itemData.voiceId);
                    if (itemData.voiceId < 0) {
                        AppUtils.setBackgroundDrawable(msgHolder.mItemAudio, new ColorDrawable(Color.TRANSPARENT));
                    } else {
                        // A fresh animated drawable is loaded on each bind of the playing row, and
                        // the old one is stopped first so that only one animation runs.
                        if (mPlayingVoiceId >= 0 && itemData.voiceId == mPlayingVoiceId) {
                            if (mPlayingDrawable != null) {
                                mPlayingDrawable.stop();
                                mPlayingDrawable = null;
                            }
                            mPlayingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.voice_local_anim);
                            AppUtils.setBackgroundDrawable(msgHolder.mItemAudio, mPlayingDrawable);
                            mPlayingDrawable.start();
                        } else {
                            AppUtils.setBackgroundDrawable(msgHolder.mItemAudio, getResources().getDrawable(R.drawable.ic_voice_local_off));
                        }
                    }
                } else {
                    if (mPlayingVoiceId >= 0 && itemData.voiceId == mPlayingVoiceId) {
                        if (mPlayingDrawable != null) {
                            mPlayingDrawable.stop();
                            mPlayingDrawable = null;
                        }
                        mPlayingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.voice_remote_anim);
                        AppUtils.setBackgroundDrawable(msgHolder.mItemAudio, mPlayingDrawable);
                        mPlayingDrawable.start();
                    } else {
                        AppUtils.setBackgroundDrawable(msgHolder.mItemAudio, getResources().getDrawable(R.drawable.ic_voice_remote_off));
                    }
                }

                ViewGroup.LayoutParams msgBodyLp = msgHolder.mMessageBody.getLayoutParams();
                int total_second = 60; // 录音最多不超过60秒
                // The bubble width grows linearly with the recording length, with 60 seconds
                // mapping to the full maximum width. The multiplication happens before the integer
                // division; for example, a 200 px maximum and a 15 s clip give 200*15/60 = 50 px,
                // which the minimum width then raises if it is larger.
                int w = ((int)getResources().getDimension(R.dimen.chat_audio_width_max)) * itemData.voiceDuration/total_second;
                int wMIN = (int)getResources().getDimension(R.dimen.chat_audio_width_min);
                w = (w < wMIN ? wMIN : w); // 不能小于 R.dimen.chat_audio_width_min;
                msgBodyLp.width = w;
                msgHolder.mMessageBody.setLayoutParams(msgBodyLp);

                final ImageView itemAudio = msgHolder.mItemAudio;
                // Clicking the playing message stops it and resets every playback field. Clicking
                // another message stops the previous animation and playback, animates this row and
                // records its id. The add-on callback performs the actual playback, and its
                // completion listener clears the id and the animation.
                msgHolder.mMessageBody.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemData.voiceId >= 0) {
                            if (mPlayingVoiceId == itemData.voiceId) {
                                mPlayingVoiceId = -1; // 表示已经停止播放了
                                AudioHelper.getInstance(getActivity()).stopPlaying();
                                if(mPlayingDrawable != null) {
                                    mPlayingDrawable.stop();
                                    mPlayingDrawable = null;
                                }
                                if(mPlayingImage != null) {
                                    // The off icon is chosen by the remembered view's id, so a
                                    // local (outgoing) audio view gets the local icon and any
                                    // other gets the remote icon.
                                    AppUtils.setBackgroundDrawable(mPlayingImage, getResources().getDrawable(mPlayingImage.getId() == R.id.local_audio ? R.drawable.ic_voice_local_off : R.drawable.ic_voice_remote_off));
                                    mPlayingImage = null;
                                }
                            } else {
                                if (mPlayingDrawable != null) {
                                    mPlayingDrawable.stop();
                                    mPlayingDrawable = null;
                                }
                                if(mPlayingImage != null) {
                                    AppUtils.setBackgroundDrawable(mPlayingImage, getResources().getDrawable(mPlayingImage.getId() == R.id.local_audio ? R.drawable.ic_voice_local_off : R.drawable.ic_voice_remote_off));
                                    mPlayingImage = null;
                                }
                                if (itemData.messageType == ChatItemView.MESSAGE_OUTGOING) {
                                    mPlayingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.voice_local_anim);
                                } else {
                                    mPlayingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.voice_remote_anim);
                                }
                                mPlayingImage = itemAudio;
                                AppUtils.setBackgroundDrawable(itemAudio, mPlayingDrawable);
                                mPlayingDrawable.start();

                                AudioHelper.getInstance(getActivity()).stopPlaying();

                                mPlayingVoiceId = itemData.voiceId;
                                LogUtil.debug(TAG, "Click Playing Voice Id: " + mPlayingVoiceId);
                                if (mAddonCallback != null) {
                                    mAddonCallback.playVoice(itemData, mPlayingVoiceId, new AudioHelper.OnPlayListener() {
                                        @Override
                                        public void onPlayProgress(int currentPosition) {
                                        }

                                        @Override
                                        public void onPlayCompletion(int result) {
                                            mPlayingVoiceId = -1;
                                            if (mPlayingDrawable != null) {
                                                mPlayingDrawable.stop();
                                                mPlayingDrawable = null;
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            } else {
                // Non-audio rows go back to wrap-content width and lose the click listener,
                // because a recycled view may still carry an audio width and a play handler.
                ViewGroup.LayoutParams msgBodyLp = msgHolder.mMessageBody.getLayoutParams();
                msgBodyLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                msgHolder.mMessageBody.setLayoutParams(msgBodyLp);

                msgHolder.mMessageBody.setOnClickListener(null);
            }

            // The callback runs after all default binding, so changes it makes to the row are not
            // overwritten here.
            if(mAddonCallback != null) {
                mAddonCallback.onGetItemView(position, data, msgView, viewGroup);
            }

            return chatItemView;
        }
    }

    /**
     * Once scrolling stops with the first row visible, the listener is asked for records older
     * than the first item's timestamp, which is the oldest one because the lists are sorted
     * ascending.
     */
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mListView.getFirstVisiblePosition() == 0
                && mListener != null) {
            ChatItemData item = (ChatItemData) mAdapter.getItem(0);
            mListener.onLoadRecord(new Date(item.timeStamp));
        }
    }

    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Only on-screen rows are updated here. FAILED shows the failure icon and hides the progress
     * bar and the duration. SUCCESS hides both indicators, and for audio also shows the duration
     * in seconds followed by a double quote and the local off icon. Any other status changes
     * nothing.
     */
    public void onMessageStatusChanged(int position, ChatItemData.MESSAGE_STATUS newStatus, ChatItemData data) {
        ChatItemView.MessageHolder holder = getMessageViewHolder(position);
        if (holder == null) {
            // The item is not on screen; it gets its state when rebound
            return;
        }
        if (newStatus == ChatItemData.MESSAGE_STATUS.STATUS_FAILED) {
            holder.mStatusFailed.setVisibility(View.VISIBLE);
            holder.mStatusBar.setVisibility(View.GONE);
            holder.mAudioDuration.setVisibility(View.GONE);
        } else if (newStatus == ChatItemData.MESSAGE_STATUS.STATUS_SUCCESS) {
            holder.mStatusFailed.setVisibility(View.GONE);
            holder.mStatusBar.setVisibility(View.GONE);
            if (data.mediaType == ChatItemView.MEDIA_AUDIO) {
                // 显示时长
                holder.mAudioDuration.setVisibility(View.VISIBLE);
                holder.mAudioDuration.setText(data.voiceDuration + "\"");
                AppUtils.setBackgroundDrawable(holder.mItemAudio, getResources().getDrawable(R.drawable.ic_voice_local_off));
            }
        }
    }

    /**
     * Converts an adapter position into a child index by subtracting the first visible position;
     * for example, with first visible 10, position 12 maps to child 2. A negative index gives
     * null, and ViewGroup.getChildAt returns null for an index past the last child, so off-screen
     * rows give null.
     */
    private ChatItemView.MessageHolder getMessageViewHolder(int position) {
        int first = mListView.getFirstVisiblePosition();
        ChatItemView.MessageHolder viewHolder = null;
        if (position - first >= 0) {
            View itemView = mListView.getChildAt(position - first);
            if (itemView != null) {
                viewHolder = (ChatItemView.MessageHolder) itemView.getTag();
            }
        }
        return viewHolder;
    }

    /**
     * The Date passed to onLoadRecord is built from the timestamp of the list's first item when
     * the user reaches the top of the list.
     */
    public interface OnChatFragmentListener {
        public void onLoadRecord(Date beforeDate);
    }
}
