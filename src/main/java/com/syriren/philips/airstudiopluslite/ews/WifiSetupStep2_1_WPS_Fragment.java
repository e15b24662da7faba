package com.syriren.philips.airstudiopluslite.ews;

import com.syriren.philips.airstudiopluslite.R;

/**
 * Second WPS step: the user presses WPS on the router and on the speaker and waits. No install ID
 * reaches the speaker on this path, so Next goes to the light check instead of the automatic search.
 */
public class WifiSetupStep2_1_WPS_Fragment extends AirSetupStepFragment {

	public WifiSetupStep2_1_WPS_Fragment() {
		super(R.layout.fragment_wifisetupstep2_1_wps, R.id.fragment_wifisetupstep2_1_wps_bn);
	}

	@Override
	protected void onNext(WifiSetupActivity activity) {
		activity.showCompletedLEDLightCheckLayout();
	}
}
