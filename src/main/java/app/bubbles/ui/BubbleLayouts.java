/*
 * Static lookup tables for bubble widgets: file name patterns, groups of view ids, layout
 * resources for clock and text styles, and per-icon style tables. getLayoutRes maps a signed
 * layout number onto LAYOUT_RES_IDS by adding layoutOffset, so the first twenty entries are
 * reached through negative numbers and the rest through 0 upward. ICON_NAMES, ICON_GROUPS,
 * ICON_LAYOUTS_DAY and ICON_LAYOUTS_NIGHT each hold 43 entries, one per icon position.
 */
package app.bubbles.ui;

import dyna.logix.bookmarkbubbles.widgets.R;

public class BubbleLayouts {

	public static final  int[] TAG_SLOTS_A= new int[]{4,3,0};

	/**
	 * Each pattern holds one %s placeholder, so formatting the first with "3" gives "back3.png".
	 */
	public static final String[] LAYOUT_FILE_PATTERNS=new String[]{"back%s.png","dial%s.png","link%s.png","clock_%s.png"};
	public static final int[] SLOT_GROUP_1=new int[]{6,7,8};
	public static final int[] SLOT_GROUP_2=new int[]{9,10,11};
	public static final int[] SLOT_GROUP_3=new int[]{12,13,14};
	public static final int[] ROW_IDS =new int[]{R.id.row1, R.id.row2, R.id.row3};
	/**
	 * The root TextClock of a zext_ layout drawn in the top, center or bottom line of a clock
	 * bubble; a widget's RemoteViews sizes and colours each line through its id.
	 */
	public static final int[] TEXT_IDS =new int[]{R.id.clock_top, R.id.clock_center, R.id.clock_bottom};
	/**
	 * Counts the entries that come before layout number 0. getLayoutRes adds it and getLayoutCount
	 * subtracts it, so both stay right only while it equals the number of leading entries in
	 * LAYOUT_RES_IDS.
	 */
	private static int layoutOffset=20;
	/**
	 * Holds 82 entries: 20 reached through layout numbers -20 to -1, then 62 for numbers 0 to 61.
	 * The two zero entries sit at indices 14 and 15, so getLayoutRes(-6) and getLayoutRes(-5)
	 * return 0 rather than a layout resource.
	 */
	private static int[] LAYOUT_RES_IDS = new int[]{
			R.layout.zext_c_18c24n,
			R.layout.zext_c_17c24b,
			R.layout.zext_c_16c24n,
			R.layout.zext_c_15c24b,
			R.layout.zext_c_14c12n,
			R.layout.zext_c_13c12b,
			R.layout.zext_c_12cen,
			R.layout.zext_c_11ceb,
			R.layout.zext_c_10cen,
			R.layout.zext_c_9ceb,
			R.layout.zext_c_8cmn,
			R.layout.zext_c_7cmb,
			R.layout.zext_c_6cmn,
			R.layout.zext_c_5cmb,
			0,
			0,
			R.layout.zext_c_4bn,
			R.layout.zext_c_3bb,
			R.layout.zext_c_2tmdn,
			R.layout.zext_c_1tmdb,
			R.layout.zext_d00s00n,
			R.layout.zext_d01s00b,
			R.layout.zext_d02s24nca,
			R.layout.zext_d03s24bca,
			R.layout.zext_d04s12nca,
			R.layout.zext_d05s12bca,
			R.layout.zext_d06s24nba,
			R.layout.zext_d07s24bba,
			R.layout.zext_d08s12nba,
			R.layout.zext_d09s12bba,
			R.layout.zext_d10s24nc,
			R.layout.zext_d11s24bc,
			R.layout.zext_d12s12nc,
			R.layout.zext_d13s12bc,
			R.layout.zext_d14s24nb,
			R.layout.zext_d15s24bb,
			R.layout.zext_d16s12nb,
			R.layout.zext_d17s12bb,
			R.layout.zext_d18t12n,
			R.layout.zext_d19t12b,
			R.layout.zext_d20t24n,
			R.layout.zext_d21t24b,
			R.layout.zext_d22cn,
			R.layout.zext_d23cb,
			R.layout.zext_d24bn,
			R.layout.zext_d25bb,
			R.layout.zext_d26bn,
			R.layout.zext_d27bb,
			R.layout.zext_c28tdn,
			R.layout.zext_c29tdb,
			R.layout.zext_c30cdn,
			R.layout.zext_c31cdb,
			R.layout.zext_c32bdn,
			R.layout.zext_c33bdb,
			R.layout.zext_c34ten,
			R.layout.zext_c35teb,
			R.layout.zext_c36ben,
			R.layout.zext_c37beb,
			R.layout.zext_c38tmn,
			R.layout.zext_c39tmb,
			R.layout.zext_c40bmn,
			R.layout.zext_c41bmb,
			R.layout.zext_c42byn,
			R.layout.zext_c43byb,
			R.layout.zext_c44cdmnp,
			R.layout.zext_c45cdmbp,
			R.layout.zext_c46cmdnp,
			R.layout.zext_c47cmdbp,
			R.layout.zext_c48cdmnd,
			R.layout.zext_c49cdmbd,
			R.layout.zext_c50cmdnd,
			R.layout.zext_c51cmdbd,
			R.layout.zext_c52cmdn,
			R.layout.zext_c53cmdb,
			R.layout.zext_c54cdmn,
			R.layout.zext_c55cdmb,
			R.layout.zext_c56bmdn,
			R.layout.zext_c57bmdb,
			R.layout.zext_c58bdmn,
			R.layout.zext_c59bdmb,
			R.layout.zext_c60tdmn,
			R.layout.zext_c61tdmb,									   };


	/**
	 * There is no bounds check, so layout must lie between -layoutOffset and getLayoutCount() - 1;
	 * outside that range the array access throws ArrayIndexOutOfBoundsException. Example:
	 * getLayoutRes(0) reads index 20, zext_d00s00n, and getLayoutRes(-20) reads index 0.
	 */
	public static int getLayoutRes(int layout){
		return LAYOUT_RES_IDS[layout+layoutOffset];
	}

	public static int getLayoutCount() {
		// Counts only the non-negative layout numbers: 82 - 20 = 62, so getLayoutRes accepts 0 to
		// 61 on that side.
		return LAYOUT_RES_IDS.length - layoutOffset;
	}

	/**
	 * Each name's position is the index used in ICON_GROUPS and in both ICON_LAYOUTS arrays, which
	 * have the same length of 43.
	 */
	public static final String[] ICON_NAMES= new String[]{
			"c12","afric12","alien12","aristocratic12","attic12"
			,"beep12","blackc24","blanc12","bluec00","boxic12"
			,"bubbles","carbonic12","classic12","clippy","cow12"
			,"dots","dottybic12","electric12","goldc24","julec12"
			,"lilac12","marc12","mouc12","namoc12","patric12"
			,"pinc12","pompoc12","pumpkin12","redbluec12","santa12"
			,"skinny12","splitc00","stic12","stripypec12","ulric12"
			,"veronic12","zac12","xsanta","notific12","flac12"
			,"stint12","shapec12","k2d12"
		};

		/**
		 * The first entry is -1, unlike every other entry, which is positive.
		 */
		public static final int[] ICON_GROUPS=new int[]{
				-1,8,3,4,4
				,3,13,4,13,7
				,1,4,1,7,3
				,7,9,4,13,10
				,8,8,10,8,8
				,10,10,5,7,6
				,5,13,7,9,8
				,8,8,6,11,6
				,14,14,14
		};

	/**
	 * Positions 37, 38 and 39 reuse the layouts at positions 29, 26 and 19, so from position 40 on
	 * the layout numbers run three behind: position 40 uses c37h and position 42 uses c39h.
	 */
	public static final int[] ICON_LAYOUTS_DAY =new int[]{
			R.layout.znal_c0h ,R.layout.znal_c1h ,R.layout.znal_c2h ,R.layout.znal_c3h ,R.layout.znal_c4h ,
			R.layout.znal_c5h ,R.layout.znal_c6h ,R.layout.znal_c7h ,R.layout.znal_c8h ,R.layout.znal_c9h ,
			R.layout.znal_c10h,R.layout.znal_c11h,R.layout.znal_c12h,R.layout.znal_c13h,R.layout.znal_c14h,
			R.layout.znal_c15h,R.layout.znal_c16h,R.layout.znal_c17h,R.layout.znal_c18h,R.layout.znal_c19h,
			R.layout.znal_c20h,R.layout.znal_c21h,R.layout.znal_c22h,R.layout.znal_c23h,R.layout.znal_c24h,
			R.layout.znal_c25h,R.layout.znal_c26h,R.layout.znal_c27h,R.layout.znal_c28h,R.layout.znal_c29h,
			R.layout.znal_c30h,R.layout.znal_c31h,R.layout.znal_c32h,R.layout.znal_c33h,R.layout.znal_c34h,
			R.layout.znal_c35h,R.layout.znal_c36h,R.layout.znal_c29h,R.layout.znal_c26h,R.layout.znal_c19h,
			R.layout.znal_c37h,R.layout.znal_c38h,R.layout.znal_c39h};

	/**
	 * Mirrors ICON_LAYOUTS_DAY entry for entry with the m-suffixed layouts, including the same
	 * three reused slots.
	 */
	public static final int[] ICON_LAYOUTS_NIGHT=new int[]{
			R.layout.znal_c0m ,R.layout.znal_c1m ,R.layout.znal_c2m ,R.layout.znal_c3m ,R.layout.znal_c4m ,
			R.layout.znal_c5m ,R.layout.znal_c6m ,R.layout.znal_c7m ,R.layout.znal_c8m ,R.layout.znal_c9m ,
			R.layout.znal_c10m,R.layout.znal_c11m,R.layout.znal_c12m,R.layout.znal_c13m,R.layout.znal_c14m,
			R.layout.znal_c15m,R.layout.znal_c16m,R.layout.znal_c17m,R.layout.znal_c18m,R.layout.znal_c19m,
			R.layout.znal_c20m,R.layout.znal_c21m,R.layout.znal_c22m,R.layout.znal_c23m,R.layout.znal_c24m,
			R.layout.znal_c25m,R.layout.znal_c26m,R.layout.znal_c27m,R.layout.znal_c28m,R.layout.znal_c29m,
			R.layout.znal_c30m,R.layout.znal_c31m,R.layout.znal_c32m,R.layout.znal_c33m,R.layout.znal_c34m,
			R.layout.znal_c35m,R.layout.znal_c36m,R.layout.znal_c29m,R.layout.znal_c26m,R.layout.znal_c19m,
			R.layout.znal_c37m,R.layout.znal_c38m,R.layout.znal_c39m};
}
