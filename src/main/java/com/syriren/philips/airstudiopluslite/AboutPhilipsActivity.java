package com.syriren.philips.airstudiopluslite;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;

public class AboutPhilipsActivity extends AirFragmentActivityWithResult {
	
	private TextView txtVersion;
	private String appVersionName = null; // Current version name
	private int appVersionCode = -1; // Current version number
	private String buildVersion = null; // Current build version

	private TextView txtTerms, txtPrivacy, txtOpenSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate() and setContentView() because showActivityAsDialog()
		// calls requestWindowFeature(), which Android only accepts before any content is set.
		if (MainActivity.instance().isTablet())
			ActivityHelper.showActivityAsDialog(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		try {
			appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; // Current
																									// version
																									// name
			appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; // Current
																									// version
																									// number
			int buildNum = 373;
			// The build tag is appended to the version name with no separator, so name "1.2" with
			// code 5 is shown as "1.2build-373 (5)". If the package lookup fails, all three fields
			// keep their initial values and the text shows them unchanged.
			buildVersion = "build-" + buildNum; // Current build version
		} catch (PackageManager.NameNotFoundException ex) {
			ALog.d("Activitie", ex.getMessage());
		}

		// Custom action view:
		TextView title = (TextView) findViewById(R.id.actionview_title);
		if (title != null) {
			title.setText(getResources().getString(R.string.action_about));
		}
		ImageButton closeButton = (ImageButton) findViewById(R.id.btnActionCancel);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}

		txtVersion = (TextView) findViewById(R.id.txtAboutPhilipsAppVersion);
		if (txtVersion != null) {
			txtVersion.setText(getString(R.string.settings_app_version) + " " + appVersionName + buildVersion + " ("
					+ appVersionCode + ")");
		}

		// init text views
		txtTerms = (TextView) findViewById(R.id.txtAboutPhilipsTermsAndConditions);
		txtPrivacy = (TextView) findViewById(R.id.txtAboutPhilipsPrivacyPolicy);
		txtOpenSource = (TextView) findViewById(R.id.txtAboutPhilipsOpenSourceLicenses);
		if (txtTerms != null) {
			// The cast requires the layout text of each link to be a plain String, not styled
			// text.
			String txt = (String) txtTerms.getText();
			txtTerms.setText(txt + " \u203a"); // append an arrow character, as we
												// don't show a right arrow otherwise.
			txtTerms.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
					intent.setAction("About");
					startActivityForResult(intent, 1);
				}
			});
		}
		if (txtPrivacy != null) {
			String txt = (String) txtPrivacy.getText();
			txtPrivacy.setText(txt + " \u203a"); // append an arrow character, as
													// we don't show a right arrow otherwise.
			txtPrivacy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), PrivacyActivity.class);
					intent.setAction("About");
					startActivityForResult(intent, 1);
				}
			});
		}
		if (txtOpenSource != null) {
			String txt = (String) txtOpenSource.getText();
			txtOpenSource.setText(txt + " \u203a"); // append an arrow character,
													// as we don't show a right
													// arrow otherwise.
			txtOpenSource.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), OpenSourceActivity.class);
					intent.setAction("About");
					startActivityForResult(intent, 1);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The result has to be set before goBack() calls finish(), because finish()
			// hands the current result to the caller.
			setResult(RESULT_CLOSE_ALL);
			goBack();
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

	private void goBack() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * This procedure creates and shows the main activity. Also it finishes the
	 * About activity afterwards.
	 */
	public void finishAndStartMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes the activities above
		// it instead of creating a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStop() {
		// This also runs when one of the linked screens covers this one, so the result is set back
		// to 0 whenever the screen stops.
		setResult(RESULT_CANCELED);
		super.onStop();
	}
}
