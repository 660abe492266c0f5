/*
 * Shows a full-screen form for creating a folder, or for editing one when the "is_edit" extra is
 * true. onCreate reads the intent extras, fills the name field and icon preview, and records the
 * chosen gallery index in curPosition. Tapping a gallery item changes both the preview and
 * curPosition. OK checks the name, then updates or saves the folder through DBTools with the icon
 * DEFAULT_ICON[curPosition], and returns RESULT_OK.
 */
package com.braletor.android.appmanager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.braletor.android.api.DBTools;

public class NewFolderActivity extends Activity {
  private EditText name;
  private Gallery folderGallery;
  private ImageView imagePre;
  private boolean isEdit;
  private Folder folder;
  private int lastPosition;
  private Handler handler = new Handler();
  private int curPosition;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Android requires window features to be requested before setContentView, so this call must
    // stay above it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.new_folder);
    Bundle bundle = getIntent().getExtras();
    // When the activity is started without extras, none of the views get listeners and the gallery
    // is never loaded.
    if (bundle != null) {
      this.isEdit = bundle.getBoolean("is_edit");
      folderGallery = (Gallery) this.findViewById(R.id.folder_gallery);
      folderGallery.setOnItemClickListener(onItemClickListener);
      name = (EditText) this.findViewById(R.id.folder_name);
      imagePre = (ImageView) this.findViewById(R.id.image_pre);
      this.findViewById(R.id.ok).setOnClickListener(onClickListener);
      this.findViewById(R.id.cancel).setOnClickListener(onClickListener);
      if (this.isEdit) {
        this.folder = new Folder();
        this.folder.id = bundle.getInt("folder_id");
        this.folder.name = bundle.getString("folder_name");
        this.folder.position = bundle.getInt("folder_position");
        this.folder.iconId = bundle.getInt("folder_icon_id");
        name.setText(folder.name);
        imagePre.setImageResource(Folder.iconIdMaping.get(folder.iconId));
        // Finds the gallery index of the stored icon so that OK keeps it unless another is tapped;
        // if no entry matches, curPosition stays 0 and the first default icon is saved.
        int len = Folder.DEFAULT_ICON.length;
        for (int i = 0; i != len; i++) {
          if (folder.iconId == Folder.DEFAULT_ICON[i]) {
            curPosition = i;
            break;
          }
        }
      } else {
        // New folders start on DEFAULT_ICON index 4, and curPosition is set to match the preview.
        imagePre.setImageResource(Folder.iconIdMaping.get(Folder.DEFAULT_ICON[4]));
        lastPosition = bundle.getInt("last_position");
        curPosition = 4;
      }
      loadGallery();
    }
  }

  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      // The tapped position is used directly as an index into DEFAULT_ICON, so the adapter has to
      // list icons in that same order.
      int resId = Folder.iconIdMaping.get(Folder.DEFAULT_ICON[position]);
      imagePre.setImageResource(resId);
      curPosition = position;
    }
  };

  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.ok) {
        ok();
      } else if (id == R.id.cancel) {
        NewFolderActivity.this.finish();
      }
    }
  };

  private void loadGallery() {
    new Thread() {
      @Override
      public void run() {
        // The handler was created with the activity on the UI thread, so setAdapter runs there
        // rather than on this worker thread.
        handler.post(new Runnable() {
          @Override
          public void run() {
            folderGallery.setAdapter(new GalleryAdapter(NewFolderActivity.this));
          }
        });
      }
    }.start();
  }

  private void ok() {
    String folderName = name.getText().toString();
    // A blank or whitespace-only name shows a toast and leaves the activity open.
    if (folderName != null && !folderName.trim().equals("")) {
      if (isEdit) {
        this.folder.name = name.getText().toString();
        this.folder.iconId = Folder.DEFAULT_ICON[curPosition];
        DBTools.getInstance(this).update(this.folder);
      } else {
        Folder folder = new Folder();
        folder.name = name.getText().toString();
        folder.iconId = Folder.DEFAULT_ICON[curPosition];
        // The new folder goes right after the caller's last position; for example, a last_position
        // of 3 gives position 4.
        folder.position = lastPosition + 1;
        DBTools.getInstance(this).save(folder);
      }
      // Cancel finishes without setting a result, so only this path reports RESULT_OK to the
      // caller.
      setResult(RESULT_OK);
      finish();
    } else {
      Toast.makeText(this, "Folder name is invalid", Toast.LENGTH_SHORT).show();
    }
  }
}
