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
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstudiopluslite.R;

/**
 * First setup screen. Start checks the phone's Wi-Fi state, records the home network the phone is
 * on (the speaker will later be connected to it), then opens the first instruction step.
 */
public class WifiSetupIntroFragment extends AirSetupFragment {

	private Button mStartButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupintro, container, false);
		mStartButton = (Button) view.findViewById(R.id.fragment_wifisetupintro_bn);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mStartButton != null) {
			mStartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WifiSetupActivity activity = getParentActivity();
					// A failed check shows its own dialog and the user stays on this screen.
					if(activity != null && activity.validateWiFiSetupPreconditions()) {
						// Recorded while the phone is still on the home network, before the
						// start step switches to the speaker's access point.
						activity.setHomeNetworkSSID(CustomWifiManager.getInstance(activity).getSsidOfConnectedNetwork());
						activity.showStep1_1Layout();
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
