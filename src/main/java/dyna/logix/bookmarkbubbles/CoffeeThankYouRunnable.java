/*
 * Shows the thank-you snackbar for a consumed tip. CoffeeConsumeListener posts it to the UI
 * thread, and it reaches the activity through the listener chain.
 */
package dyna.logix.bookmarkbubbles;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

class CoffeeThankYouRunnable implements Runnable {
    final CoffeeConsumeListener consumeListener;


    CoffeeThankYouRunnable(final CoffeeConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
    }

    @Override
    public void run() {
        // Walks listener, connector, activity to get the screen that started the purchase.
        PremiumActivity myActivity = consumeListener.queryListener.connector.activity;
        WidgetBubbleUtils.showSnackbarText(
                myActivity.context,
                myActivity.getString(R.string.v967_thank_you),
                myActivity.contentView
        );
    }
}
