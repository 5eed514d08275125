/*
 * Shows one souvenir idea, carried as a SouvinerIdeas in extra DATA. Its name becomes both the
 * title and the heading. The picture is loaded by Picasso over a blank-gift placeholder. The price
 * is shown, and a place line is formatted from address, city and country in that order. The
 * description follows.
 */
package com.talrivel.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.beans.SouvinerIdeas;
import com.squareup.picasso.Picasso;

/**
 * One souvenir idea (extra "DATA"): picture, name, price, where to find it and the description.
 */
public class SouvinerIdeaDetailView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_souviner_idea_detail);
        // Every field below is read from the idea in DATA, so the caller must put one there.
        SouvinerIdeas idea = (SouvinerIdeas) getIntent().getSerializableExtra("DATA");
        setTitle(idea.getName());
        ImageView imgSouvDetail = (ImageView) findViewById(R.id.imgSouvDetail);
        Picasso.with(this).load(idea.getImg()).placeholder(R.drawable.blankgift).into(imgSouvDetail);
        ((TextView) findViewById(R.id.txtSouvDetailName)).setText(idea.getName());
        ((TextView) findViewById(R.id.txtSouvDetailPrice)).setText(idea.getPrice());
        ((TextView) findViewById(R.id.txtSouvDetailPlace)).setText(getString(R.string.souviner_place,
                idea.getAddress(), idea.getCity(), idea.getCountry()));
        ((TextView) findViewById(R.id.txtSouvDetailDesc)).setText(idea.getDesc());
    }
}
