/*
 * Loads a third-party icon pack's resources through PackageManager and uses its appfilter and
 * drawable XML in one of three ways: to list every themed drawable for browsing, to match one
 * activity to its themed drawable, or only to read the pack's iconmask, iconback, iconupon and
 * scale settings. loadResources resets the shared pack state (resources, image-name lists, scale)
 * and drives loadIconsFromXml, which parses a compiled XML resource or falls back to an asset
 * file. loadIcon then builds the displayed icon. It uses a themed drawable when one matches;
 * otherwise it takes the app's own icon or an iconSource drawable, optionally shades it, and
 * composes it with a mask, background and overlay drawn through the composite_icon layout into a
 * bitmap. showIconPicker lets the user choose a background index and a tint option, stored in
 * selectedIndex and tintColor, which later loadIcon calls read.
 */
package app.bubbles.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dyna.logix.bookmarkbubbles.shared.BitmapUtils;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import androidx.core.content.res.ResourcesCompat;
import drawables.BoxDrawableBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.cloud.PrefsWrapper;

public class IconPackHelper
{
   /**
    * Resources of the icon pack app, set by loadResources and null until that succeeds or when no
    * pack is chosen; every drawable lookup by name pairs it with packageName.
    */
   Resources resources;

   private String logTag = getClass().getSimpleName();
   private String iconSource;
   /**
    * Parallel to drawableNames in browse mode: each entry is a pack drawable id, and when an
    * iconSource is set, index 0 holds the placeholder -1 that setIconAt renders from iconSource
    * instead.
    */
   public LinkedList<Integer> drawableIds = null;
   /**
    * Holds the item's component string when it has one, otherwise its drawable name; only filled
    * while useNames is true.
    */
   public LinkedList<String> drawableNames = null;
   /**
    * Drawable names read from the pack's iconmask, iconback and iconupon tags; replaced on every
    * loadResources, and pickRandomIndex removes names from them that do not resolve.
    */
   public List<String> maskIcons;
   public List<String> backIcons;
   public List<String> upIcons;
   public boolean hasMore = true;
   boolean useNames=true;
   public String filterText =null;
   private Pattern includePattern;
   private Pattern excludePattern;
   /**
    * Counts down once per collected drawable; when it is already below 1 at a collection, hasMore
    * turns false, but collecting carries on. Example: a limit of 2 clears hasMore on the third
    * drawable.
    */
   public int remainingLimit;
   /**
    * Package last loaded by loadResources; reloadIfChanged compares packageName against it.
    */
   String lastPackage = null;
   /**
    * Picker view id of the chosen background, -1 for none; loadIcon uses it as a shared index into
    * the mask, back and overlay lists wherever each list is long enough.
    */
   public int selectedIndex = -1;
   /**
    * Only the alpha byte is tested: a nonzero alpha shows the OK button and tint checkbox in the
    * picker, and an unchecked box resets the value to 1, whose alpha is zero.
    */
   public int tintColor=1;
   /**
    * Shader parsed from the pack's shader XML; shaderLoaded marks that a load was tried, so the
    * first lookup runs once per helper.
    */
   private IconShader.Data shaderCache = null;
   private boolean shaderLoaded = false;
   /**
    * Density state swapped by loadIcon: savedConfig and savedMetrics restore the source app's
    * resources at the end of the same call, while savedConfigCopy, savedDisplayMetrics and the two
    * saved density fields are only undone by restoreDisplayMetrics.
    */
   Configuration savedConfig=null;
   Configuration savedConfigCopy=null;
   DisplayMetrics savedMetrics=null;
   DisplayMetrics savedDisplayMetrics=null;
   int savedDensityDpi = 0;
   float savedDensity = 0;
   /**
    * Resources of the app whose own icon is loaded at raised density; non-null only inside
    * loadIcon between the override and its restore.
    */
   Resources packResources = null;

   /**
    * Task polled for cancellation during parsing and notified of progress while a filtered browse
    * collects drawables.
    */
   BubbleEditor.IconGridAdapter.IconLoadTask progressListener = null;
   /**
    * Integer.MAX_VALUE-98 is a sentinel index that makes the other constructor take its package
    * from IconPackLoader.selectedPackage instead of preferences.
    */
   public IconPackHelper(Context context) {
      this(context, Integer.MAX_VALUE-98);
   }
   int packIndex;
   Context context;
   PrefsWrapper prefs;

   public String getPackageName() {
      return packageName;
   }

   /**
    * Reads the image names of one iconmask, iconback or iconupon tag from the attributes "img",
    * "img0", "img1" and so on. Missing names are skipped only until the first hit; after that, the
    * first gap ends the list. Example: for a tag with img1 and img2, it tries img and img0 (both
    * missing), adds img1 and img2, then stops at the missing img3.
    */
   private List<String> readImageNames(XmlPullParser parser) {
      LinkedList<String> s = new LinkedList<>();
      int i = -1;
      String value;
      do
      {
         value = parser.getAttributeValue(null, "img" + (i < 0 ? "" : i));
         if (value == null) {
            // The skip budget grows with the tag's attribute count, so a tag with no img
            // attributes ends after a few tries with an empty list.
            if (s.isEmpty() && i <= parser.getAttributeCount() + 5) {
               ++i;
               continue;
            }
            break;
         } else {
            s.add(value);
         }
         ++i;
      } while (true);
      return s;
   }
   public PackageManager packageManager;
   private String packageName;

   /**
    * The package comes from IconPackLoader.selectedPackage for the sentinel index, otherwise from
    * the "pack<index>" preference when it exists, else from "pack_def"; it stays null when neither
    * is set.
    */
   public IconPackHelper(Context context, int index) {
      this.context = context;
      packIndex = index;
      prefs = PrefsWrapper.defaultPrefs(context);
      packageManager = this.context.getPackageManager();
      maskIcons = new LinkedList<String>();
      backIcons = new LinkedList<String>();
      upIcons = new LinkedList<String>();
      if(packIndex==Integer.MAX_VALUE-98)
            packageName=IconPackLoader.selectedPackage;
         else
         if (prefs.contains("pack" + packIndex))
         packageName = prefs.getString("pack" + packIndex, null);
      else
         packageName = prefs.getString("pack_def", null);
   }
   /**
    * Set from the pack's scale tag and reset to 1 by loadResources; loadIcon multiplies the
    * background height by it to size the foreground.
    */
   float iconScale=1;
   /**
    * Parses one pack XML file (appfilter or drawable) in three modes. With info null, every
    * drawable is collected into drawableIds. With an info whose activity name and package are both
    * null, only the image-list and scale tags are read and 1 is returned. Otherwise, items are
    * matched to the activity and the exact drawable id is returned, or failing that the last
    * drawable seen for the same package, or 0. Items are skipped once retId is set, but later
    * image tags are still read.
    */
   private int loadIconsFromXml(ResolveInfo info, XmlResourceParser  xpp, String filename) {
      int retId = 0;
      int defKey = 0;
      // A compiled XML resource is preferred. Without one, the file is read from the pack's
      // assets, first at the top level and then under icons/res/xml; if neither opens, nothing is
      // parsed and 0 is returned.
      int id = resources.getIdentifier(filename, "xml", packageName);
      XmlPullParser parser = xpp;
      InputStream assetStream = null;
      if(id==0)
      {
         try {
            InputStream xmlData;
            try{
               xmlData = resources.getAssets().open(filename + ".xml");
            }
            catch (IOException e)
            {
               xmlData = resources.getAssets().open("icons/res/xml/"+ filename + ".xml");
            }
            assetStream = xmlData;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp2 = factory.newPullParser();
            xpp2.setInput(xmlData, "utf-8");
            parser = xpp2;
         }
         catch(Exception e)
         {
            e.printStackTrace();
            return 0;
         }
      }
      else
      {
         // Storing the resource parser in xpp lets the end of parsing close it; an asset parser is
         // not an XmlResourceParser, so its stream is closed separately.
         xpp = resources.getXml(id);
         parser = xpp;
      }
      // Time of the last progress notification during a filtered browse.
      long idsFldTs = System.currentTimeMillis();
      boolean all = info!=null && info.activityInfo.name==null && info.activityInfo.packageName==null;
      if(all)
         retId = 1; // a non-zero id ends the item matching, only the image tags are read
      String []splitPackage = null;
      // Used when the activity name is null and the package string carries "package:activity"; the
      // split limit of 2 keeps any further colons in the activity part.
      if(info!=null && info.activityInfo.packageName!=null)
      splitPackage = info.activityInfo.packageName.split(":",2);
      try {
         // Cancelling the listener stops parsing early; whatever was collected so far is kept.
         while (parser.getEventType() != XmlPullParser.END_DOCUMENT && ((progressListener == null || !progressListener.isCancelled()))) {
            if(parser.getEventType()==XmlPullParser.START_TAG)
            {
               if (parser.getName().equalsIgnoreCase("item")&&retId==0)
               {
                  String component = parser.getAttributeValue(null, "component");
                  String drawable = parser.getAttributeValue(null, "drawable");
                  if (drawable != null) {
                     // Browse mode skips missing drawables and ids already listed, so an image
                     // named by both appfilter and drawable entries appears once.
                     if(info==null) {
                        id = resources.getIdentifier(drawable, "drawable", packageName);
                        if (id != 0&&!drawableIds.contains(id)){
                           // With a filter, a drawable whose own name contains the filter text is
                           // kept; otherwise it is kept only if its component matches
                           // includePattern, and an item without a component is dropped. Example:
                           // filter "clock" keeps drawable "clock_alt", and keeps "ic_time" only
                           // when its component contains "clock".
                           if(filterText!=null && excludePattern!=null && excludePattern.matcher(drawable)!=null &&
                              !excludePattern.matcher(drawable).matches())
                           {
                              if(component!=null) {
                                 if(includePattern!=null && !includePattern.matcher(component).matches())
                                 {
                                    // Each skipping branch must advance the parser itself, since
                                    // continue bypasses the next() at the end of the loop.
                                    parser.next();
                                    continue;
                                 }
                              }
                              else
                              {
                                 parser.next();
                                 continue;
                              }
                           }
                           drawableIds.add(id);
                           if(useNames)
                              drawableNames.add(component!=null ? component : drawable);
                           if (remainingLimit-- < 1)
                              hasMore = false;
                           if (filterText!= null && progressListener != null) {
                              long now = System.currentTimeMillis();
                              // Progress is reported at most every 100 ms per collected id,
                              // clamped to between 2 and 9 seconds; with 50 ids that is every 5
                              // seconds.
                              if (now - idsFldTs > Math.min(9000, Math.max(2000,drawableIds.size()*100))) {
                                 idsFldTs = now;
                                 progressListener.notifyProgress();
                              }
                           }
                        }
                     }
                     else if (component != null) {
                        // With an activity name, any drawable for an item in the same package
                        // becomes the fallback defKey, and only a component ending in "/<name>}"
                        // is an exact match.
                        if(info.activityInfo!=null) {
                           if (info.activityInfo.name != null&&component.startsWith("ComponentInfo{" + info.activityInfo.packageName + "/")) {
                              defKey = resources.getIdentifier(drawable, "drawable", packageName);
                              if(component.endsWith("/"+ info.activityInfo.name + "}"))
                                 retId = defKey;
                           } else if (info.activityInfo.name == null && component.startsWith("ComponentInfo{"+splitPackage[0]+"/")) {
                              // package name given as "package:activity"
                              defKey = resources.getIdentifier(drawable, "drawable", packageName);
                              // Example: "com.a:.Main" splits to "com.a" and ".Main", so
                              // "ComponentInfo{com.a/com.a.Main}" matches by prefix and suffix;
                              // without an activity part, only the fallback is set.
                              if(splitPackage.length>1 && component.endsWith(splitPackage[1] + "}"))
                                 retId = defKey;
                           }
                        }
                     }
                     else {
                        // Items without a component are matched by drawable name against the
                        // package. A name starting with the package minus its last character gives
                        // the fallback, and only an equal name is an exact match.
                        if (info.activityInfo.packageName != null && info.activityInfo.packageName.length() > 1 && drawable.startsWith(info.activityInfo.packageName.substring(0, info.activityInfo.packageName.length() - 1))) {
                           defKey = resources.getIdentifier(drawable, "drawable", packageName);
                           if (drawable.equals(info.activityInfo.packageName)) {
                              retId = defKey;
                           }
                        }
                     }
                  }
               }
               else if (parser.getName().equalsIgnoreCase("iconmask"))
                  maskIcons = readImageNames(parser);
               else if (parser.getName().equalsIgnoreCase("iconupon"))
                  upIcons = readImageNames(parser);
               else if (parser.getName().equalsIgnoreCase("iconback"))
                  backIcons = readImageNames(parser);
               else
               if (parser.getName().equalsIgnoreCase("scale")){
                  try {
                     iconScale = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                  }
                  catch(NumberFormatException e)
                  {
                     //ignore format errors
                  }
               }
            }
            parser.next();
         }
         if(xpp != null)
            xpp.close();
      }
      catch (IOException e) {e.printStackTrace();}
      catch (XmlPullParserException e) {e.printStackTrace();}
      if(assetStream != null)
         try { assetStream.close(); } catch (IOException e) {e.printStackTrace();}
      // Falls back to a drawable from the same package when no exact component matched, such as
      // for an activity the pack does not list.
      if(retId ==0)
         retId = defKey;
      return retId;
   }

   /**
    * Reloads only the pack's image lists and scale after packageName changed. An empty
    * ActivityInfo has a null name and package, which selects the image-only mode of
    * loadIconsFromXml and leaves drawableIds alone.
    */
   public void reloadIfChanged() {
      if(packageName !=null && !packageName.equals(lastPackage)) {
         ResolveInfo info = new ResolveInfo();
         info.activityInfo = new ActivityInfo();
         loadResources(info);
      }
   }

   /**
    * Resets pack state and returns the themed drawable id matched for info. It returns 0 when
    * nothing matches or the package is unset or not installed. In browse mode (info null), it
    * refills drawableIds and returns 0, since browsing never matches an item.
    */
   int loadResources(ResolveInfo info) {
      resources = null;
      if(info == null) {
         drawableIds= new LinkedList<Integer>();
         if(useNames)
            drawableNames= new LinkedList<String>();
         if(iconSource!=null)
         {
            // The placeholder takes index 0 so the pack's drawables follow it; hasMore is cleared
            // here.
            drawableIds.add(-1);
            if(useNames)
               drawableNames.add(null);
            hasMore = false;
         }
      }
      if(packageName ==null) {
         return 0;
      }
      // Recorded before fetching resources, so a package that is not installed is not retried by
      // reloadIfChanged until packageName changes.
      lastPackage = packageName;
      maskIcons = new LinkedList<String>();
      backIcons = new LinkedList<String>();
      upIcons = new LinkedList<String>();
      iconScale=1;
      try {
         resources = packageManager.getResourcesForApplication(packageName);
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         return 0;
      }
      int retId = 0;
      if(info!=null) {
         retId = loadIconsFromXml(info,null,"appfilter");
         // The drawable file is only tried for a real package; the image-only mode passes a null
         // package and reads appfilter alone.
         if(retId==0 && info!=null && info.activityInfo!=null && info.activityInfo.packageName!=null)
            retId = loadIconsFromXml(info, null, "drawable");
      }
      else {
         // Browsing appends both files into the same list, appfilter entries first.
         loadIconsFromXml(null, null, "appfilter");
         retId = loadIconsFromXml(null, null, "drawable");
      }
      return retId;
   }

   /**
    * Prepares a browse of the current pack: reads the pack preference, builds the filter patterns,
    * sets the collection limit and listener, then fills drawableIds through loadResources(null);
    * hasMore ends false.
    */
   public void configure(int bubbleId, final String filter, BubbleEditor.IconGridAdapter.IconLoadTask progressListener, String iconSource) {
      // Unlike the constructor, this ignores the sentinel index and always reads the preferences.
      packageName = prefs.getString("pack" + packIndex, prefs.getString("pack_def", null));
      filterText = filter;
      if(filter!=null) {
         // escape every regex character but "|", which joins the words of a generated search
         String safeFilterText = filter.replaceAll("[\\\\^$.?*+()\\[\\]{}]", "\\\\$0");
         try {
            // CASE_INSENSITIVE lets the lowercase "componentinfo" match "ComponentInfo{".
            includePattern = Pattern.compile("componentinfo.*(" + safeFilterText + ").*", Pattern.CASE_INSENSITIVE);
         } catch (PatternSyntaxException e) {
            e.printStackTrace();
         }
         try {
            // Matches drawable names that contain the filter text anywhere; a filter that still
            // fails to compile leaves the pattern as it was and prints the error.
            excludePattern = Pattern.compile(".*(" + safeFilterText + ").*", Pattern.CASE_INSENSITIVE);
         } catch (PatternSyntaxException e) {
            e.printStackTrace();
         }
      }
      this.iconSource = iconSource;
      // Longer filters lower the limit: bubbleId 1000 with filter "abc" gives 1000/11 = 90, and no
      // filter gives 1000.
      remainingLimit = bubbleId/(filterText ==null?1:(3* filterText.length()+2));
      this.progressListener = progressListener;
      loadResources(null);
      hasMore = false;
   }

   /**
    * Returns the longest of the back, mask and overlay lists; ties keep the earlier one in that
    * order, so equal back and mask lists return backs.
    */
   public List<String> getLargestIconList()
   {
      int cnt = backIcons.size();
      List<String> toUse = backIcons;
      if(maskIcons.size()>cnt)
      {
         toUse = maskIcons;
         cnt = maskIcons.size();
      }
      if(upIcons.size()>cnt)
         toUse = upIcons;
      return toUse;
   }

   /**
    * Below LOLLIPOP_MR1 the theme-less two-argument call is used; newer releases go through
    * ResourcesCompat with a null theme.
    */
   Drawable getDrawableById(int id)
   {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
         return resources.getDrawable(id);
      else
         return ResourcesCompat.getDrawable(resources,id,null);
   }


   /**
    * Picks a random position whose name resolves in the pack, removing unresolved names from the
    * given list as it goes, so the caller's list shrinks. It returns -1 once the list is empty,
    * and the index refers to the list after removals.
    */
   public int pickRandomIndex(List<String> values) {
      int result =-1;
      boolean found = false;
      while(!found) {
         if(values.isEmpty())
            return -1;
         result = (int)(Math.random() * values.size());
         int maskId = resources.getIdentifier(values.get(result), "drawable", packageName);
         if (maskId != 0)
            found = true;
         else
            values.remove(result);
      }
      return result;
   }

   /**
    * Builds a dialog showing the pack's longest image list as a grid. With a tint alpha set,
    * clicks only select and OK confirms; otherwise a click confirms at once. In both cases,
    * tintColor is reset to 1 when the tint checkbox is unchecked, before onConfirm runs.
    */
   public void showIconPicker(final Runnable onConfirm) {
      final List<String> backs = getLargestIconList();
      final LinearLayout linLayout = new LinearLayout(context);
      linLayout.setOrientation(LinearLayout.VERTICAL);
      int spacing = context.getResources().getDimensionPixelSize(R.dimen.dialog_spacing);
      linLayout.setPadding(spacing, spacing, spacing, spacing);
      linLayout.setGravity(Gravity.CENTER);
      String pack = "";
      try {
         PackageManager pm = packageManager;
         ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
         pack = pm.getApplicationLabel(ai).toString()+" ";
      } catch (final Exception e) {
      }
      final String title = pack + context.getString(R.string.v964_options);
      final AlertDialog.Builder builder = new AlertDialog.Builder(context)
              .setTitle(title)
              .setView(linLayout)
              .setNegativeButton(android.R.string.cancel, null);
      final CheckBox checkbox = new CheckBox(context);
      if ((tintColor & 0xff000000) != 0) {
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               if (!checkbox.isChecked())
                  tintColor = 1;
               onConfirm.run();
               dialog.dismiss();
            }
         });
      }
      // The dialog is shown before its content is built; the icons and checkbox are added to
      // linLayout afterwards.
      final AlertDialog dialog = builder.show();
      Configuration configuration = context.getResources().getConfiguration();
      final boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
      if(landscape)
         dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      final View.OnClickListener iconClick;
      iconClick = new View.OnClickListener() {
         @Override
         public void onClick(final View clicked) {
            // Restores the ripple background of the previous pick; a stale id from an earlier
            // dialog finds no view, and the resulting exception is ignored.
            if (selectedIndex > -1)
               try {
                  linLayout.findViewById(selectedIndex).setBackgroundResource(R.drawable.ripple);
               } catch (final Exception e) {
               }
            clicked.setBackgroundResource(R.color.accentColor);
            selectedIndex = clicked.getId();
            // Without a tint there is no OK button, so a click confirms and closes immediately.
            if ((tintColor & 0xff000000) == 0) {
               if (!checkbox.isChecked())
                  tintColor = 1;
               onConfirm.run();
               dialog.dismiss();
            }
         }
      };

      if (backs.size() > 1) {
         int iconsPerRow = 4;
         if (landscape)
            iconsPerRow = 8;
         final int width = context.getResources().getDisplayMetrics().widthPixels;
         float iconSize = width;
         iconSize *= 2;
         // A row of icons fills two thirds of the screen width: 1080 px in portrait with 4 per row
         // gives 2160/12 = 180 px per icon.
         iconSize /= (iconsPerRow * 3);
         final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) iconSize, (int) iconSize);
         LinearLayout horizontalLayout = null;
         int count = 0;
         for (final String back : backs) {
            // A new row starts every iconsPerRow shown icons; count starts at 0, so the first icon
            // always creates a row.
            if (count % iconsPerRow == 0) {
               horizontalLayout = new LinearLayout(context);
               horizontalLayout.setGravity(Gravity.CENTER);
               horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
               linLayout.addView(horizontalLayout);
            }
            final ImageView icon = new ImageView(context);
            final int backId = resources.getIdentifier(back, "drawable", packageName);
            // Names that do not resolve get no view and do not advance count, so view ids run 0,
            // 1, 2 over the shown icons only.
            if (backId != 0) {
               icon.setImageDrawable(getDrawableById(backId));
               icon.setId(count);
               icon.setBackgroundResource(R.drawable.ripple);
               icon.setOnClickListener(iconClick);
               icon.setLayoutParams(params);

               horizontalLayout.addView(icon);
               count++;
            }
         }
      }
      else
      if ((tintColor & 0xff000000) != 0) {
         // With nothing to choose, the tint checkbox starts checked.
         checkbox.setChecked(true);
      }
      if ((tintColor & 0xff000000) != 0) {
         // Adds the tint checkbox with a swatch of tintColor, twice as wide as it is high.
         int h = context.getResources().getDimensionPixelSize(R.dimen.color_box_height2);
         Drawable drawable = new BoxDrawableBuilder().rectangle().fillColor(tintColor)
                 .strokeColor(context.getResources().getColor(R.color.black_icon))
                 .strokeWidth(context.getResources().getDimensionPixelSize(R.dimen.hollow_line)).build();
         drawable.setBounds(0, 0, h * 2, h);
         checkbox.setCompoundDrawables(null, null, drawable, null);
         checkbox.setText(R.string.v977_use_clock_background_color);
         checkbox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
         linLayout.addView(checkbox);
      }
   }

   /**
    * True for a null or empty list, or when no name resolves in the current pack.
    */
   public boolean noIconsExist(List<String> backs) {
      if(backs==null)
         return true;
      if(backs.isEmpty())
         return true;
      for (String icon : backs) {
         int id = resources.getIdentifier(icon, "drawable", packageName);
         if (id != 0)
            return false;
      }
      return true;
   }
   /**
    * Undoes the density raise that loadIcon applies to the pack's resources, putting back the
    * saved configuration copy and density values on the same metrics object; it does nothing until
    * such a raise has been recorded.
    */
   public void restoreDisplayMetrics() {
      if(resources!=null && savedConfigCopy!=null && savedDisplayMetrics!=null) {
         savedDisplayMetrics.densityDpi = savedDensityDpi;
         savedDisplayMetrics.density = savedDensity;
         resources.updateConfiguration(savedConfigCopy, savedDisplayMetrics);
      }
   }

   public boolean loadDefaultIcon(ImageView iconView) {
      // A tintColor of 0 is passed as 1, so the background layer is still drawn.
      return loadIcon(iconView,  null, tintColor==0?1:tintColor);
   }
   public boolean loadIconIndex(ImageView iconView, int tint) {
      return loadIcon(iconView, null, tint);
   }

   /**
    * Produces the displayed icon for an activity, or for iconSource when info is null. A themed
    * pack drawable is set directly and returns true. Otherwise the unthemed icon is optionally
    * shaded and, when the pack has image lists, composed into a bitmap. A tint of 0 draws neither
    * background nor overlay and shrinks the foreground to 95%; other non-null tints fill the
    * masked layer and draw the background. Returns true only for a themed match or an iconSource
    * composition.
    */
   public boolean loadIcon(ImageView iconView, ResolveInfo info, Integer tint)
   {
      // Target density for high-res loading: 480 dpi up to JELLY_BEAN_MR1 and 640 dpi on later
      // releases, with the density scale forced to 4.0.
      int densityTgt = 480;
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
         densityTgt = 640;

      int tmpId = 0;
      if(info!=null)
         tmpId = loadResources(info);
      // After loadResources with an info, lastPackage already equals packageName, so this reloads
      // only for iconSource calls whose pack changed.
      reloadIfChanged();

      if(resources!=null && info!=null) {
         // The "high_res" preference defaults to true; the pack's resources stay raised after this
         // call until restoreDisplayMetrics.
         if(prefs.getBoolean("high_res",true)) {
            try {
               Configuration configuration = resources.getConfiguration();
               savedConfigCopy = new Configuration(configuration);
               configuration.densityDpi = densityTgt;
               DisplayMetrics metrics = resources.getDisplayMetrics();
               savedDisplayMetrics = metrics;
               savedDensityDpi = metrics.densityDpi;
               savedDensity = metrics.density;
               metrics.densityDpi = densityTgt;
               metrics.density = 4.0f;
               resources.updateConfiguration(configuration, metrics);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         try {
            if (tmpId > 0)
            {
               iconView.setImageDrawable(getDrawableById(tmpId));
               return true;
            }
            else if(info.activityInfo.name!=null)
            {
               // Second try: a pack drawable named after the activity class, lowercased with dots
               // as underscores, so "com.a.MainActivity" becomes "com_a_mainactivity".
               tmpId = resources.getIdentifier(info.activityInfo.name.toLowerCase().replace(".", "_"), "drawable", packageName);
               if(tmpId!=0)
               {
                  iconView.setImageDrawable(getDrawableById(tmpId));
                  return true;
               }
            }
         } catch (Resources.NotFoundException e) {
            e.printStackTrace();
         }
      }

      Drawable tmp = null;
      float orignalDensity =0;
      int orignalDensityDpi =0;
      // Unthemed icon from the activity's own app. With high_res, its resources are raised to the
      // target density for this fetch and restored below; any failure falls back to
      // PackageManager's default icon loading.
      if(info!=null && info.activityInfo.name!=null) {
         if(prefs.getBoolean("high_res",true)) {
            try {
               packResources = packageManager.getResourcesForApplication(info.activityInfo.packageName);

               Configuration configuration = packResources.getConfiguration();
               savedConfig = new Configuration(configuration);
               configuration.densityDpi = densityTgt;
               DisplayMetrics metrics = packResources.getDisplayMetrics();
               savedMetrics = metrics;
               orignalDensityDpi = metrics.densityDpi;
               orignalDensity = metrics.density;
               metrics.densityDpi = densityTgt;
               metrics.density = 4.0f;
               packResources.updateConfiguration(configuration, metrics);
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
                  tmp = packResources.getDrawable(info.activityInfo.getIconResource());
               else
                  tmp = ResourcesCompat.getDrawable(packResources, info.activityInfo.getIconResource(), null);
            } catch (Exception e) {
               e.printStackTrace();
               tmp = info.activityInfo.loadIcon(packageManager);
            }
         }
         else
            tmp = info.activityInfo.loadIcon(packageManager);
      }
      else
      {
         // no activity: the icon comes from iconSource, a content URI or a resource id
         try {
            // Only content URIs under this app's provider are opened, and "0" leaves no icon. Any
            // other value is parsed as a resource id of this app, so a non-number or a null
            // iconSource returns false.
            if (iconSource.startsWith("content://dyna.logix.bookmarkbubbles.widgets.provider/"))
            {
               InputStream iconStream = context.getContentResolver().openInputStream(Uri.parse(iconSource));
               try {
                  tmp = Drawable.createFromStream(iconStream, iconSource);
               } finally {
                  if (iconStream != null)
                     iconStream.close();
               }
            }
            else if (!iconSource.equals("0")) {
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
                  tmp = context.getResources().getDrawable(Integer.parseInt(iconSource));
               else
                  tmp = ResourcesCompat.getDrawable(context.getResources(), Integer.parseInt(iconSource), null);
            }
         }
         catch(Exception e)
         {
            e.printStackTrace();
            return false;
         }
      }
      if(tmp!=null) {
         try {
            // The first call tries the pack's shader XML, sized by this icon's pixel count.
            // shaderLoaded is set first, so a pack without a shader or a failed load is not
            // retried. Later icons larger than the cached pixel count reload the shader at the new
            // size.
            if (!shaderLoaded) {
               shaderLoaded = true;
               int shaderId = resources.getIdentifier("shader", "xml", packageName);
               Bitmap backBmp = BitmapUtils.toBitmap(tmp);
               if(shaderId!=0) {
                  XmlResourceParser parser = resources.getXml(shaderId);
                  shaderCache = IconShader.load(parser, backBmp.getWidth() * backBmp.getHeight());
                  if (shaderCache != null)
                     tmp = IconShader.apply(tmp, shaderCache, backBmp);
               }
               if (!(tmp instanceof BitmapDrawable))
                  backBmp.recycle();
            } else if (shaderCache != null) {
               Bitmap backBmp = BitmapUtils.toBitmap(tmp);
               int size = backBmp.getWidth() * backBmp.getHeight();
               if (shaderCache.pixelCount < size) {
                  int shaderId = resources.getIdentifier("shader", "xml", packageName);
                  XmlResourceParser parser = resources.getXml(shaderId);
                  shaderCache = IconShader.load(parser, size);
               }
               tmp = IconShader.apply(tmp, shaderCache, backBmp);
               if (!(tmp instanceof BitmapDrawable))
                  backBmp.recycle();
            }
         }
         catch(Exception e)
         {
            // shader errors leave the icon unshaded
         }
      }

      // Restores the source app's density before composing, and clears packResources so a later
      // call does not restore twice.
      if(packResources!=null) {
         Resources packRes = packResources;
         savedMetrics.densityDpi = orignalDensityDpi;
         savedMetrics.density = orignalDensity;
         packRes.updateConfiguration(savedConfig, savedMetrics);
         packResources = null;
      }

      // Composition needs at least one pack image list; otherwise the unthemed icon is shown as it
      // is and false is returned.
      if (packageName != null && (maskIcons.size() != 0 || backIcons.size() != 0 || upIcons.size() != 0)) {
         LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View fl = inflater.inflate(R.layout.composite_icon, null);
         ImageView iconBack = fl.findViewById(R.id.bubble);
         ImageView iconFore = fl.findViewById(R.id.icon);
         ImageView iconUp = fl.findViewById(R.id.front);

         iconFore.setImageDrawable(tmp);
         // A random mask is drawn even with a selection, and pickRandomIndex may prune maskIcons
         // before the selected index is checked against its size. Without a selection, back and up
         // stay -1 and are chosen below.
         int mask = pickRandomIndex(maskIcons);
         int back = -1;
         int up = back;
         if(selectedIndex >=0) {
            if (maskIcons.size() > selectedIndex)
               mask = selectedIndex;
            if (backIcons.size() > selectedIndex)
               back = selectedIndex;
            else
               back = pickRandomIndex(backIcons);
            if (upIcons.size() > selectedIndex)
               up = selectedIndex;
            else
               up = pickRandomIndex(upIcons);
         }

         Bitmap maskBmp = null;
         if (mask > -1)
            maskBmp = BitmapFactory.decodeResource(resources, resources.getIdentifier(maskIcons.get(mask), "drawable", packageName));
         final ViewGroup.LayoutParams params = iconBack.getLayoutParams();
         final ViewGroup.LayoutParams params2 = iconFore.getLayoutParams();
         // Foreground size is the background height times iconScale, or times 0.95 when tint is 0:
         // a 100 px background with scale 0.8 gives 80 px.
         int iconSize = Math.round(params.height * (tint == null || tint !=0 ? iconScale : 0.95f));
         params2.width = params2.height = iconSize;
         iconFore.setLayoutParams(params2);
         // Renders this first layout into a bitmap of the background size, pre-filled with tint
         // when one is given, and applies the mask to it. A fresh layout then takes that bitmap as
         // a full-size foreground.
         if (maskBmp != null) {
            fl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // The frame is laid out exactly background-sized: a measured 120 px with a 100 px
            // background gives left 10 and right 110.
            fl.layout((fl.getMeasuredWidth() - params.width) / 2, (fl.getMeasuredHeight() - params.height) / 2, fl.getMeasuredWidth() - (fl.getMeasuredWidth() - params.width) / 2, fl.getMeasuredHeight() - (fl.getMeasuredHeight() - params.height) / 2);
            Bitmap bmp = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
            if(tint!=null) {
               bmp.setHasAlpha(true);
               bmp.eraseColor(tint);
            }
            Canvas can = new Canvas(bmp);
            can.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.FILTER_BITMAP_FLAG));
            fl.draw(can);
            bmp.setHasAlpha(true);
            // DST_OUT erases the bitmap wherever the mask is opaque.
            PorterDuff.Mode mode = PorterDuff.Mode.DST_OUT;
            // Compares against the background at the mask's own index; when backIcons is too short
            // for that index, the mask cuts out.
            if (backIcons.size() > mask && backIcons.get(mask) != null &&
               (backIcons.get(mask).equals(maskIcons.get(mask)) || maskIcons.get(mask).contains("minus")))
            //  such a mask keeps the area it covers instead of cutting it out
               mode = PorterDuff.Mode.DST_IN;
            Paint pt = new Paint();
            pt.setXfermode(new PorterDuffXfermode(mode));
            can.drawBitmap(maskBmp, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), pt);
            maskBmp.recycle();
            fl = inflater.inflate(R.layout.composite_icon, null);
            iconBack = (ImageView) fl.findViewById(R.id.bubble);
            iconFore = (ImageView) fl.findViewById(R.id.icon);
            iconUp = (ImageView) fl.findViewById(R.id.front);
            iconFore.setImageBitmap(bmp);
            iconFore.setLayoutParams(params);
         }

         if(tint ==null || tint !=0) {
            int toUse = back;
            // Without a picked background, the mask's index is reused when both lists are the same
            // length, so matching images pair up; otherwise -1 picks at random.
            if (toUse <= -1) {
               if (backIcons.size() == maskIcons.size())
                  toUse = mask;
               else
                  toUse = -1;
            }
            back = pickIconAt(iconBack, backIcons, toUse);
         }
         if(tint ==null) {
            // The overlay is drawn only for a null tint. It uses the picked index; otherwise the
            // mask's index for a list the same length as maskIcons; otherwise the background's
            // index for a list the same length as backIcons, when one was set.
            int backup = -1;
            if(up<=-1) {
               if (upIcons.size() == maskIcons.size())
                  backup = mask;
               else if (upIcons.size() == backIcons.size() && back > -1)
                  backup = back;
            }
            else
               backup = up;
            pickIconAt(iconUp, upIcons, backup);
         }
         else
            iconUp.setImageDrawable(null);
         fl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
               View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
         // Final render at the layout's natural size.
         fl.layout(0, 0, fl.getMeasuredWidth(), fl.getMeasuredHeight());

         Bitmap finalBmp = Bitmap.createBitmap(fl.getMeasuredWidth(), fl.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
         Canvas can = new Canvas(finalBmp);
         can.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.FILTER_BITMAP_FLAG));
         fl.draw(can);
         iconView.setImageBitmap(finalBmp);

         return info==null;
      } else {
         iconView.setImageDrawable(tmp);
      }
      return false;
   }

   /**
    * Shows browse entry id and tags the view with the entry's component or drawable name. Entry 0
    * with an iconSource goes through loadActivityIcon with no activity, which is loadIcon's
    * iconSource path. Out-of-range ids and an unloaded pack leave the view unchanged.
    */
   public void setIconAt(ImageView icon, int id) {
      if(resources!=null) {
         if (drawableIds != null && id < drawableIds.size()) {
            try {
               if (id == 0 && iconSource != null)
               {
                  loadActivityIcon(icon, null);
                  return;
               }
               icon.setImageDrawable(getDrawableById(drawableIds.get(id)));
               if (useNames && id < drawableNames.size()) {
                  icon.setTag(drawableNames.get(id));
               }
            } catch (Resources.NotFoundException e) {
               e.printStackTrace();
            }
         }
      }
   }

   public int pickBestIcon(ImageView icon, List<String> backs)
   {
      return pickIconAt(icon, backs, -1);
   }
   /**
    * Sets a pack image on icon and returns its index, or clears it and returns -2. A one-entry
    * list always uses index 0. An opt_index of -1 or above the size picks at random, and -3 picks
    * the image whose centre pixel has the highest luminance. Other values are used directly, so -2
    * or another negative clears the view.
    */
   public int pickIconAt(ImageView icon, List<String> backs, int opt_index) {
      if(backs!=null && backs.size()>0) {
         try {
            int index = 0;
            if (backs.size() == 1)
               index = 0;
            else if(opt_index==-1 || opt_index>backs.size())
               index = pickRandomIndex(backs);
            else if (opt_index == -3) {
               // Luminance must exceed 0 to win, so when no centre pixel is brighter than that,
               // index 0 is used; drawables that are not BitmapDrawables throw on the cast and are
               // skipped.
               int highest = 0;
               for (int i = 0; i < backs.size(); i++) {
                  int id = resources.getIdentifier(backs.get(i), "drawable", packageName);
                  if (id != 0) {
                     try {
                        Drawable flBmp = getDrawableById(id);
                        Bitmap backBmp = ((BitmapDrawable) flBmp).getBitmap();
                        if(backBmp!=null) {
                           int middle = backBmp.getHeight() / 2;
                           int temp = WidgetBubbleUtils.getLuminance(backBmp.getPixel(backBmp.getWidth() / 2, middle));
                           if (temp > highest) {
                              highest = temp;
                              index = i;
                           }
                        }
                     }
                     catch(Exception e)
                     {
                        e.printStackTrace();
                     }
                  }
               }
            }
            else
               index = opt_index;

            if (index > -1) {
               int backId = resources.getIdentifier(backs.get(index), "drawable", packageName);
               if (backId != 0) {
                  icon.setImageDrawable(getDrawableById(backId));
                  return index;
               }
            }
         } catch (Resources.NotFoundException e) {
            e.printStackTrace();
         }
      }
      icon.setImageDrawable(null);
      return -2;
   }

   public void setIconSource(String iconSource) {
      this.iconSource = iconSource;
   }

   public boolean loadActivityIcon(ImageView iconView, ResolveInfo info) {
      // Activity icons pass a null tint, so the masked layer is not pre-filled and both background
      // and overlay are drawn.
      return loadIcon(iconView, info, null);
   }
}
