package com.syriren.philips.airstudiopluslite.ews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstudiopluslite.Analytics;
import com.syriren.philips.airstudiopluslite.MainActivity;
import com.syriren.philips.airstudiopluslite.R;

import java.util.Set;

/**
 * Shown when the speaker was not found after setup. It keeps listening for discovery, and when a
 * speaker with the activity's install ID appears, that speaker becomes MainActivity's current DMR.
 */
public class WifiSetupCompletedSpeakerNotConnectedFragment extends SherlockFragment {

	/**
	 * Set only in onResume, and only when the host is WifiSetupActivity. While it is null, both
	 * receivers ignore every broadcast.
	 */
	private WifiSetupActivity mParent = null;
	
	// Buttons offered when the speaker could not be found after setup
	private Button mStartOverButton = null;
	private Button mCancelSetupButton = null;
	private Button mFAQButton = null;
	
	
	// The receiver to handle messages sent by the AirController
	private AirControllerReceiver mCtrlReceiver;
	
	// The receiver to handle messages sent by the AirDMR
	private AirDMRReceiver mDMRReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create view and inflate layout
		View view = inflater.inflate(R.layout.fragment_wifisetupcompleted_speaker_not_connected, container, false);

		mStartOverButton = (Button) view.findViewById(R.id.fragment_wifisetupcompleted_speaker_not_connected_startover_bn);
		mCancelSetupButton = (Button) view.findViewById(R.id.fragment_wifisetupcompleted_speaker_not_connected_cancelsetup_bn);
		mFAQButton = (Button) view.findViewById(R.id.fragment_wifisetupcompleted_speaker_not_connected_faq_bn);

		return view;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mStartOverButton != null) {
			mStartOverButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {				
					// Attempt to clear back stack and show the start page for the wifi setup process
	               	WifiSetupActivity parent = getParentActivity();
	               	if (parent != null) {
	               		// The pops and the following replace are queued in this order, so the
	               		// intro screen ends up on top of an emptied back stack.
	               		parent.clearBackStack();
	               		parent.showIntroLayout();
	               	}
	               	Analytics.instance().postUserActionEvent("setup", "setupstartover", null);
				}   
			});
		}
		
		if (mCancelSetupButton != null) {
			mCancelSetupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {				
					// Attempt to make activity finish and go back the main activity
	               	WifiSetupActivity parent = getParentActivity();
	               	if (parent != null) {
	               		parent.finishAndStartMainActivity();
	               	}
				}   
			});
		}
		
		if (mFAQButton != null) {
			mFAQButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {				
					// Show the setup FAQ in the browser
					WifiSetupHelpFragment.openFAQInBrowser(getActivity());
				}   
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Replace the menu for the fragment
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
	}

	/*
	 * Method in which the custom "Help" action button
	 * in the top app bar is handled
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean bRes = true;
		switch (item.getItemId()) {         	
	            case R.id.info_help:
	                showHelp();
	                break;
	                
	           default:
	        	   bRes = super.onOptionsItemSelected(item);
	      }
				 
		return bRes;
	}
	
	
	/**
	 * Returns null when the fragment is detached or hosted by a different activity. Callers must
	 * check for null.
	 */
	protected WifiSetupActivity getParentActivity() {
		
		WifiSetupActivity parent = null;
		Activity a = getActivity();
		if (a == null) {
			parent = null;
		} else if (a instanceof WifiSetupActivity) {
			parent = (WifiSetupActivity) a;
		} else {
			parent = null;
		}
		
		return parent;
	}
	

	protected void showHelp() {
		if (getParentActivity() != null) {
			getParentActivity().showHelpLayout();
		}
	}
	
	/**
	 * Receivers are registered here and unregistered in onPause, and the fields are nulled there
	 * so a later pause does not unregister them twice.
	 */
	@Override
	public void onResume() {
		super.onResume();	
		listenToAirControllerBroadcasts();
		listenToAllDMRBroadcasts();
		WifiSetupActivity activity = getParentActivity();
		if (activity != null) {
			mParent = activity;
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.setup);
			}
		}
		
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		Activity a = getActivity();
		if (a != null && mCtrlReceiver != null) {
			a.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		if (a != null && mDMRReceiver != null) {
			a.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void listenToAirControllerBroadcasts() {
	    Activity a = getActivity();
	    if (a != null) {
		    IntentFilter filter = AirController.instance().getAllActionsFilter();
		    mCtrlReceiver = new AirControllerReceiver();
		    a.registerReceiver(mCtrlReceiver, filter);		    
	    }
	}
	
	/**
	 * Only DMRs known at resume time are watched. Speakers appearing later are caught through the
	 * controller's DMR_LIST_CHANGED broadcast instead.
	 */
	private void listenToAllDMRBroadcasts() {
		Set<AirDMR> dmrs = AirController.instance().getDMRs();
		for (AirDMR dmr : dmrs) {
			listenToDMRBroadcasts(dmr);
		}
	}
	private void listenToDMRBroadcasts(AirDMR dmr) {
		if (dmr != null) {
		    Activity a = getActivity();
		    if (a != null) {
		    	// One receiver instance is shared by every DMR filter. The single
		    	// unregisterReceiver call in onPause removes all of its registrations.
		    	if (mDMRReceiver == null) {
		    		mDMRReceiver = new AirDMRReceiver();
		    	}
		    	IntentFilter filter = dmr.getActionsFilter(AirIntents.FILTER_DMR_ONLINE);
		    	a.registerReceiver(mDMRReceiver, filter);				
		    }
		}
	}
	
	private void showEndOfSetupMode() {
	}
	

	/***************************************************
	 * The receiver to handle messages sent by the DMR *
	 ***************************************************/
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uuid = intent.getStringExtra("UUID");
			if (uuid != null)
			{
				AirDMR dmr = AirController.instance().getDMR(uuid);
				
				// Check if the new DMR installID equals the installID that we are waiting for
				if(dmr != null && mParent!=null){
					String strInstallID= dmr.getInstallID();
					if(strInstallID!=null){
						// An install ID that is not a decimal integer string was not given out
						// by this setup.
						int newInstallID;
						try {
							newInstallID=Integer.parseInt(strInstallID);
						} catch (NumberFormatException e) {
							return;
						}
						if (newInstallID==mParent.getInstallID()){
							ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:"+ dmr.getName());
							MainActivity.instance().setCurrentDMR(dmr);
							MainActivity.instance().clearBackStack();
							// Speaker with our desired installID received
							showEndOfSetupMode();							
						}
					}
				}				
			}
		}
	}
	/*********************************************************************
	 * The receiver to handle messages sent by the AirController         *
	 *********************************************************************/
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String uuid = intent.getStringExtra("UUID");
			// Broadcasts without a UUID extra are ignored even if they carry DMR_LIST_CHANGED.
			if (uuid != null) {
				// Only handle changes of the DMR list
				if (AirIntents.isControllerActionInIntent(intent,"DMR_LIST_CHANGED")) {

					AirDMR dmr = AirController.instance().getDMR(uuid);
					
					// Check if the new DMR installID equals the installID that we are waiting for
					if (dmr != null && mParent!=null){
						String strInstallID= dmr.getInstallID();
						if(strInstallID!=null){
							int newInstallID;
							try {
								newInstallID=Integer.parseInt(strInstallID);
							} catch (NumberFormatException e) {
								return;
							}
							if (newInstallID==mParent.getInstallID()){
								ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:"+ dmr.getName());
								MainActivity.instance().setCurrentDMR(dmr);
								MainActivity.instance().clearBackStack();
								// Speaker with our desired installID received
								showEndOfSetupMode();
							}
						}
					}
														
				} 
			}
		}
	}

}
