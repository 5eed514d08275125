/*
 * Runs the help tutorial on MaterialTutorialActivity and logs analytics events through RokoLogger:
 * one when the screen opens, one each time a page is selected, and one when the tutorial ends with
 * the done button showing.
 */
package com.talrivel.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.talrivel.R;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;

import za.co.riggaroo.materialhelptutorial.tutorial.MaterialTutorialActivity;

public class TutorialActivity extends MaterialTutorialActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This event marks the first panel on open, since ViewPager does not call onPageSelected
        // for the page it starts on.
        RokoLogger.addEvents(new Event("Screen One").set("Page", "Help").set("Panel", "1"));

        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_help_view_pager);

        // The pager is looked up by id in the layout the superclass set; if it is not found, no
        // page events are logged.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) {
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageSelected(int position) {
                    // Positions 0 to 6 map to "Screen One" through "Screen Seven"; any higher
                    // position logs nothing.
                    if (position == 0) {
                        RokoLogger.addEvents(new Event("Screen One"));
                    } else if (1 == position) {
                        RokoLogger.addEvents(new Event("Screen Two"));
                    } else if (2 == position) {
                        RokoLogger.addEvents(new Event("Screen Three"));
                    } else if (3 == position) {
                        RokoLogger.addEvents(new Event("Screen Four"));
                    } else if (4 == position) {
                        RokoLogger.addEvents(new Event("Screen Five"));
                    } else if (5 == position) {
                        RokoLogger.addEvents(new Event("Screen Six"));
                    } else if (6 == position) {
                        RokoLogger.addEvents(new Event("Screen Seven"));
                    }
                }
            });
        }
    }

    public void showEndTutorial() {
        Button doneButton = (Button) findViewById(R.id.activity_tutorial_done);
        // "Done" is logged only when the done button exists and is visible; the superclass then
        // ends the tutorial either way.
        if (doneButton != null && doneButton.getVisibility() == View.VISIBLE) {
            RokoLogger.addEvents(new Event("Done"));
        }

        super.showEndTutorial();
    }
}
