/*
 * A RecyclerView adapter that draws ShortcutItem rows and lets the user toggle selection or open a
 * target's editor. The constructor resolves the type-line format strings and target names once
 * from the WidgetBubbleUtils id arrays. onBindViewHolder fills each row and stores its position in
 * the row tag. The row click listener reads that tag to flip the item's selected flag, restyle the
 * row in place and run the selection callback. The config button reads its parent's tag to choose
 * which screen to launch. The items list is held by reference, so selection changes made here are
 * visible through the caller's list.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.ListContactsActivity;
import dyna.logix.bookmarkbubbles.util.FolderDialog;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutHolder> {
    private final Context context;
    /**
     * Format strings indexed by item.category; each one receives a name from countLabels through
     * String.format.
     */
    String[] typeLabels = new String[WidgetBubbleUtils.typeLabelIds.length];
    /**
     * Names indexed by item.targetType, which ShortcutItem sets to 0, 1 or 2.
     */
    String[] countLabels = new String[WidgetBubbleUtils.typeNameIds.length];
    private List<ShortcutItem> items;
    private Runnable selectionCallback;
    private int accentColor;

    /**
     * When true, the config button is shown on every row.
     */
    boolean primaryMode = false;

    protected String tag = getClass().getSimpleName();

    public ShortcutAdapter(Context context, boolean primaryMode, List<ShortcutItem> items, Runnable cb) {
        this.items = items;
        this.primaryMode = primaryMode;
        this.context = context;
        selectionCallback = cb;
        for (int n = 0; n < typeLabels.length; n++) {
            typeLabels[n] = context.getString(WidgetBubbleUtils.typeLabelIds[n]);
        }
        for (int n = 0; n < countLabels.length; n++) {
            countLabels[n] = context.getString(WidgetBubbleUtils.typeNameIds[n]);
        }
        accentColor = context.getResources().getColor(R.color.accentColorBright);
    }

    @NonNull
    @Override
    public ShortcutHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_list_row, parent, false);
        // One shared listener instance serves all rows; each click finds its item through the row
        // tag instead of capturing a holder.
        v.setOnClickListener(rowClickListener);
        v.findViewById(R.id.config).setOnClickListener(configClickListener);
        return new ShortcutHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull ShortcutHolder holder, int position) {
        ShortcutItem item = items.get(position);
        // For example, category 1 with targetType 2 formats typeLabels[1] with countLabels[2],
        // then capitalizes the result.
        holder.typeText.setText(WidgetBubbleUtils.capitalize(String.format(typeLabels[item.category], countLabels[item.targetType])));
        holder.nameText.setText(item.label);
        holder.selectIcon.setAlpha(item.selected ? 1 : 0);
        holder.iconImage.setAlpha(item.selected ? .3f : 1);

        holder.rowView.setBackgroundResource(item.selected ? R.drawable.ripple_gray : R.drawable.ripple);
        // Icons are stored three per category, so category 2 with targetType 1 selects index 7.
        holder.iconImage.setImageResource(WidgetBubbleUtils.typeIconIds[item.category * 3 + item.targetType]);
        // Categories 1 and 3 are tinted with the accent color. Other categories have the tint
        // cleared, because a recycled holder keeps its earlier filter.
        if (item.category == 3 || item.category == 1) {
            holder.iconImage.setColorFilter(accentColor);
        } else {
            holder.iconImage.clearColorFilter();
        }

        // Each of the four count blocks hides its text when the count is zero and fades its icon
        // to 15% alpha.
        holder.appsText.setText("" + item.appsCount);
        holder.appsText.setVisibility(item.appsCount == 0 ? View.GONE : View.VISIBLE);
        holder.appsImage.setAlpha(item.appsCount == 0 ? .15f : 1);

        holder.contactsText.setText("" + item.contactsCount);
        holder.contactsText.setVisibility(item.contactsCount == 0 ? View.GONE : View.VISIBLE);
        holder.contactsImage.setAlpha(item.contactsCount == 0 ? .15f : 1);

        holder.bookmarkText.setText("" + item.bookmarkCount);
        holder.bookmarkText.setVisibility(item.bookmarkCount == 0 ? View.GONE : View.VISIBLE);
        holder.bookmarkImage.setAlpha(item.bookmarkCount == 0 ? .15f : 1);

        holder.taskerText.setText("" + item.taskerCount);
        holder.taskerText.setVisibility(item.taskerCount == 0 ? View.GONE : View.VISIBLE);
        holder.taskerImage.setAlpha(item.taskerCount == 0 ? .15f : 1);
        // Only category 0 with targetType 1 or 2 gets the plus icon, and such a row hides the
        // button when all four counts are zero, unless primaryMode is on.
        holder.configImage.setImageResource(item.targetType == 0 || item.category != 0 ? R.drawable.ic_open : R.drawable.ic_circle_plus);
        holder.configImage.setVisibility(primaryMode || item.targetType == 0 || item.category != 0 || (item.appsCount + item.contactsCount + item.bookmarkCount + item.taskerCount != 0) ? View.VISIBLE : View.GONE);
        // The position is rewritten on every bind because recycled rows move; both click listeners
        // read it back.
        holder.rowView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int position = (int) view.getTag();
                // Guards against a tag from an earlier bind after the list has shrunk.
                if (position >= items.size()) return;
                ShortcutItem item = items.get(position);
                item.selected = !item.selected;
                // Restyles the row directly with the same values onBindViewHolder would set,
                // without notifying the adapter.
                view.findViewById(R.id.icon).setAlpha(item.selected ? .3f : 1);
                view.findViewById(R.id.select).setAlpha(item.selected ? 1 : 0);
                view.setBackgroundResource(item.selected ? R.drawable.ripple_gray : R.drawable.ripple);
                // Runs after the flag has flipped, so the callback sees the new selection; a null
                // callback throws and is caught below.
                selectionCallback.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    final View.OnClickListener configClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the tag of the config view's direct parent, so that parent must be the tagged
            // row. This cast sits outside the try block.
            final int pos = (int) ((View) v.getParent()).getTag();
            try {
                ShortcutItem item = items.get(pos);
                // Category 0 with targetType 1 opens ListAppsActivity and with targetType 2 opens
                // ListContactsActivity; everything else opens FolderDialog. The widget extra is
                // 99999 for type 0, targetId for type 1 and -targetId for type 2, so a type 2
                // target with id 5 sends -5, restoring the sign ShortcutItem removed.
                context.startActivity(new Intent(context, item.category == 0 && item.targetType != 0 ? (item.targetType == 1 ? ListAppsActivity.class : ListContactsActivity.class) : FolderDialog.class).putExtra("widget", item.targetType == 0 ? 99999 : (item.targetType == 1 ? item.targetId : -item.targetId)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Caches the row's child views once, so binding needs no lookups.
     */
    public class ShortcutHolder extends RecyclerView.ViewHolder {
        public TextView typeText, nameText, appsText,bookmarkText,contactsText,taskerText;
        public ImageView selectIcon, iconImage, appsImage,bookmarkImage,contactsImage,taskerImage, configImage;
        public View rowView;
        public ShortcutHolder(View v) {
            super(v);
            typeText = (TextView) v.findViewById(R.id.type);
            nameText = (TextView) v.findViewById(R.id.name);
            appsText = (TextView) v.findViewById(R.id.apps_text);
            bookmarkText = (TextView) v.findViewById(R.id.bookmark_text);
            contactsText = (TextView) v.findViewById(R.id.contacts_text);
            taskerText = (TextView) v.findViewById(R.id.tasker_text);
            selectIcon = (ImageView) v.findViewById(R.id.select);
            iconImage = (ImageView) v.findViewById(R.id.icon);
            appsImage = (ImageView) v.findViewById(R.id.apps_img);
            bookmarkImage = (ImageView) v.findViewById(R.id.bookmark_img);
            contactsImage = (ImageView) v.findViewById(R.id.contacts_img);
            taskerImage = (ImageView) v.findViewById(R.id.tasker_img);
            rowView = v;
            configImage = (ImageView) v.findViewById(R.id.config);
        }
    }

}
