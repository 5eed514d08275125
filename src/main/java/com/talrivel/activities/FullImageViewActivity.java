package com.talrivel.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.talrivel.R;
import com.talrivel.utils.MainApplication;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * One picture over the whole screen; a tap closes it. IMG_TYPE "serverImg" shows the URL held in
 * MainApplication.getGiftpic1, "local" the picked file held in MainApplication.getImgFile.
 */
public class FullImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image_view);
        ImageView imgFullView = (ImageView) findViewById(R.id.imgFullView);
        MainApplication main = MainApplication.getInstance();
        if ("local".equals(getIntent().getStringExtra("IMG_TYPE"))) {
            // The picker's uri string may have been kept as the file's path ("file:/...").
            String path = main.getImgFile().getPath();
            Uri uri = Uri.parse(path);
            Picasso.with(this).load(uri.getScheme() != null ? uri : Uri.fromFile(new File(path)))
                    .placeholder(R.drawable.blankgift).into(imgFullView);
        } else {
            String url = main.getGiftpic1();
            if (url != null && !url.isEmpty()) {
                Picasso.with(this).load(url).placeholder(R.drawable.blankgift).into(imgFullView);
            } else {
                imgFullView.setImageResource(R.drawable.blankgift);
            }
        }
        imgFullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }
}
