/*
 * Draws the sections of a SectionIndexer as labels in equal bands down the view, and turns a touch
 * into a list jump. The touch's y picks a band, and that section's first position is selected in
 * the ListView. Touches do nothing until both a list and an indexer are set. setSectionIndexer
 * redraws at once.
 */
package com.quanero.iconnect.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Alphabetic index bar beside a list: shows the section letters of the list's SectionIndexer from
 * top to bottom, and touching a letter scrolls the list to the first row of that section.
 */
public class SideBar extends View {
	private ListView mListView;
	private SectionIndexer mSectionIndexer;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// The size is 10 in scaled pixels, so it follows the user's font scale.
		mPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	public void setSectionIndexer(SectionIndexer sectionIndexer) {
		mSectionIndexer = sectionIndexer;
		// This redraws so the new indexer's letters replace the old ones.
		invalidate();
	}

	private Object[] getSections() {
		return (mSectionIndexer != null) ? mSectionIndexer.getSections() : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Object[] xSections = getSections();
		// Without sections, a list or a height there is nothing to map, and this check also keeps
		// the division below from dividing by zero.
		if (xSections == null || xSections.length == 0 || mListView == null || getHeight() <= 0) {
			return super.onTouchEvent(event);
		}
		// The y is split into equal bands, one per section. For example, with height 260, 26
		// sections and y 135, 135*26/260 = 13.5 truncates to 13.
		int nIndex = (int) (event.getY() * xSections.length / getHeight());
		// A drag can move above or below the view, giving a negative or too large index, so it is
		// clamped to the first or last section.
		nIndex = Math.max(0, Math.min(xSections.length - 1, nIndex));
		int nPosition = mSectionIndexer.getPositionForSection(nIndex);
		if (nPosition >= 0) {
			// The indexer counts adapter rows, while ListView positions include header views, so
			// the header count is added.
			mListView.setSelection(nPosition + mListView.getHeaderViewsCount());
		}
		// Every touch is consumed, move events included, so dragging along the bar keeps scrolling
		// the list.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Object[] xSections = getSections();
		if (xSections == null || xSections.length == 0) return;
		float nItemHeight = (float) getHeight() / xSections.length;
		for (int i = 0; i < xSections.length; i++) {
			if (xSections[i] != null) {
				// The baseline is half the text size below the band's middle, so the glyphs sit
				// roughly centred in their band. Null sections are skipped but still take up a
				// band.
				canvas.drawText(xSections[i].toString(), getWidth() / 2f, nItemHeight * i + (nItemHeight + mPaint.getTextSize()) / 2f, mPaint);
			}
		}
	}
}
