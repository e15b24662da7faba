/*
 * Base for the setup step screens. A subclass passes its layout and button ids, and a tap on that
 * button calls onNext with the parent setup activity. The options menu offers help, and each
 * resume puts the setup title on the action bar.
 */
package com.syriren.philips.airstudiopluslite.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstudiopluslite.R;

/**
 * A setup step that shows its instructions and one button leading on: the setup menu with help,
 * and the setup title.
 */
public abstract class AirSetupStepFragment extends AirSetupFragment {

	private final int mLayout;
	private final int mButton;

	protected AirSetupStepFragment(int layout, int button) {
		mLayout = layout;
		mButton = button;
	}

	/** The button was tapped while attached to the setup activity. */
	protected abstract void onNext(WifiSetupActivity activity);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, so the help
		// item would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(mLayout, container, false);
		view.findViewById(mButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiSetupActivity activity = getParentActivity();
				// A tap that arrives while the fragment has no setup activity does nothing.
				if(activity != null) {
					onNext(activity);
				}
			}
		});
		return view;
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
		// Runs on every return to the step, so the setup title replaces the one the help screen
		// sets when Back leads here from it.
		super.onResume();
		WifiSetupActivity activity = getParentActivity();
		if(activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if(actionBar != null) {
				actionBar.setTitle(R.string.setup);
			}
		}
	}
}
