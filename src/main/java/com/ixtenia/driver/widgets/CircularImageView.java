/*
 * Clips the ImageView's drawing to a circle whose diameter is the view's shorter side, so a view
 * that is not square shows a centred round image with blank space on the long sides.
 */
package com.ixtenia.driver.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is drawn clipped to the largest circle centred in the view.
 */
public class CircularImageView extends ImageView {

	/**
	 * Reused on every draw; reset clears the previous circle before the current size is added.
	 */
	private final Path clip = new Path();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a 200 by 120 view the radius is 60, with the centre at (100, 60).
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		// Saving before clipping and restoring after super.onDraw keeps the clip from affecting
		// anything drawn later on this canvas.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
