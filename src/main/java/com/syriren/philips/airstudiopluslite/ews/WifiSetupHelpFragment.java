package com.syriren.philips.airstudiopluslite.ews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.syriren.philips.airstudiopluslite.R;

/**
 * Help text for the setup steps, with a button that opens the FAQ in the browser. It is shown on
 * the back stack, so Back returns to the step it was opened from. It has no menu, so help cannot
 * be opened on top of itself.
 */
public class WifiSetupHelpFragment extends AirSetupFragment {

	private Button mFAQButton = null;

	/**
	 * Opens the setup FAQ page in the browser. Does nothing when the context is null or no
	 * browser can show the page.
	 */
	public static void openFAQInBrowser(Context context) {
		if(context == null) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.wifisetup_faq_url)));
		if(WifiSetupActivity.activityExists(context, i)) {
			context.startActivity(i);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetup_help, container, false);
		mFAQButton = (Button) view.findViewById(R.id.fragment_wifisetup_help_faq_bn);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mFAQButton != null) {
			mFAQButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFAQInBrowser(getActivity());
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
				actionBar.setTitle(R.string.wifisetup_help_title);
			}
		}
	}
}
