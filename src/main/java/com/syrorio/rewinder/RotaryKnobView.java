package com.syrorio.rewinder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The jog knob: it turns to the touch's angle around its centre, in degrees 0 to 360 from the top,
 * growing clockwise, and reports each move and the release.
 */
public class RotaryKnobView extends ImageView {

	public interface RotaryKnobListener {
		void onKnobChanged(float ang);

		void onStopTrackingTouch();
	}

	RotaryKnobListener listener;

	public RotaryKnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKnobListener(RotaryKnobListener listener) {
		this.listener = listener;
	}

	/**
	 * Turns the knob to the given angle without telling the listener.
	 */
	public void reset(float ang) {
		setRotation(ang);
	}

	/**
	 * The touch arrives in the turned view's own coordinates, so the knob's turn is added back.
	 */
	float angleOf(float x, float y) {
		// atan2(dx, -dy) is 0 at the top and grows clockwise, as screen y grows downward; a touch
		// 30 px right of centre gives 90.
		double ang = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y)) + getRotation();
		// Java's % keeps the sign, so -30 % 360 is -30; adding 360 and taking % again gives 330.
		return (float) ((ang % 360 + 360) % 360);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		// DOWN does not turn the knob; only moves do.
		case MotionEvent.ACTION_MOVE:
			float ang = angleOf(event.getX(), event.getY());
			setRotation(ang);
			if (listener != null)
				listener.onKnobChanged(ang);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null)
				listener.onStopTrackingTouch();
			break;
		}
		// Returning true for every action, DOWN included, keeps the later MOVE and UP events
		// coming to this view.
		return true;
	}
}
