/*
 * Spinner adapter that shows each gradient as an image, using one row layout for both the closed
 * spinner and its drop-down list.
 */
package com.caltaro.thermalcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

class GradientAdapter extends ArrayAdapter<Integer> {

	LayoutInflater inflater;
	
	public GradientAdapter(Context context, int textViewResourceId, Integer[] objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	/**
	 * The icon comes from MainActivity.gradientIcons at the same position, not from the adapter's
	 * items, so the items must line up with that array. A row handed back for reuse is refilled
	 * rather than inflated again.
	 */
	public View bindGradientView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {			
			row = inflater.inflate(R.layout.spinner_view, parent, false);						
		}
		
		ImageView view = (ImageView)row.findViewById(R.id.spinner_image);
		view.setImageResource(MainActivity.gradientIcons[position]);
		
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindGradientView(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindGradientView(position, convertView, parent);
	}
}
