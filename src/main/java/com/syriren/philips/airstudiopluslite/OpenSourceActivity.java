/*
 * Shows the bundled open-source license page in a WebView, using a language-specific asset when
 * one exists; on tablets the screen is shown as a dialog. The back key and the close button both
 * go through goBack, which reopens the About screen when the launching intent's action is ABOUT.
 * The Up button instead finishes with RESULT_CLOSE_ALL. On destroy the visit is reported to
 * analytics with the creation timestamp.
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

public class OpenSourceActivity extends AirFragmentActivityWithResult {
	
    /**
     * Creation time in milliseconds as a string, sent with the analytics event in onDestroy.
     */
    private String mStartTimestamp;
	public final static String SETTINGS = "Settings";
	public final static String ABOUT = "About";
	/**
	 * Action of the launching intent, compared with ABOUT in goBack.
	 */
	private String mCloseAction = null;
		
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    mStartTimestamp = String.valueOf(System.currentTimeMillis());
	    mCloseAction = getIntent().getAction();

        if (MainActivity.instance().isTablet()) {
            ActivityHelper.showActivityAsDialog(this);
        }

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_source);		
		
		
		 ImageButton closeButton = (ImageButton) findViewById(R.id.btnActionCancel);
		 
		 if (closeButton != null) {
			 closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						OpenSourceActivity.this.onBackPressed();
					}
				});
		 }
		
		final WebView wv = (WebView) findViewById(R.id.openSourceWebView);
		if (wv != null) {
			// For example, with a French default locale the language is "fr" and the page tried is
			// open_source_licenses-fr.html.
			String localPath = "file:///android_asset/open_source_licenses-"
					+ Locale.getDefault().getLanguage() + ".html";
			String defaultPath = "file:///android_asset/open_source_licenses.html";
			
			// asset URLs are not files, so check the asset itself
			String localizedAssetPath = localPath.replace("file:///android_asset/", "");
			
			try {
				// Opening the asset only tests that it exists; any exception, such as a missing
				// file, falls back to the default page.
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
	    		// Up finishes with the base class's RESULT_CLOSE_ALL, unlike back, which goes
	    		// through goBack.
	    		setResult(RESULT_CLOSE_ALL);
	    		finish();
	    		retVal = true;
	            break;
	            
		    default:
	    		retVal = super.onOptionsItemSelected(item);
		}
		
		return retVal;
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
        Analytics.instance().postScreenEvent("licensesapp", null, mStartTimestamp);

	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	
    /**
     * Use this method to finish any Activity and to go back to the root Activity of the application
     */
	public void finishAndStartMainActivity() {
		
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and finishes the
		// activities above it, instead of creating a new one.
		Intent mainIntent = new Intent(this, MainActivity.class );
		mainIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity( mainIntent );
		finish();
	}

}
