package com.syriren.philips.airstudiopluslite.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstudiopluslite.R;

/**
 * Second WPS step: the user presses WPS on the router and on the speaker and waits. No install ID
 * reaches the speaker on this path, so Next goes to the light check instead of the automatic search.
 */
public class WifiSetupStep2_1_WPS_Fragment extends AirSetupFragment {

	private Button mNextButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstep2_1_wps, container, false);
		mNextButton = (Button) view.findViewById(R.id.fragment_wifisetupstep2_1_wps_bn);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mNextButton != null) {
			mNextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WifiSetupActivity activity = getParentActivity();
					if(activity != null) {
						activity.showCompletedLEDLightCheckLayout();
					}
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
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
		setHasOptionsMenu(true);
	}
}
