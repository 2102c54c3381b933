package dyna.logix.bookmarkbubbles.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Plays a tapped bubble's opening animation full screen, without an overlay, then runs the
 * bubble's action through LaunchTask and closes. Extras as for Flower: x, y, r (the bubble's
 * centre from the widget centre and its radius), duration, id, widget, action, amI, widgetid.
 */
public class AnimationFloatlessActivity extends AnimatedActivity {
	private View bubble;
	private int centerX, centerY, radius;

	@Override
	public void setupContent() {
		final Intent intent = getIntent();
		String widgetName = intent.getStringExtra("widget");
		String key = Math.min(metrics.widthPixels, metrics.heightPixels) + widgetName;
		// The widget centre comes from its measurement, as for Flower; unmeasured, the screen centre.
		centerX = prefs.getInt("centerX" + key, prefs.getInt("centerX" + widgetName, screenSize.x / 2)) + intent.getIntExtra("x", 0);
		centerY = prefs.getInt("centerY" + key, prefs.getInt("centerY" + widgetName, screenSize.y / 2)) + intent.getIntExtra("y", 0);
		radius = Math.max(1, intent.getIntExtra("r", 0));
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(WidgetBubbleUtils.getBubbleColor(prefs, intent.getIntExtra("widgetid", 0)));
		bubble = new View(this);
		bubble.setBackground(circle);
		root.addView(bubble, new FrameLayout.LayoutParams(2 * radius, 2 * radius, Gravity.TOP | Gravity.LEFT));
		onAnimationUpdate(animator);
		animator.setIntValues(0, 100);
		animator.setDuration(Math.max(0, intent.getIntExtra("duration", 0)));
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Without a provider or dialog LaunchTask does its work at once, here on this thread.
				new LaunchTask(context, prefs, intent.getLongExtra("id", 0), intent.getIntExtra("widgetid", 0), intent.getStringExtra("action"),
						intent.getIntExtra("duration", 0), intent.getIntExtra("amI", 0), null, null, null);
				closeActivity();
			}
		});
		animator.start();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator valueAnimator) {
		// The bubble grows from its own size until it covers the screen.
		int r = radius + (int) (Math.hypot(screenSize.x, screenSize.y) * valueAnimator.getAnimatedFraction());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
		params.width = params.height = 2 * r;
		params.leftMargin = centerX - r;
		params.topMargin = centerY - r;
		bubble.setLayoutParams(params);
	}
}
