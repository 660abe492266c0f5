/*
 * Drives AppInHomeActivity, the screen a folder's home-screen shortcut opens, under Robolectric
 * with the three test apps. Shortcut intents come from Main's own Add to Home broadcast, so these
 * tests cover both the shortcut Main sends and the screen it opens.
 */
package com.braletor.android.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppInHomeActivityTest extends AppTestSupport {

   private AppInHomeActivity home;
   private GridView apps;

   private void start(Intent intent) throws Exception {
      home = Robolectric.buildActivity(AppInHomeActivity.class, intent).setup().get();
      apps = home.findViewById(R.id.gridView);
      waitForGrid(apps, 3);
   }

   /** The shortcut that Main's Add to Home sends for a folder. */
   private Intent shortcut(int folderIndex) {
      // grid is Main's folder grid, so Main must already be started.
      choose(longPress(grid, folderIndex), "Add to Home");
      return lastBroadcast().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
   }

   private void click(int id, String names) throws Exception {
      home.findViewById(id).performClick();
      // The new order is waited for rather than checked at once; each wait idles the looper.
      waitFor(() -> names(apps).equals(names));
   }

   @Test
   public void shortcutListsNewestFirstAndTapLaunches() throws Exception {
      startMainWithThreeApps(2);
      start(shortcut(2));
      assertEquals(View.GONE, home.findViewById(R.id.tool_bar).getVisibility());
      assertEquals("Maps Chess notes", names(apps));
      apps.performItemClick(null, 1, 1);
      assertEquals("com.example.chess.Launch",
            shadowOf(home).getNextStartedActivity().getComponent().getClassName());
      // A launch from here also finishes the screen.
      assertTrue(home.isFinishing());
   }

   @Test
   public void othersSortsThroughTheDatabaseAndCloses() throws Exception {
      startMainWithThreeApps(3);
      // Others is opened with the extras Main puts on its own intent, moved onto an intent for
      // this activity.
      start(new Intent(app, AppInHomeActivity.class).putExtras(open(3)));
      assertEquals(View.VISIBLE, home.findViewById(R.id.tool_bar).getVisibility());
      click(R.id.a_to_z, "Chess Maps notes");
      click(R.id.z_to_a, "notes Maps Chess");
      click(R.id.sortByDate, "Maps Chess notes");
      home.findViewById(R.id.close).performClick();
      assertTrue(home.isFinishing());
   }

   @Test
   public void outsideScreensThenGoneAppLeaves() throws Exception {
      startMainWithThreeApps(0);
      start(shortcut(0));
      outsideScreensThenGoneAppLeaves(home, apps);
      // The latest dialog is the long-press menu on notes; here an app's menu has only these three
      // items.
      assertArrayEquals(new CharSequence[] { "Rate & Comment", "Show Details", "Uninstall" },
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
   }
}
