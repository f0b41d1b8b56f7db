/*
 * Fades a View's alpha from wherever the running animation currently is to a target, then holds
 * the result once the fade ends. A target of 0 hides the view. Any other target is kept by
 * starting an endless animation that holds that alpha constant.
 */
package com.zalvotec.BitmapEditor.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class PersistentAlphaAnimation implements Animation.AnimationListener
	{
	AlphaAnimation anim;
	View targetView;

	public PersistentAlphaAnimation(View targetView)
		{
		this.targetView = targetView;
		}

	public void fadeTo(float toAlpha, int durationMillis)
		{
		fadeTo(toAlpha, durationMillis, 0, null);
		}
	public void fadeTo(float toAlpha, int durationMillis, Interpolator i)
		{
		fadeTo(toAlpha, durationMillis, 0, i);
		}
	public void fadeTo(float toAlpha, int durationMillis, int startOffsetMillis)
		{
		fadeTo(toAlpha, durationMillis, startOffsetMillis, null);
		}

	public void fadeTo(float toAlpha, int durationMillis, int startOffsetMillis, Interpolator i)
		{
		// Starting from the sampled alpha lets a new fade interrupt an old one without a jump.
		anim = new AlphaAnimation(getCurrentAlpha(), toAlpha);
		anim.setDuration(durationMillis);
		anim.setStartOffset(startOffsetMillis);
		anim.setAnimationListener(this);
		if(i != null)
			anim.setInterpolator(i);
		// Made visible first, so a view hidden by an earlier fade to 0 can fade back in.
		targetView.setVisibility(View.VISIBLE);
		targetView.startAnimation(anim);
		}

	/**
	 * Set while sampling, because getTransformation past the end can trigger this listener's end
	 * callback.
	 */
	volatile boolean _gettingTransform = false;

	public float getCurrentAlpha()
		{
		// With no animation started yet, the view counts as fully opaque.
		if (anim == null)
			return 1f;
		Transformation t = new Transformation();
		_gettingTransform = true;
		anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		_gettingTransform = false;
		return t.getAlpha();
		}

	@Override
	public void onAnimationEnd(Animation animation)
		{
		try
			{
			// End events from a replaced animation are ignored, so only the latest fade settles
			// the view.
			if (animation != anim) return;
			if (_gettingTransform)
				{
				// ignore end events fired while the current alpha is being read
				return;
				}
			float alpha = getCurrentAlpha();

			if (alpha == 0f)
				targetView.setVisibility(View.INVISIBLE);
			else
				{
				// keep the final alpha applied with an endless constant animation
				AlphaAnimation a = new AlphaAnimation(alpha, alpha);
				// Integer.MAX_VALUE milliseconds is about 24.8 days, which keeps the alpha fixed
				// for practical purposes.
				a.setDuration(Integer.MAX_VALUE);
				targetView.startAnimation(a);
				}
			}
		catch (Throwable e)
			{
			e.printStackTrace();
			}
		}

	@Override
	public void onAnimationRepeat(Animation animation)
		{
		}

	@Override
	public void onAnimationStart(Animation animation)
		{
		}

	}
