package com.syriren.philips.airstudiopluslite.ews;

import com.syriren.philips.airstudiopluslite.R;

/**
 * First WPS step: the user gets the speaker ready for WPS. Next opens the second WPS step.
 */
public class WifiSetupStep1_3_WPS_1_Fragment extends AirSetupStepFragment {

	public WifiSetupStep1_3_WPS_1_Fragment() {
		super(R.layout.fragment_wifisetupstep1_3_wps_1, R.id.fragment_wifisetupstep1_3_wps_1_bn);
	}

	@Override
	protected void onNext(WifiSetupActivity activity) {
		activity.showStep2_1WPSLayout();
	}
}
