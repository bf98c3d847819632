/*
 * Static helpers that cancel whatever animation a view is running, or play the cross-dissolve in
 * or out animation resource on a view with the given listener attached.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.minodex.guide.R;

public class ViewAnimation
{
	public static void cancel(View v) {
		final Animation animation = v.getAnimation();
		if (animation != null) {
			animation.cancel();
		}
	}

	public static void transitionCrossDissolveIn(Context context, View view, Animation.AnimationListener listener) {
		final Animation animation = AnimationUtils.loadAnimation(context, R.anim.transition_cross_dissolve_in);
		// The listener is attached before the animation starts, so it also receives
		// onAnimationStart.
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	public static void transitionCrossDissolveOut(Context context, View view, Animation.AnimationListener listener) {
		final Animation animation = AnimationUtils.loadAnimation(context, R.anim.transition_cross_dissolve_out);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
