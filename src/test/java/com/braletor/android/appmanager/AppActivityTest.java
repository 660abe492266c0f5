/*
 * Drives AppActivity under Robolectric on three installed apps, Maps, Chess and notes. Each test
 * files them into one of Main's folders and opens that folder by tapping it in Main. The tests act
 * through the grid, long-press menus and the folder picker, then check the order, the selection,
 * the started or broadcast intents and the folders' contents in the database. Folder 0 is an
 * ordinary folder, with no tool bar and taps that launch; folder 3 is Others, where the tool bar
 * sorts and taps select.
 */
package com.braletor.android.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest extends AppTestSupport {

   private AppActivity folder;
   private GridView apps;

   /** Opens a folder with three apps from Main. */
   private void openWithThreeApps(int folderIndex) throws Exception {
      startMainWithThreeApps(folderIndex);
      // open() taps the folder in Main and hands back the intent Main started, which carries the
      // folder's extras.
      folder = Robolectric.buildActivity(AppActivity.class, open(folderIndex)).setup().get();
      apps = folder.findViewById(R.id.gridView);
      waitForGrid(apps, 3);
   }

   private void click(int id) {
      folder.findViewById(id).performClick();
   }

   private boolean selected(int position) {
      // This reads a freshly built cell for the position, not the grid's child view; only a
      // ColorDrawable of exactly 0xfffceba9 counts as selected.
      View cell = apps.getAdapter().getView(position, null, apps);
      return cell.getBackground() instanceof ColorDrawable
            && ((ColorDrawable) cell.getBackground()).getColor() == 0xfffceba9;
   }

   /** Picks a folder in the "Select the folder" dialog. */
   private void moveTo(String folderName) {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // indexOf gives -1 for an unlisted name, and nothing asserts here, unlike choose().
      shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(folderName));
   }

   @Test
   public void listsNewestFirstLaunchesAndCloses() throws Exception {
      openWithThreeApps(0);
      assertEquals(View.GONE, folder.findViewById(R.id.tool_bar).getVisibility());
      // Install times of 3000000 for Maps, 2000000 for Chess and 1000000 for notes give this
      // newest-first order.
      assertEquals("Maps Chess notes", names(apps));
      View cell = apps.getAdapter().getView(0, null, apps);
      assertEquals("Maps", ((TextView) cell.findViewById(R.id.text)).getText().toString());
      BitmapDrawable icon = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.icon)).getDrawable();
      // 8 is the width of the bitmap install() registers, so the cell shows the app's own icon.
      assertEquals(8, icon.getBitmap().getWidth());
      apps.performItemClick(null, 1, 1);
      Intent launch = shadowOf(folder).getNextStartedActivity();
      assertEquals("com.example.chess.Launch", launch.getComponent().getClassName());
      assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
      click(R.id.close);
      assertTrue(folder.isFinishing());
   }

   @Test
   public void startedWithoutExtrasToastsAndFinishes() {
      // Neither activity gets folder extras here, so each must toast and finish, which makes two
      // toasts in all.
      Activity[] started = { Robolectric.buildActivity(AppActivity.class).setup().get(),
            Robolectric.buildActivity(AppInHomeActivity.class).setup().get() };
      for (Activity activity : started) {
         assertTrue(activity.isFinishing());
      }
      assertEquals(2, ShadowToast.shownToastCount());
      assertEquals("I get error, sorry!", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void moveToAnotherFolderSavesAndClosesWhenEmpty() throws Exception {
      openWithThreeApps(0);
      choose(longPress(apps, 0), "Move to another folder");
      moveTo("Tools");
      assertEquals("Chess notes", names(apps));
      assertEquals(Arrays.asList("com.example.maps"), packagesIn(2));
      choose(longPress(apps, 0), "Move to another folder");
      // Game is the open folder itself, so moving Chess there leaves the grid as it was.
      moveTo("Game");
      assertEquals("Chess notes", names(apps));
      choose(longPress(apps, 0), "Move to another folder");
      moveTo("Tools");
      choose(longPress(apps, 0), "Move to another folder");
      // The last app leaves, and with the folder empty the activity finishes; Tools then holds all
      // three.
      moveTo("Tools");
      assertTrue(folder.isFinishing());
      assertEquals(3, packagesIn(2).size());
   }

   @Test
   public void addToHomeSendsAppShortcut() throws Exception {
      openWithThreeApps(0);
      // Position 1 is Chess; the shortcut carries its launcher component and its 8-pixel icon as a
      // bitmap.
      choose(longPress(apps, 1), "Add to Home");
      Intent install = lastBroadcast();
      assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
      assertEquals("Chess", install.getCharSequenceExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
      Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
      assertEquals("com.example.chess.Launch", shortcut.getComponent().getClassName());
      Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
      assertEquals(8, icon.getWidth());
   }

   @Test
   public void outsideScreensThenGoneAppLeaves() throws Exception {
      openWithThreeApps(0);
      outsideScreensThenGoneAppLeaves(folder, apps);
   }

   @Test
   public void othersToolBarSortsTheGridAndTheSelectionStaysOnItsApp() throws Exception {
      openWithThreeApps(3);
      assertEquals(View.VISIBLE, folder.findViewById(R.id.tool_bar).getVisibility());
      // In Others a tap selects Maps instead of launching it.
      apps.performItemClick(null, 0, 0);
      click(R.id.a_to_z);
      // A to Z puts lowercase notes after Maps, so case is ignored.
      assertEquals("Chess Maps notes", names(apps));
      // Maps is now at position 1, and its selection moved with it.
      assertTrue(selected(1) && !selected(0));
      click(R.id.z_to_a);
      assertEquals("notes Maps Chess", names(apps));
      click(R.id.sortByDate);
      assertEquals("Maps Chess notes", names(apps));
      click(R.id.a_to_z);
      click(R.id.move_to);
      moveTo("Tools");
      assertEquals(Arrays.asList("com.example.maps"), packagesIn(2));
   }

   @Test
   public void othersTapSelectsAndSelectedAppsMoveTogether() throws Exception {
      openWithThreeApps(3);
      apps.performItemClick(null, 0, 0);
      assertTrue(selected(0));
      assertNull(shadowOf(folder).getNextStartedActivity());
      // A second tap on the same app clears its selection.
      apps.performItemClick(null, 0, 0);
      assertFalse(selected(0));

      AlertDialog single = longPress(apps, 1);
      // With nothing selected, a long-press offers the full menu for that one app.
      assertArrayEquals(new CharSequence[] { "Launch", "Move to", "Add to Home", "Rate & Comment",
            "Show Details", "Uninstall" }, shadowOf(single).getItems());
      single.dismiss();
      apps.performItemClick(null, 2, 2);
      AlertDialog several = longPress(apps, 2);
      // With notes selected, the long-press offers only Move to.
      assertArrayEquals(new CharSequence[] { "Move to" }, shadowOf(several).getItems());
      choose(several, "Move to");
      moveTo("Game");
      // Two apps leave and Game then holds two, so Chess moves along with notes; only Maps stays,
      // unselected.
      assertEquals("Maps", names(apps));
      assertFalse(selected(0));
      assertEquals(2, packagesIn(0).size());

      apps.performItemClick(null, 0, 0);
      click(R.id.move_to);
      moveTo("Tools");
      // Moving the last app out empties Others, and the activity finishes.
      assertTrue(folder.isFinishing());
      assertEquals(Arrays.asList("com.example.maps"), packagesIn(2));
   }

   @Test
   public void othersUninstalledAppLeavesTheSelection() throws Exception {
      openWithThreeApps(3);
      apps.performItemClick(null, 2, 2);
      Intent delete = startedFor(folder, apps, 2, "Uninstall");
      uninstall("com.example.notes");
      shadowOf(folder).receiveResult(delete, Activity.RESULT_OK, null);
      assertEquals("Maps Chess", names(apps));
      // notes was the only selected app, and none of the remaining cells is selected now.
      assertFalse(selected(0) || selected(1));
      // Move to is pressed with an empty selection; the test passes as long as this does not
      // throw.
      click(R.id.move_to);
   }
}
