/*
 * Shows a three-page help screen that closes when the start button is pressed. onCreate hides the
 * window title, inflates the layout and wires a ViewPager to a circle page indicator through a
 * FragmentStatePagerAdapter. The adapter maps each page position to one of three nested fragments,
 * and each fragment only inflates its own layout. The menu key is consumed while this screen is
 * open.
 */
package se.norroren.gymtracker.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import se.norroren.gymtracker.R;

/**
 * This activity shows the first-time help pages in a ViewPager with a page indicator.
 * The start button closes it.
 */
public class FirstTimeHelpActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an exception,
        // so this call has to stay ahead of the layout inflation.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.first_time_help);

        Button startButton = (Button)findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing only closes this screen, returning to whatever started it.
                finish();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.pageIndicator);
        FirstTimeHelpPagerAdapter pagerAdapter = new FirstTimeHelpPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The indicator is bound after the adapter is set, since it takes its page count from the
        // pager's adapter.
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key so no options menu appears; every other key,
        // including back, goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    static class FirstTimeHelpPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Must match the cases in getItem: a larger count without new cases would show extra
         * copies of the first page through the default branch.
         */
        public static final int NUMBER_OF_HELP_PAGES = 3;
        final FirstTimeHelpActivity activity;

        public FirstTimeHelpPagerAdapter(FirstTimeHelpActivity activity, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return NUMBER_OF_HELP_PAGES;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            // Positions are zero-based, so position 2 gives the third page; any other value falls
            // back to the first page.
            switch(position) {
                case 0:
                    fragment = new Help1PageFragment();
                    break;
                case 1:
                    fragment = new Help2PageFragment();
                    break;
                case 2:
                    fragment = new Help3PageFragment();
                    break;
                default:
                    fragment = new Help1PageFragment();
            }

            return fragment;
        }

    }

    public static class Help1PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view to its container
            // itself.
            return inflater.inflate(R.layout.help_fragment_1, container, false);
        }
    }


    public static class Help2PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_fragment_2, container, false);
        }
    }


    public static class Help3PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_fragment_3, container, false);
        }
    }
}
