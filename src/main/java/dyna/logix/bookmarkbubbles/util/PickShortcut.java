/*
 * Activity that lists every app activity answering the create-shortcut action, runs the one the
 * user picks, and returns its result to the caller. The returned result carries the launch intent
 * packed as a Base64 string and an icon bitmap where one can be found. onCreate builds the list
 * and a centered progress bar, then LoadShortcutsTask queries the package manager off the main
 * thread, refreshes the adapter and removes the spinner. A row click starts the chosen activity
 * for request 713, and onActivityResult converts what comes back, falling back to pinned-shortcut
 * data on Android 8 and later.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.shared.BitmapUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.List;

import androidx.core.content.res.ResourcesCompat;

public class PickShortcut extends AppCompatActivity {
    /**
     * Set by LoadShortcutsTask in the background and null before that. The adapter shows no rows
     * until activities is set, and onActivityResult is reached only after a row click.
     */
    public PackageManager packageManager;
    protected app.cloud.PrefsWrapper prefs;
    /**
     * Resolved create-shortcut activities, null until the load task finishes; row positions index
     * straight into this list.
     */
    private List<ResolveInfo> activities=null;
    private ShortcutAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Icon of the activity last clicked, used only when the returned extras carry no icon bitmap.
     */
    private Drawable pendingIcon;

    private class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder> {

        @Override
        public ShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShortcutViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shortcut_list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(ShortcutViewHolder p, int i) {
            try {
                p.appLabel
                        .setText(packageManager.getApplicationLabel
                                (
                                        packageManager.getApplicationInfo
                                                (
                                                        activities.get(i).activityInfo.packageName,
                                                        0
                                                )
                                )
                        );
            }
            catch    (PackageManager.NameNotFoundException e)   {
                p.appLabel.setText(null);
            }

            p.activityLabel.setText(activities.get(i).activityInfo.loadLabel(packageManager));
            p.iconView.setImageDrawable(activities.get(i).activityInfo.loadIcon(packageManager));
            ViewGroup localGroup = (ViewGroup) p.appLabel.getParent();
            localGroup.setTag(i);
            localGroup.setOnClickListener(clickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    int which = (int) v.getTag();

                    // Both package and component are set from the chosen entry, so only that
                    // activity receives the create-shortcut request.
                    Intent launchIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    launchIntent.setPackage
                            (activities.get(which).activityInfo.packageName);
                    launchIntent.setComponent
                            (new ComponentName
                                    (activities.get(which).activityInfo.packageName,
                                            activities.get(which).activityInfo.name));
                    pendingIcon = activities.get(which).activityInfo.loadIcon(packageManager);
                    try {
                        // onActivityResult handles only request code 713. A failed launch is only
                        // logged, and the list stays open.
                        startActivityForResult(launchIntent, 713);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        };


        @Override
        public int getItemCount() {
            return activities == null ? 0 : activities.size();
        }

        public class ShortcutViewHolder extends RecyclerView.ViewHolder {
            TextView appLabel;
            TextView activityLabel;
            ImageView iconView;

            public ShortcutViewHolder(View itemView) {
                super(itemView);
                appLabel = (TextView) itemView.findViewById(R.id.app);
                activityLabel = (TextView) itemView.findViewById(R.id.act);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
            }
        }
    }

    /**
     * Handles only request 713 with RESULT_OK; anything else goes straight to super and the list
     * stays open. A successful pass rewrites the returned intent in place and hands it back as
     * this activity's result. Any exception shows open_error with its message and also leaves the
     * list open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent shortcutInfo) {
            if (requestCode == 713) {
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        // The shortcut activity may put its launch intent in
                        // EXTRA_SHORTCUT_INTENT. If that extra is absent, the result is read as a
                        // pin-item request.
                        Intent actualShortcut
                                = shortcutInfo.getParcelableExtra
                                (Intent.EXTRA_SHORTCUT_INTENT);
                        if (actualShortcut == null) {
                            LauncherApps.PinItemRequest pinRequest
                                    = shortcutInfo.getParcelableExtra
                                    (LauncherApps.EXTRA_PIN_ITEM_REQUEST);
                            // ShortcutInfo is used only from API 26. Below that, a missing
                            // EXTRA_SHORTCUT_INTENT ends the pick with an error toast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Android8: API LauncherApps.requestPinShortcut(ShortcutInfo, callback)
                                ShortcutInfo info = pinRequest.getShortcutInfo();

                                if (info != null) {

                                    actualShortcut = info.getIntent();
                                    if (actualShortcut == null) {
                                        try {
                                            // Fallbacks in order: the single intent, the first of
                                            // the intent array, then an explicit intent built from
                                            // package, activity and a copy of the extras. When
                                            // getIntents yields no intent and no activity or
                                            // package is known, the pick is abandoned.
                                            Intent[] infoIntents = info.getIntents();
                                            if (infoIntents != null && infoIntents.length > 0) {
                                                actualShortcut = infoIntents[0];
                                            }
                                            else {
                                                // Thrown so that the catch below takes over and
                                                // builds an explicit intent from the package and
                                                // activity.
                                                throw new IllegalStateException("Shortcut has no intents");
                                            }
                                        }
                                        catch (Exception e) {
                                            if (info.getActivity() != null && info.getPackage() != null) {
                                                actualShortcut = new Intent();
                                                actualShortcut.setPackage(info.getPackage());
                                                actualShortcut.setClassName(info.getPackage(), info.getActivity().getClassName());
                                                if (info.getExtras() != null) {
                                                    actualShortcut.putExtras(new Bundle(info.getExtras()));
                                                }

                                            }
                                            else {
                                                    Toast.makeText
                                                            (this,
                                                                    "Shortcut did not provide a launch intent",
                                                                    Toast.LENGTH_SHORT)
                                                            .show();
                                                    e.printStackTrace();
                                                return;
                                            }
                                        }
                                    }

                                    // The pin path supplies the short label as EXTRA_SHORTCUT_NAME
                                    // for the caller.
                                    shortcutInfo.putExtra
                                            (Intent.EXTRA_SHORTCUT_NAME,
                                                    info.getShortLabel().toString());

                                }
                            }    else    {
                                Toast.makeText
                                        (this, R.string.open_error,
                                                Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        }

                        // The launch intent is flattened to Parcel bytes and stored under intent64
                        // as URL-safe Base64 without padding or line breaks. It replaces
                        // EXTRA_SHORTCUT_INTENT, so the caller receives it as a plain string
                        // extra.
                        android.os.Parcel parcel = android.os.Parcel.obtain();
                        actualShortcut.writeToParcel(parcel, 0);
                        byte[] data = parcel.marshall();
                        parcel.recycle();

                        shortcutInfo.removeExtra(Intent.EXTRA_SHORTCUT_INTENT);
                        shortcutInfo.putExtra("intent64", Base64.encodeToString
                                (data, Base64.URL_SAFE | Base64.NO_WRAP
                                        | Base64.NO_PADDING));

                        // Icon order: an existing EXTRA_SHORTCUT_ICON bitmap wins, then an icon
                        // resource from another package, then the clicked activity's own icon.
                        if (shortcutInfo.getParcelableExtra
                                (Intent.EXTRA_SHORTCUT_ICON) == null) {
                            try {
                                Intent.ShortcutIconResource iconResource
                                        = shortcutInfo.getParcelableExtra
                                        (Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                                if (iconResource != null) {
                                    Resources remoteResources = packageManager.getResourcesForApplication
                                            (iconResource.packageName);
                                    // With a null type and package, getIdentifier needs the full
                                    // package:type/name form in resourceName. A result of 0 means
                                    // the resource was not found, and it is skipped.
                                    int remoteId = remoteResources.getIdentifier
                                            (iconResource.resourceName, null, null);

                                    if (remoteId != 0) {
                                        Bitmap bitmap = BitmapFactory.decodeResource
                                                (remoteResources, remoteId);
                                        // decodeResource returns null for resources that are not
                                        // bitmap images, such as XML drawables. In that case the
                                        // drawable is loaded and rendered to a bitmap instead.
                                        if (bitmap == null) {
                                            Drawable drawable = ResourcesCompat.getDrawable
                                                    (remoteResources, remoteId, null);
                                            bitmap = BitmapUtils.toBitmap(drawable);
                                        }
                                        shortcutInfo.putExtra
                                                (Intent.EXTRA_SHORTCUT_ICON, bitmap);
                                    }

                                }
                            } catch (Exception e) {
                                // A failed icon lookup is only logged, and the fallback to
                                // pendingIcon below still applies.
                                e.printStackTrace();
                            }
                        }

                        Object bitmapIcon = shortcutInfo.getParcelableExtra
                                (Intent.EXTRA_SHORTCUT_ICON);
                        if (bitmapIcon == null && pendingIcon!= null) {
                            Bitmap bitmap = BitmapUtils.toBitmap(pendingIcon);
                            shortcutInfo.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                        }


                        // The caller gets back the same intent it was handed, now carrying
                        // intent64 and, where one was found, an icon bitmap.
                        setResult(Activity.RESULT_OK, shortcutInfo);
                        finish();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText
                                (this, getString(R.string.open_error) + " "
                                                + e.getMessage(),
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        super.onActivityResult(requestCode, resultCode, shortcutInfo);
    }

    /**
     * Builds the screen in code: a full-size vertical list with dividers, then a centered progress
     * bar added over it. The load task runs on the serial executor chosen from prefs, so it queues
     * behind other work already submitted there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = app.cloud.PrefsWrapper.defaultPrefs(this);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        LinearLayoutManager manager=new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(this.adapter = new ShortcutAdapter());

        this.addContentView(recyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        progressBar = new ProgressBar(this);
        this.addContentView(progressBar, p);

        new LoadShortcutsTask().executeOnExecutor(WidgetBubbleUtils.getSerialExecutor(prefs));
    }

    /**
     * doInBackground writes packageManager and activities directly on the activity. onPostExecute
     * runs on the main thread, and the rows appear once notifyDataSetChanged is called.
     */
    private class LoadShortcutsTask extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object[] params) {
            PickShortcut.this.packageManager = PickShortcut.this.getPackageManager();

            Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            PickShortcut.this.activities =
                    PickShortcut.this.packageManager.queryIntentActivities(mainIntent, 0);
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            adapter.notifyDataSetChanged();
            ((ViewGroup)progressBar.getParent()).removeView(progressBar);
        }
    }

}
