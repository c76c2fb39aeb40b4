/*
 * Renders one chat row from a ChatItemData by showing either an outgoing (local) or an incoming
 * (remote) layout, both inflated from item_message. initView caches each side's child views in a
 * MessageHolder and tags that holder onto its layout. getItemView picks a side by messageType,
 * then sets the status indicators, audio duration, bubble background, content by mediaType and
 * avatar on that side's holder, and returns the visible layout. Remote image thumbnails load
 * through WebImage, and the listener tells the ChatFragment to scroll its list to the bottom when
 * loading ends. setTimeStamp and getTimeText expose the single time label above both layouts.
 */
package com.allavik.hy_android_comm.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allavik.hy_android_comm.R;
import com.allavik.hy_android_comm.chat.emoji.EmojiconTextView;
import com.allavik.hy_android_comm.utils.WebImage;

public class ChatItemView extends FrameLayout {
    /**
     * Values for ChatItemData.messageType; each selects which of the two layouts is shown and
     * filled.
     */
    public static final int MESSAGE_OUTGOING = 0x1;
    public static final int MESSAGE_INCOMING = 0x2;
    /**
     * Values for ChatItemData.mediaType; each decides which one of the text, image and audio views
     * is visible.
     */
    public static final int MEDIA_TEXT = 0x1;
    public static final int MEDIA_IMAGE = 0x2;
    public static final int MEDIA_AUDIO = 0x3;
    private TextView mTimeText;
    private RelativeLayout mLocalLayout;
    private RelativeLayout mRemoteLayout;
    MessageHolder mRemoteHolder;
    MessageHolder mLocalHolder;

    /**
     * Cached child views for one side of the row. mStatusBar and mStatusFailed are assigned only
     * for the local holder, so they stay null on the remote one, and only the outgoing branch
     * touches them.
     */
    public class MessageHolder {
        public ImageView mItemAvatar;
        public EmojiconTextView mItemText;
        public ImageView mItemAudio;
        public TextView mAudioDuration;
        public ImageView mItemImage;
        public ProgressBar mStatusBar;
        public ImageView mStatusFailed;
        public View mMessageBody;
    }

    public ChatItemView(Context context) {
        super(context);
        initView(context);
    }

    public ChatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChatItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Called from every constructor, so both holders exist before getItemView runs. Passing this
     * as the root attaches the inflated views to this FrameLayout, which lets findViewById below
     * find them.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_message, this);
        mTimeText = (TextView) findViewById(R.id.time);
        mRemoteLayout = (RelativeLayout) findViewById(R.id.remote_msg);
        mLocalLayout = (RelativeLayout) findViewById(R.id.local_msg);

        mRemoteHolder = new MessageHolder();
        mRemoteHolder.mItemAvatar = (ImageView) findViewById(R.id.remote_avatar);
        mRemoteHolder.mItemText = (EmojiconTextView) findViewById(R.id.remote_text);
        mRemoteHolder.mItemImage = (ImageView) findViewById(R.id.remote_image);
        mRemoteHolder.mItemAudio = (ImageView) findViewById(R.id.remote_audio);
        mRemoteHolder.mAudioDuration = (TextView)findViewById(R.id.remote_audio_duration);
        mRemoteHolder.mMessageBody = findViewById(R.id.remote_message_body);
        // Tagging each holder on its layout means code that has only the layout can reach its
        // child views.
        mRemoteLayout.setTag(mRemoteHolder);

        mLocalHolder = new MessageHolder();
        mLocalHolder.mItemAvatar = (ImageView) findViewById(R.id.local_avatar);
        mLocalHolder.mItemText = (EmojiconTextView) findViewById(R.id.local_text);
        mLocalHolder.mItemImage = (ImageView) findViewById(R.id.local_image);
        mLocalHolder.mItemAudio = (ImageView) findViewById(R.id.local_audio);
        mLocalHolder.mAudioDuration = (TextView)findViewById(R.id.local_audio_duration);
        mLocalHolder.mMessageBody = findViewById(R.id.local_message_body);
        mLocalHolder.mStatusBar = (ProgressBar)findViewById(R.id.status_bar);
        mLocalHolder.mStatusFailed = (ImageView)findViewById(R.id.status_failed);
        mLocalLayout.setTag(mLocalHolder);
    }

    /**
     * The same cached views are reused on every call, so each branch sets visibility explicitly
     * rather than relying on earlier state. messageType must be MESSAGE_OUTGOING or
     * MESSAGE_INCOMING, because any other value leaves holder null and the first holder access
     * throws.
     */
    public RelativeLayout getItemView(final ChatFragment chatFragment, int position, ChatItemData data) {
        RelativeLayout view = null;
        MessageHolder holder = null;
        if (data.messageType == MESSAGE_OUTGOING) {

            mLocalLayout.setVisibility(View.VISIBLE);
            mRemoteLayout.setVisibility(View.GONE);
            view = mLocalLayout;
            holder = mLocalHolder;
            // Hidden first because only the STATUS_SUCCESS branch shows it again, so an audio
            // message that is still sending or has failed shows no duration.
            holder.mAudioDuration.setVisibility(View.GONE);
            // status
            switch (data.status) {
            case STATUS_SENDING:
                holder.mStatusBar.setVisibility(View.VISIBLE);
                holder.mStatusFailed.setVisibility(View.GONE);
                break;
            case STATUS_SUCCESS:
                holder.mStatusBar.setVisibility(View.GONE);
                holder.mStatusFailed.setVisibility(View.GONE);
                // Update duration anyway
                if (data.mediaType == ChatItemView.MEDIA_AUDIO) {
                    holder.mAudioDuration.setVisibility(View.VISIBLE);
                    // The text is the number followed by a double-quote character; for example, a
                    // voiceDuration of 12 shows as 12".
                    holder.mAudioDuration.setText(data.voiceDuration + "\"");
                }
                break;
            case STATUS_FAILED:
                holder.mStatusFailed.setVisibility(View.VISIBLE);
                holder.mStatusBar.setVisibility(View.GONE);
                break;
            }
        } else if (data.messageType == ChatItemView.MESSAGE_INCOMING) {
            mLocalLayout.setVisibility(View.GONE);
            mRemoteLayout.setVisibility(View.VISIBLE);
            view = mRemoteLayout;
            holder = mRemoteHolder;
            if (data.mediaType == ChatItemView.MEDIA_AUDIO) {
                holder.mAudioDuration.setVisibility(View.VISIBLE);
                holder.mAudioDuration.setText(data.voiceDuration +"\"");
            } else {
                holder.mAudioDuration.setVisibility(View.GONE);
            }
        }
        // The bubble background comes from the data for both sides, so the caller decides the
        // bubble style per message.
        holder.mMessageBody.setBackgroundResource(data.backgroundRes);

        // media type
        switch (data.mediaType) {
        case ChatItemView.MEDIA_TEXT:
            holder.mItemText.setVisibility(View.VISIBLE);
            holder.mItemImage.setVisibility(View.GONE);
            holder.mItemAudio.setVisibility(View.GONE);
            holder.mItemText.setText(data.message);
            holder.mItemText.setTextColor(data.textColor);
            break;
        case ChatItemView.MEDIA_IMAGE:
            holder.mItemText.setVisibility(View.GONE);
            holder.mItemImage.setVisibility(View.VISIBLE);
            holder.mItemAudio.setVisibility(View.GONE);
            // The full-size Uri is stored as the image view's tag, so code holding only the view,
            // such as a click handler, can find the large image.
            holder.mItemImage.setTag(data.bigImage);
            // thumbnailImage must be non-null for image messages. The schemes "http" and "https"
            // go through WebImage; files and content Uris go to setImageURI.
            if (data.thumbnailImage.getScheme() != null
                    && (data.thumbnailImage.getScheme().equals("http") || data.thumbnailImage.getScheme().equals("https"))) {
                // The load runs asynchronously. Failure, completion and cancellation all call
                // toListViewBottom, so the list returns to its bottom whatever the outcome, while
                // onLoadingStarted does nothing.
                WebImage.getInstance(getContext()).
                    loadImage(data.thumbnailImage.toString(), holder.mItemImage, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View loadedView) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View loadedView,
                                FailReason failReason) {
                            chatFragment.toListViewBottom();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View loadedView,
                                Bitmap bitmap) {
                            chatFragment.toListViewBottom();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View loadedView) {
                            chatFragment.toListViewBottom();
                        }

                    });
            }else {
                // Non-web Uris, such as file or content Uris, are decoded by ImageView.setImageURI
                // on the calling thread.
                holder.mItemImage.setImageURI(data.thumbnailImage);
            }
            break;
        case ChatItemView.MEDIA_AUDIO:
            holder.mItemText.setVisibility(View.GONE);
            holder.mItemImage.setVisibility(View.GONE);
            // Only the audio icon is shown here; the duration was handled earlier by side and
            // status.
            holder.mItemAudio.setVisibility(View.VISIBLE);
            break;
        }
        // avatar
        if (data.avatar != null) {
            // default_avatar is passed along with the Uri to WebImage. A null avatar skips loading
            // and sets the default drawable directly.
            WebImage.getInstance(getContext()).loadImage(data.avatar.toString(),
                R.drawable.default_avatar, holder.mItemAvatar, false);
        } else {
            holder.mItemAvatar.setImageResource(R.drawable.default_avatar);
        }
        // The FrameLayout's own tag becomes the holder used for this data, replacing whichever
        // side's holder was there before.
        setTag(holder);
        return view;
    }

    public void setTimeStamp(String time) {
        mTimeText.setText(time);
    }

    /**
     * Lets callers change the time label beyond its text, for example its visibility.
     */
    public TextView getTimeText() {
        return mTimeText;
    }
}
