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
 * Shown once the phone has joined the speaker's setup access point. Next opens the speaker's own
 * setup page.
 */
public class WifiSetupStart2Fragment extends AirSetupFragment {

	private Button mNextButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstart2, container, false);
		mNextButton = (Button) view.findViewById(R.id.fragment_wifisetupstart2_bn);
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
						activity.showSetupWebViewLayout();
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
