/*
 * Full-screen help overlay chosen by the WHICH_HELP int extra of the starting intent. For the
 * player and home values it inflates a layout whose root closes the screen on any tap. A missing
 * extra logs an error and finishes at once. Closing skips the window animation, and onDestroy
 * reports a "help" screen event carrying the time the activity was created.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.syriren.philips.airstack.ALog;

/**
 * The AirStudio Plus Help Activity.
 * 
 */
@SuppressLint("CutPasteId")
public class AirHelpActivity extends AirFragmentActivity {
	
	public static final String WHICH_HELP = "WhichHelp"; 
	
    public static final int PLAYER_HELP = 1;

    public static final int HOME_HELP = 2;

    public static final int SOURCES_HELP = 3;

    public static final int QUEUE_HELP = 4;
	
	private String mStartTimestamp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		// This is recorded before the switch so that onDestroy has a start time even when the
		// activity finishes immediately.
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
		
		// Retrieve which help screen shoudl be started:
		int contextHelp = getIntent().getIntExtra(WHICH_HELP, -1);
		
		switch (contextHelp) {

		case -1: // No Help screen specified => finish right away:

			finish();
			ALog.e("Activitie", "onCreate failed to start because it didn't specify which Help should be started");
			return;

		case PLAYER_HELP:
			
			setContentView(R.layout.activity_help_player);
			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.activity_help_rl);
			
			rl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
				}
				
			});
			
			break;

		case HOME_HELP:
			
			setContentView(R.layout.activity_help_speaker);
			
			// rl is the variable declared in the PLAYER_HELP case. It is still in scope here
			// because all cases share one switch block, and it is assigned afresh before use.
			rl = (RelativeLayout)findViewById(R.id.activity_help_rl);
			
			rl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
				}
				
			});
			
			break;

		case SOURCES_HELP:
			break;

		case QUEUE_HELP:
			break;
		}
		
		ALog.d("Activitie", "onCreate AirHelpActivity");
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes the help screen close without a transition.
        overridePendingTransition(0, 0);
    }

	@Override
	public void onBackPressed() {
	    // This calls finish directly rather than the parent's onBackPressed, so no back-press log
	    // line is written.
	    finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Analytics.instance().postScreenEvent("help",
				null, mStartTimestamp);
	}


}
