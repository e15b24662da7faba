package com.syriren.philips.airstudiopluslite;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * @description Helper for refreshing the action bar menu
 */
public class VersionHelper {
    /**
     * Makes ActionBarSherlock rebuild the options menu so menu items reflect current state.
     */
    static void refreshActionBarMenu(SherlockFragmentActivity activity) {
        activity.supportInvalidateOptionsMenu();
    }
}
