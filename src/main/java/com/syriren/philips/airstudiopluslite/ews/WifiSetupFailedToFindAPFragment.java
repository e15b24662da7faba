/*
 * Presents a failure screen with two ways out: a start-over button that clears the hosting setup
 * activity's back stack, returns it to the intro layout and logs a "setupstartover" user action,
 * and an FAQ button that opens the FAQ in a browser through WifiSetupHelpFragment. Views are
 * looked up in onCreateView and wired in onActivityCreated, so the listeners are attached only
 * once the host activity exists. The options menu adds a help item that switches the activity to
 * its help layout, and each resume resets the action bar title to the setup string.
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

public class WifiSetupFailedToFindAPFragment extends SherlockFragment {

    /**
     * Both buttons are found in onCreateView and stay null if the layout lacks the id;
     * onActivityCreated checks for null before attaching listeners.
     */
    private Button mStartOverButton = null;
    private Button mFAQButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetup_failed_ap, container, false);
        mStartOverButton = (Button) view.findViewById(R.id.fragment_wifisetup_failed_ap_startover_bn);
        mFAQButton = (Button) view.findViewById(R.id.fragment_wifisetup_failed_ap_faq_bn);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if(mStartOverButton != null) {
            mStartOverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host is looked up at click time rather than captured, because the
                    // fragment may have been detached; with no setup activity the click does
                    // nothing, not even the analytics event.
                    WifiSetupActivity activity = getParentActivity();
                    if(activity != null) {
                        // The back stack is cleared first and the intro layout shown after it, and
                        // the start-over event is logged only once both have run.
                        activity.clearBackStack();
                        activity.showIntroLayout();
                        Analytics.instance().postUserActionEvent("setup",
                                "setupstartover",
                                null);
                    }
                }
            });

        }

        if(mFAQButton != null) {
            mFAQButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WifiSetupHelpFragment.openFAQInBrowser(getActivity());
                }
            });
        }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	    // Inflates the shared setup menu through the activity's support inflater; its info_help
	    // item is the one handled in onOptionsItemSelected.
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
     * Returns null both when the fragment is detached and when the host is not a
     * WifiSetupActivity, so every caller null-checks the result.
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
    	// Reasserts on each return to the foreground that this fragment contributes menu items,
    	// repeating the call made in onCreate.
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
