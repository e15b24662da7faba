/*
 * Shows the terms text in a WebView, as a dialog on tablets and full screen otherwise. It loads a
 * language-specific HTML asset when one exists and the default asset otherwise. The launching
 * intent's action decides where Back leads: ABOUT opens the about screen again, and any other
 * action just finishes. Up instead sets a close-all result, and onDestroy reports the screen view
 * with the timestamp taken in onCreate.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.Locale;

public class TermsActivity extends AirFragmentActivityWithResult {
	public static final String SETTINGS = "Settings";
	public static final String ABOUT = "About";

	private String mStartTimestamp;
	/**
	 * Intent action read in onCreate; only the ABOUT value changes what goBack does.
	 */
	private String mCloseAction = null;

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle bundle) {
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
		Intent intent = getIntent();
		mCloseAction = intent.getAction();
		// Runs ahead of both super.onCreate and setContentView.
		if (MainActivity.instance().isTablet()) {
			ActivityHelper.showActivityAsDialog(this);
		} // else just show a fullscreen activity
		super.onCreate(bundle);

		setContentView(R.layout.activity_terms);

		// A missing button is tolerated; when present, it takes the same route as Back.
		ImageButton closeButton = (ImageButton) findViewById(R.id.btnActionCancel);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		WebView wv = (WebView) findViewById(R.id.termsWebView);
		if (wv != null) {
			// If the default locale's language is de, this becomes terms-de.html.
			String localAsset = "terms-" + Locale.getDefault().getLanguage() + ".html";
			String localPath = "file:///android_asset/" + localAsset;
			String defaultPath = "file:///android_asset/terms.html";

			//test if loading local path is possible
			boolean hasLocalFile = false;
			try {
				// Opening and closing the asset is only a probe; an IOException means there is no
				// file for this language.
				getAssets().open(localAsset).close();
				hasLocalFile = true;
			} catch (IOException e) {
				hasLocalFile = false;
			}
			if (hasLocalFile) {
				wv.loadUrl(localPath); //localized file
			} else {
				wv.loadUrl(defaultPath); //fallback
			}

			// Transparent, so the layout behind the page shows through.
			wv.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up returns result code 101 to the caller, while Back goes through goBack
				// and sets no result.
				setResult(RESULT_CLOSE_ALL);
				finish();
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

	private void goBack(){
		// A null action, SETTINGS or any other value just finishes and returns to the caller.
		if(mCloseAction != null && mCloseAction.equals(ABOUT)){
			// Starts the about screen as a new instance with no flags, then finishes this one.
			Intent i = new Intent(getApplicationContext(), AboutPhilipsActivity.class);
			startActivity(i);
			finish();
		}else{
			finish();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reports the screen as termsandconditions, passing the timestamp taken in onCreate.
		Analytics.instance().postScreenEvent("termsandconditions", null, mStartTimestamp);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity in the task instead of
	 * creating a new instance.
	 */
	public void finishAndStartMainActivity() {
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();
	}
}
