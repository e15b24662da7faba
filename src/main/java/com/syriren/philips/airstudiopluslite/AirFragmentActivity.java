/*
 * Base activity that logs each lifecycle callback under the "Activitie" tag with the concrete
 * subclass name, and locks screen orientation by device class. onCreate calls the parent first and
 * then setOrientation. setOrientation reads the is_tablet boolean resource: tablets get landscape
 * with a resizing soft-input mode, and phones get portrait with the window left unadjusted when
 * the keyboard appears.
 */
package com.syriren.philips.airstudiopluslite;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syriren.philips.airstack.ALog;

public class AirFragmentActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// A failure while logging is swallowed so that it cannot keep super.onCreate from running.
		try {
                ALog.d("Activitie", ":::OnCreate on " + this.getClass().getSimpleName());
		} catch (Exception ignored) {
		}
		
		super.onCreate(savedInstanceState);
		
		this.setOrientation();
	}

    private void setOrientation() {
      // Check if device is tablet or smartphone
      boolean isTablet = this.getResources().getBoolean(R.bool.is_tablet);
      
      if (isTablet) {
        
        // The soft-input mode is set only when the requested orientation changes; if the
        // orientation already matches, the window keeps its current mode.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          ALog.d("Activitie", "***Orientation set to Landscape");
          getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
      } else {
    	  
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          ALog.d("Activitie", "***Orientation set to Portrait");
          getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
      }
    }

	@Override
	protected void onStart() {
		ALog.d("Activitie", ":::onStart on " + this.getClass().getSimpleName());
		
	    super.onStart();
	}
	
	@Override
	protected void onResume() {

		ALog.d("Activitie", ":::OnResume on " + this.getClass().getSimpleName());

		super.onResume();
	}
	
	@Override
	protected void onPause() {

		// As in onCreate, a logging failure is ignored so that super.onPause still runs.
		try {
			ALog.d("Activitie", ":::OnPause on " + this.getClass().getSimpleName());
		} catch (Exception ignore) {
		}

		super.onPause();
	}

	@Override
	protected void onStop() {

		ALog.d("Activitie", ":::OnStop on " + this.getClass().getSimpleName());

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		ALog.d("Activitie", ":::OnDestroy on " + this.getClass().getSimpleName());

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		ALog.d("Activitie", ":::OnBackPressed on " + this.getClass().getSimpleName());
		super.onBackPressed();
	}

}
