/*
 * Clips the normal ImageView drawing to a centred circle whose diameter is the shorter side of the
 * view.
 */
package com.mileza.halaapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that shows its picture cut to the largest circle that fits the view.
 */
public class CircularImageView extends AppCompatImageView {

	/**
	 * Reused on every draw so no Path is allocated per frame; it is reset before each use.
	 */
	private final Path clip = new Path();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a 200x120 view the radius is 60 and the centre is (100, 60), so the sides are
		// trimmed while the top and bottom just touch the circle.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		// save and restore keep the circular clip from affecting whatever draws on this canvas
		// after the image.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
