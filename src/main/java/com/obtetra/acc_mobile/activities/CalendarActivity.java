/*
 * Lets the user pick a date on a calendar shown by a CalendarFragment and returns the choice to
 * the caller as an activity result. commonInit builds the fragment from the site id, camera id,
 * selected date and current event extras of the launching intent, or reattaches the one already
 * held under the calendar tag. Selecting any menu item sends back the fragment's selected time
 * with SHOULD_REQUEST_DATE true, while the toolbar back arrow sends it with false.
 */
package com.obtetra.acc_mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.fragments.calendar.CalendarFragment;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;

/**
 * Calendar Picker Activity
 */
public class CalendarActivity extends BaseActivity {
    /**
     * Extra keys: CAMERA_ID, SITE_ID, SELECTED_DATE and CURRENT_EVENT are read from the launching
     * intent, SELECTED_DATE and SHOULD_REQUEST_DATE are written to the result, and
     * FRAGMENT_CALENDAR is the fragment tag.
     */
    public static final String CAMERA_ID = "CAMERA_ID";
    public static final String SITE_ID = "SITE_ID";
    public static final String SELECTED_DATE = "SELECTED_DATE";
    public static final String CURRENT_EVENT = "CURRENT_EVENT";
    public static final String SHOULD_REQUEST_DATE = "SHOULD_REQUEST_DATE";
    public static final String FRAGMENT_CALENDAR = "CALENDAR_FRAGMENT";

    private ViewGroup mLayout;
    private LogUtils mLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).inflate(R.layout.activity_calendar, contentContainer);

        commonInit();
    }
    
    private void commonInit() {
        mLayout = (ViewGroup) findViewById(R.id.activity_calendar_frame_layout);
        mLogger = LogUtils.getLogger(getClass());

        // Configure actionBar
        configureToolbar((Toolbar) findViewById(R.id.gen_toolbar));
        // Set UI Mode
        DeviceUtil.setWindowUiMode(this, mLayout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, false);

        // Adjust auto layout height for transparent navigation bar
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(
                this, mLayout, MainController.Companion.getInstance().getHasSoftwareKeyboard());

        // Set the activity title
        setActivityTitle(getString(R.string.calendar_activity_title));
        
        final FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated the fragment manager may already hold the calendar under
        // this tag; looking it up first avoids adding a second copy.
        final CalendarFragment calendar = (CalendarFragment) fm.findFragmentByTag(FRAGMENT_CALENDAR);
        
        if (calendar == null) {
            CalendarFragment calendarFragment = CalendarFragment.newInstance(
                    getIntent().getStringExtra(SITE_ID),
                    getIntent().getStringExtra(CAMERA_ID),
                    getIntent().getLongExtra(SELECTED_DATE, 0),
                    getIntent().getLongExtra(CURRENT_EVENT, 0));
            
            FragmentTransaction transaction = fm.beginTransaction();
            // Adding with the tag is what lets onOptionsItemSelected and a recreated activity find
            // this fragment again.
            transaction.add(R.id.fragment_container, calendarFragment, FRAGMENT_CALENDAR).commit();
        } else {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.attach(calendar).commit();
        }
    }

    private void configureToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // "Back" Arrow Button Displayed
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hiding title and replace with custom Textview
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. Add menu items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_calendar, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The fragment is looked up by tag on each selection, so null means it is not in the
        // fragment manager.
        final CalendarFragment fragment = (CalendarFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_CALENDAR);

        Intent returnIntent = new Intent();

        // Any menu item other than the back arrow applies the selected date
        if (id != android.R.id.home) {
            if (fragment != null) {
                // The selected time goes back as milliseconds, and SHOULD_REQUEST_DATE true marks
                // that the date was applied from the menu.
                returnIntent.putExtra(SELECTED_DATE, fragment.getSelectedTime().getMillis());
                returnIntent.putExtra(SHOULD_REQUEST_DATE, true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                return true;
            } else {
                // Without the fragment the result is still RESULT_OK but carries no data intent,
                // so the caller gets no extras.
                setResult(Activity.RESULT_OK, null);
                finish();
                return true;
            }
        }

        // Only the back arrow reaches here: it also returns the current selection, with
        // SHOULD_REQUEST_DATE false so the caller can tell it apart from an applied date.
        if (fragment != null) {
            returnIntent.putExtra(SELECTED_DATE, fragment.getSelectedTime().getMillis());
            returnIntent.putExtra(SHOULD_REQUEST_DATE, false);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return true;
        } else {
            // With no fragment the arrow falls back to the ordinary back key handling.
            this.onBackPressed();
            return true;
        }
    }
    
    /** setActivityTitle
     * Sets the text of the Activity's title text view.
     */
    private void setActivityTitle(String title) {
        // Depends on the custom title view in the inflated layout because the toolbar's own title
        // is hidden.
        TextView titleTextView = (TextView)findViewById(R.id.activity_title_textview);
        titleTextView.setText(title);
    }
}
