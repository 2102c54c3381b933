/*
 * Reads device contacts, their phone and email rows and the call log through the ContentResolver,
 * and turns the matches into CachedItem lists. The first constructor runs loadContacts in cache
 * mode. It writes a sorted key list to a file named after the id and, when given a task, diffs it
 * against the previous file to report added and removed keys. The second runs loadContacts in
 * result mode with a name filter, then walks the list backwards against BookmarkDatabase lists to
 * drop duplicates and excluded keys and flag selected ones. Static helpers read a contact's
 * numbers and emails, find a key by display name and set a row as primary.
 */
package app.bubbles.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ProgressBar;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ContactMatcher {
    private String tag = getClass().getSimpleName();

    private Context context;
    private int cacheId;
    private ProgressBar progressBar; //optional
    /**
     * Output list. In result mode it holds matches in display-name order; in update mode it holds
     * the added and removed keys. It is set to null when loading fails or the task is cancelled.
     */
    private List<CachedItem> results;
    /**
     * Cursor and last index of the backward pass. The progress-bar runnables read them on the UI
     * thread, so the shown progress is lastIndex minus position.
     */
    private int position, lastIndex;
    /**
     * Lowercase, accent-stripped filter text, or the raw text when ignoreAccents is false; null
     * lets every name pass. Only the second constructor sets it.
     */
    private String filterText;
    private boolean withPhotoOnly, withPhoneOnly;
    /**
     * When true, display names are decomposed with NFD, stripped of non-ASCII characters and
     * lowercased before the substring test, so "Émile" becomes "emile" and matches "emil".
     */
    boolean ignoreAccents;

    /**
     * Counts the results flagged dirty because the database lists their key as selected.
     */
    public int selectedCount;

    // builds or updates the contact cache
    public ContactMatcher(Context context, String selectedIds, String skip, int cacheId, AsyncTask task, boolean withPhotoOnly, boolean withPhoneOnly) {
        this.context = context;
        this.withPhotoOnly = withPhotoOnly;
        this.withPhoneOnly = withPhoneOnly;
        this.cacheId = cacheId;

        // With no filter every contact passes, so the cache lists all keys the queries return.
        filterText = null;

        // When selectedIds contains skip, null is passed and all contacts are read; otherwise
        // pipes become commas. A null task picks mode 2, a fresh cache that leaves this list
        // empty; any task picks mode 3, which fills it with the changes.
        results = new LinkedList<>();

        // get full contact list first
        loadContacts(selectedIds.contains(skip) ? null : selectedIds.replace("|",","), task == null ? (byte) 2 : (byte) 3, task);
    }

    /**
     * Email rows are read first, and the first one becomes firstValue; primary rows sort ahead, so
     * it is the primary email when one exists. Phone rows then fill primaryValue and the four
     * slots. A slot with no matching row stays null, and a key with no rows yields an all-null
     * result.
     */
    public static ContactInfo loadContactInfo(Context context, String lookup)
    // collects the first email and the mobile, home, work and other phone numbers of a contact
    {
        ContactInfo result = new ContactInfo();

        //get the data rows for the contact (emails)
        List<IndexedLabel> lines = queryDataRows(context, lookup, false);

        if (lines.size() > 0) result.firstValue = lines.get(0).label;
        lines = queryDataRows(context, lookup, true);

        int step = 0;
        // queryDataRows puts a MAX_VALUE copy of each primary row ahead of the rest, so a
        // MAX_VALUE head means the contact has a primary phone, which becomes primaryValue
        // directly.
        if (lines.size() > 0 && lines.get(0).index == Integer.MAX_VALUE) {
            result.primaryValue = lines.get(0).label;
        }

        // Each pass widens the search: on pass s a slot accepts a row whose type equals one of the
        // first s+1 entries of its rank array, tried in rank order, so a better-ranked type wins
        // over one allowed later. step is raised before searching, so the first pass already
        // checks ranks 0 and 1. The loop ends once all four slots are filled, the rows run out or
        // step reaches the rank-array limits.
        outerLoop:
        while (lines.size() > 0 && step < LabelPriority.otherRanks.length - 2 && step < LabelPriority.homeRanks.length && (result.mobile == null || result.home == null || result.work == null || result.other == null)) {
            step++;

            if (result.other == null) otherSearch: for (int priority = 0; priority <= step; priority++) {
                for (int l = 0; l < lines.size(); l++) {
                    if (lines.get(l).index == LabelPriority.otherRanks[priority]) {
                        result.other = lines.get(l).label;
                        // Removing the taken row keeps the same number from filling another slot;
                        // the labelled break ends both loops for this slot.
                        lines.remove(l);
                        break otherSearch;
                    }
                }
            }

            if (result.home == null) homeSearch: for (int priority = 0; priority <= step; priority++) {
                for (int l = 0; l < lines.size(); l++) {
                    if (lines.get(l).index == LabelPriority.homeRanks[priority]) {
                        result.home = lines.get(l).label;
                        // Without a primary phone, the home number doubles as primaryValue.
                        if (result.primaryValue == null) result.primaryValue = result.home;
                        lines.remove(l);
                        break homeSearch;
                    }
                }
            }

            if (result.mobile == null) mobileSearch: for (int priority = 0; priority <= step; priority++) {
                for (int l = 0; l < lines.size(); l++) {
                    if (lines.get(l).index == LabelPriority.mobileRanks[priority]) {
                        result.mobile = lines.get(l).label;
                        lines.remove(l);
                        break mobileSearch;
                    }
                }
            }

            if (result.work == null) for (int priority = 0; priority <= step; priority++) {
                for (int l = 0; l < lines.size(); l++) {
                    if (lines.get(l).index == LabelPriority.workRanks[priority]) {
                        result.work = lines.get(l).label;
                        lines.remove(l);
                        // Work is searched last, so jumping to the next pass here has the same
                        // effect as finishing this one.
                        continue outerLoop;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Contacts that share the display name come most recently contacted first, so the first key
     * not in ignoreIds wins. The result is null when none qualify or the query fails. ignoreIds is
     * a comma-separated key list.
     */
    public static String findLookupKey(Context context, String displayName, String ignoreIds)
    // returns the lookup key of the most recently contacted contact with this display name that is not in ignoreIds
    {
        ContentResolver c2r = context.getContentResolver();


        Cursor contactResult = c2r.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Contacts.DISPLAY_NAME + "=?",
                new String[]{displayName},
                ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC");


        //if the query failed, return null
        if (contactResult == null)
            return null;

        // Wrapping the list in commas makes the test match whole entries only: "k1,k2" becomes
        // ",k1,k2,", where ",k2," is found but a key "k" gives ",k," and is not.
        ignoreIds = "," + ignoreIds + ",";


        String result = null;

        if (contactResult.getCount() > 0) {

            contactResult.moveToFirst();
            // Steps past ignored keys; running off the end leaves result null.
            while (true) {
                if (ignoreIds.contains("," + contactResult.getString(0) + ",")) {
                    if (!contactResult.moveToNext()) break;
                } else {
                    result = contactResult.getString(0);
                    break;
                }
            }

            contactResult.close();
        }


        contactResult.close();
        return result;
    }

    public static List<IndexedLabel> queryDataRows(Context context, String lookup, boolean isPhone)
    // returns value and type of every phone or email row of a contact; primary rows are added once more with index Integer.MAX_VALUE
    {
        ContentResolver c2r = context.getContentResolver();

        String fieldType;
        String fieldLabel;
        String fieldPrimary;
        switch (isPhone?1:0) {
            // Phone
            case 1:
                fieldType = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString();
                fieldPrimary = ContactsContract.Data.IS_PRIMARY;
                fieldLabel = ContactsContract.CommonDataKinds.Phone.TYPE;
                break;
            // Email
            default:
                fieldType = ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString();
                fieldPrimary = ContactsContract.Data.IS_PRIMARY;
                fieldLabel = ContactsContract.CommonDataKinds.Email.TYPE;
        }

        List<IndexedLabel> labelRows = new LinkedList<>();

        // Sorting primary rows first lets callers read the head of the list as the primary value.
        // DATA1 holds the number or the address.
        Cursor dataResult = c2r.query(Uri.parse(fieldType), new String[]{ContactsContract.Data.DATA1, fieldLabel, fieldPrimary},
                ContactsContract.Data.LOOKUP_KEY + "=?",
                new String[]{lookup},
                ContactsContract.Data.IS_PRIMARY + " DESC");

        // A failed query yields an empty list rather than null.
        if (dataResult == null) return labelRows;

        if (dataResult.getCount() > 0) {
            dataResult.moveToFirst();
            do {
                // The MAX_VALUE copy is added before the typed entry, so the two entries for a
                // primary row sit together with the marker first.
                if (dataResult.getInt(2) != 0) labelRows.add(new IndexedLabel(Integer.MAX_VALUE, dataResult.getString(0)));
                labelRows.add(new IndexedLabel(dataResult.getInt(1), dataResult.getString(0)));
            } while (dataResult.moveToNext());
        }

        dataResult.close();

        return labelRows;
    }

    /**
     * Up to two reads fill results and, outside mode 1, the cache list. The first reads call-log
     * numbers when selectedIds carries -2, -3 or -4; the second reads contacts, either all of them
     * or those matching the listed ids. The saved cache holds "number:lookupKey" entries, then a
     * "groups" marker when call logs were read, then bare lookup keys. Mode 3 merges each sorted
     * section against the old file in step and emits the keys that differ.
     */
    private void loadContacts(String selectedIds, byte mode, AsyncTask task) {
        // mode 1 - load results only, no cache
        // mode 2 - build a new cache
        // mode 3 - update the cache and report changes as results

        ContentResolver c2r = context.getContentResolver();

        // only in modes 2-3
        ArrayList<String> cache = mode==1 ? null : new ArrayList<String>();

        // Mode 3 reads this file name, and modes 2 and 3 rewrite it at the end.
        String cacheFileName = cacheId+".dat";

        ArrayList<String> oldCache = null;
        int oldCacheIndex = 0;
        // An unreadable old cache is deleted and the method returns, so no diff is reported and no
        // new cache is written this time.
        if (mode==3) try { // only in mode 3
            oldCache = (ArrayList<String>) FileStorage.decodeObject(FileStorage.readFile(context, cacheFileName, false));
        } catch (Exception e) {
            File file = new File(context.getFilesDir(), cacheFileName);
            if (file.exists()) file.delete();
            return;
        }

        Cursor contactsList = null;

        // Sort order matters. Mode 1 lists names alphabetically, ignoring case, while modes 2 and
        // 3 order by lookup key so the merge can walk the old and new lists together. "1==1" lets
        // the optional photo and phone clauses be appended with AND.
        if (selectedIds==null) {
            // no ids given, load all contacts

            contactsList = c2r.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY},
                    "1==1" + (withPhotoOnly ? " AND " + ContactsContract.Contacts.PHOTO_ID + ">0 " : "") + (withPhoneOnly ? " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0 " : ""),
                    null,
                    mode == 1 ? ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED COLLATE NOCASE ASC" : ContactsContract.Contacts.LOOKUP_KEY + " ASC");

        } else {

            // -2, -3 and -4 are flags for incoming, outgoing and missed calls rather than ids.
            if (selectedIds.contains("-2") || selectedIds.contains("-3") || selectedIds.contains("-4")) {
                // query call logs of the last 30 days for numbers

                contactsList = null;
                try {
                    // 2592000000 ms is 30 × 24 × 3600 × 1000, or thirty days. Each flag adds its
                    // call type to the IN list, and the trailing 0 keeps the list well formed:
                    // flags -2 and -4 give "IN (missed,incoming,0)". Rows sort by number so
                    // repeats sit next to each other. A failed query is logged and leaves the
                    // cursor null.
                    contactsList = c2r.query(LauncherConstants.LOG_URI,
                            new String[] {CallLog.Calls.NUMBER},
                            CallLog.Calls.DATE+">"+(System.currentTimeMillis() - 2592000000L) +" AND "+CallLog.Calls.TYPE+" IN ("+(selectedIds.contains("-4")?CallLog.Calls.MISSED_TYPE+",":"")+(selectedIds.contains("-3")?CallLog.Calls.OUTGOING_TYPE+",":"")+(selectedIds.contains("-2")?CallLog.Calls.INCOMING_TYPE+",":"")+"0)",
                            null,
                            CallLog.Calls.NUMBER);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (contactsList!=null) try {
                    if (contactsList.getCount() > 0) {
                        // The cursor is sorted by number, so comparing with the previous number
                        // skips repeat calls; "x" only primes the first comparison.
                        String lastNumber = "x";
                        while (contactsList.moveToNext()) {
                            if (!lastNumber.equals(contactsList.getString(0))) {
                                lastNumber = contactsList.getString(0);

                                Cursor dataResult = null;

                                try {
                                    // Each distinct number is resolved to a contact through
                                    // PhoneLookup. A number with no contact adds nothing, and an
                                    // error for one number is swallowed so the rest still run.
                                    dataResult = c2r.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lastNumber)), new String[]{ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);

                                    if (dataResult!=null && dataResult.moveToNext()) {
                                        long photoId;
                                        try {
                                            // A missing or non-numeric photo id counts as 0.
                                            photoId = Long.parseLong(dataResult.getString(0));
                                        } catch (Exception e) {
                                            photoId = 0;
                                        }
                                        String displayName = dataResult.getString(1);

                                        boolean addThis = true;
                                        // Only an active filter and a non-empty name can reject a
                                        // row; an error in the test leaves the row in.
                                        if (filterText!=null && displayName!=null && displayName.length()>0) try {
                                            addThis = (ignoreAccents?Normalizer.normalize(displayName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase():displayName).contains(filterText);
                                        } catch (Exception e) {}

                                        if (addThis) {
                                            String lookupKey = dataResult.getString(2);
                                            if (mode == 1) {
                                                //in mode 1, add result
                                                results.add(new CachedItem(lookupKey, displayName, photoId));
                                            } else if (mode == 2 || mode == 3) {
                                                if (mode == 3) {
                                                    //in mode 3 (update cache), compare and add result
                                                    int compare;
                                                    // The loop repeats only while old entries sort
                                                    // lower, which marks them as removed, and stops at
                                                    // "groups" so the contact section of the old cache
                                                    // is kept for the later pass. Example: with old
                                                    // entries [a, c] and new entry b, a sorts below b
                                                    // and is reported removed, then c sorts above b, so
                                                    // b is reported added and the loop ends.
                                                    do {
                                                        // Call-log cache entries are "number:lookupKey", so
                                                        // the pair is compared, and a number now tied to
                                                        // another contact shows up as a removal and an
                                                        // addition. Once the old list is used up, compare is
                                                        // forced to 1 and each remaining entry counts as
                                                        // added.
                                                        compare = oldCacheIndex<oldCache.size() ? oldCache.get(oldCacheIndex).compareTo(lastNumber+":"+lookupKey) : 1;
                                                        if (compare == 0) {
                                                            //not changed
                                                            oldCacheIndex++;
                                                        } else if (compare < 0) {
                                                            //lookup key was removed
                                                            try {
                                                                // The removed entry's key is the part after the
                                                                // colon; a malformed entry is logged and passed
                                                                // over.
                                                                results.add(new CachedItem(oldCache.get(oldCacheIndex).split(":")[1], "", -1));
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            oldCacheIndex++;
                                                        } else {
                                                            //lookup key was added
                                                            results.add(new CachedItem(lookupKey, displayName, photoId));
                                                        }
                                                    } while (compare < 0 && oldCacheIndex < oldCache.size() && !oldCache.get(oldCacheIndex).equals("groups"));
                                                }
                                                // add to cache
                                                cache.add(lastNumber + ":" + lookupKey);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                if (dataResult!=null) dataResult.close();

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (contactsList!=null) contactsList.close();

                // remove call lists flags
                selectedIds = selectedIds.replace("-2,", "").replace("-2", "").replace("-3,", "").replace("-3", "").replace("-4,", "").replace("-4", "");
                // Removing the flags leaves only real ids: "-2,15,-4" becomes "15,-4", then "15,",
                // and the trailing comma is cut to give "15".
                if (selectedIds.endsWith(",")) selectedIds = selectedIds.substring(0, selectedIds.length() - 1);

                // skip to the groups section of the old cache and mark it in the new one
                if (mode == 3) {
                    while (oldCacheIndex<oldCache.size() && !oldCache.get(oldCacheIndex).equals("groups")) oldCacheIndex++;
                    // Jumps over the rest of the old call-log section to just past "groups", so
                    // the contact merge starts at the next section.
                    if (oldCacheIndex < oldCache.size()) oldCacheIndex++;
                }

                // The marker splits the saved cache into its two sections and is what the mode 3
                // merge stops at.
                if (mode!=1) cache.add("groups");
            }

            // When only call flags were given, no contact query runs.
            if (selectedIds.isEmpty()) contactsList = null;
            else try {
                // Selects Data rows whose DATA1 value is one of the listed ids, with the same
                // optional photo and phone clauses and the same order by mode.
                contactsList = c2r.query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.PHOTO_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.LOOKUP_KEY},
                            ContactsContract.Data.DATA1 + " IN (" + selectedIds + ")" + (withPhotoOnly ? " AND " + ContactsContract.Data.PHOTO_ID + ">0 " : "") + (withPhoneOnly ? " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0 " : ""),
                            null,
                            mode == 1 ? ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED COLLATE NOCASE ASC" : ContactsContract.Data.LOOKUP_KEY);

            } catch (Exception e) {
                // fall back to all contacts
                try {
                    // If the id query throws, every contact is read instead.
                    contactsList = c2r.query(ContactsContract.Contacts.CONTENT_URI,
                            new String[]{ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY},
                            "1==1" + (withPhotoOnly ? " AND " + ContactsContract.Contacts.PHOTO_ID + ">0 " : "") + (withPhoneOnly ? " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0 " : ""),
                            null,
                            mode == 1 ? ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED COLLATE NOCASE ASC" : ContactsContract.Contacts.LOOKUP_KEY + " ASC");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            }
        }

        // Uses the same filter and merge as the call-log pass, but the cache entries here are bare
        // lookup keys and the merge runs to the end of the old list.
        if (contactsList != null && contactsList.getCount() > 0) {
            while (contactsList.moveToNext()) {
                long photoId;
                try {
                    photoId = Long.parseLong(contactsList.getString(0));
                } catch (Exception e) {
                    photoId = 0;
                }
                String displayName = contactsList.getString(1);

                boolean addThis = true;
                if (filterText!=null && displayName!=null && displayName.length()>0) try {
                    addThis = (ignoreAccents?Normalizer.normalize(displayName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase():displayName).contains(filterText);
                } catch (Exception e) {}

                if (addThis) {
                    String lookupKey = contactsList.getString(2);
                    if (mode == 1) {
                        //in mode 1, add result
                        results.add(new CachedItem(lookupKey, displayName, photoId));
                    } else if (mode == 2 || mode == 3) {
                        if (mode == 3) {
                            //in mode 3 (update cache), compare and add result
                            int compare;
                            do {
                                // Entries are compared as plain strings; once the old list is used
                                // up, compare is forced to 1 and each remaining contact becomes an
                                // addition.
                                compare = oldCacheIndex<oldCache.size() ? oldCache.get(oldCacheIndex).compareTo(lookupKey) : 1;
                                if (compare == 0) {
                                    //not changed
                                    oldCacheIndex++;
                                } else if (compare < 0) {
                                    //lookup key was removed
                                    results.add(new CachedItem(oldCache.get(oldCacheIndex), "", -1));
                                    oldCacheIndex++;
                                } else {
                                    //lookup key was added
                                    results.add(new CachedItem(lookupKey, displayName, photoId));
                                }
                            } while (compare < 0 && oldCacheIndex<oldCache.size());
                        }
                        // add to cache
                        cache.add(contactsList.getString(2));
                    }
                }
            }
            // Old keys left after the last contact did not appear in this read, so they are
            // reported as removed with an empty name and photo id -1.
            if (mode == 3) for (int i=oldCacheIndex; i<oldCache.size(); i++) results.add(new CachedItem(oldCache.get(i), "", -1));
        }
        if (contactsList != null) contactsList.close();

        // Modes 2 and 3 save the new list even when a query failed, replacing the previous file;
        // write errors are only logged.
        if (mode != 1) {
            try {
                FileStorage.writeFile(context, FileStorage.encodeObject(cache), cacheId+".dat");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets or clears both IS_PRIMARY and IS_SUPER_PRIMARY on the Data rows whose DATA1 equals
     * value for this lookup key, as a one-operation batch. Failures are logged, not thrown, so the
     * caller gets no signal.
     */
    public static void setPrimary(Context screenContext, boolean isPhone, String lookupKey, String value, boolean isPrimary) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.DATA1 + "=? AND " + ContactsContract.Data.LOOKUP_KEY + "=?", new String[]{value, lookupKey})
                .withValue(ContactsContract.Data.IS_PRIMARY, isPrimary?1:0)
                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, isPrimary?1:0)
                .build());

        try {
            // "com.android.contacts" is the contacts provider authority.
            screenContext.getContentResolver().applyBatch("com.android.contacts", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    // loads contacts matching the filter and marks the ones already selected
    public ContactMatcher(Activity activity, Context context, String filterText, String selectedIds, String skip, int mode, int parentFilterId, ProgressBar progressBar, List<Integer> parentFilterIds, int offset, AsyncTask task, boolean withPhotoOnly, boolean withPhoneOnly) {
        // task is checked for cancellation after loading even when no pass runs, so it must be
        // non-null. activity may be null, in which case progressBar is never touched.
        this.context = context;
        this.progressBar = progressBar;
        this.withPhotoOnly = withPhotoOnly;
        this.withPhoneOnly = withPhoneOnly;
        this.cacheId = parentFilterId;
        this.selectedCount = 0;

        BookmarkDatabase db = new BookmarkDatabase(context);

        try {
            ignoreAccents = true;
            // Example: "Zoë" becomes "zoe". A null filter throws here and ends as null.
            this.filterText = Normalizer.normalize(filterText, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
            // If stripping empties a non-empty filter, as with text in a non-Latin script, the raw
            // text is used and accents are not ignored; an empty filter becomes null.
            if (filterText.length() > 0 && this.filterText.length() == 0) {
                this.filterText = filterText;
                ignoreAccents = false;
            } else if (this.filterText.length() == 0) {
                this.filterText = null;
            }
        } catch (Exception e) {
            this.filterText = null;
        }

        //get full contact list first
        try {
            results = new LinkedList<>();
            // Mode 1 reads no cache file. Any failure leaves results null.
            loadContacts(selectedIds.contains(skip) ? null : selectedIds.replace("|", ","), (byte) 1, task);
        } catch (Exception e) {
            e.printStackTrace();
            results = null;
        }

        if (results == null) { // no results were returned
            db.close();
            return;
        }

        // The pass runs when mode is positive or the database holds items under -cacheId;
        // otherwise results are returned unfiltered and nothing is marked selected.
        if (mode > 0 || db.countWidgetItems(-this.cacheId) > 0) {
            // Walking from the end lets remove(position) shrink the list without shifting the
            // entries still to be visited.
            position = results.size() - 1;
            lastIndex = position;
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContactMatcher.this.progressBar.setMax(lastIndex + 1);
                    ContactMatcher.this.progressBar.setProgress(0);
                }
            });

            // "0" seeds the comma list so it is never empty: parent ids 5 and 7 give "0,5,7".
            String exclude = "0";
            if (mode == 1 && parentFilterIds != null) {
                Iterator<Integer> iterator = parentFilterIds.iterator();
                while (iterator.hasNext()) exclude = exclude + "," + iterator.next().intValue();
            }
            // contacts to leave out of the list
            List<String> removeAny = mode==0 ? new LinkedList<String>() : db.getContactNames(mode == 1 ? 0 : -this.cacheId, exclude);
            // if set, only contacts of this list are kept
            List<String> trashSource = new LinkedList<>();
            // contacts to mark as selected
            List<String> trashTarget = mode==1 ? new LinkedList<String>(): db.getContactNames(-this.cacheId, exclude);
            // For modes at or past offset, only keys in the list of parentFilterIds[mode - offset]
            // survive; mode 3 with offset 2, for example, uses the second parent id. A failed
            // lookup is logged and leaves that list empty.
            if (mode >= offset && parentFilterIds != null) {
                int thisIndex = mode - offset;
                try {
                    trashSource = db.getContactNames(parentFilterIds.get(thisIndex), "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cancellation stops the pass early, and the results are then discarded below.
            while (position >= 0 && !task.isCancelled()) {
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactMatcher.this.progressBar.setProgress(ContactMatcher.this.lastIndex-ContactMatcher.this.position);
                    }
                });

                int photoCount = 0;
                final String lookupKey = results.get(position).title;

                //if contact already exists twice, remove one
                if (selectedIds.contains("|")) {
                    // Duplicates are only checked when the original selectedIds contains "|". If
                    // the key already appears at a lower position, this later copy is removed, so
                    // the first occurrence is kept. photoCount serves only as that flag.
                    int scanner = position-1;
                    while (scanner>=0) {
                        if (results.get(scanner).title.equals(lookupKey))  {
                            photoCount = 1;
                            break;
                        }
                        scanner--;
                    }
                }

                // remove duplicates, contacts missing from the source list and excluded contacts
                if (photoCount > 0 || (mode >= offset && !trashSource.contains(lookupKey)) || removeAny.contains(lookupKey)) {
                    results.remove(position);
                } else {
                    if (trashTarget.contains(lookupKey)) {
                        selectedCount++;
                        // dirty marks an item whose key the database lists as selected.
                        results.get(position).dirty = true; // mark as selected
                    }
                }

                position--;
            }

        }

        db.close();

        // A cancelled task discards the partial results, so getResults returns null.
        if (task.isCancelled()) results = null;
    }

    /**
     * Returns null after a failed load or cancellation.
     */
    public List<CachedItem> getResults() {
        return results;
    }

    /**
     * Throws when results is null, as after a failed load or cancellation.
     */
    public int size() {
            return results.size();
    }
}
