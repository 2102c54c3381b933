/*
 * Runs a first-launch introduction as a horizontally paged tutorial whose page list is built at
 * run time from layout ids, or as one single-page layout when the intent asks for the new splash.
 * Button handlers (widget, wear, widgetOnly, mainOnly) append layout ids to the shared pages list,
 * set navPageIndex to the page that should play the demo videos, and call notifyDataSetChanged so
 * PagesAdapter inflates them. The chosen path is kept in mode, which openWelcome writes to
 * preferences before replacing the task with the welcome screen. A preference bitmask marks which
 * vendor battery steps still show a check mark, and a handler drives a timed slideshow on the
 * themes page.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bubbles.ui.LegacyShortcutStub;
import app.cloud.EditorWrapper;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Every step ends in finishFlow or finish, and both the pager and the page list are null in splash
 * mode, so handlers that touch them are only reached from the paged layout.
 */
public class PickPrimaryActivity extends Activity {


    /**
     * Returns true when both of the first two checked packages are present, or when either of the
     * last two is; only system or updated-system copies count.
     */
    public static boolean
    hasLiteApps(Context context) {
        boolean gm=isPackageInstalled(context,"com.google.android.gm.lite");
        boolean ym=isPackageInstalled(context,"com.google.android.apps.youtube.mango");
        boolean search=isPackageInstalled(context,"com.google.android.apps.searchlite");
        search|=isPackageInstalled(context,"com.google.android.apps.assistant");
        return gm&&ym||search;
    }

    private static boolean
    isPackageInstalled(Context context, String packageName) {
        try {
            PackageInfo packageInfo=context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // A package installed as an ordinary user app counts as absent here, because its flags
            // carry neither system bit.
            if(packageInfo==null||(packageInfo.applicationInfo.flags&(ApplicationInfo.FLAG_UPDATED_SYSTEM_APP|ApplicationInfo.FLAG_SYSTEM))==0)
                return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Each page is a layout id from pages inflated on demand; the views are found through the
     * activity's findViewById, which works because the pager sits in the activity's view
     * hierarchy.
     */
    public class PagesAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // If inflation throws, null goes back to the pager and nothing is added to the
            // container.
            View v=null;
            try {
                v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(pages.get(position), null);
            } catch (Exception e) {
                return v;
            }
            container.addView(v, 0);
            try {
                // On the vendor page the image shows the system manager package's own icon; a
                // missing package only logs the exception.
                if(pages.get(position)==R.layout.page_6_huawei)
                    ((ImageView)findViewById(R.id.huawei)).setImageDrawable(getPackageManager().getApplicationIcon("com.huawei.systemmanager"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView xiaomi = findViewById(R.id.xiaomi);
            if(xiaomi!=null) {
                // Bit 0 of huawei_xiaomi still set means the app-info step is pending, bit 1 the
                // second vendor step; a cleared bit gets the check mark. Example: 3 shows no
                // marks, 3 & 6 = 2 marks only the text row.
                int hx = prefs.getInt("huawei_xiaomi", 0);
                if((hx&1)==0)
                    xiaomi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_yes, 0, 0, 0);
                // setForeground on an ImageView needs API 23, hence the version check.
                if((hx&2)==0&&Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1)
                    findViewById(R.id.huawei).setForeground(getDrawable(R.drawable.ic_yes));
            }
            if(pages.get(position)==R.layout.primary_use)
                try {
                    ((ImageView)findViewById(R.id.splash)).setImageResource(R.drawable.primary_widget);
                    findViewById(R.id.nav_widget).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // Only the page recorded in navPageIndex loads the demo clips; with the initial -1 no
            // page does.
            if(position==navPageIndex) {
                widgetVideo = (VideoView) findViewById(R.id.video_widgets);

                if (widgetVideo != null) {
                    final Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131689475");
                    widgetVideo.setVideoURI(uri);

                    widgetVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        // Hide the cover and play the video in a loop
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                            findViewById(R.id.cover).setVisibility(View.GONE);
                            widgetVideo.start();
                        }
                    });
                }
                adVideo = (VideoView) findViewById(R.id.video_ad);
                if (adVideo != null) {
                    // Set only when the ad clip exists; it and the watch-face clip each count it
                    // down once prepared, so the cover fades only after both are ready.
                    pendingVideos=2;
                    final Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131689472");
                    adVideo.setVideoURI(uri);
                    adVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        // Fade out the cover once both videos are ready, then play in a loop
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                            --pendingVideos;
                            if(pendingVideos<1)
                                findViewById(R.id.cover).animate().setStartDelay(500).setDuration(500).alpha(0).start();
                            adVideo.start();
                        }
                    });
                }
                wfVideo = (VideoView) findViewById(R.id.video_wf);
                if (wfVideo != null) {
                    final Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131689474");
                    wfVideo.setVideoURI(uri);
                    wfVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        // Fade out the cover once both videos are ready, then play in a loop
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                            --pendingVideos;
                            if(pendingVideos<1)
                                findViewById(R.id.cover).animate().setStartDelay(500).setDuration(500).alpha(0).start();
                            wfVideo.start();
                        }
                    });
                }
            }
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Pages are rebuilt from pages on demand, so a removed view is simply dropped.
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object handed back by instantiateItem is the inflated view itself.
            return view == object;
        }
    }




protected PrefsWrapper prefs;
	 Context context;
	 private String tag = this.getClass().getSimpleName();
     private ViewPager pager;
	private PagesAdapter pagerAdapter;
	/**
	 * Layout ids in display order; stays null in splash mode, where no pager is created.
	 */
	List<Integer> pages = null;
	/**
	 * 0 until a path is chosen, 1 after widget, 2 after the wear path; openWelcome stores
	 * primary_wear only when it is non-zero.
	 */
	int mode = 0;
	boolean splashNew = false;
	String themesVideoUrl =null;
	private VideoView adVideo = null,widgetVideo=null,wfVideo=null;
	private int pendingVideos;
	/**
	 * Index in pages of the page that loads the demo videos.
	 */
	private int navPageIndex = -1;
	private boolean fromOffer = false;
	private boolean showFinishPage = true;
	private boolean widgetOnly=false;
	ImageView themedImage = null;

	static final int[] themeImages = {
			R.drawable.one_click_purple,
			R.drawable.one_click_red,
			R.drawable.one_click_blue,
			R.drawable.one_click_halloween,
			R.drawable.one_click_marc,
			R.drawable.one_click_gray
	};

	/**
	 * Starts one past the last image so the first decrement shows the final entry.
	 */
	private int themeIndex=themeImages.length;
	private int slideDelay = 1000;
	/**
	 * Counts themeIndex down 5,4,...,0, then at -1 hides the image and resets to the array length,
	 * so the next run starts again at 5.
	 */
	private final Runnable slideTask = new Runnable() {
		@Override
		public void run() {
			if(themedImage==null)return;
			if(--themeIndex<0){
				themedImage.setVisibility(View.INVISIBLE);
			}
			else
				themedImage.setVisibility(View.VISIBLE);
			if(themeIndex<0) {
				themeIndex = themeImages.length;
			}
			else
				themedImage.setImageResource(themeImages[themeIndex]);
			// Clearing first keeps a single pending run, even if onPageSelected already posted
			// one.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(slideTask, slideDelay);
			// The pause grows by 300 ms per slide: 900, 1200, ... 3000, then stays at 3000.
			if(slideDelay<3000)slideDelay+=300;
		}
	};
	long startTime=0;
	Handler handler;
	/**
	 * Result code 0 is taken as the direct request having failed, which adds the extra wear help
	 * page in addWearPages.
	 */
	class WearResultReceiver extends ResultReceiver {
		public WearResultReceiver(Handler receiver) {

			super(receiver);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			addWearPages(resultCode==0);

		}
	}

	/** True on a low-RAM (Android Go) device. */
	public static boolean isAndroidGo(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
	}

	void finishFlow(){
		openWelcome();
	}

	 public void openWelcome() {
		 // Only a chosen path records primary_wear and easy; backing out before choosing writes
		 // neither.
		 if(mode!=0) {
			 prefs.edit()
					 .remove("last_nav")
					 .putBoolean("primary_wear", mode == 2)
					 .putBoolean("primary_wear", mode == 2)
					 .putBoolean("easy", true)
					 .apply();
		 }
		 // Adds this session's whole seconds to the running total; started 90,500 ms ago adds 90.
		 if(startTime>0)
		 prefs.edit().putInt("intro_seconds", (int) (prefs.getInt("intro_seconds",0)+(System.currentTimeMillis() - startTime) / 1000))
					 .apply();
		 Intent welcome = new Intent(context, WelcomeActivity.class);
		 // Clearing the task means the intro is not left below the welcome screen.
		 welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		 startActivity(welcome);
		 finish();
	 }
	 public void app_info(View v) {

		 try {
			 Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			 Uri uri = Uri.fromParts("package", "dyna.logix.bookmarkbubbles", null);
			 intent.setData(uri);
			 startActivity(intent);
			 // & 6 clears bit 0, marking the app-info step done on the next inflate of the vendor
			 // page.
			 prefs.edit().putInt("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0) & 6).apply();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }

	 public void exit(View v) {
		 // Coming from the offer, leaving asks when to remind instead of finishing directly.
		 if(fromOffer)
		 	not_now(null);
		 else finishFlow();
	 }
	 public void get_app(View v) {
		 final Uri playURL = Uri.parse("market://details?id=dyna.logix.bookmarkbubbles");
		 try {
			 startActivity(new Intent(Intent.ACTION_VIEW, playURL)
					 .setPackage("com.android.vending"));
			 // The intro closes only when the store view started; otherwise the exception is
			 // ignored and it stays open.
			 finish();
		 } catch (Exception e) {

		 }
	 }
	 public void huawei(View v) {
	 	try {
	 		startActivity(getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager"));
			// Zero clears both bits, so both vendor steps show as done; it is written only if the
			// launch did not throw.
			prefs.edit().putInt("huawei_xiaomi",0).apply();
		} catch (Exception e) {
		}
	 }
	 public void mainOnly(View v) {
		// After widgetOnly, the list is emptied and the adapter reattached so the pager drops its
		// old views, since the default getItemPosition keeps existing pages in place.
		if(widgetOnly) {
			pages.clear();
			pagerAdapter.notifyDataSetChanged();
			pager.setAdapter(pagerAdapter);
			wear(null);
		}
		else next(null);
	}
	 public void next(View v) {
		 // On the last page this ends the flow instead of moving past the end.
		 if(pager.getCurrentItem()==pages.size()-1)finishFlow();
		 else pager.setCurrentItem(pager.getCurrentItem()+1);
	 }
	 public void not_now(View v) {
		 AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog))
				 .setTitle(R.string.remind_later)
				 .setPositiveButton(R.string.in_a_week, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 // 604800000 ms is 7 × 24 × 3600 × 1000, so the offer comes back a week
						 // from now.
						 prefs.edit().putLong("startOfferOther", System.currentTimeMillis() + 604800000L).apply();
						 finishFlow();
					 }
				 })
				 .setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 // Long.MAX_VALUE puts the next offer out of reach of any current time.
						 prefs.edit().putLong("startOfferOther", Long.MAX_VALUE).apply();
						 finishFlow();

					 }
				 })
				 .create();
		 dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			 @Override
			 public void onShow(DialogInterface dialogInterface) {
				 WidgetBubbleUtils.fitButtonRow(((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE));			 }
		 });

		 dialog.show();
	 }

	@Override
	public void onBackPressed() {
		// Splash mode has no pager, so it must return before the pager is touched.
		if(splashNew) {
			finishFlow();
			return;
		}
		if(pager.getCurrentItem()==0) {
			// Without a saved primary_wear the user has not completed a path, so the activity just
			// closes without going to the welcome screen.
			if(!prefs.contains("primary_wear"))
				finish();
			else finishFlow();
		}
		pager.setCurrentItem(0);
	}

	@Override
	protected void onDestroy() {
		// Stops a pending slideshow run from firing after the activity is gone.
		if(handler!=null)
			handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
         try {
             getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
         } catch (Exception e) {
			 e.printStackTrace();
         }
		// The handler must exist before any page is selected, since onPageSelected posts to it.
		prefs = PrefsWrapper.defaultPrefs(this);
		handler=new Handler();
		EditorWrapper ed = prefs.edit();
		// Screen-size defaults are decided once, on the first run with no launcher_rotate value.
		if(!prefs.contains("launcher_rotate")) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			int dpi = metrics.densityDpi;

			// Calculate physical screen dimensions
			double widthInches = width / (double)dpi;
			double heightInches = height / (double)dpi;

			// Calculate diagonal screen size
			double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
			ed.putBoolean("launcher_rotate",diagonalInches > 6.5);
			if (!prefs.contains("instVer1st"))
				ed.putInt("instVer1st", 10262);
		}
		if(!prefs.contains("autofit_widgets"))
			ed.putBoolean("autofit_widgets",Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1);
		// Labels default on only when touch exploration is active; this uses its own editor and
		// applies at once.
		if(!prefs.contains("labels"))
		try {
			AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			prefs.edit().putBoolean("labels", manager.isEnabled() && manager.isTouchExplorationEnabled()).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This apply also commits every value staged on ed above.
		ed.putBoolean("androidGo", Build.VERSION.SDK_INT>Build.VERSION_CODES.P && hasLiteApps(context)).apply();
		 fromOffer = getIntent()!=null&&getIntent().hasExtra("startOfferOther");
		 splashNew = getIntent()!=null&&getIntent().hasExtra("splash_new");
		if(splashNew) {
			prefs.edit().putInt("splash_new",5).apply();
			themesVideoUrl = getString(R.string.themes_showcase_video);
			setContentView(R.layout.intro_single);
		}
		else {
			setContentView(R.layout.intro_pager);
			prefs.edit().putInt("splash_new", 5).apply();
			pages = new LinkedList<>();
			pagerAdapter = new PagesAdapter();
			startTime = System.currentTimeMillis();
			pager = findViewById(R.id.pager);
			pager.setAdapter(pagerAdapter);
			pager.addOnPageChangeListener(pageListener);
			// From the offer, only the navigation and modes pages are shown, and the modes page is
			// the one that loads the videos.
			if(fromOffer) {
				pages.add(R.layout.pw0_nav);
				navPageIndex = pages.size();
				pages.add(R.layout.pw1_modes);
				pagerAdapter.notifyDataSetChanged();
				pager.setCurrentItem(0);
			}
			else {
				pages.add(R.layout.primary_use);
				// A null view skips the launcher check in widget, so the widget pages are always
				// added here.
				widget(null);
			}
		}
    }
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// On the offer path the next button fades out on the second page and back in
			// elsewhere.
			if(fromOffer)findViewById(R.id.next).animate().alpha((position!=1)?1:0).setDuration(1000).start();
			// The exit button is hidden on the first page and fades in after it.
			findViewById(R.id.exit).animate().alpha((position>0)?1:0).setDuration(1000).start();
			try {

				handler.removeCallbacksAndMessages(null);
				// Entering the themes page restarts the slideshow 500 ms later from a 900 ms pace;
				// any other page stops it by nulling themedImage.
				if(pages.get(position)==R.layout.pw5_themes) {
					themedImage = (ImageView) findViewById(R.id.img_themed);
					slideDelay=900;
					handler.postDelayed(slideTask,500);
				}
				else themedImage = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};



    public void pack0(View v) {

		final Uri playURL = Uri.parse("market://details?id=dynalogix.bubblecloud.themepack0");
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, playURL).setPackage( "com.android.vending"));
		} catch (Exception e) {

		}
	}




	public void addWearPages(boolean directFail) {
		// A failed direct request puts the extra wear help page first; a successful one adds the
		// wait page before the finish page.
		if(directFail)
			pages.add(R.layout.pw4_wear2);
		pages.add(R.layout.pw0_nav);
		// navPageIndex points at the modes page just after the navigation page.
		navPageIndex=pages.size();
		pages.add(R.layout.pw1_modes);
		pages.add(R.layout.pw2_clouds);
		pages.add(R.layout.pw3_contacts);
		pages.add(R.layout.pw5_themes);
		if(!directFail)
			pages.add(R.layout.pw4_wait);
		pages.add(R.layout.page_7_finish);
		pagerAdapter.notifyDataSetChanged();
		// After widgetOnly the pager starts on the second page; the flag is then cleared and the
		// path marked as wear.
		pager.setCurrentItem(widgetOnly?1:0);
		widgetOnly= false;
		mode=2;
	}

	public void wear(View v) {
		pages.add(R.layout.primary_use);
		pagerAdapter.notifyDataSetChanged();
		// With the wear app present and no wearVersion yet, the store intent is sent with a
		// receiver and the wear pages are added later from onReceiveResult; if sending throws,
		// they are added now as if it succeeded.
		if(WidgetBubbleUtils.isWearAppInstalled(getPackageManager())) {
			if (!prefs.contains("wearVersion")) {
				Intent i = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE);
				i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
				i.setPackage("com.android.vending");

				try {
					LegacyShortcutStub.sendNoop(context, i, new WearResultReceiver(new Handler()));
					mode=2;
					return;
				} catch (Exception e) {
				}
			}
			addWearPages(false);
		}
		else {
			pages.add(R.layout.nowear_1);
			pages.add(R.layout.nowear_2);
			pages.add(R.layout.nowear_3);
			widget(null);
		}
	}
	public void widget(View v) {
		int bn=0;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = getPackageManager();
		ResolveInfo inf = pm.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
		// The launcher check only runs when a view was clicked; a listed home app gets a warning
		// dialog and no pages are added.
		if(inf!=null&&inf.activityInfo!=null&&v!=null)
		if ("ginlemon.flowerfree".equals(inf.activityInfo.packageName.toLowerCase())
				||"com.zeroteam.zerolauncher".equals(inf.activityInfo.packageName.toLowerCase())
				||"com.sec.android.app.easylauncher".equals(inf.activityInfo.packageName.toLowerCase())
				||"com.lge.easyhome".equals(inf.activityInfo.packageName.toLowerCase())
				||"com.atomicadd.tinylauncher".equals(inf.activityInfo.packageName.toLowerCase())
				|| "com.geak.mobileos".equals(inf.activityInfo.packageName.toLowerCase())) {
			View dialogLayout=LayoutInflater.from(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog)).inflate(R.layout.problem, null);
			((TextView)dialogLayout.findViewById(R.id.text)).setText(String.format(getString(R.string.launcher_problem_text),inf.loadLabel(pm)));
			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog))
                    .setView(dialogLayout)
					.setIcon(R.drawable.widget)
					.setTitle(R.string.launcher_problem)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(R.string.read_more, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.gplus_launchers))));
							} catch (Exception e) {
							}
						}
					})
					.setNeutralButton(R.string.get_nova, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teslacoilsw.getLauncher")).setPackage("com.android.vending"));
								finish();
							} catch (Exception e) {
							}
						}
					})
					.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					WidgetBubbleUtils.fitButtonRow(((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE));
				}
			});
			dialog.show();
			return;
		}

		// In widget-only mode the folders page comes before the widget page; otherwise after it.
		// Example: from onCreate the list becomes primary_use, widget, folders, layouts, ..., so
		// navPageIndex is 1.
		if(widgetOnly)pages.add(R.layout.page_1_folders);
		navPageIndex=pages.size();
		pages.add(R.layout.page_2_widget);
		if(!widgetOnly)pages.add(R.layout.page_1_folders);
		pages.add(R.layout.page_5_layouts_clock);
		// At most one vendor page is added; bn records which bits of huawei_xiaomi start pending,
		// 1 for the first vendor and 3 for the second.
		if(WidgetBubbleUtils.isAppVersionAtLeast(this,"com.huawei.systemmanager",0)) {
			pages.add(R.layout.page_6_huawei);
			bn=1;
		}
		else if("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)||WidgetBubbleUtils.isAppVersionAtLeast(this,"com.miui.securitycenter",0)) {
			pages.add(R.layout.page_6_miui);
			bn=3;
		}
		// The mask is seeded only once, so steps already done are not reset on a later run.
		if(!prefs.contains("huawei_xiaomi"))prefs.edit().putInt("huawei_xiaomi",bn).apply();
		pages.add(R.layout.page_4_compatibility);
		if(showFinishPage)pages.add(R.layout.page_7_finish);
		pagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(widgetOnly?1:0);
		mode=1;
	}

	/**
	 * Restarts the page list with only the first page and reattaches the adapter so old pager
	 * views are discarded.
	 */
	public void widgetOnly(View v) {
		widgetOnly= true;
		pages.clear();
		pages.add(R.layout.primary_use);
		pagerAdapter.notifyDataSetChanged();
		pager.setAdapter(pagerAdapter);
		widget(null);
	}

	public void xiaomi(View v) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.xiaomi_help))));
			// & 5 clears bit 1, marking the second vendor step done.
			prefs.edit().putInt("huawei_xiaomi",prefs.getInt("huawei_xiaomi",0)&5).apply();
		} catch (Exception e) {
		}
	}

	public void youtube(View v) {
		// A tag containing http opens the themes video when set, else the tag itself; any other
		// tag is a start offset, so tag 95 opens video5 with &t=95.
		String s = ((String) v.getTag()).contains("http")?(themesVideoUrl!=null?themesVideoUrl:(String) v.getTag()):(getString(R.string.video5)+"&t="+v.getTag());
		Uri videoSite = Uri.parse(s);
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, videoSite);
			startActivity(browserIntent);
			// Appends P for the themes video and S otherwise, building a log of plays in the
			// youtube preference.
			prefs.edit().putString("youtube", prefs.getString("youtube", "") + (themesVideoUrl != null ? "P" : "S")).apply();
		} catch (Exception e) {
		}
	}
}
