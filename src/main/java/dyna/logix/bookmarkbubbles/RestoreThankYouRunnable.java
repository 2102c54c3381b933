/*
 * Shows the thank-you snackbar for a tip consumed during a restore. It runs on the UI thread and
 * reaches the activity through the consume, restore, ready and connector chain.
 */
package dyna.logix.bookmarkbubbles;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

class RestoreThankYouRunnable implements Runnable {
    final RestoreConsumeListener consumeListener;


    RestoreThankYouRunnable(final RestoreConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
    }

    @Override
    public void run() {
        PremiumActivity myActivity = consumeListener.restoreListener.billingReady.connector.activity;
        WidgetBubbleUtils.showSnackbarText(
                myActivity.context,
                myActivity.getString(R.string.v967_thank_you),
                myActivity.contentView
        );
    }
}
