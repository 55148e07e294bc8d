/*
 * Lets a seller pick a store category. Each of ten image tiles sets the category field to a code
 * from 0 to 9, shows its pressed image, and restores the normal image on the other nine, so after
 * any tap exactly one tile looks selected. The bottom bar acts as the continue button: with no
 * tile chosen it shows a toast; otherwise it commits the code as seller_store_category in default
 * shared preferences and opens LooclSellerPage6Activity. Each time the screen is created, the
 * stored category is first reset to an empty string, so a value from an earlier visit is not
 * carried forward.
 */
package com.app.loocl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class LooclSellerPage4Activity extends Activity {

	/**
	 * Static and shared by all instances of this activity; reassigned in every onCreate.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	/**
	 * Selected category code as text. "-1" means nothing is chosen yet and blocks continuing. The
	 * value lives only in this instance, so a newly created screen starts unselected again.
	 */
	String category = "-1";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_page4);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		RelativeLayout bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
		// Clears any earlier category, so the preference holds a value only after continue is
		// tapped on this visit.
		editor.putString("seller_store_category","");
		editor.commit();
		final ImageView food = (ImageView) findViewById(R.id.food);		
		final ImageView health = (ImageView) findViewById(R.id.health);
		final ImageView entertainment = (ImageView) findViewById(R.id.entertainment);
		final ImageView automotive = (ImageView) findViewById(R.id.automotive);
		final ImageView electronics = (ImageView) findViewById(R.id.electronics);
		final ImageView fashion = (ImageView) findViewById(R.id.fashion);
		final ImageView home = (ImageView) findViewById(R.id.home);
		final ImageView sports = (ImageView) findViewById(R.id.sports);
		final ImageView toys = (ImageView) findViewById(R.id.toys);
		final ImageView general = (ImageView) findViewById(R.id.general);
		// Codes by tile: food 0, health 1, entertainment 2, automotive 3, electronics 4, fashion
		// 5, home 6, sports 7, toys 8, general 9. Each handler resets all ten images rather than
		// tracking the previous choice, so tapping several tiles in a row leaves only the latest
		// one pressed.
		food.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "0";
				food.setImageResource(R.drawable.ctg_food_pressed);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});
		
		// Same pattern as food: only the health image is switched to its pressed version.
		health.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "1";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health_pressed);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});
		
		entertainment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "2";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment_pressed);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});
		
		// Tapping the tile that is already selected sets the same code and images again, so it
		// cannot deselect anything.
		automotive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "3";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive_pressed);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
				
			}
		});
			
		electronics.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "4";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics_pressed);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});;
		
		fashion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "5";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion_pressed);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});
		
		home.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "6";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home_pressed);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});
		
		sports.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "7";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports_pressed);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general);
			}
		});
		
		toys.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "8";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys_pressed);
				general.setImageResource(R.drawable.ctg_general);
			}
		});
		
		// General has the highest code, 9. Adding a tile needs a new code and an extra reset line
		// in every other handler, or an old pressed image would stay visible.
		general.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				category = "9";
				food.setImageResource(R.drawable.ctg_food);
				health.setImageResource(R.drawable.ctg_health);
				entertainment.setImageResource(R.drawable.ctg_entertainment);
				automotive.setImageResource(R.drawable.ctg_automotive);
				electronics.setImageResource(R.drawable.ctg_electronics);
				fashion.setImageResource(R.drawable.ctg_fashion);
				home.setImageResource(R.drawable.ctg_home);
				sports.setImageResource(R.drawable.ctg_sports);
				toys.setImageResource(R.drawable.ctg_toys);
				general.setImageResource(R.drawable.ctg_general_pressed);
			}
		});
		bottom_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Without a tile tap the code is still "-1", so nothing is saved and no screen is
				// opened.
				if(category.equals("-1")){
					Toast.makeText(LooclSellerPage4Activity.this,"Please select a category." ,Toast.LENGTH_SHORT).show();
				}else{
					// For example, tapping sports and then continue commits "7" before the next
					// screen starts. This activity does not call finish, so it stays underneath
					// and returning shows the same selection.
					editor.putString("seller_store_category",category);
					editor.commit();
					Intent i = new Intent(LooclSellerPage4Activity.this,
							LooclSellerPage6Activity.class);
					startActivity(i);
				}
			}
		});
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LooclApplication.activityResumed();
		// Only asks the VM to collect garbage; the VM may ignore the request.
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}

}
