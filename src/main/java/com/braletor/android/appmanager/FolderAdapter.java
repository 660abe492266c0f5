/*
 * Backs a grid of folders: each cell is inflated from folder_cell_item and given the folder's name
 * and the drawable that Folder.iconIdMaping maps its iconId to. The adapter holds the caller's
 * list itself, not a copy, so the grid shows whatever that list holds at its next refresh.
 */
package com.braletor.android.appmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Main's folder grid: one cell a folder, with its icon and name.
 */
public class FolderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Folder> folders;
	FolderAdapter(Context ctx, ArrayList<Folder> folders) {
		this.folders = folders;
		inflater = LayoutInflater.from(ctx);
	}

	public int getCount() {
		return folders.size();
	}

	public Object getItem(int position) {
		return folders.get(position);
	}

	public long getItemId(int position) {
		// Item ids are plain positions, not folder ids.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call inflates a new cell.
		View ret = inflater.inflate(R.layout.folder_cell_item, null);
		ImageView icon = (ImageView) ret.findViewById(R.id.icon);
		TextView text = (TextView) ret.findViewById(R.id.text);
		Folder folder = folders.get(position);
		icon.setImageResource(Folder.iconIdMaping.get(folder.iconId));
		text.setText(folder.name);
		return ret;
	}

}
