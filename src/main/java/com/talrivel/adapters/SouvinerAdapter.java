/*
 * Binds SouvinerIdeas items into item_souviner_idea cards for a RecyclerView, each showing a name
 * and an 80x80 thumbnail. Tapping a card logs a "Select Idea" analytics event and opens
 * SouvinerIdeaDetailView with the whole idea passed as the "DATA" extra. SouvinerHolder looks up
 * the card, text and image views once per inflated row, so onBindViewHolder only fills in content.
 */
package com.talrivel.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.R;
import com.talrivel.activities.SouvinerIdeaDetailView;
import com.talrivel.beans.SouvinerIdeas;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SouvinerAdapter extends RecyclerView.Adapter<SouvinerAdapter.SouvinerHolder> {
    Context con;
    FragmentTransaction ft;
    private ArrayList<SouvinerIdeas> souvinerIdeases;
    private FragmentManager fragmentManager;

    public SouvinerAdapter(Context con, ArrayList<SouvinerIdeas> souvinerIdeases) {
        this.con = con;
        // The constructor casts con to AppCompatActivity to get its support fragment manager. The
        // adapter must therefore be built with such an activity, or construction throws
        // ClassCastException.
        fragmentManager = ((AppCompatActivity) con).getSupportFragmentManager();
        this.souvinerIdeases = souvinerIdeases;
    }

    @Override
    public SouvinerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_souviner_idea, parent, false);
        return new SouvinerAdapter.SouvinerHolder(itemView);

    }

    @Override
    public void onBindViewHolder(SouvinerHolder holder, final int position) {
        holder.txtSouvName.setText(souvinerIdeases.get(position).getName());
        // centerCrop needs a resize target, so each thumbnail is scaled to fill 80x80 and the
        // overflow is cropped. The blankgift drawable shows until the load finishes, and in place
        // of an empty image path, which Picasso rejects.
        if (!souvinerIdeases.get(position).getImg().equals("")) {
            Picasso.with(con).load(souvinerIdeases.get(position).getImg()).placeholder(R.drawable.blankgift).resize(80, 80).centerCrop()
                    .resize(80, 80).into(holder.imgSouv);
        } else {
            Picasso.with(con).load(R.drawable.blankgift).resize(80, 80).centerCrop().into(holder.imgSouv);
        }

        // A new listener replaces the old one on every bind. It reads the list at the position
        // captured when the row was bound, so a list changed without a rebind shifts which idea
        // opens.
        holder.souvCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RokoLogger.addEvents(new Event("Select Idea"));
                Intent in = new Intent(con, SouvinerIdeaDetailView.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when con is not an Activity
                // context.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The whole idea object travels as an extra, so SouvinerIdeas has to be Parcelable
                // or Serializable for this putExtra call to compile.
                in.putExtra("DATA", souvinerIdeases.get(position));
                con.startActivity(in);
            }
        });

    }

    @Override
    public int getItemCount() {
        return souvinerIdeases.size();
    }

    /**
     * Holds the three view lookups for one item_souviner_idea view so that recycled rows skip
     * findViewById.
     */
    public class SouvinerHolder extends RecyclerView.ViewHolder {

        private final CardView souvCard;
        private final TextView txtSouvName;
        private final ImageView imgSouv;

        public SouvinerHolder(View itemView) {
            super(itemView);
            souvCard = (CardView) itemView.findViewById(R.id.souvCard);
            txtSouvName = (TextView) itemView.findViewById(R.id.txtSouvName);
            imgSouv = (ImageView) itemView.findViewById(R.id.imgSouv);

        }
    }
}
