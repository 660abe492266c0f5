package com.braletor.android.api;

import com.braletor.android.appmanager.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Utils {

	/**
	 * Sorts apps in place: 0 by install time, newest first; 2 by name, A to Z; 3 by name, Z to A.
	 */
	public static void sort(ArrayList<App> apps, int orderBy) {
		Comparator<App> comparator;
		if (orderBy == 0) {
			comparator = new Comparator<App>() {
				public int compare(App a, App b) {
					return Long.compare(b.installedAt, a.installedAt);
				}
			};
		} else if (orderBy == 2 || orderBy == 3) {
			comparator = new Comparator<App>() {
				public int compare(App a, App b) {
					return a.name.compareToIgnoreCase(b.name);
				}
			};
			if (orderBy == 3) {
				comparator = Collections.reverseOrder(comparator);
			}
		} else {
			return;
		}
		Collections.sort(apps, comparator);
	}
}
