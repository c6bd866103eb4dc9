package com.quanero.iconnect.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * An ImageView that shows its image clipped to the largest circle centred in the view.
 */
public class RoundImageView extends ImageView {
	private final Path mClipPath = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mClipPath.reset();
		// The radius is half the shorter side: a 200x100 view gets a circle of radius 50 centred
		// at (100, 50).
		mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore keep the clip to this draw only.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
