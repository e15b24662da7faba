/*
 * Shows the final setup screen: a done button that leaves setup for the main activity and posts a
 * user-action analytics event, plus the help menu shared with the other setup steps. It sets the
 * setup title while resumed and shows the action bar again when paused.
 */
package com.syriren.philips.airstudiopluslite.ews;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstudiopluslite.Analytics;
import com.syriren.philips.airstudiopluslite.R;

/**
 * Overrides getParentActivity and showHelp from AirSetupFragment with the same host check the
 * other setup steps use.
 */
public class WifiSetupDoneFragment extends AirSetupFragment {

    private Button mDoneButton = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifisetup_done, container, false);
        
        mDoneButton = (Button)view.findViewById(R.id.fragment_wifisetup_done_bn);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is attached only if onCreateView found the button in the inflated layout.
        if (mDoneButton != null) {
            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WifiSetupActivity activity = getParentActivity();
                    if (activity != null) {
                        // The activity is finished and the main activity started before the event
                        // is posted. A detached fragment does neither.
                        activity.finishAndStartMainActivity();
                        
                        // Passes no timestamp, unlike the setup-done screen event posted at the
                        // end of step 1.
                        Analytics.instance().postUserActionEvent("setup", "setupdone", null);
                    }
                }});
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.info_help:
                showHelp();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected WifiSetupActivity getParentActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        } else if (activity instanceof WifiSetupActivity) {
            return (WifiSetupActivity)activity;
        } else {
            return null;
        }
    }
    
    @Override
    protected void showHelp() {
        if (getParentActivity() != null) {
            getParentActivity().showHelpLayout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        WifiSetupActivity activity = getParentActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.setup);
            }
        }
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        WifiSetupActivity activity = getParentActivity();
        // Makes the action bar visible whenever this screen pauses, separately from the title that
        // onResume sets.
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
    
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
