/*
 * Offers the choice between two setup paths: the standard button moves the hosting setup activity
 * to the step 1_3A layout and logs "wifiselected", and the WPS button moves it to the step 1_3b_1
 * layout and logs "wpsselected". Buttons are found in onCreateView and wired in onActivityCreated;
 * the options menu adds a help item that opens the activity's help layout, and each resume resets
 * the action bar title.
 */
package com.syriren.philips.airstudiopluslite.ews;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstudiopluslite.Analytics;
import com.syriren.philips.airstudiopluslite.R;

public class WifiSetupStep1_2Fragment extends SherlockFragment {

	/**
	 * Null if the layout lacks the id, which is why listeners are attached only after a null
	 * check.
	 */
	private Button mStandardButton = null;
	private Button mWPSButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstep1_2, container, false);
		mStandardButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_2_standard_bn);
		mWPSButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_2_wps_bn);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mStandardButton != null) {
			mStandardButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// The event is posted after navigation and only when a setup activity hosts
					// this fragment; clicks while detached do nothing.
					if(getParentActivity() != null) {
						getParentActivity().showStep1_3ALayout();
                        Analytics.instance().postUserActionEvent("setup",
                                "wifiselected",
                                null);
					}
				}
			});
		}
		if(mWPSButton != null) {
			mWPSButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if(getParentActivity() != null) {
						getParentActivity().showStep1_3b_1Layout();
                        Analytics.instance().postUserActionEvent("setup",
                                "wpsselected",
                                null);
					}
				}
			});
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	    // Inflated through the activity's support inflater; the info_help item from this menu is
	    // handled in onOptionsItemSelected.
	    getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.info_help:
            	showHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns null when detached or when hosted by any other activity type; every caller checks
     * for null.
     */
    protected WifiSetupActivity getParentActivity() {
        Activity activity = getActivity();
        return (activity == null) ? null : (activity instanceof WifiSetupActivity) ? (WifiSetupActivity) activity : null;
    }
	
    protected void showHelp() {
        if(getParentActivity() != null) {
            getParentActivity().showHelpLayout();
        }
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	WifiSetupActivity activity = getParentActivity();
    	if(activity != null) {
    		ActionBar actionBar = activity.getSupportActionBar();
    		if(actionBar != null) {
    			actionBar.setTitle(R.string.setup);
    		}
    	}
    	// Re-enables the options menu on every resume, repeating the call in onCreate.
    	setHasOptionsMenu(true);
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
