/*
 * Shows one of two dialogs at start, chosen by the string resource id passed as the "feature"
 * intent extra. For the hide-reminder intro with eligible flags, it inflates a custom prompt whose
 * week option calls hideForWeek and whose two premium views open WelcomeActivity at the premium
 * card. Otherwise a themed AlertDialog explains why pro is needed, offering a not-now button and a
 * premium button. Every button and cancel path calls finish(), so the activity stays open only
 * while its dialog does. The showAd override relies on showHideReminder, set in onCreate, to know
 * whether the prompt's views exist.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.Locale;

public class GoProActivity extends PremiumActivity {
    private View weekOption;
    protected AlertDialog reminderDialog;
    private View waitOption;
    private String logTag = getClass().getSimpleName();
    private boolean showHideReminder = true;

    /**
     * Falls back to feature_reminder_bubbles both when there is no intent and when the intent
     * lacks the "feature" extra.
     */
    private int getFeatureResId() {
        Intent it = getIntent();
        return it != null ? it.getIntExtra("feature", R.string.feature_reminder_bubbles) : R.string.feature_reminder_bubbles;
    }

    /**
     * weekOption and waitOption exist only when the hide prompt was built. The flag keeps null
     * views out of enableAfterDelay.
     */
    @Override
    protected void showAd() {
        if (showHideReminder) {
            enableAfterDelay(weekOption, waitOption);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int feature = getFeatureResId();
        // The hide prompt appears only for the hide-reminder intro feature, and only when
        // isEligible() returns true.
        boolean hide_diag = feature == R.string.v9778_hide_reminder_intro && isEligible();
        showHideReminder = hide_diag;
        if (hide_diag) {
            // Inflated with no parent because the dialog's setView supplies the container.
            View promptView = LayoutInflater.from(context).inflate(R.layout.hide7, null);
            weekOption = promptView.findViewById(R.id.week);
            waitOption = promptView.findViewById(R.id.wait);
            weekOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideForWeek(weekOption, reminderDialog);
                }
            });
            // show() returns the dialog, so reminderDialog is set before any click can reach the
            // listeners that use it.
            reminderDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.v9778_hide_reminder).setView(promptView)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back key or an outside tap ends the activity along with the prompt.
                            finish();
                        }
                    })
                    .show();

            // Shared by the premium and nav_premium views; the dialog is dismissed before finish()
            // so its window is not left on a finishing activity.
            View.OnClickListener proClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reminderDialog.dismiss();
                    finish();
                    startActivity(new Intent(context, WelcomeActivity.class).putExtra("go", R.id.card_premium));
                }
            };
            promptView.findViewById(R.id.premium).setOnClickListener(proClick);
            promptView.findViewById(R.id.nav_premium).setOnClickListener(proClick);
        } else {
            // Holo light dialog theme without an action bar, applied only to this fallback dialog.
            ContextThemeWrapper ctx = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // The feature id is used directly in getString, so the extra must name a real string
            // resource or this throws; its text and pro_benefits fill the two format slots of
            // get_pro_because.
            final AlertDialog dialog =
                    builder.setTitle(R.string.action_go_pro)
                            .setMessage(String.format(Locale.US, context.getResources().getString(R.string.get_pro_because),
                                    context.getResources().getString(feature), context.getResources().getString(R.string.pro_benefits)))
                            .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setPositiveButton(showHideReminder ? getString(R.string.v9778_hide_forever, getString(R.string.premium_version)) : getString(R.string.premium_version), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    startActivity(new Intent(context, WelcomeActivity.class).putExtra("go", R.id.card_premium));
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .setIcon(R.drawable.crown)
                            .create();

            // Dialog buttons are only available once the dialog is shown, so the positive button
            // is fitted in onShow.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    WidgetBubbleUtils.fitButtonRow(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero animation ids turn off the transition animation when the activity is left.
        overridePendingTransition( 0, 0 );
    }

    @Override 
    protected boolean isEligible() {
        // Eligible only while bit 0 of flags is clear: flags 4 gives true, flags 5 gives false.
        return (flags & 1) == 0;
    }
}
