/*
 * Shows the about/settings preference screen. onCreate loads the preference resource, builds a
 * version string from the package info, a fixed build tag and the air stack version, and adds an
 * open-link line to each license entry. One shared click listener logs every tapped entry to
 * analytics. Up and Back both replace this screen with MainActivity, and onDestroy reports the
 * screen view with the timestamp taken in onCreate.
 */
package com.syriren.philips.airstudiopluslite;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirController;

public class SettingsActivity extends AirPreferenceActivity {
    private String appVersionName = null;
    /**
     * Stays -1, and appVersionName stays null, when the package lookup fails.
     */
    private int appVersionCode = -1;
    private String buildVersion = null;
    private String fullAppStringVersion = null;
    private String stackVersion = null;
    private Preference mPrefAppVersion = null, mPrefLicense = null, mPrefSupport = null;
    /**
     * Wall-clock milliseconds as text, captured in onCreate and handed to the screen event in
     * onDestroy.
     */
    private String mStartTimestamp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStartTimestamp = String.valueOf(System.currentTimeMillis());
        addPreferencesFromResource(R.layout.settings);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        // Replaces the whole display option set, so the up arrow is shown despite the call above,
        // and the logo stays off because its flag is not included.
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        // Getting Application Version to display
        try {
            // Package info is fetched once per field; a NameNotFoundException is only logged and
            // leaves both defaults in place.
            this.appVersionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            this.appVersionCode = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            ALog.d("Activitie", e.getMessage());
        }
        int buildNum = 373;
        this.buildVersion = "build" + buildNum + "release";
        this.stackVersion = AirController.instance().getVersion();
        // For versionName 2.1 and versionCode 12 this yields AirStudio-2.1build373release (12).
        this.fullAppStringVersion = "AirStudio-" + this.appVersionName
                + this.buildVersion + " (" + this.appVersionCode + ")";

        // Each key must exist in the settings resource, because every result here is used without
        // a null check.
        mPrefSupport = findPreference("pref_support");
        mPrefSupport.setOnPreferenceClickListener(clickListener);

        mPrefAppVersion = findPreference("pref_app_version");
        mPrefAppVersion.setSummary(this.fullAppStringVersion);

        mPrefLicense = findPreference("pref_cling");
        // The stack version comes first, then the summary from the resource, then the open-link
        // text, each on its own line.
        mPrefLicense.setSummary(this.stackVersion + "\n" + mPrefLicense.getSummary() + "\n" + loadStringResource(R.string.settings_openLink));
        mPrefLicense.setOnPreferenceClickListener(clickListener);

        // The same field is reused for every license entry, so after onCreate it refers only to
        // the last one found.
        mPrefLicense = findPreference("pref_actionbarsherlock");
        mPrefLicense.setSummary(mPrefLicense.getSummary() + "\n" + loadStringResource(R.string.settings_openLink));
        mPrefLicense.setOnPreferenceClickListener(clickListener);

        mPrefLicense = findPreference("pref_lazylist");
        mPrefLicense.setSummary(mPrefLicense.getSummary() + "\n" + loadStringResource(R.string.settings_openLink));
        mPrefLicense.setOnPreferenceClickListener(clickListener);

        mPrefLicense = findPreference("pref_viewpagerindicator");
        mPrefLicense.setSummary(mPrefLicense.getSummary() + "\n" + loadStringResource(R.string.settings_openLink));
        mPrefLicense.setOnPreferenceClickListener(clickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                goUp();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private synchronized void goUp() {
        finishAndStartMainActivity();
    }

	/* OVERWRITING ACTIVITY METHODS */

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reports the screen as about, passing the timestamp taken in onCreate.
        Analytics.instance().postScreenEvent("about", null, mStartTimestamp);
    }

    /**
     * Shared by the support entry and all four license entries.
     */
    public Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Logs the lowercased title, so an entry titled Support posts support.
            Analytics.instance().postUserActionEvent(
                    preference.getTitle().toString().toLowerCase(), null, null);
            // Returning false marks the click as unhandled, so the framework still runs the
            // preference's default action, such as an intent declared for it.
            return false;
        }
    };

    /**
     * Returns null instead of throwing when the id has no string resource.
     */
    private String loadStringResource(int id) {
        String result = null;
        try {
            result = getResources().getString(id);
        } catch (Resources.NotFoundException nfe1) {
            result = null;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Up: it returns to MainActivity rather than just popping this screen.
        finishAndStartMainActivity();
    }

    public void finishAndStartMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, removes the screens
        // above it and delivers the intent to that instance instead of creating a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

}
