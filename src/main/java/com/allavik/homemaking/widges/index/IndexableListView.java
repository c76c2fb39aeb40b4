/*
 * Draws a lettered strip over the right edge of a ListView and turns touches on it into jumps to
 * list rows. draw() paints the strip after the list, the touch handlers claim gestures that start
 * on the strip, and selectSection converts a y position into a section and then, through the
 * adapter's SectionIndexer, into a row. Sections are fetched from the adapter on every draw and
 * touch, so an adapter change shows up without extra wiring.
 */
package com.allavik.homemaking.widges.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView with a letter index bar along its right edge. setFastScrollEnabled(true) shows the bar
 * in place of the platform fast scroller. The letters are the adapter's SectionIndexer sections; a
 * touch on the bar selects the row getPositionForSection gives for the touched letter.
 */
public class IndexableListView extends ListView {

    /**
     * Strip width and margin in dp; multiplying by mDensity gives pixels, so 24 dp at density 2 is
     * 48 px.
     */
    private static final float BAR_WIDTH_DP = 24;
    private static final float BAR_MARGIN_DP = 4;

    private boolean mIndexEnabled = false;
    /**
     * True from a down event on the strip until up or cancel; it darkens the strip and sends moves
     * to selectSection.
     */
    private boolean mIndexTouched = false;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDensity;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        mIndexEnabled = enabled;
        invalidate();
    }

    @Override
    public boolean isFastScrollEnabled() {
        return mIndexEnabled;
    }

    private SectionIndexer getIndexer() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter in a HeaderViewListAdapter when headers or footers exist, so
        // the real adapter is unwrapped before the SectionIndexer check.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getSections() {
        SectionIndexer indexer = getIndexer();
        return indexer == null ? null : indexer.getSections();
    }

    private float getBarLeft() {
        return getWidth() - (BAR_WIDTH_DP + BAR_MARGIN_DP) * mDensity;
    }

    private float getBarTop() {
        return BAR_MARGIN_DP * mDensity;
    }

    private float getBarHeight() {
        return getHeight() - 2 * BAR_MARGIN_DP * mDensity;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = getSections();
        if (!mIndexEnabled || sections == null || sections.length == 0) {
            return;
        }
        float left = getBarLeft();
        float top = getBarTop();
        float width = BAR_WIDTH_DP * mDensity;
        // Each letter gets an equal slice; 26 sections on a 520 px strip give 20 px each.
        float sectionHeight = getBarHeight() / sections.length;

        mPaint.setColor(mIndexTouched ? 0x40000000 : 0x10000000);
        canvas.drawRect(left, top, left + width, top + getBarHeight(), mPaint);

        mPaint.setColor(Color.GRAY);
        // Letters are 80% of a slice but capped at 12 dp, so short lists do not get oversized
        // letters.
        mPaint.setTextSize(Math.min(sectionHeight * 0.8f, 12 * mDensity));
        for (int i = 0; i < sections.length; i++) {
            // ascent() is negative, so subtracting ascent and descent and halving centres the text
            // vertically in its slice.
            float baseline = top + sectionHeight * i + (sectionHeight - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(sections[i].toString(), left + width / 2, baseline, mPaint);
        }
    }

    private boolean isOnBar(MotionEvent ev) {
        return mIndexEnabled && getSections() != null && ev.getX() >= getBarLeft();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the down event stops the list from starting a scroll or row press, and the rest
        // of the gesture then goes to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isOnBar(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnBar(ev)) {
                    break;
                }
                mIndexTouched = true;
                selectSection(ev.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIndexTouched) {
                    selectSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIndexTouched) {
                    mIndexTouched = false;
                    invalidate();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Maps a y position on the bar to its letter; positions above or below the bar take the first
     * or last letter.
     */
    private void selectSection(float y) {
        Object[] sections = getSections();
        // With the strip top at 8 px and 20 px slices, y = 55 gives (55 - 8) / 20 = 2.35, which
        // truncates to section 2.
        int section = (int) ((y - getBarTop()) / (getBarHeight() / sections.length));
        section = Math.max(0, Math.min(sections.length - 1, section));
        // getPositionForSection counts adapter rows only, so the header count is added to reach
        // the ListView position.
        setSelection(getIndexer().getPositionForSection(section) + getHeaderViewsCount());
        invalidate();
    }
}
