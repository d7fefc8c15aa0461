/*
 * Shows a shop screen with a fixed list of apps and a swipeable feature carousel that advances on
 * its own. Both adapters read parallel arrays by position. Tapping a carousel image or an install
 * button passes the package name at that position to SnapshotUtils.openMarket. The page-change
 * listener and autoScrollTask share currentPage. onCreate must assign carouselPager before posting
 * the task, and onDestroy removes the task.
 */
package com.teltator.android.xcodeapps;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.web.snapshot.SnapshotUtils;
import com.teltator.android.websnapshots.R;

public class ShopActivity extends AppCompatActivity {

	/**
	 * These three arrays are parallel: index i describes one carousel page. getCount uses
	 * carouselFeatureImages.length, so the other two must be at least that long or indexing
	 * throws.
	 */
	public final String[] carouselPackages = { "org.sample.apps.imagerpro", "org.sample.apps.pagecapture" };
	public final Integer[] carouselFeatureImages = { R.drawable.ds_feature, R.drawable.ws_feature };
	public final Integer[] carouselSummaryIds = { R.string.app_summary_dspro, R.string.app_summary_websnaps };

	/**
	 * Five parallel arrays, one entry per app row. The row count comes from appIconIds.length, so
	 * keep all five the same length.
	 */
	public final String[] appInstallPackages = { "org.sample.apps.pagecapture", "org.sample.apps.pagecapturenoads", "org.sample.apps.imagerlite", "org.sample.apps.imagerpro", "org.sample.tunes.basic" };
	public final Integer[] appIconIds = { R.mipmap.ic_launcher_adaptive_snaps_round, R.mipmap.ic_launcher_adaptive_snaps_round, R.mipmap.ic_launcher_lite_camera_round, R.mipmap.ic_launcher_white_camera_round, R.mipmap.ic_launcher_adaptive_pi_round };
	public final Integer[] appSummaryIds = { R.string.app_summary_websnaps, R.string.app_summary_websnapsnoads, R.string.app_summary_dslite, R.string.app_summary_dspro, R.string.app_summary_pimusic };
	public final Integer[] appDescriptionIds = { R.string.app_description_websnaps, R.string.app_description_websnapsnoads, R.string.app_description_dslite, R.string.app_description_dspro, R.string.app_description_pimusic };

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * autoScrollTask runs on that thread.
	 */
	public final Handler autoScrollHandler = new Handler();
	/**
	 * Both a manual swipe (through onPageSelected) and autoScrollTask write this, so
	 * auto-scrolling continues from whichever page the user left.
	 */
	public int currentPage = 0;
	public class CarouselAdapter extends android.support.v4.view.PagerAdapter {

		@Override
		public int getCount() {
			return carouselFeatureImages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// The view is inflated with attachToRoot false and added by hand below. The layout
			// itself is returned as the page key.
			ViewGroup layout = (ViewGroup)getLayoutInflater().inflate( R.layout.carouselitem, container, false);
			ImageView image = (ImageView)layout.findViewById(R.id.feature_image);
			image.setImageResource( carouselFeatureImages[position] );
			
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is final and captured, so each page's listener uses its own
					// package.
					SnapshotUtils.openMarket(ShopActivity.this, "android", carouselPackages[position]);
				}
			});
			TextView text = (TextView)layout.findViewById( R.id.feature_text);
			// The caption is blanked; summary text is exposed only through getPageTitle.
			text.setText("");
			
			container.addView(layout);
			return layout;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check is enough because instantiateItem returns the page view itself as
			// its key.
			return object == view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object ) {
			container.removeView((View) object);
		}
		
		@Override
		public CharSequence getPageTitle ( int position ) {
			return getString(carouselSummaryIds[position]);
		}
		
	}
	
	public class AppListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return appIconIds.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			// The row is reused when one is passed in. onCreate always passes null, so each row is
			// inflated fresh.
			if ( convertView == null ){
				layout = (LinearLayout)getLayoutInflater().inflate( R.layout.appitem, parent, false );
			} else {
				layout = (LinearLayout)convertView;
			}
			
			((ImageView)layout.findViewById(R.id.appicon)).setImageResource ( appIconIds[position] );
			
			TextView text = (TextView)layout.findViewById(R.id.appsummary);
			text.setText( appSummaryIds[position] );
			text = (TextView)layout.findViewById(R.id.appdescription);
			text.setText( appDescriptionIds[position] );
			
			Button button = (Button)layout.findViewById(R.id.appinstall);
			// The listener is replaced on every bind, so a reused row uses the package for its
			// current position.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SnapshotUtils.openMarket(ShopActivity.this, "android", appInstallPackages[position] );
				}
			});
			return layout;
		}
	}
	
	public ViewGroup appListContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_carousel);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if ( getSupportActionBar() != null ) {
    		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
    				| ActionBar.DISPLAY_SHOW_TITLE);
        }

		appListContainer = (ViewGroup)findViewById( R.id.applist );
		AppListAdapter adapter = new AppListAdapter();
        // The adapter is never attached to a list view. Every row is built up front and added
        // straight to the container, with no recycling.
        int appCount = adapter.getCount();
        for (int i = 0; i < appCount; i++) {
            View view = adapter.getView(i, null, appListContainer);
            appListContainer.addView ( view );
        }

        carouselPager = (ViewPager)findViewById( R.id.appcarousel );
        carouselPager.setAdapter( new CarouselAdapter() );
        carouselPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					// empty
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// empty
				}
				@Override
				public void onPageSelected(int position) {
					// This keeps the auto-scroll counter in step with pages the user selects.
					currentPage = position;
				}
        	});
        // The first advance happens 6000 ms after creation. This must follow the carouselPager
        // assignment because the task dereferences it.
        autoScrollHandler.postDelayed(autoScrollTask, 6000);
	}
	
	@Override
	public void onDestroy() {
		// The pending post is removed first, so the task cannot run and re-post after the activity
		// is destroyed.
		autoScrollHandler.removeCallbacks(autoScrollTask);
		super.onDestroy();
	}

	// advances the carousel to the next page every six seconds
	public final Runnable autoScrollTask = new Runnable() {
	    public void run() {
	        // Modulo wraps to the start. With 2 pages and currentPage 1, (1+1) % 2 = 0 returns to
	        // the first page.
	        currentPage = (currentPage+1) % carouselPager.getAdapter().getCount();
	        carouselPager.setCurrentItem( currentPage );
	        // The task reposts itself, so it keeps running every 6000 ms until onDestroy removes it.
	        autoScrollHandler.postDelayed(autoScrollTask, 6000);
	    }
	};
	/**
	 * Assigned in onCreate and null until then.
	 */
	public ViewPager carouselPager;
}
