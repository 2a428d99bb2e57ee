/*
 * Fades a view between two alpha values exactly as AlphaAnimation does, while recording the
 * interpolated time of the latest frame so callers can read how far the fade has progressed
 * through getLastInterpolatedTime.
 */
package org.velvaLin.smartphone.common.circleripple.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class CustomAlphaAnimation extends AlphaAnimation {

	/**
	 * Zero until the first frame is applied, then the value the interpolator produced for the most
	 * recent frame.
	 */
	private float mLastInterpolatedTime;
	
	public CustomAlphaAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomAlphaAnimation(float fromAlpha, float toAlpha) {
		super(fromAlpha, toAlpha);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		this.mLastInterpolatedTime = interpolatedTime;
		super.applyTransformation(interpolatedTime, t);
	}

	public float getLastInterpolatedTime() {
		return mLastInterpolatedTime;
	}
}
