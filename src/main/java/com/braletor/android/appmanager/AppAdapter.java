/*
 * Supplies one grid cell per app with its icon and name, tinting cells whose positions are in the
 * shared selection set. The list and set are the activity's own objects, so the activity changes
 * them and then calls notifyDataSetChanged.
 */
package com.braletor.android.appmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class AppAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<App> apps;
	private HashSet<Integer> selectedIdxes;
	AppAdapter(Context ctx, ArrayList<App> apps, HashSet<Integer> selectedIdxes) {
		this.apps = apps;
		inflater = LayoutInflater.from(ctx);
		this.selectedIdxes = selectedIdxes;
	}
	
	public int getCount() {
		return apps.size();
	}

	public Object getItem(int position) {
		return apps.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list is sorted or shrinks.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on every call, ignoring convertView, so a tint set on one cell
		// never carries over to an unselected position.
		View ret = inflater.inflate(R.layout.app_cell_item, null);
		ImageView icon = (ImageView) ret.findViewById(R.id.icon);
		TextView text = (TextView) ret.findViewById(R.id.text);
		App app = apps.get(position);
		icon.setImageDrawable(app.icon);
		text.setText(app.name);
		if (selectedIdxes.contains(position)) {
			ret.setBackgroundColor(Color.parseColor("#fceba9"));
		}
		return ret;
	}

}
