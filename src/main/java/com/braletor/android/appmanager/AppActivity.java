/*
 * Shows the apps stored for one folder in a grid and lets the user launch, move, shortcut, rate,
 * inspect or uninstall them. onCreate reads the folder from the intent extras, then loading
 * fetches its apps from DBTools on a worker thread and hands them to an AppAdapter on the UI
 * thread. The apps list and the selectedIdxes set are shared with that adapter, so each change to
 * them is followed by notifyDataSetChanged. In the folder named Others taps toggle a
 * multi-selection; elsewhere a tap launches the app. Actions that leave for another activity
 * record curPosition so check can drop the app on return if its package is gone.
 */
package com.braletor.android.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.braletor.android.api.DBTools;
import com.braletor.android.api.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AppActivity extends Activity {
	/**
	 * Shared by the market, details and uninstall requests, so onActivityResult runs check after
	 * any of them.
	 */
	private static final int REQUEST_CODE = 4828040;
	private static final String[] LONG_TOUCH_OPTION_ITEMS = 
		new String[] {"Move to another folder", "Add to Home", "Rate & Comment", "Show Details", "Uninstall"};
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it from
	 * the loading thread run on that thread.
	 */
	private Handler handler = new Handler();
	private GridView gridView;
	private ProgressDialog progressDialog;
	/**
	 * Filled by the loading thread; the AppAdapter holds this same list, so sorts and removals
	 * here change what the grid shows once it is notified.
	 */
	private ArrayList<App> apps;
	private int folderId;
	private boolean isOthers = false;
	/**
	 * Grid positions of the selected apps, used only in the Others folder; the adapter reads the
	 * same set to tint cells, so it has to follow the apps whenever the list is reordered or
	 * shrinks.
	 */
	private HashSet<Integer> selectedIdxes = new HashSet<Integer>();
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			// In Others a tap toggles the position in the selection and redraws the grid instead
			// of launching the app.
			if (isOthers) {
				if (selectedIdxes.contains(position)) {
					selectedIdxes.remove(position);
				} else {
					selectedIdxes.add(position);
				}
				((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
			} else {
				launch(AppActivity.this, apps.get(position));
			}
		}
	};
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (isOthers) {
				// The pressed app joins the selection before the dialog opens, so its choices,
				// including Move to, act on it too.
				if (!selectedIdxes.contains(position)) {
					selectedIdxes.add(position);
					((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
				}
				showOptionDialogForOthers(apps.get(position), position);
			} else {
				showOptionDialog(apps.get(position), position);
			}
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
	};
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.close) {
				finish();
			} else if (v.getId() == R.id.move_to) {
				toAnotherFolder();
			} else if (v.getId() == R.id.a_to_z) {
				// The order codes 2, 3 and 0 are passed through to Utils.sort; 0 is also the order
				// that loading applies.
				resort(2);
			} else if (v.getId() == R.id.z_to_a) {
				resort(3);
			} else if (v.getId() == R.id.sortByDate) {
				resort(0);
			}
		}
	};
	/**
	 * Position of the app that an outgoing market, details or uninstall request was made for; it
	 * stays -1 until one is made.
	 */
	private int curPosition = -1;
	
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// The window flags and the no-title feature are set before setContentView, which Android
		// requires for requestWindowFeature.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app);
        
        Folder.initialization();
        
		Bundle extra = getIntent().getExtras();
		// The empty default keeps the equals checks below working when there are no extras at all.
		String folderName = "";
		if (extra != null) {
			folderId = extra.getInt("folder_id");
			folderName = extra.getString("folder_name");
		} else {
			folderId = -1;
		}
		
		// Only the folder named Others gets the toolbar and the multi-select mode.
		if (folderName.equals("Others")) {
			isOthers = true;
			findViewById(R.id.tool_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.move_to).setOnClickListener(onClickListener);
			findViewById(R.id.a_to_z).setOnClickListener(onClickListener);
			findViewById(R.id.z_to_a).setOnClickListener(onClickListener);
			findViewById(R.id.sortByDate).setOnClickListener(onClickListener);
		}
		// Without extras folderId is -1, so the activity shows an error toast and closes.
		if (folderId != -1 && !folderName.equals("")) {
			findViewById(R.id.close).setOnClickListener(onClickListener);
			((TextView) findViewById(R.id.title)).setText(folderName);
			
			gridView = (GridView) findViewById(R.id.gridView);
			gridView.setOnItemClickListener(onItemClickListener);
			gridView.setOnItemLongClickListener(onItemLongClickListener);
			
			loading(folderId);
			
        } else {
        	Toast.makeText(this, "I get error, sorry!", Toast.LENGTH_SHORT).show();
        	finish();
        }
	}
	private void loading(final int folderId) {
		// The indeterminate dialog covers the grid until the adapter is attached; onDestroy
		// dismisses it if the activity ends first.
		progressDialog = ProgressDialog.show(this, null, "loading...", true);
		new Thread(){
			public void run(){
				apps = loadApps(folderId);
				Utils.sort(apps, 0);
				// Views may only be touched on the UI thread, so attaching the adapter and
				// dismissing the dialog are posted through handler.
				handler.post(new Runnable() {
					public void run() {
						gridView.setAdapter(new AppAdapter(AppActivity.this, apps, selectedIdxes));
						progressDialog.dismiss();
					}
				});
			}
		}.start();
	}
	/**
	 * Example: with apps [B, A] and position 0 (B) selected, sorting gives [A, B] and the
	 * selection becomes {1}; indexOf finds each app through equals. If loading has not finished
	 * there is no adapter yet, so the notify is skipped.
	 */
	private void resort(int orderBy) {
		// The selection holds positions, so it is carried over to the new positions of its apps.
		ArrayList<App> selected = new ArrayList<App>();
		for (int idx : selectedIdxes) {
			selected.add(apps.get(idx));
		}
		Utils.sort(apps, orderBy);
		selectedIdxes.clear();
		for (App app : selected) {
			selectedIdxes.add(apps.indexOf(app));
		}
		BaseAdapter adapter = ((BaseAdapter) gridView.getAdapter());
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	private final ArrayList<App> loadApps(int folderId) {
		return DBTools.getInstance(this).find(folderId);
	}
	/**
	 * Finds the activity of the app's package among those answering MAIN with the LAUNCHER
	 * category and starts it; FLAG_ACTIVITY_NEW_TASK lets ctx be any Context and run the app in
	 * its own task.
	 */
	protected static void launch(Context ctx, App me) {
		try {
			final PackageManager pm = ctx.getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
			ActivityInfo activity = null;
			for (ResolveInfo info : resolveInfos) {
				if (info.activityInfo.packageName.equals(me.packageName)) {
					activity = info.activityInfo;
					break;
				}
			}
			
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName(activity.packageName, activity.name);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			ctx.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(ctx, "Couldn't launch this application. Sorry!", Toast.LENGTH_SHORT).show();
		}
	}
	private void showOptionDialogForOthers(final App app, final int position) {
		// Counted after the long press has added the pressed position, so a size of one means only
		// the pressed app is selected.
		final boolean isSingle = selectedIdxes.size() == 1;
		String[] items;
		if (isSingle) {
			items = new String[] {"Launch", "Move to", "Add to Home", "Rate & Comment", "Show Details", "Uninstall"};
		} else {
			items = new String[] {"Move to"};
		}
		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (!isSingle) {
								// The multi-select menu holds only Move to, at index 0, so which
								// is remapped to 1 to reach the move branch below.
								which = 1; //move To
							}
							if (which == 0) { //launch
								launch(AppActivity.this, app);
							} else if (which == 1) { //move to another folder
								toAnotherFolder();
							} else if (which == 2) { //add to Home
								addAppIconOnHome(app.packageName);
							} else if (which == 3) {//comments & rate
								rateAndComments(app.packageName, position);
							} else if (which == 4) { //show details
								showDetails(app.packageName, position);
							} else if (which == 5) { //uninstall
								uninstall(app.packageName, position);
							}
						} catch (Exception e) {
							Toast.makeText(AppActivity.this, "I got error, sorry!", Toast.LENGTH_SHORT).show();
						}
					}
				}).create().show();
	}
	private void showOptionDialog(final App app, final int position) {
		new AlertDialog.Builder(this).setItems(LONG_TOUCH_OPTION_ITEMS,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (which == 0) { //move to another folder
								toAnotherFolder(app);
							} else if (which == 1) { //add to desktop
								addAppIconOnHome(app.packageName);
							} else if (which == 2) {//comments & rate
								rateAndComments(app.packageName, position);
							} else if (which == 3) { //show details
								showDetails(app.packageName, position);
							} else if (which == 4) { //uninstall
								uninstall(app.packageName, position);
							}
						} catch (Exception e) {
							Log.d("Main", "exception", e);
							Toast.makeText(AppActivity.this, "I got error, sorry!", Toast.LENGTH_SHORT).show();
						}
					}
					}).create().show();
	}
	
	/**
	 * Moves every selected app to one folder picked from a single-choice list; with nothing
	 * selected it returns at once.
	 */
	private void toAnotherFolder() {
		if (selectedIdxes.isEmpty()) return;
		Iterator<Integer> keys = selectedIdxes.iterator();
		// The first position the set's iterator yields decides which folder is preselected in the
		// list.
		int key = keys.next();
		final App app = apps.get(key);
		
		// Stays 0, the first folder, when no folder id matches the app's.
		int selected = 0;
		final ArrayList<Folder> folders = DBTools.getInstance(this).allFolders();
		int len = folders.size();
		String[] names = new String[len];
		for (int i = 0; i != len; i ++) {
			final Folder folder = folders.get(i);
			names[i] = folder.name;
			if (app.folderId == folder.id) {
				selected = i;
			}
		}

		new AlertDialog.Builder(this)
			.setTitle("Select the folder app will move to")
			.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Picking the folder the first app already lives in only closes the dialog.
                	if (app.folderId != folders.get(whichButton).id) {
						// The selected apps are gathered first and then removed by object, because
						// removing by index would shift the positions still waiting in
						// selectedIdxes.
						Iterator<Integer> keys = selectedIdxes.iterator();
						ArrayList<App> temp = new ArrayList<App>();
						while(keys.hasNext()) {
							temp.add(apps.get(keys.next()));
						}
						for (App e : temp) {
							apps.remove(e);
							e.folderId = folders.get(whichButton).id;
							DBTools.getInstance(AppActivity.this).update(e);
						}
						// The stored positions no longer match the shrunken list, so the selection
						// is cleared; an emptied folder closes the activity.
						selectedIdxes.clear();
						dialog.dismiss();
						((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
						if (apps.size() == 0)
							finish();
                	} else {
                		dialog.dismiss();
                	}
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
			.create().show();
	}
	
	/**
	 * Moves the single long-pressed app from the ordinary menu; the selection set is not
	 * consulted.
	 */
	private void toAnotherFolder(final App app) {
		int selected = 0;
		final ArrayList<Folder> folders = DBTools.getInstance(this).allFolders();
		int len = folders.size();
		String[] names = new String[len];
		for (int i = 0; i != len; i ++) {
			final Folder folder = folders.get(i);
			names[i] = folder.name;
			if (app.folderId == folder.id) {
				selected = i;
			}
		}

		new AlertDialog.Builder(this)
			.setTitle("Select the folder app will move to")
			.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	if (app.folderId == folders.get(whichButton).id) {
                		dialog.dismiss();
                	} else {
	            		app.folderId = folders.get(whichButton).id;
	            		DBTools.getInstance(AppActivity.this).update(app);
	            		// Moving the last app closes the activity instead of leaving an empty
	            		// grid.
	            		if (apps.size() == 1) {
	            			dialog.dismiss();
	            			finish();
	            		} else {
			        		apps.remove(app);
							((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();			
	            			dialog.dismiss();
	            		}
                	}
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
			.create().show();
	}

	/**
	 * Builds a shortcut to the package's launcher activity and broadcasts the INSTALL_SHORTCUT
	 * action for the home screen; the icon goes along only when it is a BitmapDrawable, because
	 * the extra carries a Bitmap.
	 */
	private void addAppIconOnHome(String packageName) {
	    final PackageManager pm = getPackageManager();
	    final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    
	    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
	    // When the package has no launcher activity, me stays null and the exception reaches the
	    // dialog's catch, which shows the error toast.
	    ActivityInfo me = null;
	    for (ResolveInfo info : resolveInfos) {
	    	if (info.activityInfo.packageName.equals(packageName)) {
	    		me = info.activityInfo;
	    		break;
	    	}
	    }
	    
	    Intent shortcutIntent = new Intent();
	    shortcutIntent.setComponent(new ComponentName(me.packageName, me.name));
		Intent intent = new Intent();
	    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, me.applicationInfo.loadLabel(pm));
	    Drawable d = me.applicationInfo.loadIcon(pm);
	    if(d instanceof BitmapDrawable){
	        BitmapDrawable bd =(BitmapDrawable)d;
	        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bd.getBitmap());
	    }
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(intent);
	}
	
	private void rateAndComments(String packageName, int position) {
		// Each of these three methods stores the position before leaving, so check knows which app
		// to verify when the result comes back.
		curPosition = position;
		Uri uri = Uri.parse("market://details?id="+packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	private void showDetails(String packageName, int position) {
		curPosition = position;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
		intent.putExtra("com.android.settings.ApplicationPkgName", packageName); 
		intent.putExtra("pkg", packageName);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	private void uninstall(String packageName, int position) {
		curPosition = position;
		Uri packageURI = Uri.parse("package:"+packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every one of the three requests leads to a check whatever its result code, since the app
		// may have been uninstalled from the details screen as well.
		if (requestCode == REQUEST_CODE) {
        	check();
		}
	}
	
	//Removes the app at curPosition if it is no longer installed
	private final void check() {
		try {
			// Example: after the app at curPosition 2 is uninstalled, its package is absent from
			// this list, so uninstalled stays true and element 2 is removed.
			List<PackageInfo> packgs = getPackageManager().getInstalledPackages(0);
			boolean uninstalled = true;
			for (PackageInfo pack : packgs) {
				if (pack.applicationInfo.packageName.equals(apps.get(curPosition).packageName)) {
					uninstalled = false;
					break;
				}
			}
			if (uninstalled) {
				// The app is dropped from the grid and the selection first and then from the database.
				App removed = apps.remove(curPosition);
				// HashSet.remove takes an Object, so curPosition is boxed and removed as a value
				// rather than used as an index.
				selectedIdxes.remove(curPosition);
				((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
				if (apps.size() == 0) {
					Toast.makeText(this, "No app found", Toast.LENGTH_SHORT).show();
	        	}
				DBTools.getInstance(this).remove(removed);
				DBTools.getInstance(this).close();
			}
		} catch (Exception e) {
			Toast.makeText(this, "I got error, sorry!", Toast.LENGTH_SHORT).show();
			Log.d("Main", "exception", e);
		}
	}
	/**
	 * A dialog still showing when the activity ends is dismissed so its window does not outlive
	 * the activity.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
