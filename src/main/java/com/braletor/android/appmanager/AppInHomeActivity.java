/*
 * Shows the apps of one folder in a grid. It is opened with "folder_id" and "folder_name" extras,
 * and Main.addToHome builds a shortcut that starts it with exactly these extras. The folder's apps
 * are queried from DBTools on a worker thread and handed to the grid on the UI thread. A tap
 * launches the app through AppActivity and closes this screen. A long press offers rate, details
 * or uninstall, and each of these starts an activity for result. When it returns, check compares
 * the long-pressed app against the installed packages, and curPosition carries that app's index
 * from the dialog to check.
 */
package com.braletor.android.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.braletor.android.api.DBTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AppInHomeActivity extends Activity {
   private ArrayList<App> apps;
   private int folderId;
   private GridView gridView;
   private Handler handler = new Handler();
   private static final int REQUEST_CODE = 4828040;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Must stay before setContentView, because window features cannot be requested once content
      // has been added.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.app);
      Folder.initialization();

      // These defaults mean that when no extras bundle arrives, the error branch below is taken.
      String folderName = "";
      folderId = -1;
      Bundle extras = getIntent().getExtras();
      if(extras != null) {
        folderId = extras.getInt("folder_id");
        folderName = extras.getString("folder_name");
      }

      // Only the Others folder gets the sort toolbar and its three listeners, so the sort branches
      // of onClickListener can fire only there.
      if(folderName.equals(Folder.Others)) {
         findViewById(R.id.tool_bar).setVisibility(View.VISIBLE);
         findViewById(R.id.a_to_z).setOnClickListener(onClickListener);
         findViewById(R.id.z_to_a).setOnClickListener(onClickListener);
         findViewById(R.id.sortByDate).setOnClickListener(onClickListener);
      }

      // The error path finishes and returns before any listener is attached or any load starts.
      if(folderId == -1 || folderName.equals("")) {
         Toast.makeText(this, "I get error, sorry!", Toast.LENGTH_SHORT).show();
         finish();
         return;
      }

      findViewById(R.id.close).setOnClickListener(onClickListener);
      TextView title = (TextView)findViewById(R.id.title);
      title.setText(folderName);

      gridView = (GridView)findViewById(R.id.gridView);
      gridView.setOnItemClickListener(onItemClickListener);
      gridView.setOnItemLongClickListener(onItemLongClickListener);

      // The first load shows the newest install first, the same order the sortByDate button gives.
      loading(folderId, DBTools.APP_COLUMN_INSTALLED_AT, false);
   }

   /**
    * The database query runs off the UI thread. The adapter is set through the handler, which was
    * created on the UI thread. Each call replaces apps, which the click listeners index into, on the
    * UI thread together with the adapter, so both always hold the same list.
    */
   private void loading( final int folderId, final String sortBy, final boolean isAsc ) {
      new Thread() {
         public void run() {
            final ArrayList<App> loaded = loadApps(folderId, sortBy, isAsc);
            handler.post(new Runnable() {
               public void run() {
                  apps = loaded;
                  gridView.setAdapter(new AppAdapter(AppInHomeActivity.this, apps, new HashSet<Integer>()));
               }
            });
         }
      }.start();
   }

   /**
    * sortBy is a DBTools column name, and isAsc picks the direction. For example, APP_COLUMN_NAME
    * with true gives A to Z.
    */
   private final ArrayList<App> loadApps(int folderId, String sortBy, boolean isAsc) {
      return DBTools.getInstance(this).find(folderId, sortBy, isAsc);
   }

   /**
    * One listener serves the close button and the three sort buttons, and it tells them apart by
    * view id.
    */
   private OnClickListener onClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
         if(v.getId() == R.id.close) {
            finish();
         } else if (v.getId() == R.id.a_to_z) {
            loading(folderId, DBTools.APP_COLUMN_NAME, true);
         } else if (v.getId() == R.id.z_to_a) {
            loading(folderId, DBTools.APP_COLUMN_NAME, false);
         } else if (v.getId() == R.id.sortByDate) {
            // This is descending by install time, so the newest comes first.
            loading(folderId, DBTools.APP_COLUMN_INSTALLED_AT, false);
         }
      }
   };

   private OnItemClickListener onItemClickListener = new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View v, int position,
            long arg) {
         // The app is started first, and then this folder screen is closed.
         AppActivity.launch(AppInHomeActivity.this, apps.get(position));
         finish();
      }
   };

   private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapter, View v,
            int position, long arg) {
         // The position both picks the App and is remembered by the chosen action for check.
         showOptionDialog(apps.get(position), position);
         return true;
      }
   };

   /**
    * The order of this array fixes the which values 0, 1 and 2 tested below.
    */
   private static final String[] LONG_TOUCH_OPTION_ITEMS = { "Rate & Comment", "Show Details", "Uninstall" };
   private void showOptionDialog(final App app, final int position) {
      new AlertDialog.Builder(this).setItems(LONG_TOUCH_OPTION_ITEMS,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  try {
                     if (which == 0) {
                        rateAndComments(app.packageName, position);
                     } else if (which == 1) {
                        showDetails(app.packageName, position);
                     } else if (which == 2) {
                        uninstall(app.packageName, position);
                     }
                  } catch (Exception e) {
                     Toast.makeText(AppInHomeActivity.this, "I got error, sorry!",
                           Toast.LENGTH_SHORT).show();
                  }
               }

            }).create().show();
   }

   /**
    * The index in apps of the last long-pressed app. Each action sets it before starting its
    * activity, and check reads it after the result comes back. It stays -1 until the first action.
    */
   private int curPosition = -1;
   private void rateAndComments(String packageName, int position) {
      curPosition = position;
      Uri uri = Uri.parse("market://details?id=" + packageName);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivityForResult(intent, REQUEST_CODE);
   }

   private void showDetails(String packageName, int position) {
      curPosition = position;
      Intent detailsIntent = new Intent();
      detailsIntent.setClassName("com.android.settings",
            "com.android.settings.InstalledAppDetails");
      detailsIntent.putExtra("com.android.settings.ApplicationPkgName",
            packageName);
      detailsIntent.putExtra("pkg", packageName);
      startActivityForResult(detailsIntent, REQUEST_CODE);
   }

   private void uninstall(String packageName, int position) {
      curPosition = position;
      // ACTION_DELETE asks the system to uninstall the package. The result arrives whether or not
      // the user confirmed, so check reads the real installed state.
      Uri packageURI = Uri.parse("package:" + packageName);
      Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
      startActivityForResult(uninstallIntent, REQUEST_CODE);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // All three actions share REQUEST_CODE, and resultCode is ignored. After rating or viewing
      // details the app is still installed, so check changes nothing.
      if (requestCode == REQUEST_CODE) {
         check();
      }
   }

   /**
    * Scans every installed package for the package at curPosition. When it is absent, the app
    * leaves both the in-memory list and the database. Any exception, including a bad index,
    * becomes a toast.
    */
   private final void check() {
      try {
         List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
         boolean uninstalled = true;
         for (PackageInfo pack : packs) {
            if (pack.applicationInfo.packageName.equals(
                  apps.get(curPosition).packageName)) {
               uninstalled = false;
               break;
            }
         }

         if (uninstalled) {
            // Removing by index shifts the later entries down, so the next long press must set
            // curPosition again before another check.
            App removed = apps.remove(curPosition);
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();

            // An empty folder gets a notice, but the screen stays open.
            if (apps.size() == 0) {
               Toast.makeText(this, "No app found", Toast.LENGTH_SHORT).show();
            }

            // The database row is removed through the same App object that was taken from the
            // list.
            DBTools.getInstance(this).remove(removed);
            DBTools.getInstance(this).close();
         }

      } catch (Exception e) {
         Toast.makeText(this, "I got error, sorry!", Toast.LENGTH_SHORT)
               .show();
      }
   }

}
