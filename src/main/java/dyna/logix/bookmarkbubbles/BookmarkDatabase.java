/*
 * Stores bookmarks grouped by a widget id in SQLite, together with a cache of app categories and a
 * table of measurements. Most methods open the database, run their queries and close it again
 * before returning, so no handle is kept between calls. Rows are usually matched with ABS(widget),
 * so both signs of an id reach the same rows. Rows whose sort_order is Integer.MAX_VALUE are
 * counted but kept out of size ranges and rescaling. addBookmark and bumpItemSize grow the stored
 * sizes, replaceWidget, shrinkSizes and resetSize rescale them, and buildLayoutItems turns them
 * into display sizes; deleting rows also removes per-id PNG files through deleteIconFiles.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.shared.BitmapUtils;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;

/**
 * Wraps three tables (bookmarks, apps, measure); links are colon-separated strings whose leading
 * field (app:, contact:, home:, task:, clock:) selects the kind of entry.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {

	/**
	 * Index order matters: readBookmark and findBookmarkId read 0=id, 1=link, 2=size,
	 * 3=sort_order, 4=widget.
	 */
	private static final String[] bookmarkColumns = new String[] {"id", "link", "size", "sort_order" ,"widget"};
	private static final String[] appColumns = new String[] {"id", "link", "category" };
	/**
	 * The marker is 16 characters long, which is why fetchGenre adds 16 to its index to step past
	 * it.
	 */
	final String genreMarker="itemprop=\"genre\"";
	/**
	 * Kept only to reach the app's files directory when icon files are deleted.
	 */
	private Context context;

	public BookmarkDatabase(Context context) {
		// Raising the version number makes SQLiteOpenHelper call onUpgrade, which rebuilds every
		// table and copies the rows back.
		super(context, "BookmarkDB.db", null, 3);
		this.context=context;
	}

	/**
	 * Downloads the public Play Store details page for the package and scans it line by line until
	 * a genre is found; any network or parse failure leaves genre null, so the caller's background
	 * value comes back instead. The request blocks the calling thread.
	 */
	private String fetchGenre(String pack, String background) {
		String genre=null;
		URLConnection urlConnection=null;
		InputStream in = null;
		try {
			URL url = new URL("https://play.google.com/store/apps/details?hl=en&id="+pack);
			urlConnection = url.openConnection();
			in = urlConnection.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
			// Reading stops at the first line that yields a genre, so the rest of the page is
			// never read.
			while (genre==null && (line=reader.readLine())!=null) {
                try {
                    if (line.contains(genreMarker)) {
                        try {
                            // Starts scanning just past the marker text itself.
                            int indexStart = line.indexOf(genreMarker) + 16;
                            int lineLen = line.length();
                            // skip empty tags that directly follow the marker
                            while (true) {
                                while (indexStart < lineLen && line.charAt(indexStart)!='>')indexStart++;
                                // Steps past tags that open right after the marker. Example:
                                // `itemprop="genre"><span>Tools</span>` first stops after the
                                // marker tag's '>', sees '<', loops to the '>' of span, sees 'T'
                                // and breaks with indexStart on "Tools".
                                if (++indexStart >= lineLen || line.charAt(indexStart)!='<') break;
                            }

                            if (indexStart < lineLen) {
                                int end=line.indexOf('<',indexStart);
                                // If no '<' follows, end is -1 and substring throws; the catch
                                // below leaves genre null so the fallback runs. Removing "amp;"
                                // turns an HTML "&amp;" into "&".
                                genre = line.substring(indexStart, end).replace("amp;", "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Fallback parse: the appended '>' and '<' guarantee both indexOf calls
                        // find something, so it takes whatever lies between the first '>' after
                        // the marker and the next '<', which may be an empty string.
                        if(genre==null){
                            line+=">";
                            line=line.substring(line.indexOf(genreMarker)+16);
                            line=line.substring(line.indexOf(">")+1);
                            line+="<";
                            genre=line.substring(0,line.indexOf("<")).replace("amp;","");
                        }

                    }
                }catch (Exception e){e.printStackTrace();}
            }

		} catch (Exception e){
		}
        // Stream and connection are released whether parsing succeeded or threw.
        if(in!=null)try{in.close();}catch (Exception e){e.printStackTrace();}
        if(urlConnection!=null)try{((HttpURLConnection)urlConnection).disconnect();}catch (Exception e){e.printStackTrace();}
		return genre==null?background:genre;
	}

	/**
	 * Moves every row of replaceId into hiddenId, rescaling sizes so the incoming range fits the
	 * target's range; rows with sort_order MAX_VALUE are moved unchanged, or deleted when hiddenId
	 * is 0.
	 */
	public void replaceWidget(int hiddenId, int replaceId) {

		SQLiteDatabase db = getWritableDatabase();

		int newMin = 0, newMax = 0, replaceMin = 0, replaceMax = 0;

        // An aggregate query returns one row even when nothing matches; MIN and MAX are then NULL
        // and getInt reads them as 0.
        Cursor c = db.rawQuery("SELECT MIN(size),MAX(size) FROM bookmarks WHERE ABS(widget)=" + Math.abs(hiddenId)
                + " AND sort_order<2147483647 ", null);
        if (c.moveToFirst()) {
            newMin = c.getInt(0);
            newMax = c.getInt(1);
        } else {
            newMin = 0;
            newMax = 1;
        }
        c.close();

        c = db.rawQuery("SELECT MIN(size),MAX(size) FROM bookmarks WHERE ABS(widget)=" + Math.abs(replaceId)
                + " AND sort_order<2147483647 ", null);
        if (c.moveToFirst()) {
            replaceMin = c.getInt(0);
            replaceMax = c.getInt(1);
        }
        c.close();

        // Fits the replaced widget's size span into the target's span. Example: target 5..9 and
        // replaced 2..10 gives replaceSpan=8 >= targetSpan=4, so newMin=7-4=3 and sizes become 3..11 around
        // the target's centre. Example: target 1..9 and replaced 4..6 gives factor=8/2=4, so sizes
        // become 1..9. Integer division applies before the factor becomes a double.
        double factor=1;
        if(replaceMax!=replaceMin && newMax!=newMin){
            int replaceSpan=replaceMax-replaceMin;
            int targetSpan=newMax-newMin;
            if(replaceSpan>=targetSpan){
                newMin=((newMax+newMin)/2)-replaceSpan/2;
            }else{
                factor=targetSpan/replaceSpan;
            }
        }
        // When the target has a single size (or none), the incoming range is centred on it.
        // Example: target 5..5 and replaced 2..8 skip the factor step, newMin becomes 5-3=2, and
        // sizes map to 2..8.
        if(newMin==newMax) newMin-=(replaceMax-replaceMin)/2;

		// Size becomes (size-replaceMin)*factor+newMin, with newMin clamped to at least 1 so the
		// smallest moved item never drops below 1.
		db.execSQL("UPDATE bookmarks SET widget="+hiddenId+", size=(size-" + replaceMin + ")*"+factor+"+" + (newMin<1?1:newMin)
				+ " WHERE ABS(widget)=" + Math.abs(replaceId) + " AND sort_order<2147483647 ");

		// Rows outside the size range keep no size; with a real target they follow the move, with
		// target 0 they are dropped.
		if(hiddenId!=0){
			db.execSQL("UPDATE bookmarks SET widget="+hiddenId
					+ " WHERE ABS(widget)=" + Math.abs(replaceId) + " AND sort_order=2147483647 ");
		}else{
			db.execSQL("DELETE FROM bookmarks WHERE ABS(widget)=" + Math.abs(replaceId) + " AND sort_order=2147483647 ");
		}
		db.close();
	}

	/**
	 * Returns the widget values, signs kept, of rows whose link starts with "app:<package>:" for
	 * any given package.
	 */
	public Set<Integer> getWidgetsForPackages(Set<String> packages) {
		Set<Integer> widgets=new HashSet<>();
		// Returning early avoids building a WHERE clause with no condition.
		if(packages.isEmpty())return widgets;
		SQLiteDatabase db=getReadableDatabase();
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT DISTINCT ");
		sb.append("widget");
		sb.append(" FROM ");
		sb.append("bookmarks");
		sb.append(" WHERE ");
		boolean first=true;
		List<String> args=new LinkedList<>();
		// One LIKE placeholder per package joined by OR, with package names passed as bound
		// arguments.
		for(String packName : packages){
			if(first) first=false;
			else sb.append(" OR ");
			sb.append("link");
			sb.append(" LIKE ?");
			args.add("app:"+packName+":%");
		}

		Cursor c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
		if (c.moveToFirst()) {
			do {
				widgets.add(c.getInt(0));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return widgets;
	}

	/**
	 * excludeWidgets is a comma-separated id list pasted into both IN clauses, so an id listed in
	 * either sign excludes rows stored under either sign. The prefix match also hits longer names
	 * that start with name.
	 */
	public boolean hasContact(String name,String excludeWidgets){
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT id FROM bookmarks WHERE link LIKE ? AND ABS(widget) NOT IN (" + excludeWidgets
				+ ") AND -ABS(widget) NOT IN ("+excludeWidgets+")", new String[]{"contact:"+name+"%"});
		if (c.moveToFirst()) {
			c.close();
			db.close();
			return true;
		}
		c.close();
		db.close();
		return false;
	}

	/**
	 * Counts every row of the widget, including MAX_VALUE rows, in either sign.
	 */
	public int countWidgetItems(int widget){
		SQLiteDatabase db = getReadableDatabase();
		int count=0;
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM bookmarks WHERE ABS(widget)="+Math.abs(widget) , null);
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		db.close();
		return count;
	}

	/**
	 * Counts rows of the widget in either sign whose link starts with prefix.
	 */
	public int countLinksWithPrefix(String prefix, int widget){
		SQLiteDatabase db = getReadableDatabase();
		int count=0;
		Cursor c = db.rawQuery("SELECT COUNT(id) FROM bookmarks WHERE ABS(widget)="+Math.abs(widget)+" AND link LIKE ?" , new String[]{prefix+"%"});
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		db.close();
		return count;

	}

	/**
	 * Row is removed first; the icon files for that id are deleted after the handle is closed.
	 */
	public void deleteById(long id){
		SQLiteDatabase db=getWritableDatabase();
		db.delete("bookmarks", "id = "+id, null);
		db.close();
		deleteIconFiles(id);
	}

	/**
	 * Deletes only the first row the cursor returns, going through deleteById so its icon files go
	 * as well.
	 */
	public void deleteFirstLinkMatch(String linkPrefix, int widget){
		SQLiteDatabase db=getWritableDatabase();
		Cursor c=db.rawQuery("SELECT id FROM bookmarks WHERE link LIKE ? AND ABS(widget)="+Math.abs(widget),new String[]{linkPrefix+"%"});
		if(c.moveToFirst()){
			deleteById(c.getLong(0));
		}
		c.close();
		db.close();
	}

	/**
	 * Icon files are deleted for each row id before the rows themselves, because the ids can no
	 * longer be looked up afterwards.
	 */
	public void deleteWidgets(List<Integer> widgets) {
		SQLiteDatabase db=getWritableDatabase();
		for(Integer widget : widgets){
			Cursor c=db.rawQuery("SELECT id FROM bookmarks WHERE ABS(widget)="+Math.abs(widget),null);
			if(c.moveToFirst()){
				do{
					deleteIconFiles(c.getInt(0));
				}while(c.moveToNext());
			}
			c.close();
			db.delete("bookmarks", "ABS(widget) = "+Math.abs(widget), null);
		}

		db.close();
	}

	/**
	 * Same as the list variant but also drops each row's cached bitmap, keyed by the id as a
	 * string; one flush at the end writes the cache once for all widgets.
	 */
	public void deleteWidgets(int[] widgets, BitmapUtils bitmapUtils) {
		SQLiteDatabase db=getWritableDatabase();
		for(int widget : widgets){
			Cursor c=db.rawQuery("SELECT id FROM bookmarks WHERE ABS(widget)="+Math.abs(widget),null);
			if(c.moveToFirst()){
				do{
					deleteIconFiles(c.getInt(0));
					if(bitmapUtils!=null) {
						try {
							bitmapUtils.removeBitmap("" + c.getInt(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}while(c.moveToNext());
			}
			c.close();
			// widget = w OR widget = -w matches the same rows as ABS(widget) = |w|.
			db.delete("bookmarks", "widget = "+widget+" OR widget="+-widget, null);
		}

		db.close();

		if(bitmapUtils!=null){
			bitmapUtils.flush();
		}
	}

	/**
	 * Finds every widget holding a link that starts with pack plus ':' and deletes those links
	 * from widgets that may lose them. Returns every found widget id (dropped or not) when at
	 * least one was dropped, otherwise null.
	 */
	public int[] deleteUnfrozenAppWidgets(String pack, PrefsWrapper widgetPrefs) {
		SQLiteDatabase db=getWritableDatabase();
		int uninstall[]=null;
		Cursor c=db.rawQuery("SELECT DISTINCT widget FROM bookmarks WHERE link LIKE ?",new String[]{pack+":%"});
		if(c.moveToFirst()){
			int[] widgetIds=new int[c.getCount()];
			boolean noUninstall=widgetPrefs.getBoolean("no_uninstall", false);
			String dropList="";
			for(int i=0; i<c.getCount(); i++){
				widgetIds[i]=c.getInt(0);
				// A widget is dropped unless no_uninstall is set and the widget is frozen; the
				// freeze key is "freeze" plus the absolute id ("freeze" alone for widget 0),
				// defaulting to the global "freeze". Example: no_uninstall on, freeze5 true,
				// freeze7 false gives dropList "7," and a return of [5,7].
				if(!noUninstall || !widgetPrefs.getBoolean("freeze"+(widgetIds[i]==0?"":Math.abs(widgetIds[i])), widgetPrefs.getBoolean("freeze",false)))
					dropList+=widgetIds[i]+",";
				c.moveToNext();
			}
			if(!dropList.isEmpty()){
				// Removes the trailing comma so the IN list is valid SQL.
				dropList=dropList.substring(0,dropList.length()-1);
				c.close();
				// Both this select and the delete match signed widget values exactly, as collected
				// above.
				c=db.rawQuery("SELECT id FROM bookmarks WHERE link LIKE ? AND widget IN ("+dropList+")",new String[]{pack+":%"});
				if(c.moveToFirst()){
					do{
						deleteIconFiles(c.getInt(0));
					}while(c.moveToNext());
				}
				db.execSQL("DELETE FROM bookmarks WHERE link LIKE ? AND widget IN ("+dropList+")",new String[]{pack+":%"});
				uninstall=widgetIds;
			}
		}
		c.close();
		db.close();
		return uninstall;
	}

	/**
	 * For every prefix key, removes <filesDir>/<prefix><id>.png when it exists; missing files are
	 * skipped.
	 */
	void deleteIconFiles(long i){
		File file;
		final File filesDir = context.getFilesDir();
		for(String prefix : WidgetBubbleUtils.prefixKeys){
			file = new File(filesDir,prefix+i+".png");
			if(file.exists()){
				file.delete();
			}
		}
	}

	/**
	 * Picks the smallest size, with ties broken by the lowest sort_order; MAX_VALUE rows are
	 * candidates too.
	 */
	public void deleteSmallestItem(int hiddenId) {
		SQLiteDatabase db=getWritableDatabase();
		Cursor c = db.rawQuery("SELECT id FROM bookmarks WHERE ABS(widget)=" + Math.abs(hiddenId) + " ORDER BY size ASC, sort_order ASC LIMIT 1",null);
		if (c.moveToFirst()) {
			deleteById(c.getLong(0));
		}
		c.close();
		db.close();
	}

	/**
	 * Returns one more than the largest absolute widget id strictly between hiddenId and
	 * 2*hiddenId, or hiddenId+1 when none exists (MAX is NULL, read as 0). Example: hiddenId 99999
	 * with an existing 100003 gives 100004; with none it gives 100000.
	 */
	public int nextWidgetIdAfter(int hiddenId) {
		SQLiteDatabase db=getReadableDatabase();
		Cursor c=db.rawQuery("SELECT Max(Abs(widget)) FROM bookmarks WHERE ABS(widget)<"+(2*hiddenId)+" AND ABS(widget)>"+hiddenId,null);
		int found=hiddenId;
		if (c.moveToFirst()) found=Math.abs(c.getInt(0));
		c.close();
		db.close();
		if(found!=0){
			hiddenId=found;
		}
		return ++hiddenId;
	}

	/**
	 * Filled by getSizeStats: count covers all rows, while minSize, maxSize and average cover only
	 * rows below MAX_VALUE order.
	 */
	public class SizeStats{
		int count;
		int minSize;
		int maxSize;
		float average;
	}

	/**
	 * Returns stored widget values, as strings, that are neither in widgets nor, in either sign,
	 * in exclude.
	 */
	public Set<String> getWidgetsNotIn(Set<String> widgets, Set<String> exclude) {
		Set<String> freeWidgets=new HashSet<>();
		SQLiteDatabase db=getReadableDatabase();
		// Seeding with "0" keeps the IN list non-empty and always excludes widget 0.
		String excludeTxt="0";
		for(String widget : widgets){
			excludeTxt+="," +widget;
		}
		for(String widget : exclude){
			// Entries already starting with '-' are skipped; unsigned entries are added in both
			// signs.
			if(!widget.startsWith("-")){
				excludeTxt+=","+widget+",-"+widget;
			}
		}
		Cursor c=db.rawQuery("SELECT DISTINCT widget FROM bookmarks WHERE widget NOT IN ("+excludeTxt+")", null);
		if(c.moveToFirst()){
			do{
				freeWidgets.add(c.getInt(0)+"");
			}while(c.moveToNext());
		}
		c.close();
		db.close();
		return freeWidgets;
	}

	/**
	 * 9999 stands for unlimited when small items get deleted anyway; otherwise the configured
	 * maximum minus current items, which can be negative.
	 */
	public int getFreeSlots(PrefsWrapper prefs, int targetWidget){
		if(WidgetBubbleUtils.shouldDeleteDwarfs(targetWidget,prefs))
				return 9999;
		return WidgetBubbleUtils.getMaxSize(targetWidget,prefs)-countWidgetItems(targetWidget);
	}

	/**
	 * widget 0 selects rows of every signed widget value below MAX_VALUE-100, negatives included;
	 * any other value must match exactly. excludeString is a comma-separated list.
	 */
	public List<String> getAppLinks(int widget, String excludeString) {
		List<String> apps= new LinkedList<>();
		SQLiteDatabase db=getWritableDatabase();
		Cursor c = db.rawQuery("SELECT link FROM bookmarks WHERE widget"+(widget==0?"<"+(Integer.MAX_VALUE-100) :"="+widget)
				+ " AND link LIKE 'app:%' AND widget NOT IN (" + excludeString + ")", null);
		if (c.moveToFirst()) {
			do {
				apps.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return apps;
	}

	/**
	 * Builds the display list for a widget: trims excess items, emits MAX_VALUE-order rows first,
	 * then the other rows newest order first with sizes mapped to display sizes, then optional
	 * "editbuy" (id -100) and "edit" (id -101) entries. Rows deleted by the trim are gone from the
	 * database.
	 */
	public List<Bookmark> buildLayoutItems(int hiddenId, boolean mPrefFlagNoExtras, int mPrefColumns, int mPrefMaxWidgetItems, boolean isSelected) {

		List<Bookmark> highlight = new LinkedList<>();

		// Allows one extra item before trimming when extras are enabled, the id is not a sentinel,
		// and a limit exists.
		if(!mPrefFlagNoExtras && !WidgetBubbleUtils.isSentinelId(hiddenId) && mPrefMaxWidgetItems!=Integer.MAX_VALUE) mPrefMaxWidgetItems++;

		SQLiteDatabase db = getWritableDatabase();

		int minSize = 1, maxSize = 1;
		int totalItems = 0;
		boolean noNocktail = true;
		// Each pass recounts and deletes one smallest non-MAX_VALUE row with its icons until the
		// total fits. Example: limit 10 with 12 rows deletes two rows and stops on the third pass.
		// When no limit is set the loop never runs and minSize and maxSize stay 1.
		while (noNocktail && mPrefMaxWidgetItems != Integer.MAX_VALUE) {
			Cursor c = db.rawQuery("SELECT MIN(size), MAX(size), COUNT(id) FROM bookmarks WHERE ABS(widget)=" + hiddenId
					+ " AND sort_order<2147483647 ", null);
			if (c.moveToFirst()) {
				minSize = c.getInt(0);
				maxSize = c.getInt(1);
				totalItems = c.getInt(2);
			}
			c.close();

			c = db.rawQuery("SELECT COUNT(id) FROM bookmarks WHERE ABS(widget)=" + hiddenId + " AND sort_order=2147483647 ", null);
			if (c.moveToFirst()) {
				totalItems += c.getInt(0);
			}
			c.close();
			if (totalItems > mPrefMaxWidgetItems) {
				c = db.rawQuery("SELECT id FROM bookmarks WHERE ABS(widget)=" + Math.abs(hiddenId)
						+ " AND sort_order<2147483647 ORDER BY size ASC, sort_order ASC LIMIT 1", null);
				if (c.moveToFirst()) {
					long nocktail=c.getLong(0);
					db.delete("bookmarks", "id = " + nocktail, null);
					deleteIconFiles(nocktail);
				} else
					noNocktail = false;
				c.close();
			} else
				noNocktail = false;
		}

		Bookmark bookmark=null;

		Cursor c = db.rawQuery("SELECT  * FROM bookmarks WHERE ABS(widget)=" + hiddenId
				+ " AND sort_order=2147483647  ORDER BY sort_order DESC", null);
		// Starts high so any real size replaces it.
		int minPinned=100;
		// starts at 1 when the trimming loop above was skipped
		int avgPinned=noNocktail?1:0;
		int editPos=0;
		int pinnedCount=0;
		if (c.moveToFirst()) {
			do {
				bookmark = new Bookmark();
				// SELECT * yields columns in table order: id, link, size, sort_order, widget; the
				// raw size goes into flags and the widget into weight.
				bookmark.flags=c.getInt(2);
				bookmark.setId(c.getInt(0));
				bookmark.setLink(c.getString(1));
				// MAX_VALUE rows get the width of the size range plus a column offset. Example:
				// sizes 2..9 and 3 columns give 9+1-2+3=11; with columns -1 and no trim (getItems)
				// this is 1+1-1+1=2.
				int size = maxSize + 1 - minSize + (mPrefColumns == -1 ? 1 : 6 - mPrefColumns);
				bookmark.setSize(size);
				avgPinned += size;
				if (size < minPinned) minPinned = size;
				bookmark.setOrder(c.getInt(3));
				bookmark.setWeight(c.getInt(4));
				editPos++;
				highlight.add(bookmark);
				pinnedCount++;
			} while (c.moveToNext());
		}
		c.close();


		c = db.rawQuery("SELECT  * FROM bookmarks WHERE ABS(widget)=" + hiddenId
				+ " AND sort_order<2147483647  ORDER BY sort_order DESC", null);
		if (c.moveToFirst()) {

			// When the size range exceeds columns+5 levels, raw sizes are bucketed into levels;
			// the TreeMap keeps raw sizes in ascending order so levels rise with size.
			Map<Integer,Integer> factor=new TreeMap<>();
			int levels = mPrefColumns + 5;
			int sizeFactor = 1;

			if (maxSize - minSize > levels && mPrefColumns != -1) {
				do{
					int prop=c.getInt(2);
					Integer t=factor.get(prop);
					if(t==null){
						t=1;
					}else{
						t++;
					}
					factor.put(prop,t);
				}while (c.moveToNext());
				Integer left = factor.size();
				int sum=c.getCount();
				int runningsum=0;
				for (Integer key : factor.keySet()) {
					// A new level starts after the first key when the keys left fit the levels
					// left, or when the running share of rows passes the current level's share.
					// Example: 0 columns (5 levels) with sizes 1,2,3,10,20 once each: the
					// keys-left test fires every time, giving levels 1..5.
					if(runningsum>0 && (left<=levels-sizeFactor || levels*levels*runningsum/sum>sizeFactor*levels)){
						sizeFactor++;
					}
					runningsum+=factor.get(key);
					factor.put(key,sizeFactor);
					left--;
				}
				// Rewinds the cursor after the counting pass so the build loop starts at the first
				// row.
				c.moveToFirst();
			}
			// Columns -1 is treated as 5 for the size formulas below.
			if (mPrefColumns == -1) mPrefColumns = 5;
			do {
				bookmark = new Bookmark();
				bookmark.flags=c.getInt(2);
				bookmark.setId(c.getInt(0));
				bookmark.setLink(c.getString(1));
				// Without buckets the smallest row gets 6-columns and the others rise by their
				// distance from minSize; example: 3 columns, minSize 4, size 7 gives 7-4+3=6. With
				// buckets the size is level+5-columns.
				int size = factor.isEmpty()?(bookmark.flags-minSize)+6-mPrefColumns:factor.get(bookmark.flags)+5-mPrefColumns;
				bookmark.setSize(size);
				avgPinned += size;
				if (size < minPinned) minPinned = size;
				bookmark.setOrder(c.getInt(3));
				bookmark.setWeight(c.getInt(4));
				editPos++;
				highlight.add(bookmark);
			} while (c.moveToNext());
			c.close();

			// With buckets, the MAX_VALUE rows (the first pinnedCount entries) are set four steps
			// above the top level's size.
			if(!factor.isEmpty()){
				int bigSize=9 - mPrefColumns + sizeFactor;
				for (int i = 0; i < pinnedCount; i++) {
					highlight.get(i).setSize(bigSize);
				}
			}
		} else {
			c.close();
			// No rows of either kind means an empty list without edit entries.
			if (highlight.isEmpty()) {
				db.close();
				return highlight;
			}
		}

		// Example: sizes totalling 40 over 8 entries (mean 5) with smallest 2 give (5+2*2)/3=3.
		if (!mPrefFlagNoExtras && editPos > 5) {
			int vis = (avgPinned / editPos + minPinned * 2) / 3;
			bookmark = new Bookmark();
			bookmark.setId(-100);
			bookmark.setLink("editbuy");
			bookmark.setSize(vis);
			bookmark.setOrder(0);
			highlight.add(bookmark);
			avgPinned += vis;
			editPos++;
		}

		if(mPrefMaxWidgetItems!=Integer.MAX_VALUE) {

			{
				// When the only entry is a clock: link, the selection is ignored, so the edit
				// entry gets size 0.
				if(isSelected && editPos==1 && bookmark!=null && bookmark.link!=null && bookmark.link.startsWith("clock:"))isSelected=false;
			}

			bookmark = new Bookmark();
			bookmark.setId(-101);
			bookmark.setLink("edit");
			// Selected: size is the mean entry size and order is the size total plus that size.
			// Example: total 40 over 8 entries gives size 5 and order 45; an empty total gives
			// order 0.
			int add = isSelected ? (editPos > 0 ? avgPinned / editPos : 1) : 0;
			bookmark.setSize(add);
			bookmark.setOrder(avgPinned > 0 ? avgPinned + add : 0);
			highlight.add(bookmark);
		}
		db.close();
		return highlight;
	}

	/**
	 * With no limit and columns -1 nothing is trimmed, no edit entries are added, other rows keep
	 * their stored size (s-1+6-5=s) and MAX_VALUE rows get size 2.
	 */
	public List<Bookmark> getItems(int hiddenId) {
		return buildLayoutItems(hiddenId,true,-1, Integer.MAX_VALUE, false);
	}

	/**
	 * Same widget filter as getAppLinks; returns the second colon field of each contact: link and
	 * skips links too short to have one.
	 */
	public List<String> getContactNames(int hiddenId, String missing) {
		List<String> cont= new LinkedList<>();
		SQLiteDatabase db=getWritableDatabase();
		Cursor c = db.rawQuery("SELECT link FROM bookmarks WHERE widget"+(hiddenId==0?"<"+(Integer.MAX_VALUE-100) :"="+hiddenId)
				+ " AND link LIKE 'contact:%' AND widget NOT IN (" + missing + ")", null);
		if (c.moveToFirst()) {
			do {
				try{
					cont.add(c.getString(0).split(":")[1]);
				}catch (Exception e){e.printStackTrace();}
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return cont;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public Bookmark readBookmark(long id) {
		SQLiteDatabase db = getReadableDatabase();
		Bookmark bookmark=null;
		Cursor c = db.query("bookmarks", bookmarkColumns, " id = ?", new String[]{String.valueOf(id)}, null, null, null, null);
		if(c!=null){
			if(c.moveToFirst()){
				bookmark = new Bookmark(c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4));
				bookmark.setId(id);
			}
			c.close();
		}
		db.close();
		return bookmark;
	}

	/**
	 * Looks up the id-specific key (dimension plus id) first, then the plain dimension; -1 when
	 * neither has a row for this reported value.
	 */
	public int getMeasured(String dimension, int reported, int id) {
		SQLiteDatabase db = getReadableDatabase();
		int measurement= -1;
		Cursor c=db.rawQuery("SELECT measured FROM measure WHERE dimension=? AND reported = "+ reported,new String[]{dimension + id});
		if(c!=null) {
			if (c.moveToFirst()) {
				measurement=c.getInt(0);
			}
			c.close();
		}
		if(measurement==-1) {
			c=db.rawQuery("SELECT measured FROM measure WHERE dimension=? AND reported = "+ reported,new String[]{dimension});
			if(c!=null){
				if(c.moveToFirst()){
					measurement=c.getInt(0);
				}
				c.close();
			}
		}
		db.close();
		return measurement;
	}

	/**
	 * Scans home: links of every widget; the third colon field, with ░ turned back into ':', is
	 * passed to addHomeLabel, which filters and formats it.
	 */
	public void addHomeLabels(List<String> existing, ArrayAdapter<CharSequence> a){
		SQLiteDatabase db=getWritableDatabase();
		Cursor c=db.rawQuery("SELECT link FROM bookmarks WHERE link LIKE 'home:%'",null);
		if(c.moveToFirst()){
			do{
				try{
					addHomeLabel(existing,a,c.getString(0).split(":")[2].replace("░",":"));
				}catch (Exception e){e.printStackTrace();}
			}while(c.moveToNext());
		}
		c.close();
		db.close();
	}


	/**
	 * Matches the signed widget value exactly; returns the first matching id, -1 when no link
	 * starts with clockUiId.
	 */
	public int findBookmarkId(int widget, String clockUiId){
		SQLiteDatabase db=getReadableDatabase();
		Cursor c=db.query("bookmarks",bookmarkColumns,"link LIKE ? AND widget="+widget,new String[]{clockUiId+"%"},null,null,null,null);
		int id=0;
		if(c!=null) {
			if (c.moveToFirst()) {
				id= c.getInt(0);
			}else id=-1;
			c.close();
		}
		db.close();
		return id;
	}

	public String getLink(long id){
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("bookmarks",new String[]{"link"}," id = ?", new String[]{String.valueOf(id)}, null,null, null, null);
		String link=null;
		if(c!=null){
			if(c.moveToFirst()){
				link=c.getString(0);
			}
			c.close();
		}
		db.close();

		return link;
	}

	/**
	 * Negative input returns 0 at once; otherwise gives the stored, possibly negative, widget
	 * value for that absolute id, or the input unchanged when no row has it.
	 */
	public int findWidget(int hiddenId){
		if(hiddenId<0){
			return 0;
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT widget FROM bookmarks WHERE abs(widget)=" + hiddenId + " LIMIT 1",null);
		if(c.moveToFirst()){
			hiddenId=c.getInt(0);
		}
		c.close();
		db.close();
		return hiddenId;
	}

	/**
	 * Reads the fourth colon field of the link as the colour; a missing row or a non-numeric field
	 * gives Color.RED.
	 */
	public int getItemColor(int i){
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("SELECT link FROM bookmarks WHERE id="+i,null);
		int val=Color.RED;
		if(c.moveToFirst()){
			String t=c.getString(0);
			try{
				val=Integer.parseInt(t.split(":")[3]);
			}catch (NumberFormatException nfe){}
		}
		c.close();
		db.close();
		return val;
	}

	/**
	 * Distinct links can share a task title, so titles are deduplicated; the list follows link
	 * order.
	 */
	public List<String> getTaskNames() {
		List<String> taskNames=new LinkedList<>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c =db.rawQuery("SELECT DISTINCT link FROM bookmarks WHERE link LIKE 'task:%' ORDER BY link ASC",null);
		if(c.moveToFirst()){
			do{
				String link=c.getString(0);
				if(link!=null && link.contains(":")){
					String taskTitle=link.split(":")[1]+" \uD83D\uDCF1";
					if(!taskNames.contains(taskTitle)) taskNames.add(taskTitle);
				}
			}while(c.moveToNext());
		}
		c.close();
		db.close();

		return taskNames;
	}

	public List<Integer> getTaskWidgets(String taskName) {
		List<Integer> taskWidgets=new LinkedList<>();
		SQLiteDatabase db = getReadableDatabase();

		// Lower-cases both the stored link and the task name, so matching ignores case beyond
		// LIKE's own rules.
		Cursor c =db.rawQuery("SELECT DISTINCT widget FROM bookmarks WHERE lower(link) LIKE ? ORDER BY widget ASC",
				new String[]{"task:"+taskName.toLowerCase()+":%"});
		if(c.moveToFirst()){
			do{
				taskWidgets.add(c.getInt(0));
			}while(c.moveToNext());
		}
		c.close();
		db.close();

		return taskWidgets;
	}

	/**
	 * Returns the MAX_VALUE-order clock: row for the widget in either sign, or null.
	 */
	public Bookmark getClockItem(int hiddenId) {
        SQLiteDatabase db = getReadableDatabase();
        String query="SELECT id,link,size,sort_order,widget FROM bookmarks WHERE ABS(widget)=" + Math.abs(hiddenId)
                + " AND sort_order=2147483647  AND link LIKE 'clock:%'";
        Cursor c = db.rawQuery(query, null);
        Bookmark bookmark=null;
        if (c.moveToFirst()) {
            bookmark = new Bookmark(c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4));
            bookmark.setId(c.getLong(0));
        }
        c.close();
        db.close();
        return bookmark;
	}

	/**
	 * Exact link equality, widget in either sign.
	 */
	public boolean hasLink(String link, int widget) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT id FROM bookmarks WHERE link=? AND ABS(widget)=" + Math.abs(widget),
				new String[]{link});
		if (c.moveToFirst()) {
			c.close();
			db.close();
			return true;
		}
		c.close();
		db.close();
		return false;
	}
	/**
	 * Joins tokens with the delimiter via toString; used to rebuild colon-separated links after a
	 * field is changed.
	 */
	String join(CharSequence delimiter, Object[]tokens) {
	    StringBuilder sb = new StringBuilder();
	    boolean firstTime = true;
	    for (Object token: tokens) {
	        if (firstTime) {
	            firstTime = false;
	        } else {
	            sb.append(delimiter);
	        }
	        sb.append(token);
	    }
	    return sb.toString();
	}

	public SizeStats getSizeStats(int widget) {
		SizeStats sizeStats=new SizeStats();
		SQLiteDatabase db=getReadableDatabase();

		Cursor c = db.rawQuery("SELECT COUNT(size), SUM(size), MIN(size),MAX(size) FROM bookmarks WHERE ABS(widget)="
							+ Math.abs(widget) + " AND sort_order<2147483647 ", null);
		if(c.moveToFirst()) {
			sizeStats.count=c.getInt(0);
			// Integer division happens before assignment to the float. Example: sizes 3,4,6 plus
			// two MAX_VALUE rows give average 13/3=4, min 3, max 6, and count 5 after the second
			// query.
			sizeStats.average=sizeStats.count==0?0:c.getInt(1)/c.getInt(0);
			sizeStats.minSize=c.getInt(2);
			sizeStats.maxSize=c.getInt(3);
		}
		c.close();
		c = db.rawQuery("SELECT COUNT(size) FROM bookmarks WHERE ABS(widget)=" + Math.abs(widget)
						+ " AND sort_order=2147483647 ", null);
		if (c.moveToFirst()) {
			sizeStats.count+=c.getInt(0);
		}
		c.close();
		db.close();
		return sizeStats;
	}

	/**
	 * Serves the cached category when present; otherwise fetches from the network and stores the
	 * result. fetchGenre returns background on failure, so a non-null background gets cached as
	 * the category.
	 */
	public String getCategory(String app, String background) {
			String genre=null;
			SQLiteDatabase db=getWritableDatabase();
			Cursor c=db.rawQuery("SELECT category FROM apps WHERE link=?",new String[]{app});

			if(c.moveToFirst()){
				genre=c.getString(0);
			}else{
				genre=fetchGenre(app,background);
				if(genre!=null) {
					ContentValues cv=new ContentValues();
					cv.put("category",genre);
					cv.put("link",app);
					db.insert("apps",null,cv);
				}
			}
			c.close();
            db.close();

		return genre;
	}

	/**
	 * Result is at least 30 and at most 47; ids are stripped of '-' before matching, and the loop
	 * stops once 47 is reached.
	 */
	public int getMaxItemCount(Set<String> widgets) {
		int max=30;
		SQLiteDatabase db=getReadableDatabase();
		for(String widget : widgets){
			Cursor c=db.rawQuery("SELECT COUNT(size) FROM bookmarks WHERE ABS(widget)="+widget.replace("-",""),null);
			if(c.moveToFirst()){
				max=Math.max(max,c.getInt(0));
			}
			c.close();
			if(max>=47){
				max=47;
				break;
			}
		}
		db.close();
		return max;
	}

	/**
	 * Midpoint of min and max over all rows, not the mean, never below 1. Example: sizes 2..9 give
	 * 5.
	 */
	public int getAverageSize(int widget) {
		int c=1;
		SQLiteDatabase db=getReadableDatabase();
		Cursor cn=db.rawQuery("SELECT MIN(size),MAX(size) FROM bookmarks WHERE ABS(widget)="+Math.abs(widget),null);
		if(cn.moveToFirst()){
			c=Math.max(1,(cn.getInt(1)+cn.getInt(0))/2);
		}
		cn.close();
		db.close();
		return c;
	}

	/**
	 * Shifts sizes so the smallest becomes 1. Example: minimum 4 subtracts 3; a minimum of 1 or no
	 * rows changes nothing. MIN includes MAX_VALUE rows, but only the others are updated.
	 */
	public void shrinkSizes(int[] widgets) {
		SQLiteDatabase db=getWritableDatabase();
		for(int widget : widgets){
			int min=0;
			Cursor cn=db.rawQuery("SELECT MIN(size) FROM bookmarks WHERE ABS(widget)="+Math.abs(widget),null);
			if(cn.moveToFirst()){
				min=cn.getInt(0);
				min-=1;
			}
			cn.close();
			if(min>0) {
				db.execSQL("UPDATE bookmarks SET size=size-" + min + " WHERE ABS(widget)=" + Math.abs(widget)
						+ " AND sort_order<2147483647 ");
			}
		}
		db.close();
	}

	/**
	 * For home: links whose third field contains clockUiId, replaces it with `with` and keeps the
	 * old third field as the sixth field. Example: "home:a:XidY:b:c" becomes
	 * "home:a:XwithY:b:c:XidY". Returns the changed row ids.
	 */
	public Set<String> replaceInLinks(String clockUiId, String with){
		SQLiteDatabase db=getWritableDatabase();
		Set<String> replaced=new HashSet<>();
		String[]l;
		Cursor c=db.rawQuery("SELECT link,id FROM bookmarks WHERE link LIKE ?",new String[]{"home:%"+clockUiId+"%"});
		if(c.moveToFirst()){
			do {
				try{
					l=c.getString(0).split(":");
					if(l[2].contains(clockUiId)){
						int id=c.getInt(1);
						String origRepl=l[2];
						if(l.length>5){
							l[5]=origRepl;
						}
						l[2]=origRepl.replace(clockUiId, with);
						ContentValues values = new ContentValues();
						values.put("link",join(":",l)+(l.length>5?"":":"+origRepl));
						db.update("bookmarks", values, "id=" + id, null);
						replaced.add(""+id);
					}
				}catch (Exception e){e.printStackTrace();}
			}while(c.moveToNext());
		}
		c.close();
		db.close();
		return replaced;
	}

	/**
	 * Always fetches, unlike getCategory, then upserts through saveCategory.
	 */
	public String fetchAndStoreCategory(String app, String background) {
		String genre=fetchGenre(app,background);
		if(genre!=null){
			saveCategory(app,genre);
		}
			return genre;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: onUpgrade copies rows back with SELECT *, which relies on the same
		// column count and order.
		db.execSQL("CREATE TABLE bookmarks ( id INTEGER PRIMARY KEY AUTOINCREMENT, link TEXT, size INTEGER, sort_order INTEGER, widget INTEGER )");
		db.execSQL("CREATE TABLE apps ( id INTEGER PRIMARY KEY AUTOINCREMENT, link TEXT, category TEXT )");
		db.execSQL("CREATE TABLE measure ( id INTEGER PRIMARY KEY AUTOINCREMENT, dimension TEXT, reported INTEGER, measured INTEGER )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Renames each table aside, recreates the schema and copies the rows back, whatever the
		// two version numbers are. A failed rename (table absent) skips that table's copy.
		db.execSQL("DROP TABLE IF EXISTS bookmarks_OLD");
		boolean recoverTable=true;

		try{
			db.execSQL("ALTER TABLE bookmarks RENAME TO bookmarks_OLD");
		}catch (Exception e){
			recoverTable=false;
		}

		boolean recoverApps=true;
		db.execSQL("DROP TABLE IF EXISTS apps_OLD");
		try{
			db.execSQL("ALTER TABLE apps RENAME TO apps_OLD");
		}catch (Exception e){
			recoverApps=false;
		}

		boolean recoverMeasures=true;
		db.execSQL("DROP TABLE IF EXISTS measure_OLD");
		try{
			db.execSQL("ALTER TABLE measure RENAME TO measure_OLD");
		}catch (Exception e){
			recoverMeasures=false;
		}

		onCreate(db);
		if(recoverTable){
			db.execSQL("INSERT INTO bookmarks SELECT * FROM bookmarks_OLD");
		}
		db.execSQL("DROP TABLE IF EXISTS bookmarks_OLD");

		if(recoverApps){
			db.execSQL("INSERT INTO apps SELECT * FROM apps_OLD");
		}
		db.execSQL("DROP TABLE IF EXISTS apps_OLD");

		if(recoverMeasures){
			db.execSQL("INSERT INTO measure SELECT * FROM measure_OLD");
		}
		db.execSQL("DROP TABLE IF EXISTS measure_OLD");
	}

	/**
	 * Sets every non-MAX_VALUE row of the widget to size 10.
	 */
	public void resetSize(int hiddenId) {
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL("UPDATE bookmarks SET size=10 WHERE ABS(widget)="+Math.abs(hiddenId)
				+ " AND sort_order<2147483647 ");
		db.close();
	}


	/**
	 * Swaps the third and sixth colon fields of home: links among the given ids, undoing or
	 * redoing a replaceInLinks change; links with five or fewer fields are skipped. Returns how
	 * many were swapped.
	 */
	public int swapHomeLinks(Set<String> ids) {
		SQLiteDatabase db=getWritableDatabase();
		// Seeded with 9999 so the IN list is never empty.
		StringBuilder sb=new StringBuilder("9999");
		for(String id : ids){
			sb.append(",");
			sb.append(id);
		}
		Cursor c = db.rawQuery("SELECT link,id FROM bookmarks WHERE link LIKE 'home:%' AND id IN ("+sb+")", null);
		int total=0;
		if (c.moveToFirst()) {
			do {
				try {
					String[] scs = c.getString(0).split(":");
					if (scs.length > 5) {
						int id=c.getInt(1);
						String origRepl = scs[2];
						scs[2] = scs[5];
						scs[5] = origRepl;
						ContentValues values = new ContentValues();
						values.put("link", join(":",scs));
						db.update("bookmarks", values, "id=" + id, null);
						total++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return total;
	}

	public void setSortOrder(long id, int sortOrder){
		SQLiteDatabase db=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("sort_order",sortOrder);
		db.update("bookmarks",cv,"id = ?",new String[]{""+id});
		db.close();
	}

	/**
	 * Exchanges sort_order, size and widget between two rows, so the links trade places; ids and
	 * links stay. Returns the first row's widget, 0 if absent.
	 */
	public int swapItems(long bookmarkId1, long bookmarkId2) {
		int widget=0;
		ContentValues values=new ContentValues();
		ContentValues values2 = new ContentValues();
		SQLiteDatabase db=getWritableDatabase();
		Cursor c = db.rawQuery("SELECT sort_order, size, widget FROM bookmarks WHERE id=" + bookmarkId1, null);
		if (c.moveToFirst()) {
			values.put("sort_order", c.getInt(0));
			values.put("size", c.getInt(1));
			values.put("widget", widget=c.getInt(2));
		}
		c.close();
		c = db.rawQuery("SELECT sort_order, size, widget FROM bookmarks WHERE id=" + bookmarkId2, null);
		if (c.moveToFirst()) {
			values2.put("sort_order", c.getInt(0));
			values2.put("size", c.getInt(1));
			values2.put("widget", c.getInt(2));

		}
		c.close();
		db.update("bookmarks", values2, "id=" + bookmarkId1, null);
		db.update("bookmarks", values, "id=" + bookmarkId2, null);
		db.close();
		return widget;
	}

	/**
	 * Appends the link at the next sort_order of the exact widget. With click counting on and the
	 * link already present, the existing row instead grows and moves to the end; the return value
	 * is that row's id or the new id.
	 */
	public long addBookmark(String link, int widget, boolean mPrefs2CountClicks) {
		long id;
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("SELECT MAX(sort_order) FROM bookmarks WHERE widget=" + widget + " AND sort_order<2147483647 ",null);
		long order = 0;
		if (c.moveToFirst()) {
			// MAX over no rows is NULL, read as 0, so the first item gets order 1.
			order = c.getInt(0) + 1;
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("sort_order", order);

		if (mPrefs2CountClicks) {
			c = db.rawQuery("SELECT id,size FROM bookmarks WHERE link=? AND widget=" + widget, new String[]{link});
		}
		if (mPrefs2CountClicks && c.moveToFirst()) {
			id = c.getLong(0);
			long size = c.getInt(1);
			size++;
			c.close();
			c = db.rawQuery("SELECT AVG(size) FROM bookmarks WHERE widget=" + widget + " AND sort_order<2147483647 ", null);
			if (c.moveToFirst()) {
				// The grown size is at least the integer average plus 1 and at most the
				// second-largest size plus 3. Example: sizes 2,5,9 with the link at 2: 3, then 6
				// from average 5, capped at 8, so 6.
				size = Math.max(size, c.getInt(0) + 1);
			}
			c.close();
			c = db.rawQuery("SELECT MAX(size) FROM bookmarks WHERE widget=" + widget
					+ " AND size < (SELECT MAX(size) FROM bookmarks WHERE widget=" + widget + " AND sort_order<2147483647 )", null);
			if (c.moveToFirst()) {
				size = Math.min(size, 3 + c.getInt(0));
			}
			values.put("size", size);
			db.update("bookmarks", values, "id = " + id, null);
			c.close();
		} else {
			if (mPrefs2CountClicks) c.close();
			c = db.rawQuery("SELECT AVG(size) FROM bookmarks WHERE widget=" + widget + " AND sort_order<2147483647 ", null);
			// New items start at the integer average size of the widget, at least 1.
			values.put("size", c.moveToFirst() ? Math.max(1L, c.getInt(0)) : 1L);
			values.put("link", link);
			values.put("widget", widget);
			id = db.insert("bookmarks", null, values);
			c.close();
		}
        db.close();
		return id;
	}

	/**
	 * Updates the app's category row, inserting one only when no row was changed.
	 */
	public void saveCategory(String app, String genre) {
			SQLiteDatabase db=getWritableDatabase();
			ContentValues cv=new ContentValues();
			cv.put("category",genre);
			int count=db.update("apps",cv,"link = ?",new String[]{app});
			if(count<1){
				cv.put("link",app);
				db.insert("apps",null,cv);
			}
			db.close();
		}

	/**
	 * Called per click on an item; a failed open can be retried once after a second and otherwise
	 * returns 0. Returns the item's widget after growing its size and/or moving it to the end,
	 * subject to the widget's freeze and recenter settings.
	 */
	public int bumpItemSize(long id, PrefsWrapper widgetPrefs, boolean retry) {
		SQLiteDatabase db;
		try {
			db = getWritableDatabase();
		}catch (Exception e){
			if(retry){
				try {
					Thread.sleep(1000);
					db = getWritableDatabase();
				} catch (Exception e1) {
					return 0;
				}
			}else return 0;
		}
		int widget = 0;
		try {
			Cursor c = db.rawQuery("SELECT size, widget, sort_order  FROM bookmarks WHERE id=" + id, null);
			int size = 1, order = 0;
			if (c.moveToFirst()) {
				size = c.getInt(0);
				widget = c.getInt(1);
				order = c.getInt(2);
			}
			c.close();
			// MAX_VALUE-order rows never change size or order here.
			if (order == Integer.MAX_VALUE) {
				db.close();
				return widget;
			}
			boolean noresize = widgetPrefs.getBoolean("freeze" + (widget == 0 ? "" : Math.abs(widget)), widgetPrefs.getBoolean("freeze", false));
			boolean recenter=WidgetBubbleUtils.getBoolForId(Math.abs(widget),widgetPrefs,"recenter",false);
			if(WidgetBubbleUtils.getBoolForId(Math.abs(widget),widgetPrefs,"randomize",false)){
				// With randomize set, a new random angle in radians is stored under "rad" plus the
				// signed widget.
				widgetPrefs.edit().putFloat("rad"+widget,(float)(Math.PI*2*Math.random())).apply();
			}
			if (noresize && !recenter) {
				db.close();
				return widget;
			}
			int old_max = 1;
			// Also reads the highest sort_order, which recenter uses to move the item past all
			// others.
			c = db.rawQuery("SELECT MAX(size),max(sort_order) FROM bookmarks WHERE widget=" + widget + " AND sort_order<2147483647 ", null);
			if (c.moveToFirst()) {
				old_max = c.getInt(0);
				order=c.getInt(1);
			}
			c.close();
			if (!noresize) {
				c = db.rawQuery("SELECT MAX(size) FROM bookmarks WHERE widget=" + widget
						+ " AND size < (SELECT MAX(size) FROM bookmarks WHERE widget=" + widget + " AND sort_order<2147483647 )", null);
				int old_second = 0;
				if (c.moveToFirst()) {
					old_second = c.getInt(0);
				}
				c.close();
				// Example: sizes 9 (this item), 5, 3: every row at 9 drops to 7 and this item
				// becomes 8, keeping a gap above the rest.
				if (size == old_max && old_second > 0) {
					//try promoting second highest
					size = old_second + 3;
					ContentValues cv = new ContentValues();
					cv.put("size", size - 1);
					db.update("bookmarks", cv, "size = " + old_max + " AND widget=" + widget, null);
				} else if (old_second == 0) {
					// No second size exists when every item has the same size, so the item simply
					// grows by one.
					size++;
				} else {
					size++;
					// Example: size 3 with second-largest 5 gives 4; growth never exceeds second
					// plus 3.
					size = Math.min(size, 3 + old_second);
				}
			}
			ContentValues cv = new ContentValues();
			if(!noresize) {
				cv.put("size", size);
			}
			if(recenter){
				cv.put("sort_order",order+1);
			}
			db.update("bookmarks", cv, "id = " + id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return widget;
	}

	/**
	 * widget is written from getWeight, matching how buildLayoutItems fills weight; returns the
	 * number of rows updated.
	 */
	public int updateBookmark(Bookmark bookmark) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("link", bookmark.getLink());
		values.put("size", bookmark.getSize());
		values.put("sort_order", bookmark.getOrder());
		values.put("widget", bookmark.getWeight());
		int i = db.update("bookmarks", values, "id = ?", new String[]{String.valueOf(bookmark.getId())});
		db.close();
		return i;
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insertBookmark(Bookmark bookmark){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("link", bookmark.getLink());
		values.put("size", bookmark.getSize());
		values.put("sort_order", bookmark.getOrder());
		values.put("widget", bookmark.getWeight());
		long newId=0;

		newId = db.insert("bookmarks", null, values);
		db.close();
		return newId;
	}

	public void updateLink(long id, String link) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("link", link);
		db.update("bookmarks", values, "id = ?", new String[]{String.valueOf(id)});
		db.close();
	}

	/**
	 * Upserts one measurement keyed by dimension plus id and the reported value; negative
	 * measurements are not stored.
	 */
	public void recordMeasure(String dimension, int reported, int measured, int id) {
		if(measured<0)return;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("dimension", dimension+id);
		values.put("reported", reported);
		values.put("measured",measured);
		Cursor c=db.rawQuery("SELECT id FROM measure WHERE dimension=? AND reported = "+ reported,new String[]{dimension+id});
		if(c!=null) {
			if (c.moveToFirst()) {
				db.update("measure", values, "id = "+c.getInt(0), null);
			}else{
				db.insert("measure", null, values);
			}
			c.close();

		}
		db.close();
	}

	/**
	 * With force, collects the row ids of the task's links before moving them. A null target
	 * returns that list without moving anything; otherwise every matching row is moved to the
	 * target widget.
	 */
	public List<Integer> moveTasksToWidget(String activeTask, boolean force, Integer taskHiddenWidgetId) {
		List<Integer> taskWidgets = new LinkedList<>();
		SQLiteDatabase db = getWritableDatabase();

		if(force) {
			Cursor c = db.rawQuery("SELECT id FROM bookmarks WHERE lower(link) LIKE ?",
					new String[]{"task:" + activeTask.toLowerCase() + ":%"});
			if (c.moveToFirst()) {
				do {
					taskWidgets.add(c.getInt(0));
				}while (c.moveToNext());
			}
			c.close();
		}

		if(taskHiddenWidgetId==null){
			db.close();
			return taskWidgets;
		}

		db.execSQL("UPDATE bookmarks SET widget=" + taskHiddenWidgetId + " WHERE lower(link) LIKE ?",
				new String[]{"task:" + activeTask.toLowerCase() + ":%"});
		db.close();
		return taskWidgets;
	}

	/**
	 * Adds a shortened display form of l to the adapter and remembers l itself for duplicate
	 * checks; labels of 10 or fewer characters, not counting ▒, and duplicates are skipped.
	 */
	public void addHomeLabel(List<String> labels, ArrayAdapter<CharSequence> arrayAdapter, String l){
		if(l.replace("▒","").length()<=10||labels.contains(l))return;
		String text=l.replace("https://","").replace("http://","");
		String e="";
		int max = 30;
		// Labels ending in "▒y" with a bracketed part are built from the tail of the text before
		// '[' plus '?' plus the text after ']', limited to 30 characters with ellipses.
		if(text.endsWith("▒y") && text.indexOf("[")<text.indexOf("]")){
			String c=text.split("\\[")[0];
			String[] ccl=text.split("\\[")[1].split("\\]");
			ccl[0].split("\\|");
			String capText = ccl[1];
			if(capText.endsWith("▒y"))capText=capText.substring(0,capText.length()-2);
			int max2=Math.max(18,max-capText.length());
			int startPos=c.length()-max2;
			String s=(c.substring(Math.max(0,startPos))+"?"+capText);
			e=(startPos>0?"…":"")+s.substring(0,Math.min(s.length(),max))+(s.length()>max+1?"…":"");
		}else {
			int length = text.length();
			// Example: a 20-character text "abcdefghijklmnopqrst" becomes "abcdefghijklmno…pqr",
			// keeping 15 leading characters and dropping the last two.
			e=text.substring(0, Math.min(15, length)) + "…";
			if (length >= 17) e += text.substring(Math.max(15, length - 17), length - 2);
		}
		arrayAdapter.add(e.replace("▒", " "));
		labels.add(l);
	}

	/**
	 * Moves links starting with s from exactly fWidget (signed) to tWidget.
	 */
	public void moveWidgetLinks(String s, int fWidget, int tWidget) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE bookmarks SET widget=" + tWidget+" WHERE link LIKE ? AND widget="+fWidget,new String[]{s+"%"});
		db.close();
	}

    /**
     * Deletes rows and icon files without touching any bitmap cache.
     */
    public void deleteWidgetItems(int[] removeWidgets) {
		deleteWidgets(removeWidgets, null);
    }

	/**
	 * Returns one past the largest id in (99999, 199998), or 100000 when there is none.
	 */
	public int nextLowWidgetId(){
		return nextWidgetIdAfter(99999);
	}

	/**
	 * Returns one past the largest id in (199998, 399996), or 199999 when there is none.
	 */
	public int nextHighWidgetId(){
		return nextWidgetIdAfter(199998);
	}
}
