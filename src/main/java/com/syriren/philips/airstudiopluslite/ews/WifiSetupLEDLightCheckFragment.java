/*
 * Asks the user which colour the setup light shows and routes the hosting setup activity
 * accordingly: white leads to the setup-done screen, orange to the completed-but-not-connected
 * layout, each logged as a user action first. The creation time is kept and sent with a
 * "lightcheck" screen event when the fragment is destroyed. getParentActivity is inherited from
 * AirSetupFragment.
 */
package com.syriren.philips.airstudiopluslite.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.syriren.philips.airstudiopluslite.Analytics;
import com.syriren.philips.airstudiopluslite.R;

public class WifiSetupLEDLightCheckFragment extends  AirSetupFragment {

	private Button mWhiteLightButton = null;
	private Button mOrangeLightButton = null;
	/**
	 * Creation time in epoch milliseconds as a decimal string, passed unchanged to postScreenEvent
	 * in onDestroy.
	 */
	private String mStartTimestamp = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetup_led_light_check, container, false);
		mWhiteLightButton = (Button) view.findViewById(R.id.fragment_wifisetup_led_light_check_white_bn);
		mOrangeLightButton = (Button) view.findViewById(R.id.fragment_wifisetup_led_light_check_orange_bn);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mWhiteLightButton != null) {
			mWhiteLightButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// The event is posted before the null check, so it is logged even when no host
					// activity is found and no navigation happens.
					Analytics.instance().postUserActionEvent("setup", "whitelight", null);
					if(getParentActivity() != null) {
						getParentActivity().showSetupDone();
					}
				}
			});
		}
		if(mOrangeLightButton != null) {
			mOrangeLightButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Analytics.instance().postUserActionEvent("setup", "orangelight", null);
					if(getParentActivity() != null) {
						getParentActivity().showCompletedSpeakerNotConnectedLayout();
					}
				}
			});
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
    	// Re-enables the options menu on every resume.
    	setHasOptionsMenu(true);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Sent after super.onDestroy with the start time taken in onCreate, so the event spans the
		// fragment's whole lifetime.
		Analytics.instance().postScreenEvent("setup", "lightcheck", mStartTimestamp);
	}
}
