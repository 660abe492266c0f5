package com.braletor.android.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.braletor.android.api.DBTools;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestSupport {

   private Main main;
   private GridView grid;

   private void start(int folders) throws Exception {
      main = Robolectric.buildActivity(Main.class).setup().get();
      grid = main.findViewById(R.id.gridView);
      waitForGrid(grid, folders);
   }

   private String names() {
      StringBuilder names = new StringBuilder();
      for (int i = 0; i != grid.getAdapter().getCount(); i++) {
         names.append(((Folder) grid.getAdapter().getItem(i)).name).append(' ');
      }
      return names.toString().trim();
   }

   private ArrayList<String> packagesIn(int folderIndex) {
      ArrayList<String> packages = new ArrayList<String>();
      for (App e : DBTools.getInstance(app).find(((Folder) grid.getAdapter().getItem(folderIndex)).id)) {
         packages.add(e.packageName);
      }
      return packages;
   }

   @Test
   public void firstStartCachesLauncherAppsInOthers() throws Exception {
      install("com.example.chess", "Chess", 1000000L);
      install("com.example.notes", "Notes", 2000000L);
      start(4);
      assertEquals("Game Entertainment Tools Others", names());
      assertEquals("Making Cache", ((ShadowProgressDialog) org.robolectric.shadow.api.Shadow.extract(ShadowProgressDialog.getLatestDialog())).getTitle());
      ArrayList<String> others = packagesIn(3);
      assertEquals(2, others.size());
      assertTrue(others.contains("com.example.chess") && others.contains("com.example.notes"));
   }
}
