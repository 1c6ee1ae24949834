package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The maker's waveform: one peak (0 to 1) per frame of audio, the selected part highlighted.
 * It shows the whole file at zoom level 1; each zoom-in doubles the scale around the selection.
 */
public class WaveformView extends View {

	private static final int MAX_ZOOM = 8;

	private final Paint wave = new Paint();
	private final Paint selectedWave = new Paint();
	private float[] peaks = new float[0];
	private double secondsPerFrame = 1;
	private double selectionStart;
	private double selectionEnd;
	private int zoom = 1;
	private double offsetSeconds;

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wave.setColor(0xFF90A4AE);
		selectedWave.setColor(0xFFFFCA28);
	}

	public void setWaveform(float[] peaks, double secondsPerFrame) {
		this.peaks = peaks;
		this.secondsPerFrame = secondsPerFrame;
		zoom = 1;
		offsetSeconds = 0;
		invalidate();
	}

	public double getDuration() {
		return peaks.length * secondsPerFrame;
	}

	public void setSelection(double start, double end) {
		selectionStart = start;
		selectionEnd = end;
		invalidate();
	}

	/** Seconds shown across the view's width. */
	private double visibleSeconds() {
		return Math.max(getDuration(), 1) / zoom;
	}

	public boolean zoomIn() {
		if (zoom >= MAX_ZOOM) {
			return false;
		}
		zoom *= 2;
		offsetSeconds = Math.max(0, Math.min(selectionStart, getDuration() - visibleSeconds()));
		invalidate();
		return true;
	}

	public boolean zoomOut() {
		if (zoom <= 1) {
			return false;
		}
		zoom /= 2;
		offsetSeconds = Math.max(0, Math.min(offsetSeconds, getDuration() - visibleSeconds()));
		invalidate();
		return true;
	}

	/** The x position in this view of a time, in pixels. */
	public int secondsToPixels(double seconds) {
		return (int) Math.round((seconds - offsetSeconds) / visibleSeconds() * getWidth());
	}

	/** The time at an x position in this view. */
	public double pixelsToSeconds(float x) {
		double s = offsetSeconds + x / Math.max(1, getWidth()) * visibleSeconds();
		return Math.max(0, Math.min(getDuration(), s));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int mid = getHeight() / 2;
		for (int x = 0; x < getWidth(); x++) {
			double t = pixelsToSeconds(x);
			int frame = (int) (t / secondsPerFrame);
			if (frame < 0 || frame >= peaks.length) {
				continue;
			}
			float h = peaks[frame] * mid;
			canvas.drawLine(x, mid - h, x, mid + h, t >= selectionStart && t <= selectionEnd ? selectedWave : wave);
		}
	}
}
