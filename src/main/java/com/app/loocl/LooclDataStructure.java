/*
 * Plain mutable records that the app's screens fill and read: stores, deals as a buyer sees them,
 * deals as a seller manages them, postcode choices, direction text and pending image downloads.
 * Every record is a non-static inner class, so an instance can only be made through an enclosing
 * object, as in outer.new PostcodeItem(). Fields have package-private access and start at fixed
 * defaults, so a record read before it is filled yields empty strings, zeros, false or null rather
 * than failing.
 */
package com.app.loocl;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

public class LooclDataStructure {
	public class LooclStoreListItem{
		int id = 0;
		String store_name = "";
		String phone_number = "";
		String address = "";
		LatLng latlng = null;
		String product_category = "";
		String image_storefront = "";
		String image_logo = "";
		int active_deal = 0;
		String all_deals = "";
		boolean noActiveDeal = false;
		boolean hasImage = true;
	}
	
	public class LooclBuyerListItem{
		String dealName = "";
		String store_name = "";
		long startedUTime = 0;
		long finishedUTime = 0;
		Bitmap dealImage = null;
		int storeId = 0;
		int dealId = 0;
		boolean isExclusive = true;
		boolean isLimit = false;
		String distance = "";
		boolean isWalk = false;
		int category = 1;
		String address = "";
		boolean isFavourite = false;
		String phone = "";
		LatLng latlng = null;
		String image = "";
		String image_storefront = "";
		String image_logo = "";
		boolean noActiveDeal = false;
		float distanceValue = 0;
		boolean hasImage = true;
		boolean isLive = false;
		/**
		 * Starts as "single"; the seller record uses the same default, so a deal built from either
		 * type begins with the same kind.
		 */
		String type = "single";
		String item_name = "";
		String item_value = "";
		String minimum_amount = "";
		String discount_amount = "";
		String discount_type = "%";
		String original_price = "";
		String free_product = "";
		String free_product_value = "";
		String paid_product = "";
		String paid_product_value = "";
		double discountValue = 0;
		String new_value = "";
		String old_value = "";
		boolean isFavouritePage = false;
		boolean isClaimed = false;
		String details = "";
		
		String timeText = "";
		/**
		 * Holds a resource id, so 0 here means no background resource has been chosen.
		 */
		int timeBackgroundResource = 0;
	}
	
	public class LooclSellerListItem{
		boolean isScheduled = false;
		String dealName = "";
		Bitmap dealImage = null;
		String time = "";
		boolean isLive = false;
		int dealMode = 1;
		int dealId = 0;
		String type = "single";
		String item_name = "";
		String item_value = "";
		String minimum_amount = "";
		String discount_amount = "";
		String discount_type = "%";
		String original_price = "";
		String free_product = "";
		String free_product_value = "";
		String paid_product = "";
		String paid_product_value = "";
		boolean isLimit = false;
		boolean isExclusive = true;
		long start_time = 0;
		long finishedUTime = 0;
		/**
		 * Seven characters, all '0' until the seller's settings are copied in.
		 */
		String recurring_days = "0000000";
		String image = "";
		int seller = 0;
		boolean hasImage = true;
		String new_value = "";
		String old_value = "";
		boolean isClaimed = false;
		String details = "";
	}
	
	public class PostcodeItem{
		String text = "";
		String id = "";
		String postcode = "";
		/**
		 * 200 lies outside the valid ranges of latitude (±90) and longitude (±180), so a freshly
		 * made item never passes for a real position until lat and lon are set.
		 */
		double lat = 200;
		double lon = 200;
		boolean isSelected = false;
		boolean isNearMe = false;
		boolean isHome = false;
	}
	
	public class Directions{
		String text = "";
		String directions = "";
	}
	
	public class DownloadImg{
		/**
		 * Pairs an image link with the view that should show it and the buyer item it belongs to.
		 */
		String link = "";
		ImageView imgView = null;
		LooclBuyerListItem item = null;
	}
}
