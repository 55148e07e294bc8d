/*
 * Shows postcode items in a list, one row per item with its text and postcode joined by a comma.
 * The constructor passes the list to ArrayAdapter and also keeps that same list as data, which
 * getCount and getItem read. updateList swaps the contents of that list in place and then asks the
 * list view to redraw.
 */
package com.app.loocl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LooclPostcodeSelectListAdapter extends ArrayAdapter<LooclDataStructure.PostcodeItem>{
	private LayoutInflater mInflater;
	private List<LooclDataStructure.PostcodeItem> data = new ArrayList<LooclDataStructure.PostcodeItem>();
	
	public LooclPostcodeSelectListAdapter(Context context, int rid, List<LooclDataStructure.PostcodeItem> list) {
		super(context, rid, list);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Keeps the caller's list object, not a copy, so updateList's clear and addAll change the
        // caller's list too; it must therefore be mutable.
        data = list;
	}
	
	@Override
    public int getCount() {
        return this.data .size();
    }

    @Override
    public LooclDataStructure.PostcodeItem getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public void updateList(List<LooclDataStructure.PostcodeItem> datas){
    	// The copy comes first so that passing the adapter's own list still works: without it,
    	// clear would empty datas before addAll could read it.
    	List<LooclDataStructure.PostcodeItem> newDBData = new ArrayList<LooclDataStructure.PostcodeItem>(datas);
        data.clear();
        data.addAll(newDBData);
        super.notifyDataSetChanged();
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LooclDataStructure.PostcodeItem item = getItem(position);

        // A new row is inflated on every call and convertView is never reused. For an item with
        // text "Town" and postcode "AB1", the row reads "Town, AB1".
        View v = mInflater.inflate(R.layout.loocl_list_item_postcode, null);

        TextView text = (TextView)v.findViewById(R.id.text);
        text.setText(item.text + ", " + item.postcode);
        
        return v;
    }
}
