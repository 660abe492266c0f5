/*
 * Feeds the forty default folder icons to a picker view. Each item is an icon key, its item id is
 * its position, and each view is a fresh gallery_folder_item whose image is found through
 * Folder.iconIdMaping.
 */
package com.braletor.android.appmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class GalleryAdapter extends BaseAdapter {

   private LayoutInflater inflater;

   public GalleryAdapter(Context ctx) {
      inflater = LayoutInflater.from(ctx);
   }

   @Override
   public int getCount() {
      return Folder.DEFAULT_ICON.length;
   }

   @Override
   public Object getItem(int position) {
      return Folder.DEFAULT_ICON[position];
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
     View ret = inflater.inflate(R.layout.gallery_folder_item, null);
     ImageView imageView = (ImageView)ret.findViewById(R.id.gallery_image);
     int id = Folder.DEFAULT_ICON[position];
     // The lookup cannot miss here, because every DEFAULT_ICON key was put into the map.
     imageView.setImageResource(Folder.iconIdMaping.get(id));
      return ret;
   }

}
