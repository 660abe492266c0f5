/*
 * Caches installed-app details and user folders in a local SQLite database with two tables: app
 * rows keyed by package name, holding an encoded icon and a folder id, and folder rows ordered by
 * position. One shared instance wraps a single open helper, every read and write goes through its
 * writable database, and close releases it. Apps are written with their icon compressed to bytes
 * and rebuilt into drawables when read. Removing a folder first moves its apps to the folder named
 * "Others".
 */
package com.braletor.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.braletor.android.appmanager.App;
import com.braletor.android.appmanager.Folder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DBTools {

	/**
	 * Public so that callers can pass one of these names as the sortBy argument of find.
	 */
	public static String APP_COLUMN_NAME = "name";
	public static String APP_COLUMN_ICON = "icon";
	public static String APP_COLUMN_INSTALLED_AT = "installedat";
	public static String APP_COLUMN_PACKAGE_NAME = "packagename";
	public static String APP_COLUMN_SIZE = "size";
	public static String APP_COLUMN_FOLDER_ID = "folderid";

	private static final String FOLDER_COLUMN_ID = "id";
	private static final String FOLDER_COLUMN_NAME = "name";
	private static final String FOLDER_COLUMN_ICON_ID = "iconid";
	private static final String FOLDER_COLUMN_POSITION = "position";

	private static final String DATABASE_NAME = "app_mini_manager_20100810.db";
	private static final int DATABASE_VERSION = 1;
	private static final String APP_TABLE_NAME = "appcache";
	private static final String FOLDER_TABLE_NAME = "appfolder";
	/**
	 * Created on first use; the Context given to that first getInstance call is the one used to
	 * open the database, and later contexts are ignored.
	 */
	private static DBTools instance;
	private DatabaseHelper helper;

	private DBTools(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	public static DBTools getInstance(Context ctx) {
		if (instance == null) {
			instance = new DBTools(ctx);
		}
		return instance;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Package name is the primary key, so inserting a second row for the same package
			// makes insert report failure instead of replacing the row.
			StringBuffer buf = new StringBuffer();
			db.execSQL(buf.append("CREATE TABLE ")
							.append(APP_TABLE_NAME)
							.append(" (")
							.append(APP_COLUMN_PACKAGE_NAME)
							.append(" TEXT PRIMARY KEY,")
							.append(APP_COLUMN_NAME)
							.append(" TEXT,")
							.append(APP_COLUMN_INSTALLED_AT)
							.append(" INTEGER,")
							.append(APP_COLUMN_ICON)
							.append(" BLOB,")
							.append(APP_COLUMN_SIZE)
							.append(" INTEGER,")
							.append(APP_COLUMN_FOLDER_ID)
							.append(" INTEGER")
							.append(");").toString());

			// Clears the buffer so the folder statement does not start with the app statement.
			buf.setLength(0);
			db.execSQL(buf.append("CREATE TABLE ")
							.append(FOLDER_TABLE_NAME).append("(")
							.append(FOLDER_COLUMN_ID)
							.append(" INTEGER PRIMARY KEY,")
							.append(FOLDER_COLUMN_NAME).append(" TEXT,")
							.append(FOLDER_COLUMN_ICON_ID).append(" INTEGER,")
							.append(FOLDER_COLUMN_POSITION).append(" INTEGER")
							.append(");").toString());

			// Seeding inside onCreate means a fresh database already holds the default folders.
			initData(db);
		}

		/**
		 * Inserts one folder per entry of Folder.DEFAULT_FOLDER_NAME, with the icon from the same
		 * index of Folder.DEFAULT_ICON and the index as position, so the third name gets position
		 * 2. DEFAULT_ICON must be at least as long, and ids come from the integer primary key.
		 */
		private void initData(SQLiteDatabase db) {
			final int length = Folder.DEFAULT_FOLDER_NAME.length;
			ContentValues values = new ContentValues();
			for (int i = 0; i != length; ++i) {
				values.clear();
				values.put(FOLDER_COLUMN_NAME, Folder.DEFAULT_FOLDER_NAME[i]);
				values.put(FOLDER_COLUMN_ICON_ID, Folder.DEFAULT_ICON[i]);
				values.put(FOLDER_COLUMN_POSITION, i);
				db.insert(FOLDER_TABLE_NAME, null, values);
			}
		}

		/**
		 * Runs the create steps again, which includes seeding the default folders once more.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}// DatabaseHelper

	public final void close() {
		helper.close();
	}

	/**
	 * 保存文件夹
	 * 
	 * @param folder
	 *            文件夹
	 */
	public final void save(Folder folder) {
		// No id is put, so the database assigns one; the returned row id is not stored back into
		// the folder.
		ContentValues values = new ContentValues();
		values.put(FOLDER_COLUMN_NAME, folder.name);
		values.put(FOLDER_COLUMN_ICON_ID, folder.iconId);
		values.put(FOLDER_COLUMN_POSITION, folder.position);
		helper.getWritableDatabase().insert(FOLDER_TABLE_NAME, null, values);
	}

	/**
	 * 更新保存的文件夹信息
	 * 
	 * @param folder
	 *            文件夹
	 */
	public final void update(Folder folder) {
		ContentValues values = new ContentValues();
		values.put(FOLDER_COLUMN_NAME, folder.name);
		values.put(FOLDER_COLUMN_ICON_ID, folder.iconId);
		values.put(FOLDER_COLUMN_POSITION, folder.position);
		// Matches the row by folder.id and overwrites all three other columns; if no row has that
		// id, nothing changes.
		StringBuffer buf = new StringBuffer();
		buf.append(FOLDER_COLUMN_ID).append(" == ").append(folder.id);
		helper.getWritableDatabase().update(FOLDER_TABLE_NAME, values,
				buf.toString(), null);
	}

	public final int removeFolder(int cateId) {
		// -1 means no folder named "Others" was found; if several match, the loop keeps the id of
		// the last row read.
		int othersId = -1;
		Cursor c = helper.getWritableDatabase()
				.query(FOLDER_TABLE_NAME, new String[] { FOLDER_COLUMN_ID },
						FOLDER_COLUMN_NAME + " = \"Others\"", null, null,
						null, null);
		int length = c.getCount();
		c.moveToFirst();
		for (int i = 0; i != length; ++i) {
			othersId = c.getInt(c.getColumnIndex(FOLDER_COLUMN_ID));
			c.moveToNext();
		}
		c.close();
		ContentValues values = new ContentValues();
		// Without an Others folder, nothing is moved or deleted and 0 is returned.
		if (othersId == -1)
			return 0;
		// Apps in the removed folder are moved to Others before the folder row is deleted, so none
		// is left pointing at a deleted id.
		values.put(APP_COLUMN_FOLDER_ID, othersId);
		StringBuffer buf = new StringBuffer();
		buf.append(APP_COLUMN_FOLDER_ID).append(" == \"").append(cateId)
				.append("\"");
		helper.getWritableDatabase().update(APP_TABLE_NAME, values,
				buf.toString(), null);

		buf.setLength(0);
		buf.append(FOLDER_COLUMN_ID).append(" = \"").append(cateId)
				.append("\"");
		// Returns the number of folder rows deleted.
		return helper.getWritableDatabase().delete(FOLDER_TABLE_NAME,
				buf.toString(), null);
	}

	/**
	 * 添加保存的应用详细信息
	 * 
	 * @param app
	 *            应用信息
	 */
	public final void save(App app) {
		ContentValues values = new ContentValues();
		values.put(APP_COLUMN_NAME, app.name);
		values.put(APP_COLUMN_INSTALLED_AT, app.installedAt);
		values.put(APP_COLUMN_PACKAGE_NAME, app.packageName);
		values.put(APP_COLUMN_SIZE, app.size);
		values.put(APP_COLUMN_FOLDER_ID, app.folderId);
		// 将icon保存到数据库
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The icon is turned into a bitmap first, because only bitmaps can be compressed into
		// bytes.
		Bitmap bitmap = drawableToBitmap(app.icon);
		boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if (!success) {
			// A fresh stream keeps partial PNG output from being mixed with the JPEG bytes; the
			// result of the JPEG attempt is not checked.
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		}
		byte[] b = baos.toByteArray();
		try {
			// Closing a ByteArrayOutputStream has no effect, so the ignored exception cannot lose
			// bytes already taken.
			baos.close();
		} catch (IOException e) {
			// eat it
		}
		values.put(APP_COLUMN_ICON, b);
		// Because of the primary key, this adds only apps not yet stored; existing rows go through
		// update(App).
		helper.getWritableDatabase().insert(APP_TABLE_NAME, null, values);
	}

	/**
	 * Returns the drawable's own bitmap when it has one; any other drawable is painted onto a new
	 * ARGB_8888 bitmap at its intrinsic size, so a 48×48 drawable gives a 48×48 bitmap. The width
	 * and height must be positive for createBitmap.
	 */
	private static final Bitmap drawableToBitmap(Drawable icon) {
		Bitmap bitmap;
		if (icon instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
			bitmap = bitmapDrawable.getBitmap();
		} else {
			final int width = icon.getIntrinsicWidth();
			final int height = icon.getIntrinsicHeight();
			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Without these bounds, draw would use the drawable's current bounds and might not
			// fill the bitmap.
			icon.setBounds(0, 0, width, height);
			icon.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * 更新保存的应用详细信息
	 * 
	 * @param app
	 *            应用信息
	 */
	public final void update(App app) {
		// Name and icon are not written, so only install time, size and folder change; the package
		// name is both written and used as the key, so it stays the same.
		ContentValues values = new ContentValues();
		values.put(APP_COLUMN_INSTALLED_AT, app.installedAt);
		values.put(APP_COLUMN_PACKAGE_NAME, app.packageName);
		values.put(APP_COLUMN_SIZE, app.size);
		values.put(APP_COLUMN_FOLDER_ID, app.folderId);
		StringBuffer buf = new StringBuffer();
		// sqlEscapeString wraps the name in single quotes and doubles any inner quote;
		// String.valueOf turns null into the text "null".
		buf.append(APP_COLUMN_PACKAGE_NAME).append(" == ")
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(app.packageName)));
		helper.getWritableDatabase().update(APP_TABLE_NAME, values,
				buf.toString(), null);
	}

	/**
	 * 获取保存的所有应用（包)名
	 * 
	 */
	public final ArrayList<String> getCachedAppPackageNames() {
		// Newest install first; an empty table gives an empty list because the loop runs zero
		// times.
		Cursor c = helper
				.getWritableDatabase()
				.query(APP_TABLE_NAME,
						new String[] { APP_COLUMN_PACKAGE_NAME },
						null, null, null, null,
						APP_COLUMN_INSTALLED_AT + " DESC");
		int length = c.getCount();
		ArrayList<String> packageNames = new ArrayList<String>();
		c.moveToFirst();
		for (int i = 0; i != length; ++i) {
			packageNames.add(c.getString(c
					.getColumnIndex(APP_COLUMN_PACKAGE_NAME)));
			c.moveToNext();
		}
		c.close();
		return packageNames;
	}

	public ArrayList<Folder> allFolders() {
		ArrayList<Folder> ret = new ArrayList<Folder>();
		// A null projection returns every column, and rows come in ascending position order.
		Cursor c = helper.getWritableDatabase().query(FOLDER_TABLE_NAME, null,
				null, null, null, null, FOLDER_COLUMN_POSITION);
		int length = c.getCount();
		c.moveToFirst();
		for (int i = 0; i != length; ++i) {
			ret.add(buildFolder(c));
			c.moveToNext();
		}
		c.close();
		return ret;
	}

	private static final Folder buildFolder(Cursor c) {
		Folder ret = new Folder();
		// Columns are found by name, so the order of columns in the table does not matter here.
		ret.id = c.getInt(c.getColumnIndex(FOLDER_COLUMN_ID));
		ret.name = c.getString(c.getColumnIndex(FOLDER_COLUMN_NAME));
		ret.iconId = c.getInt(c.getColumnIndex(FOLDER_COLUMN_ICON_ID));
		ret.position = c.getInt(c.getColumnIndex(FOLDER_COLUMN_POSITION));
		return ret;
	}

	private static final App buildApp(Cursor c) {
		App app = new App();
		app.name = c.getString(c.getColumnIndex(APP_COLUMN_NAME));
		// 从数据库中读取icon
		byte[] b = c.getBlob(c.getColumnIndex(APP_COLUMN_ICON));
		// Decodes the bytes that save(App) wrote; the cursor must include the icon column, which
		// the null projection in both find methods supplies.
		Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		app.icon = new BitmapDrawable(bitmap);
		app.packageName = c.getString(c.getColumnIndex(APP_COLUMN_PACKAGE_NAME));
		app.installedAt = c.getLong(c.getColumnIndex(APP_COLUMN_INSTALLED_AT));
		app.size = c.getInt(c.getColumnIndex(APP_COLUMN_SIZE));
		app.folderId = c.getInt(c.getColumnIndex(APP_COLUMN_FOLDER_ID));
		return app;
	}

	public final ArrayList<App> find(int folderId, String sortBy,
			Boolean isAsc) {
		// sortBy goes into ORDER BY as given, so it should be a column name; "size" with isAsc
		// false gives "size DESC". isAsc is unboxed and must not be null.
		String orderBy = sortBy + (isAsc ? " ASC" : " DESC");
		StringBuffer where = new StringBuffer();
		where.append(APP_COLUMN_FOLDER_ID).append(" == ").append(folderId);
		Cursor c = helper.getWritableDatabase().query(APP_TABLE_NAME, null,
				where.toString(), null, null, null, orderBy);
		ArrayList<App> ret = new ArrayList<App>();
		int length = c.getCount();
		c.moveToFirst();
		for (int i = 0; i != length; ++i) {
			ret.add(buildApp(c));
			c.moveToNext();
		}
		c.close();
		return ret;
	}

	public final ArrayList<App> find(int folderId) {
		StringBuffer where = new StringBuffer();
		where.append(APP_COLUMN_FOLDER_ID).append(" == ").append(folderId);
		// Same folder filter with no ORDER BY, so rows come in whatever order SQLite returns.
		Cursor c = helper.getWritableDatabase().query(APP_TABLE_NAME, null,
				where.toString(), null, null, null, null);
		ArrayList<App> ret = new ArrayList<App>();
		int length = c.getCount();
		c.moveToFirst();
		for (int i = 0; i != length; ++i) {
			ret.add(buildApp(c));
			c.moveToNext();
		}
		c.close();
		return ret;
	}

	/**
	 * 删除指定应用
	 * 
	 * @param app
	 *            应用
	 * @return 受影响行数
	 */
	public final int remove(App app) {
		StringBuffer buf = new StringBuffer();
		buf.append(APP_COLUMN_PACKAGE_NAME).append(" = ")
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(app.packageName)));
		// Package name is the primary key, so at most one row is deleted; the result is 0 when the
		// app is absent.
		return helper.getWritableDatabase().delete(APP_TABLE_NAME,
				buf.toString(), null);
	}

	public final int removeAllByPackageNames(ArrayList<String> packagenames) {
		// An empty list returns 0 without touching the database.
		if (packagenames.size() == 0) {
			return 0;
		} else {
			StringBuffer buf = new StringBuffer();
			// Prefixes every term with " OR " and then drops the first four characters, so
			// ["a","b"] becomes packagename = 'a' OR packagename = 'b'; names not stored add
			// nothing to the returned count.
			for (String e : packagenames) {
				buf.append(" OR ").append(APP_COLUMN_PACKAGE_NAME)
						.append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(e)));
			}
			// strip the leading " OR "
			if (buf.length() > 0) {
				buf.delete(0, 4);
			}
			return helper.getWritableDatabase().delete(APP_TABLE_NAME,
					buf.toString(), null);
		}
	}
}
