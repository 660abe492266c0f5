package com.braletor.android.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.braletor.android.api.DBTools;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** Installs launcher apps on Robolectric's phone, waits for the activities' loads, resets DBTools. */
public abstract class AppTestSupport {
   protected Application app;
   protected Main main;
   protected GridView grid;

   @Before
   public void resetDatabase() throws Exception {
      app = RuntimeEnvironment.getApplication();
      Field instance = DBTools.class.getDeclaredField("instance");
      instance.setAccessible(true);
      DBTools old = (DBTools) instance.get(null);
      if (old != null) {
         old.close();
      }
      instance.set(null, null);
   }

   @After
   public void closeDatabase() {
      DBTools.getInstance(app).close();
   }

   /** Starts Main and waits until its grid shows the given number of folders. */
   protected void startMain(int folders) throws Exception {
      main = Robolectric.buildActivity(Main.class).setup().get();
      grid = main.findViewById(R.id.gridView);
      waitForGrid(grid, folders);
   }

   protected Folder folder(int index) {
      return (Folder) grid.getAdapter().getItem(index);
   }

   /** The names shown in a grid of folders or apps, in order. */
   protected static String names(GridView grid) {
      StringBuilder names = new StringBuilder();
      for (int i = 0; i != grid.getAdapter().getCount(); i++) {
         Object item = grid.getAdapter().getItem(i);
         names.append(item instanceof Folder ? ((Folder) item).name : ((App) item).name).append(' ');
      }
      return names.toString().trim();
   }

   protected ArrayList<String> packagesIn(int folderIndex) {
      ArrayList<String> packages = new ArrayList<String>();
      for (App e : DBTools.getInstance(app).find(folder(folderIndex).id)) {
         packages.add(e.packageName);
      }
      return packages;
   }

   /** Files cached apps from Others (the grid's last folder) into another folder. */
   protected void file(int folderIndex, String... packageNames) {
      for (App e : DBTools.getInstance(app).find(folder(3).id)) {
         if (Arrays.asList(packageNames).contains(e.packageName)) {
            e.folderId = folder(folderIndex).id;
            DBTools.getInstance(app).update(e);
         }
      }
   }

   /** Taps a folder in Main and returns the intent that opens it. */
   protected Intent open(int folderIndex) {
      grid.performItemClick(null, folderIndex, folderIndex);
      return shadowOf(main).getNextStartedActivity();
   }

   /** Holds a finger on a cell for a second, past the long-press timeout; the press starts no other screen. */
   protected static AlertDialog longPress(GridView grid, int position) {
      ShadowLooper looper = shadowOf(Looper.getMainLooper());
      looper.idle();
      View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
      float x = cell.getLeft() + cell.getWidth() / 2f;
      float y = cell.getTop() + cell.getHeight() / 2f;
      long down = SystemClock.uptimeMillis();
      grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
      looper.idleFor(Duration.ofSeconds(1));
      grid.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
      looper.idle();
      assertNull(shadowOf((Activity) grid.getContext()).peekNextStartedActivity());
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   /** Clicks the dialog's item with that text. */
   protected static void choose(AlertDialog dialog, String item) {
      int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(item);
      assertTrue(item, index >= 0);
      shadowOf(dialog).clickOnItem(index);
   }

   protected Intent lastBroadcast() {
      List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
      return broadcasts.get(broadcasts.size() - 1);
   }

   /** Long-presses an app, chooses an item that opens another app's screen, returns its intent. */
   protected static Intent startedFor(Activity activity, GridView grid, int position, String item) {
      choose(longPress(grid, position), item);
      // Robolectric lists the intent among the started activities too: take it from both lists.
      shadowOf(activity).getNextStartedActivity();
      return shadowOf(activity).getNextStartedActivityForResult().intent;
   }

   /**
    * Rate & Comment, Show Details and Uninstall on the grid Maps, Chess, notes: back from each,
    * an app no longer installed leaves the grid and the database, one still installed stays.
    */
   protected void outsideScreensThenGoneAppLeaves(Activity activity, GridView apps) {
      Intent rate = startedFor(activity, apps, 0, "Rate & Comment");
      assertEquals("market://details?id=com.example.maps", rate.getDataString());
      shadowOf(activity).receiveResult(rate, Activity.RESULT_CANCELED, null);
      assertEquals("Maps Chess notes", names(apps));

      Intent details = startedFor(activity, apps, 1, "Show Details");
      assertEquals("com.android.settings.InstalledAppDetails", details.getComponent().getClassName());
      assertEquals("com.example.chess", details.getStringExtra("pkg"));
      assertEquals("com.example.chess", details.getStringExtra("com.android.settings.ApplicationPkgName"));
      uninstall("com.example.chess");
      shadowOf(activity).receiveResult(details, Activity.RESULT_CANCELED, null);
      assertEquals("Maps notes", names(apps));

      Intent delete = startedFor(activity, apps, 1, "Uninstall");
      assertEquals(Intent.ACTION_DELETE, delete.getAction());
      assertEquals("package:com.example.notes", delete.getDataString());
      uninstall("com.example.notes");
      shadowOf(activity).receiveResult(delete, Activity.RESULT_OK, null);
      assertEquals("Maps", names(apps));
      assertEquals(Arrays.asList("com.example.maps"), DBTools.getInstance(app).getCachedAppPackageNames());
   }

   /** Installs notes, Chess and Maps, in that order, starts Main and files them in a folder. */
   protected void startMainWithThreeApps(int folderIndex) throws Exception {
      install("com.example.chess", "Chess", 2000000L);
      install("com.example.notes", "notes", 1000000L);
      install("com.example.maps", "Maps", 3000000L);
      startMain(4);
      file(folderIndex, "com.example.chess", "com.example.notes", "com.example.maps");
   }

   /** A launcher app with an 8 x 8 icon, whose apk file was last modified at installedAt. */
   protected void install(String packageName, String label, long installedAt) throws Exception {
      File apk = File.createTempFile(packageName, ".apk");
      apk.deleteOnExit();
      assertTrue(apk.setLastModified(installedAt));
      PackageInfo info = new PackageInfo();
      info.packageName = packageName;
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = packageName;
      info.applicationInfo.nonLocalizedLabel = label;
      info.applicationInfo.sourceDir = apk.getPath();
      info.applicationInfo.icon = 1;
      ShadowPackageManager pm = shadowOf(app.getPackageManager());
      pm.addDrawableResolution(packageName, 1, new BitmapDrawable(app.getResources(),
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
      pm.installPackage(info);
      ComponentName launch = new ComponentName(packageName, packageName + ".Launch");
      pm.addActivityIfNotPresent(launch);
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      pm.addIntentFilterForActivity(launch, filter);
   }

   protected void uninstall(String packageName) {
      ShadowPackageManager pm = shadowOf(app.getPackageManager());
      pm.removeActivity(new ComponentName(packageName, packageName + ".Launch"));
      pm.removePackage(packageName);
   }

   /** Idles the main looper until the condition holds, for five seconds at most. */
   protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
      long deadline = System.currentTimeMillis() + 5000;
      while (true) {
         shadowOf(Looper.getMainLooper()).idle();
         if (condition.getAsBoolean()) {
            return;
         }
         assertTrue("timed out", System.currentTimeMillis() < deadline);
         Thread.sleep(10);
      }
   }

   protected static void waitForGrid(GridView grid, int count) throws InterruptedException {
      waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
   }
}
