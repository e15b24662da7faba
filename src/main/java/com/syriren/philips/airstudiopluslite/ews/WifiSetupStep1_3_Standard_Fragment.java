package com.syriren.philips.airstudiopluslite.ews;

import com.syriren.philips.airstudiopluslite.R;

/**
 * Standard setup: the user puts the speaker into Wi-Fi setup mode, so that it opens its setup
 * access point. Next goes to the step that joins that access point.
 */
public class WifiSetupStep1_3_Standard_Fragment extends AirSetupStepFragment {

	public WifiSetupStep1_3_Standard_Fragment() {
		super(R.layout.fragment_wifisetupstep1_3_standard, R.id.fragment_wifisetupstep1_3_standard_bn);
	}

	@Override
	protected void onNext(WifiSetupActivity activity) {
		activity.showStartWifiSetupLayout();
	}
}
