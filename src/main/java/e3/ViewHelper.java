package e3;

import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import f3.BubbleDrawable;

/**
 * API-level helpers for BubbleView: the label's text direction and the view's outline taken from
 * its bubble drawable (so the elevation shadow follows the bubble).
 */
public class ViewHelper {

	public static void setTextDirection(TextView view, int textDirection) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.setTextDirection(textDirection);
		}
	}

	public static void setOutlineProvider(View view, final BubbleDrawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					drawable.getOutline(outline);
				}
			});
		}
	}
}
