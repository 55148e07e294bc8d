/*
 * Turns a list of Directions into rows of a directions list. Each row shows the item's text
 * rendered from HTML beside its plain directions string.
 */
package com.app.loocl;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class LooclBuyerDirectionsAdapter extends ArrayAdapter<LooclDataStructure.Directions> {
	
	private LayoutInflater mInflater;
	
	public LooclBuyerDirectionsAdapter(Context context, int rid, List<LooclDataStructure.Directions> objects){
        super(context,rid,objects);
       
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {   	
    	LooclDataStructure.Directions direction = getItem(position);
	
    	// A fresh row is inflated for every position, replacing any recycled convertView passed
    	// in.
    	convertView = mInflater.inflate(R.layout.loocl_buyer_directions_list, null);
    	   	
    	TextView text = (TextView)convertView.findViewById(R.id.text);
    	// Html.fromHtml turns the markup in text into styled spans instead of showing raw tags.
    	text.setText(Html.fromHtml(direction.text));
    	
    	TextView direction_txt = (TextView)convertView.findViewById(R.id.direction);
    	direction_txt.setText(direction.directions);

		return convertView;
	}
}
