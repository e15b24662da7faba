package com.syriren.philips.airstudiopluslite.ews;

import com.syriren.philips.airstudiopluslite.R;

/**
 * Shown once the phone has joined the speaker's setup access point. Next opens the speaker's own
 * setup page.
 */
public class WifiSetupStart2Fragment extends AirSetupStepFragment {

	public WifiSetupStart2Fragment() {
		super(R.layout.fragment_wifisetupstart2, R.id.fragment_wifisetupstart2_bn);
	}

	@Override
	protected void onNext(WifiSetupActivity activity) {
		activity.showSetupWebViewLayout();
	}
}
