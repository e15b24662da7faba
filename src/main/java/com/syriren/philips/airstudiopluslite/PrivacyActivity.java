/*
 * Shows the bundled privacy page in a WebView, using a language-specific asset when one exists; on
 * tablets the screen is shown as a dialog. Back normally goes through goBack, which reopens the
 * About screen when the intent's action is ABOUT. When the activity was launched by an intent with
 * a URI scheme, back only finishes. The Up button finishes with RESULT_CLOSE_ALL, and on destroy
 * the visit is reported to analytics.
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

import java.util.Locale;

public class PrivacyActivity extends AirFragmentActivityWithResult {
	
    private String mStartTimestamp;
	public final static String SETTINGS = "Settings";
	public final static String ABOUT = "About";
	private String mCloseAction = null;
	/**
	 * Set in onCreate when the launching intent has a URI scheme; then onBackPressed skips goBack
	 * and only finishes.
	 */
	private boolean mGoBackByStack = false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Creation time in milliseconds as a string, sent with the analytics event in onDestroy.
	    mStartTimestamp = String.valueOf(System.currentTimeMillis());
		
		Intent i = getIntent();
		if (i != null) {
			String scheme = i.getScheme();
			if (scheme != null) {
				mGoBackByStack = true;
			}
		}

	    mCloseAction = getIntent().getAction();

        if (MainActivity.instance().isTablet()) {
            ActivityHelper.showActivityAsDialog(this);
        }

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);	
		
		
		 ImageButton closeButton = (ImageButton) findViewById(R.id.btnActionCancel);
		 
		 if (closeButton != null) {
			 closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PrivacyActivity.this.onBackPressed();
					}
				});
		 }
		
		final WebView wv = (WebView) findViewById(R.id.privacyWebView);
		if (wv != null) {

			// For example, with a German locale the page tried is privacy_general_de.html; here an
			// underscore comes before the language code.
			String localPath = "file:///android_asset/privacy_general_"
					+ Locale.getDefault().getLanguage() + ".html";
			String defaultPath = "file:///android_asset/privacy_general.html";
			
			String localizedAssetPath = localPath.replace("file:///android_asset/", "");
			
			try {
				getResources().getAssets().open(localizedAssetPath).close();
				wv.loadUrl(localPath);
			} catch (Exception e) {
				wv.loadUrl(defaultPath);
			}
				
			wv.setBackgroundColor(Color.TRANSPARENT);

		} 

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retVal;
		
	    switch (item.getItemId()) {
	    
	    	// Respond to the action bar's Up/Home button
	    	case android.R.id.home:
	    		// Up finishes with the base class's RESULT_CLOSE_ALL, unlike back.
	    		setResult(RESULT_CLOSE_ALL);
	    		finish();
	    		retVal = true;
	            break;
	            
		    default:
	    		retVal = super.onOptionsItemSelected(item);
		}
		
		return retVal;
	}
	
	private synchronized void goUp() {
		finishAndStartMainActivity();
	}
	
	private void goBack() {
		
		// Reopens the About activity when launched with action ABOUT; any other action, or none,
		// just finishes.
		if (mCloseAction != null && mCloseAction.equals(ABOUT)) {
			Intent i = new Intent(getApplicationContext(), AboutPhilipsActivity.class);
			startActivity(i);
			finish();
		} else {
			finish();
		}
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
        Analytics.instance().postScreenEvent("privacypolicy", null, mStartTimestamp);

	}
	
	
	@Override
	public void onBackPressed() {

		// Intents with a URI scheme only finish, so they never reopen the About screen.
		if (mGoBackByStack == false) {
			goBack();
		} else {
			finish();
		}

	}
	
	
    /**
     * Use this method to finish any Activity and to go back to the root Activity of the application
     */
	public void finishAndStartMainActivity() {
		
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and finishes the
		// activities above it.
		Intent mainIntent = new Intent(this, MainActivity.class );
		mainIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity( mainIntent );
		finish();
	}

}
