/*
 * Plain holder for one cached app's fields, filled and read by DBTools.
 */
package com.braletor.android.appmanager;

import android.graphics.drawable.Drawable;

public class App{
	
	public int folderId;
	public Drawable icon;
	
	public String name;
	public String packageName;
	public long installedAt;
	public int size;
}
