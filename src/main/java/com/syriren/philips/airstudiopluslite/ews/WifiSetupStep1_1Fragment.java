package com.syriren.philips.airstudiopluslite.ews;

import com.syriren.philips.airstudiopluslite.R;

/**
 * First instruction step: prepare the speaker. Next opens the choice between standard setup and WPS.
 */
public class WifiSetupStep1_1Fragment extends AirSetupStepFragment {

	public WifiSetupStep1_1Fragment() {
		super(R.layout.fragment_wifisetupstep1_1, R.id.fragment_wifisetupstep1_1_bn);
	}

	@Override
	protected void onNext(WifiSetupActivity activity) {
		activity.showStep1_2Layout();
	}
}
