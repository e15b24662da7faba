package com.syriren.philips.airstudiopluslite.ews;

import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstudiopluslite.R;

/**
 * First setup screen. Start checks the phone's Wi-Fi state, records the home network the phone is
 * on (the speaker will later be connected to it), then opens the first instruction step.
 */
public class WifiSetupIntroFragment extends AirSetupStepFragment {

	public WifiSetupIntroFragment() {
		super(R.layout.fragment_wifisetupintro, R.id.fragment_wifisetupintro_bn);
	}

	@Override
	protected void onNext(WifiSetupActivity activity) {
		// A failed check shows its own dialog and the user stays on this screen.
		if(activity.validateWiFiSetupPreconditions()) {
			// Recorded while the phone is still on the home network, before the start step
			// switches to the speaker's access point.
			activity.setHomeNetworkSSID(CustomWifiManager.getInstance(activity).getSsidOfConnectedNetwork());
			activity.showStep1_1Layout();
		}
	}
}
