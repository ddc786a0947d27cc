/*
 * Shows a four-page swipeable tutorial with a page indicator image and a button labelled Skip that
 * turns into Proceed on the last page. The page listener keeps the indicator and label in step
 * with the current position. Tapping the button on any page clears the first-launch preference and
 * closes the activity, which stops MainActivity.onStart from opening this screen again.
 */
package drarano.cylocklite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import drarano.cylocklite.g.TutorialFragment;
import drarano.cylocklite.g.TutorialPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends FragmentActivity {
    TutorialPagerAdapter pagerAdapter;

    ImageView indicatorView;
    TextView skipButton;

    SharedPreferences prefs;

    /**
     * Pages are numbered 1 to 4, so pager positions 0 to 3 match indicator drawables 1 to 4 in the
     * page listener.
     */
    private List<Fragment> createPages() {
        List<Fragment> result = new ArrayList<>();

        result.add(TutorialFragment.newInstance(1));
        result.add(TutorialFragment.newInstance(2));
        result.add(TutorialFragment.newInstance(3));
        result.add(TutorialFragment.newInstance(4));

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        indicatorView = (ImageView)findViewById(R.id.tut_page_indicator);
        // Set here so the first page shows its indicator before any page change has fired.
        indicatorView.setImageResource(R.drawable.pg_indicator_1);

        List<Fragment> pages = createPages();
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), pages);

        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 3 is the last page and is the only one labelled Proceed; the default
                // branch resets the indicator and leaves the label unchanged.
                switch (position) {
                    case 0:
                        indicatorView.setImageResource(R.drawable.pg_indicator_1);
                        skipButton.setText("Skip");
                        break;
                    case 1:
                        indicatorView.setImageResource(R.drawable.pg_indicator_2);
                        skipButton.setText("Skip");
                        break;
                    case 2:
                        indicatorView.setImageResource(R.drawable.pg_indicator_3);
                        skipButton.setText("Skip");
                        break;
                    case 3:
                        indicatorView.setImageResource(R.drawable.pg_indicator_4);
                        skipButton.setText("Proceed");
                        break;
                    default:
                        indicatorView.setImageResource(R.drawable.pg_indicator_1);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        skipButton = (TextView)findViewById(R.id.tut_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both labels run this same handler, so skipping early and finishing the tutorial
                // have the same effect; apply saves the flag asynchronously.
                prefs.edit().putBoolean(getString(R.string.pref_isfirstlaunch), false).apply();
                finish();
            }
        });
    }
}
