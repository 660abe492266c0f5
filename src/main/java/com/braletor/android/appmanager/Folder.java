/*
 * Holds one folder's row data (id, name, order position and icon key), together with static tables
 * shared by the other screens. These tables are the default folder names, the forty icon keys, and
 * a map from each icon key to a drawable resource id, which the static block builds once when the
 * class initializes.
 */
package com.braletor.android.appmanager;

import java.util.HashMap;

public class Folder {
   /**
    * Index 3 must stay the uncategorised folder: Main.getUncategoryId looks up that name to file
    * newly found apps.
    */
   public static final String[] DEFAULT_FOLDER_NAME = {"Game", "Entertainment", "Tools", "Others"};
   /**
    * The keys run 0 to 39 in order, so each key equals its index, and gallery position n shows key
    * n.
    */
   public static final int[] DEFAULT_ICON = {
       0,  1,      2,      3,      4,      5,      6,      7,
       8,  9,     10,     11,     12,     13,     14,     15,
      16, 17,     18,     19,     20,     21,     22,     23,
      24, 25,     26,     27,     28,     29,     30,     31,
      32, 33,     34,     35,     36,     37,     38,     39
    };

   public static final HashMap<Integer, Integer> iconIdMaping;
   static {
      iconIdMaping = new HashMap<Integer, Integer>();

      for(int i : DEFAULT_ICON) {
         // Each icon key maps to the drawable that many places after folder001, so key 3 gives
         // folder004.
         iconIdMaping.put(i, R.drawable.folder001 + i);
      }
   }
   /**
    * The same text as DEFAULT_FOLDER_NAME[3]. Screens compare folder names to it to single out the
    * uncategorised folder.
    */
   public static final String Others = "Others";

   /**
    * Calling this static method forces the static block above to run, so iconIdMaping is filled
    * before any screen reads it.
    */
   public static void initialization() {
      // do nothing
   }

   public int id;
   public String name;
   /**
    * The sort key for folder order. Main's move actions swap it between neighbours.
    */
   public int position;
   /**
    * This is a key into iconIdMaping, not a drawable resource id.
    */
   public int iconId;
}
