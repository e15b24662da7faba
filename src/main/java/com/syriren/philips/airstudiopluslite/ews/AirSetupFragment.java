/*
 * Base for wifi setup fragments. getParentActivity returns the host as WifiSetupActivity, or null
 * when the fragment is detached or hosted elsewhere, in which case showHelp does nothing.
 */
package com.syriren.philips.airstudiopluslite.ews;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

public class AirSetupFragment extends SherlockFragment {
	protected WifiSetupActivity getParentActivity() {
		Activity act = getActivity();
		if (act == null) {
			act = null;
		} else {
			if (act instanceof WifiSetupActivity) {
				act = (WifiSetupActivity) act;
			} else {
				act = null;
			}
		}
		return (WifiSetupActivity)act;
		
	}
	protected void showHelp() {
		if (getParentActivity() != null) {
			getParentActivity().showHelpLayout();
		}
	}
}
