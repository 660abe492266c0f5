/*
 * Drives Main under Robolectric. Main starts with four folders, Game, Entertainment, Tools and
 * Others, and files the launcher apps into Others, showing a Making Cache dialog on the first
 * start. The tests cover tapping a folder, each entry of a folder's long-press menu, adding and
 * editing a folder through NewFolderActivity, the supporter menu and closing. Robolectric only
 * records the screens Main starts, so the tests build them from the recorded intent and hand
 * results back to Main themselves.
 */
package com.braletor.android.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletor.android.api.DBTools;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestSupport {

   private NewFolderActivity editor(Intent intent) {
      // The editor is built from the intent Main asked to start for a result.
      return Robolectric.buildActivity(NewFolderActivity.class, intent).setup().get();
   }

   private static int shownIcon(ImageView view) {
      // Gives the resource id the shown drawable was created from, so icons compare as R.drawable
      // ids.
      return shadowOf(view.getDrawable()).getCreatedFromResId();
   }

   @Test
   public void firstStartCachesLauncherAppsInOthers() throws Exception {
      install("com.example.chess", "Chess", 1000000L);
      install("com.example.notes", "Notes", 2000000L);
      startMain(4);
      // The first start shows a dialog titled Making Cache.
      assertEquals("Making Cache", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
      assertEquals("Game Entertainment Tools Others", names(grid));
      TextView others = grid.getAdapter().getView(3, null, grid).findViewById(R.id.text);
      assertEquals("Others", others.getText().toString());
      ImageView icon = grid.getAdapter().getView(3, null, grid).findViewById(R.id.icon);
      assertEquals(R.drawable.folder004, shownIcon(icon));
      // Two apps, without this app's own launcher activity.
      assertEquals(2, packagesIn(3).size());
      assertTrue(packagesIn(3).containsAll(Arrays.asList("com.example.chess", "com.example.notes")));
   }

   @Test
   public void laterStartUpdatesCacheWithoutDialog() throws Exception {
      install("com.example.chess", "Chess", 1000000L);
      install("com.example.notes", "Notes", 2000000L);
      startMain(4);
      Dialog firstStart = ShadowDialog.getLatestDialog();
      // Between starts, notes goes and Maps arrives.
      uninstall("com.example.notes");
      install("com.example.maps", "Maps", 3000000L);
      startMain(4);
      // The update is waited for, not checked right after startMain returns.
      waitFor(() -> packagesIn(3).size() == 2 && packagesIn(3).contains("com.example.maps"));
      // Only Maps and Chess stay cached; the uninstalled notes is dropped.
      assertEquals(Arrays.asList("com.example.maps", "com.example.chess"),
            DBTools.getInstance(app).getCachedAppPackageNames());
      // No new dialog appeared: the latest is still the one from the first start.
      assertSame(firstStart, ShadowDialog.getLatestDialog());
   }

   @Test
   public void tapOpensFolder() throws Exception {
      startMain(4);
      Intent intent = open(1);
      assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
      // folder_id carries the folder's database id, not its grid position.
      assertEquals(folder(1).id, intent.getIntExtra("folder_id", -1));
      assertEquals("Entertainment", intent.getStringExtra("folder_name"));
   }

   @Test
   public void editSavesNameAndIcon() throws Exception {
      startMain(4);
      choose(longPress(grid, 0), "Edit");
      Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
      NewFolderActivity editor = editor(intent);
      EditText name = editor.findViewById(R.id.folder_name);
      ImageView preview = editor.findViewById(R.id.image_pre);
      assertEquals("Game", name.getText().toString());
      assertEquals(R.drawable.folder001, shownIcon(preview));

      // A name of only spaces is refused with a toast, the editor stays open and the database
      // keeps Game.
      name.setText("  ");
      editor.findViewById(R.id.ok).performClick();
      assertEquals("Folder name is invalid", ShadowToast.getTextOfLatestToast());
      assertFalse(editor.isFinishing());
      assertEquals("Game", DBTools.getInstance(app).allFolders().get(0).name);

      name.setText("Fun");
      Gallery gallery = editor.findViewById(R.id.folder_gallery);
      waitFor(() -> gallery.getAdapter() != null);
      // Gallery position 5 selects iconId 5, whose drawable is folder006.
      gallery.performItemClick(null, 5, 5);
      assertEquals(R.drawable.folder006, shownIcon(preview));
      editor.findViewById(R.id.ok).performClick();
      assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
      // Main gets the editor's result by hand here, and its grid then shows the new name.
      shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
      waitFor(() -> names(grid).equals("Fun Entertainment Tools Others"));
      assertEquals(5, folder(0).iconId);
      // Editing keeps the folder's position.
      assertEquals(0, folder(0).position);
   }

   @Test
   public void addFolderSavesAfterTheLast() throws Exception {
      startMain(4);
      shadowOf(main).clickMenuItem(R.id.add_folder);
      Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
      // One intent builds two editors; this one is cancelled and must save nothing.
      NewFolderActivity cancelled = editor(intent);
      ((EditText) cancelled.findViewById(R.id.folder_name)).setText("Never");
      cancelled.findViewById(R.id.cancel).performClick();
      assertTrue(cancelled.isFinishing());
      // Still only the four default folders.
      assertEquals(4, DBTools.getInstance(app).allFolders().size());

      NewFolderActivity editor = editor(intent);
      ((EditText) editor.findViewById(R.id.folder_name)).setText("Work");
      editor.findViewById(R.id.ok).performClick();
      shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
      // Once Main handles the result, the grid gains a fifth cell.
      waitForGrid(grid, 5);
      assertEquals("Game Entertainment Tools Others Work", names(grid));
      // The new folder goes after the last one, at position 4, with DEFAULT_ICON[4] as its icon.
      assertEquals(4, folder(4).position);
      assertEquals(Folder.DEFAULT_ICON[4], folder(4).iconId);
   }

   @Test
   public void addToHomeSendsShortcutToAppInHomeActivity() throws Exception {
      startMain(4);
      choose(longPress(grid, 2), "Add to Home");
      Intent install = lastBroadcast();
      assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
      assertEquals("Tools", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
      Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
      // The shortcut's icon is the folder's drawable given as a resource, folder003 for Tools.
      assertEquals(app.getResources().getResourceName(R.drawable.folder003), icon.resourceName);
      Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
      // Resolving the shortcut through the package manager shows that it targets
      // AppInHomeActivity.
      assertEquals(AppInHomeActivity.class.getName(),
            app.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
      assertEquals(folder(2).id, shortcut.getIntExtra("folder_id", -1));
      assertEquals("Tools", shortcut.getStringExtra("folder_name"));
   }

   @Test
   public void moveUpAndDownSwapWithNeighbour() throws Exception {
      startMain(4);
      choose(longPress(grid, 1), "Move up");
      waitFor(() -> names(grid).equals("Entertainment Game Tools Others"));
      AlertDialog others = longPress(grid, 3);
      // Others' long-press menu has only the two moves.
      assertArrayEquals(new CharSequence[] { "Move up", "Move down" }, shadowOf(others).getItems());
      choose(others, "Move up");
      waitFor(() -> names(grid).equals("Entertainment Game Others Tools"));
      choose(longPress(grid, 0), "Move down");
      waitFor(() -> names(grid).equals("Game Entertainment Others Tools"));
      // A second start reads the order back from the database.
      startMain(4);
      assertEquals("Game Entertainment Others Tools", names(grid));
   }

   @Test
   public void deleteMovesItsAppsToOthersAndMovesStillSwap() throws Exception {
      install("com.example.chess", "Chess", 1000000L);
      startMain(4);
      // Chess is filed in Game before Game is deleted.
      file(0, "com.example.chess");
      choose(longPress(grid, 0), "Delete");
      waitFor(() -> names(grid).equals("Entertainment Tools Others"));
      // After the delete, Chess is back in Others, now at index 2.
      assertEquals(Arrays.asList("com.example.chess"), packagesIn(2));
      // Positions now start at 1: the neighbours are still those in the grid.
      choose(longPress(grid, 0), "Move down");
      waitFor(() -> names(grid).equals("Tools Entertainment Others"));
      // Others, now last at index 2, moves up past Entertainment.
      choose(longPress(grid, 2), "Move up");
      waitFor(() -> names(grid).equals("Tools Others Entertainment"));
   }

   @Test
   public void menuShowsSupporterDialogs() throws Exception {
      startMain(4);
      for (int item : new int[] { R.id.menu_like_me, R.id.menu_not_that_great }) {
         shadowOf(main).clickMenuItem(item);
         ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
         // AlertDialog hands button clicks to a handler message, so the looper is idled before the
         // started intent is read.
         shadowOf(Looper.getMainLooper()).idle();
         Intent market = shadowOf(main).getNextStartedActivity();
         assertEquals(Intent.ACTION_VIEW, market.getAction());
         // Both buttons open the market page of this app's own package.
         assertEquals("market://details?id=com.braletor.android.appmanager", market.getDataString());
      }
      shadowOf(main).clickMenuItem(R.id.menu_help);
      AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(help.isShowing());
      assertTrue(shadowOf(help).getMessage().toString().contains("Others"));
   }

   @Test
   public void closeFinishes() throws Exception {
      startMain(4);
      main.findViewById(R.id.close).performClick();
      assertTrue(main.isFinishing());
   }
}
