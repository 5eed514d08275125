/*
 * Stand-in for materialhelptutorial's MaterialTutorialActivity: pages through the TutorialItems given in
 * extra "tutorial_items" (a ViewPager, one page per item: background colour, picture, title, text), with
 * Next and, on the last page, Done; Done calls showEndTutorial(), which closes with RESULT_OK.
 * Views are built in code; the pager and the Done button take the ids activity_help_view_pager and
 * activity_tutorial_done when the app's resources declare them, so subclasses can find them.
 */
package za.co.riggaroo.materialhelptutorial.tutorial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import za.co.riggaroo.materialhelptutorial.TutorialItem;

public class MaterialTutorialActivity extends Activity {

    private static final String EXTRA_TUTORIAL_ITEMS = "tutorial_items";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<TutorialItem> items = getIntent().getParcelableArrayListExtra(EXTRA_TUTORIAL_ITEMS);
        final ViewPager pager = new ViewPager(this);
        pager.setId(id("activity_help_view_pager"));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = page(items.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        final Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        final Button done = new Button(this);
        done.setId(id("activity_tutorial_done"));
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndTutorial();
            }
        });
        ViewPager.SimpleOnPageChangeListener onPage = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                boolean last = position >= pager.getAdapter().getCount() - 1;
                next.setVisibility(last ? View.GONE : View.VISIBLE);
                done.setVisibility(last ? View.VISIBLE : View.GONE);
            }
        };
        pager.addOnPageChangeListener(onPage);
        onPage.onPageSelected(0);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.END);
        bar.addView(next);
        bar.addView(done);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
    }

    protected void showEndTutorial() {
        setResult(RESULT_OK);
        finish();
    }

    private int id(String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        return id != 0 ? id : ViewCompat.generateViewId();
    }

    private View page(TutorialItem item) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(32, 32, 32, 32);
        page.setBackgroundColor(ContextCompat.getColor(this, item.getBackgroundColor()));
        ImageView picture = new ImageView(this);
        picture.setImageResource(item.getDrawable());
        page.addView(picture);
        TextView title = new TextView(this);
        title.setText(item.getTitle());
        title.setTextSize(24);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        TextView text = new TextView(this);
        text.setText(item.getSubTitle());
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        page.addView(text);
        return page;
    }
}
