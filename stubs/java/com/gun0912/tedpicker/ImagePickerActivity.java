/*
 * Stand-in for TedPicker's ImagePickerActivity: lists the images on the device (MediaStore and the
 * Pictures and DCIM folders), a button per image; the one tapped is returned to the caller as extra
 * "image_uris" (ArrayList<Uri> holding the file path of the image). Views are built in code.
 */
package com.gun0912.tedpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class ImagePickerActivity extends Activity {

    private static final String EXTRA_IMAGE_URIS = "image_uris";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Pick an image");
        title.setTextSize(20);
        list.addView(title);
        Set<String> paths = findImages();
        if (paths.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No images found");
            list.addView(none);
        }
        // One tap picks one image and ends the activity, whereas TedPicker's picker lets the user
        // select several images before returning.
        for (final String path : paths) {
            Button pick = new Button(this);
            pick.setText(new File(path).getName());
            pick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(Uri.parse(path));
                    setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_IMAGE_URIS, uris));
                    finish();
                }
            });
            list.addView(pick);
        }
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        list.addView(cancel);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private Set<String> findImages() {
        Set<String> paths = new LinkedHashSet<>();
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                if (c.getString(0) != null && new File(c.getString(0)).isFile()) {
                    paths.add(c.getString(0));
                }
            }
        } catch (RuntimeException e) {
            // no media store or no permission to read it: the folders below still count
        }
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), paths, 3);
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), paths, 3);
        return paths;
    }

    private static void scan(File dir, Set<String> paths, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth == 0) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.US);
            if (f.isDirectory()) {
                scan(f, paths, depth - 1);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".bmp")) {
                paths.add(f.getAbsolutePath());
            }
        }
    }
}
