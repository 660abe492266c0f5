/*
 * The launcher screen: it lists the folders from DBTools in a grid. On every start, a worker
 * thread loads the folders and then syncs the database with the launcher activities. The sync
 * saves each new app into the Others folder and drops cached packages that no longer resolve. A
 * progress dialog is shown only on the first run. A tap opens the folder through AppActivity, and
 * a long press edits, pins, reorders or deletes the folder. The menu adds folders through
 * NewFolderActivity. Each change reloads the list through refreshFolder, which replaces folders,
 * and the listeners index into that list.
 */
package com.braletor.android.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.braletor.android.api.DBTools;
import com.braletor.android.api.SupporterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Main extends Activity {
   private static final int REQUEST_NEW_FOLD = 84383932;
   /**
    * Replaced by each load, and indexed by the click listeners with grid positions.
    */
   private ArrayList<Folder> folders;
   private GridView gridView;

   private Handler handler = new Handler();
   private boolean isCached;
   private ProgressDialog progress;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.main);
      Folder.initialization();

      SharedPreferences pref = PreferenceManager
            .getDefaultSharedPreferences(this);
      // The preference is set to true at once, before caching finishes. The field keeps the
      // first-run value, so the dialog still shows for this whole run. If the run is cut short,
      // later starts skip the dialog, but makingCache still saves any app that is missing from the
      // database.
      isCached = pref.getBoolean("isCached", false);
      if (!isCached) {
         Editor ed = pref.edit();
         ed.putBoolean("isCached", true);
         ed.commit();
      }

      findViewById(R.id.close).setOnClickListener(onClickListener);
      TextView title = (TextView) findViewById(R.id.title);
      title.setText(R.string.app_name);

      gridView = (GridView) findViewById(R.id.gridView);
      gridView.setOnItemClickListener(onItemClickListener);
      gridView.setOnItemLongClickListener(onItemLongClickListener);

      loading();
   }

   private void loading() {
      if (!isCached) {
         // The dialog is created and shown on the UI thread before the worker starts.
         progress = createProgressDialog();
         progress.show();
         Log.d("Main", "Progress will show");
      }
      new Thread() {
         public void run() {
            // The folders must load first, because makingCache needs the Others folder's id.
            folders = loadFolders();
            makingCache(folders);

            if (!isCached && progress != null) {
               progress.dismiss();
            }

            // The grid can only be touched on the UI thread, so the adapter is posted through the
            // handler.
            handler.post(new Runnable() {
               public void run() {
                  gridView.setAdapter(new FolderAdapter(Main.this, folders));
               }
            });
         }
      }.start();
   }

   /**
    * Does the same reload as loading, but without the sync or the dialog. It runs after each
    * folder change.
    */
   private void refreshFolder() {
      new Thread() {
         public void run() {
            folders = loadFolders();
            handler.post(new Runnable() {
               public void run() {
                  gridView.setAdapter(new FolderAdapter(Main.this, folders));
               }
            });
         }
      }.start();
   }

   /**
    * Only activities that answer MAIN with the LAUNCHER category are seen, so an installed package
    * without a launcher entry is never cached.
    */
   private void makingCache(ArrayList<Folder> categories) {
      final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      final List<ResolveInfo> resolveInfos = getPackageManager()
            .queryIntentActivities(mainIntent, 0);

      if (!isCached && progress != null) {
         progress.setMax(resolveInfos.size() - 1);
      }

      ArrayList<String> cachedAppPackageNames = DBTools.getInstance(this)
            .getCachedAppPackageNames();

      // This is -1 when no folder is named Others.
      int uncategoryId = getUncategoryId(categories);
      for (ResolveInfo resolveInfo : resolveInfos) {
         ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;

         // The manager itself is never listed.
         if (!appInfo.packageName.equals("com.braletor.android.appmanager")
               && cachedAt(cachedAppPackageNames, appInfo.packageName) == -1) {

            App app = new App();
            app.icon = appInfo.loadIcon(getPackageManager());
            app.name = appInfo.loadLabel(getPackageManager()).toString();
            app.packageName = appInfo.packageName;
            File temp = new File(appInfo.sourceDir);
            // The install time is taken from the APK file's last-modified time, in milliseconds.
            app.installedAt = temp.lastModified();
            // Integer division truncates, so a 1,500,000-byte APK gives 1464.
            app.size = (int) (temp.length() / 1024);// in KB

            app.folderId = uncategoryId;
            DBTools.getInstance(this).save(app);

            // The bar advances only for newly saved apps, and already-cached ones are skipped
            // without a step.
            if (!isCached && progress != null) {
               progress.setProgress(progress.getProgress() + 1);
            }
         }
      }

      removeUninstalledApp(resolveInfos, cachedAppPackageNames);
   }

   /**
    * Returns the id of the first folder whose name is "Others", or -1 if there is none.
    */
   private int getUncategoryId(ArrayList<Folder> categories) {
      int uncategoryId = -1;
      for (Folder e : categories) {
         if (e.name.equals(Folder.DEFAULT_FOLDER_NAME[3])) {
            uncategoryId = e.id;
            break;
         }
      }

      return uncategoryId;
   }

   /**
    * A cached package that matches no launcher activity counts as uninstalled, even if its package
    * is still on the device. The database is called only when at least one package is found.
    */
   private final void removeUninstalledApp(List<ResolveInfo> resolveInfos,
         ArrayList<String> cachedAppPackageNames) {
      ArrayList<String> uninstalledApps = new ArrayList<String>();
      for (String e : cachedAppPackageNames) {
         boolean uninstalled = true;

         for (ResolveInfo resolveInfo : resolveInfos) {
            if (e.equals(resolveInfo.activityInfo.applicationInfo.packageName)) {
               uninstalled = false;
               break;
            }
         }

         if (uninstalled) {
            uninstalledApps.add(e);
         }
      }

      if (uninstalledApps.size() > 0) {
         DBTools.getInstance(this).removeAllByPackageNames(uninstalledApps);
      }
   }

   /**
    * A linear search that returns the first matching index or -1. Callers only compare the result
    * with -1.
    */
   private static final int cachedAt(ArrayList<String> cachedAppPackageNames,
         String packageName) {
      int length = cachedAppPackageNames.size();
      for (int i = 0; i != length; i++) {
         if (cachedAppPackageNames.get(i).equals(packageName))
            return i;
      }
      return -1;
   }

   private final ProgressDialog createProgressDialog() {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setIcon(R.drawable.icon);
      progress.setTitle("Making Cache");
      progress
            .setMessage("Only Once!\n\nNext Time, There Will be No Loading Time\n\nThanks for using me");
      progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      // Not cancelable, so the first-run dialog stays up until the worker dismisses it.
      progress.setCancelable(false);
      return progress;
   }

   private ArrayList<Folder> loadFolders() {
      return DBTools.getInstance(this).allFolders();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Dismissing here keeps the dialog from outliving its window when the activity is destroyed
      // during caching.
      if (progress != null)
         progress.dismiss();
      DBTools.getInstance(this).close();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      getMenuInflater().inflate(R.menu.menu, menu);
      return true;
   }

   private OnClickListener onClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
         finish();
      }
   };

   private OnItemClickListener onItemClickListener = new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View v, int position,
            long arg) {
         // The position indexes folders, the same list that was given to the current adapter.
         final Folder folder = folders.get(position);
         Intent i = new Intent(Main.this, AppActivity.class);
         i.putExtra("folder_id", folder.id);
         i.putExtra("folder_name", folder.name);
         Main.this.startActivity(i);
      }
   };

   private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> adapter, View v,
            int position, long arg) {
         final Folder folder = folders.get(position);
         showOptionDialog(folder);
         // Returning true consumes the long click, so the release does not also open the folder.
         return true;
      }
   };

   /**
    * The order fixes the which values 0 to 4 tested in showOptionDialog.
    */
   private static final String[] LONG_TOUCH_OPTION_ITEMS = { "Edit",
         "Add to Home", "Move up", "Move down", "Delete" };
   /**
    * The Others folder gets only the move options, so it cannot be renamed, pinned or deleted from
    * here.
    */
   private static final String[] LONG_TOUCH_OPTION_ITEMS_FOR_UNCHANGEABLE_FOLD = {
         "Move up", "Move down" };

   private void showOptionDialog(final Folder folder) {
      // The folder is recognised by its name, not by its id.
      if (folder.name.equals(Folder.Others)) {
         new AlertDialog.Builder(this)
               .setIcon(Folder.iconIdMaping.get(folder.iconId)).setTitle(
                     folder.name).setItems(
                     LONG_TOUCH_OPTION_ITEMS_FOR_UNCHANGEABLE_FOLD,
                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           try {
                              if (which == 0) {
                                 moveUp(folder);
                              } else if (which == 1) {
                                 moveDown(folder);
                              }
                           } catch (Exception e) {
                              Toast.makeText(Main.this, "I got error, sorry!",
                                    Toast.LENGTH_SHORT).show();
                           }
                        }

                     }).create().show();
      } else {
         new AlertDialog.Builder(this)
               .setIcon(Folder.iconIdMaping.get(folder.iconId)).setTitle(
                     folder.name).setItems(LONG_TOUCH_OPTION_ITEMS,
                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           try {
                              if (which == 0) {
                                 rename(folder);
                              } else if (which == 1) {
                                 addToHome(folder);
                              } else if (which == 2) {
                                 moveUp(folder);
                              } else if (which == 3) {
                                 moveDown(folder);
                              } else if (which == 4) {
                                 removeFolder(folder);
                              }
                           } catch (Exception e) {
                              Toast.makeText(Main.this, "I got error, sorry!",
                                    Toast.LENGTH_SHORT).show();
                           }
                        }

                     }).create().show();
      }
   }

   private void addToHome(Folder me) {
      Intent shortcutIntent = new Intent();
      // The shortcut reopens this folder in AppInHomeActivity, which reads these same two extras.
      shortcutIntent.setComponent(new ComponentName(getPackageName(),
            AppInHomeActivity.class.getName()));
      shortcutIntent.putExtra("folder_id", me.id);
      shortcutIntent.putExtra("folder_name", me.name);

      Intent installIntent = new Intent();
      installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
      installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, me.name);
      installIntent.putExtra(
            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(this, Folder.iconIdMaping
                  .get(me.iconId)));
      // The launcher picks up this broadcast action to create the home-screen shortcut.
      installIntent
            .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
      sendBroadcast(installIntent);
   }

   /**
    * The neighbour is the next folder in the list, which is ordered by position. Positions may
    * have gaps where a folder was deleted, so the two positions are swapped.
    */
   private void moveDown(Folder me) {
      // Folder does not override equals, so indexOf finds the same object. That holds because the
      // dialog passes folders.get(position).
      int index = folders.indexOf(me);
      if (index == folders.size() - 1) {
         // move down is invalid because I am at bottom
         return;
      }
      Folder downStairs = folders.get(index + 1);

      // swap position
      int position = downStairs.position;
      downStairs.position = me.position;
      // For example, with me at 2 and the next folder at 5, me becomes 5 and the next folder
      // becomes 2.
      me.position = position;

      DBTools.getInstance(this).update(me);
      DBTools.getInstance(this).update(downStairs);
      // Both rows are written first, and then the reload rereads the order from the database.
      refreshFolder();
   }

   /**
    * The neighbour is the previous folder in the list, as in moveDown.
    */
   private void moveUp(Folder me) {
      int index = folders.indexOf(me);
      if (index == 0) {
         // move up is invalid because I am at top
         return;
      }

      Folder upStairs = folders.get(index - 1);

      // swap position
      int position = upStairs.position;
      upStairs.position = me.position;
      me.position = position;

      DBTools.getInstance(this).update(me);
      DBTools.getInstance(this).update(upStairs);
      refreshFolder();
   }

   private final void removeFolder(Folder folder) {
      // A zero result means nothing was removed, so the grid is left as it is.
      if(DBTools.getInstance(Main.this).removeFolder(folder.id) == 0) {
         Toast.makeText(this, "I got error, sorry!", Toast.LENGTH_SHORT)
               .show();
      } else {
         refreshFolder();
      }
   }

   /**
    * Opens NewFolderActivity in edit mode with the folder's current values, and a successful
    * result triggers a reload.
    */
   private void rename(Folder folder) {
      Intent i = new Intent(Main.this, NewFolderActivity.class);
      i.putExtra("is_edit", true);
      i.putExtra("folder_id", folder.id);
      i.putExtra("folder_name", folder.name);
      i.putExtra("folder_position", folder.position);
      i.putExtra("folder_icon_id", folder.iconId);
      startActivityForResult(i, REQUEST_NEW_FOLD);
   }

   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
      // The three supporter items break and fall through to the superclass call. Only add_folder
      // returns true directly.
      switch (item.getItemId()) {
      case R.id.menu_like_me:
         SupporterUtils.showLikeMeDialog(this);
         break;
      case R.id.menu_not_that_great:
         SupporterUtils.showNotThatGreat(this);
         break;
      case R.id.add_folder:
         addFolder();
         return true;
      case R.id.menu_help:
         SupporterUtils.showHelpDialog(this);
         break;
      }

      return super.onMenuItemSelected(featureId, item);
   }

   private void addFolder() {
      Intent i = new Intent(Main.this, NewFolderActivity.class);
      // This needs a loaded, non-empty folders list. On an empty list, get throws
      // IndexOutOfBoundsException.
      int lastPosition = folders.get(folders.size() - 1).position;
      i.putExtra("last_position", lastPosition);
      startActivityForResult(i, REQUEST_NEW_FOLD);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // A cancelled editor leaves the grid untouched.
      if (requestCode == REQUEST_NEW_FOLD && resultCode == Activity.RESULT_OK) {
         refreshFolder();
      }
   }

}
