// Stand-in for the letter-avatar library (com.amulyakhare.textdrawable.TextDrawable): a Drawable
// that paints its text in white, centred on a shape filled with the given colour. Only the members
// the app calls.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
	public static class Builder {
		private int textSize = -1;
		private boolean round;

		private Builder() {
		}

		/** Begins the text settings. */
		public Builder beginConfig() {
			return this;
		}

		/** The text size in pixels; without it the text takes half the drawable's height. */
		public Builder fontSize(int size) {
			textSize = size;
			return this;
		}

		/** Ends the text settings. */
		public Builder endConfig() {
			return this;
		}

		/** Paints a circle instead of a rectangle. */
		public Builder round() {
			round = true;
			return this;
		}

		/** The drawable showing {@code text} on the shape in {@code color}. */
		public TextDrawable build(String text, int color) {
			return new TextDrawable(text, color, textSize, round);
		}
	}

	private final String text;
	private final int color;
	private final int textSize;
	private final boolean round;
	private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextDrawable(String text, int color, int textSize, boolean round) {
		this.text = text == null ? "" : text;
		this.color = color;
		this.textSize = textSize;
		this.round = round;
		shapePaint.setColor(color);
		shapePaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// This stub always draws bold text, whereas the library draws bold only when bold() is set
		// in its config.
		textPaint.setFakeBoldText(true);
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getText() {
		return text;
	}

	public int getColor() {
		return color;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		if (round) {
			canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), Math.min(r.width(), r.height()) / 2f, shapePaint);
		} else {
			canvas.drawRect(r, shapePaint);
		}
		textPaint.setTextSize(textSize > 0 ? textSize : Math.min(r.width(), r.height()) / 2f);
		float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		shapePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		shapePaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
