package com.syriren.philips.airstudiopluslite;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Base of the preference screens: a SherlockPreferenceActivity, so they get the action bar.
 */
public class AirPreferenceActivity extends SherlockPreferenceActivity {
}
