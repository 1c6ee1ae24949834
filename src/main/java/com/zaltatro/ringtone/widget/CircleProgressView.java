/*
 * Image view that draws a ring over its image: a faint full circle as the track, then a buffered
 * arc and a played arc. Both arcs start at the top and grow clockwise in proportion to duration.
 */
package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleProgressView extends ImageView {

	private RectF bounds;
	private Paint progressPaint;
	private Paint bufferPaint;
	private Paint trackPaint;
	private float strokeWidth;

	private int duration;
	private int bufferProgress;
	private int progress;

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 3 dp in pixels, for example 6 px at density 2. It is set before the paints because
		// strokePaint reads it.
		strokeWidth = 3 * context.getResources().getDisplayMetrics().density;
		bounds = new RectF();
		trackPaint = strokePaint(0x33000000);
		bufferPaint = strokePaint(0x661E88E5);
		progressPaint = strokePaint(0xFF1E88E5);
	}

	private Paint strokePaint(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Inset by half the stroke so the full width of the ring stays inside the view.
		bounds.set(0 + strokeWidth / 2, 0 + strokeWidth / 2, getWidth()
				- strokeWidth / 2, getHeight() - strokeWidth / 2);
		canvas.drawOval(bounds, trackPaint);
		// While duration is 0 only the track is drawn, which also avoids dividing by zero.
		if (duration != 0) {
			// Integer sweep: progress 30 of duration 120 gives 30*360/120 = 90 degrees, a quarter
			// ring from the top. The product overflows int once the value passes about 5.96
			// million.
			canvas.drawArc(bounds, 270, bufferProgress * 360 / duration, false,
					bufferPaint);

			canvas.drawArc(bounds, 270, progress * 360 / duration, false,
					progressPaint);
		}
	}


	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// Values above duration are stored but do not trigger a redraw; setDuration never redraws
		// on its own.
		if (this.progress <= duration) {
			invalidate();
		}
	}

	public int getDuration() {
		return duration;
	}

	public int getProgress() {
		return progress;
	}
}
