/*
 * Builds each row of a location list from a postcode item, picking a home or near-me icon, active
 * or idle by selection, and text that is orange when selected and black otherwise.
 */
package com.app.loocl;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LooclBuyerNearByListAdapter extends ArrayAdapter<LooclDataStructure.PostcodeItem>{
	private LayoutInflater mInflater;
	public LooclBuyerNearByListAdapter(Context context, int rid,List<LooclDataStructure.PostcodeItem> postcodeItemList) { 
	    super(context, rid, postcodeItemList); 
	    mInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LooclDataStructure.PostcodeItem item=getItem(position);
		// Every call inflates a fresh row instead of reusing convertView, so nothing carries over
		// from an earlier item.
		View view = mInflater.inflate(R.layout.loocl_list_item_location,null);
	    ImageView icon=(ImageView)view.findViewById(R.id.icon);
	    TextView text=(TextView)view.findViewById(R.id.text);
	    
	    if(item.isHome){
	    	if(item.isSelected)
	    		icon.setImageResource(R.drawable.icon_home_active);
	    	else
	    		icon.setImageResource(R.drawable.icon_home_idle);
	    }
	    // For an item that is both home and near-me, the near-me icon wins because it is set last.
	    if(item.isNearMe){
	    	text.setText(item.text);
	    	if(item.isSelected)
	    		icon.setImageResource(R.drawable.icon_nearme_active);
	    	else
	    		icon.setImageResource(R.drawable.icon_nearme_idle);
    	}
    	else{
    		// Rows that are not near-me add the postcode, for example "Camden, NW1".
    		text.setText(item.text+", "+item.postcode);
    	}
	    if(item.isSelected)
    		text.setTextColor(Color.parseColor("#f5a732"));
    	else
    		text.setTextColor(Color.parseColor("#000000"));
	    return view;
	}
}
