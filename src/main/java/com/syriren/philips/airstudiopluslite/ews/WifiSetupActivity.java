package com.syriren.philips.airstudiopluslite.ews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstudiopluslite.AirFragmentActivity;
import com.syriren.philips.airstudiopluslite.Analytics;
import com.syriren.philips.airstudiopluslite.DeviceJSON;
import com.syriren.philips.airstudiopluslite.MainActivity;
import com.syriren.philips.airstudiopluslite.R;

import org.json.JSONObject;

/**
 * Hosts every Wi-Fi setup screen in one container. Each show method replaces the current screen
 * and pushes a back-stack entry, so Back normally returns to the previous step.
 */
public class WifiSetupActivity extends AirFragmentActivity {
	private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container;

	// Listens to new status notifications from the Air Controller to show and hide entries in the DMR list
	private AirControllerReceiver mCtrlReceiver;
	
	// default installation ID used for setup, on basis of this ID in new WiFi speaker is recognized in the network
	private int mInstallID = 12345;
	
	// The network SSID of the home network that the setup phone is connected to.
	private String mHomeNetworkSSID = null;
	
	/**
	 * Starts as true and is re-read in onResume. The receiver posts an analytics event only when
	 * this value flips, so repeated identical broadcasts give a single event.
	 */
	private boolean mWIFIConnected = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifisetup);

        // Setup the custom main ActionBar for this activity
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)  
        {
        	actionBar.setTitle(R.string.setup);

			// Enable the home button to show UI affordance (but do not show as app icon)
        	getSupportActionBar().setHomeButtonEnabled(true);
            // Do NOT use a slider arrow for the home button
        	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        	getSupportActionBar().setDisplayUseLogoEnabled(false); 
            // This runs last and sets the whole display-option mask. Any option cleared or set by
            // the calls above that is not in this mask is overridden here.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
           
        }
        
    	// Start the AirStack module
		AirController.instance().start(getApplication(), false, false, false);
		ALog.d("Debug", "Start Discovery stack");

		// Show standard layout for first time entry to the page. A recreated activity (after a
		// rotation) keeps the step its fragment manager restored and takes back the setup's state.
		if (savedInstanceState == null) {
			showIntroLayout();
		} else {
			mInstallID = savedInstanceState.getInt("installID", mInstallID);
			mHomeNetworkSSID = savedInstanceState.getString("homeNetworkSSID");
		}
		
		// Resume the Analytics session for this page
		Analytics.instance().resumeSession();
		Analytics.instance().postSystemActionEvent("setup", "setupstarted", null);
    }
	
	// Only implemented to make sure the logo/icon button defs up-link to MainActivity (not default child-style)
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRes = true;
		
		switch (item.getItemId()) {        
           // The home button leaves setup entirely through finishAndStartMainActivity instead of
           // popping a setup step.
           case android.R.id.home:
        		goUp();        		
        		break;
        	   
           default:
        	   bRes = super.onOptionsItemSelected(item);
      }
		
		return bRes;
	}
	
	
	// Only implemented to make sure the logo/icon button defs up-link to MainActivity (not default child-style)
	private synchronized void goUp() {
		finishAndStartMainActivity();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Mark that wifi setup is running
	    MainActivity.setWifiSetupRunning=true;
		// If wifi connectivity check has failed, prompt user to start wifi settings now
		FragmentManager fragMan = getSupportFragmentManager();
		if (fragMan != null) {
			
			Fragment currentFragment = fragMan.findFragmentById(FRAGMENT_CONTAINER_ID);

			// Preconditions are re-checked only while the intro screen is showing. Returning from
			// the system Wi-Fi settings to the intro screen therefore shows the warning dialog
			// again if the problem remains.
			if (currentFragment != null && currentFragment instanceof WifiSetupIntroFragment) {
				validateWiFiSetupPreconditions();
			}
	
			Analytics.instance().resumeSession();
			Analytics.instance().postSystemActionEvent("setup", "setupresumed", null);
			
			// Register Air Controller handler
			mWIFIConnected = CustomWifiManager.getInstance(this).isWifiConnectedToANetwork();
		    IntentFilter filter = AirController.instance().getAllActionsFilter();
		    mCtrlReceiver = new AirControllerReceiver();
		    // A new receiver is created on every resume and unregistered in onPause, so each
		    // registration has exactly one matching unregister.
		    registerReceiver(mCtrlReceiver, filter);	
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Unregister the Air controller 
	    if(mCtrlReceiver != null) {
	    	// mCtrlReceiver is not cleared here. This is harmless because onResume always replaces
	    	// it before registering again.
	    	unregisterReceiver(mCtrlReceiver);
	    }
	    Analytics.instance().postSystemActionEvent("setup", "setuppaused", null);	
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Mark that wifi setup is not running
		MainActivity.setWifiSetupRunning=false;
		
		JSONObject speakerAttributes = null;
		// Speaker attributes are attached only when MainActivity exists and has a current DMR.
		// Otherwise the event is posted with null attributes.
		if(MainActivity.instance()!=null && MainActivity.instance().getCurrentDMR()!=null){
			speakerAttributes=DeviceJSON.getSpeakerJSON(MainActivity.instance().getCurrentDMR());
		}
		Analytics.instance().postSystemActionAttributesEvent("setup", "setupended", speakerAttributes);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("installID", mInstallID);
		outState.putString("homeNetworkSSID", mHomeNetworkSSID);
	}
	
	// Sets a new installID for the setup process
	public void setInstallID(int installID) {
		mInstallID = installID;
	}
	
	// Gets the current installID for the setup process
	public int getInstallID() {
		return mInstallID;
	}
	
	// Sets the SSID for the active WiFi home network connection
	public void setHomeNetworkSSID(String homeNetworkSSID) {
		mHomeNetworkSSID = homeNetworkSSID;
	}
	
	// Gets the SSID for the active WiFi home network connection
	public String getHomeNetworkSSID() {
		return mHomeNetworkSSID;
	}
	
	
	public void showHelpLayout() {
		ALog.d("Activitie", "showHelpLayout called"); 
		
		// Configure and display the help fragment for the wifi setup process
		Fragment helpFragment = new WifiSetupHelpFragment();
		
		// Display the new fragment in the layout
		showFragment(helpFragment, true);
	}
	
	
	public void showIntroLayout() {
		ALog.d("Activitie", "showIntroLayout called"); 
		
		// Configure and display the intro fragment for the wifi setup process
		Fragment introFragment = new WifiSetupIntroFragment();
		
		// Display the new fragment in the layout
		showFragment(introFragment, true);
	}
	
	
	public void showStep1_1Layout() {
		ALog.d("Activitie", "showStep1_1Layout called"); 

		// Configure and display the step 1.1 fragment for the wifi setup process
		Fragment step1_1Fragment = new WifiSetupStep1_1Fragment();
		
		// Display the new fragment in the layout
		showFragment(step1_1Fragment, true);
	}
	
	
	public void showStep1_2Layout() {
		ALog.d("Activitie", "showStep1_2Layout called"); 

		// Configure and display the step 1.2 fragment for the wifi setup process
		Fragment step1_2Fragment = new WifiSetupStep1_2Fragment();
		
		// Display the new fragment in the layout
		showFragment(step1_2Fragment, true);
	}
	
	
	public void showStep1_3ALayout() {
		ALog.d("Activitie", "showStep1_3Layout called"); 

		// Configure and display the step 1.3 fragment for the wifi setup process
		Fragment step1_3Fragment = new WifiSetupStep1_3_Standard_Fragment();
		
		// Display the new fragment in the layout
		showFragment(step1_3Fragment, true);
	}
	
	
	public void showStep1_3b_1Layout() {
		ALog.d("Activitie", "showStep1_3b_1Layout called"); 

		// Configure and display the step 1.3b.1 fragment for the wifi setup process
		Fragment step1_3b_1Fragment = new WifiSetupStep1_3_WPS_1_Fragment();
		
		// Display the new fragment in the layout
		showFragment(step1_3b_1Fragment, true);
	}
	
	
	public void showStep2_1WPSLayout() {
		ALog.d("Activitie", "showStep2_1WPSLayout called"); 

		// Configure and display the step 2.1 fragment for the wifi setup process
		Fragment step2_1WPSFragment = new WifiSetupStep2_1_WPS_Fragment();
		
		// Display the new fragment in the layout
		showFragment(step2_1WPSFragment, true);
		Analytics.instance().postUserActionEvent("setup", "setupviawps", null);
	}

	
	public void showStartWifiSetupLayout() {
		ALog.d("Activitie", "showStartWifiSetupLayout called"); 

		// Configure and display the start setup fragment for the wifi setup process
		Fragment startSetupFragment = new WifiSetupStartFragment();
		
		// Display the new fragment in the layout
		showFragment(startSetupFragment, true);
	}
	
	public void showStart2WifiSetupLayout() {
		ALog.d("Activitie", "showStart2WifiSetupLayout called"); 

		// Configure and display the start2 setup fragment for the wifi setup process
		Fragment start2SetupFragment = new WifiSetupStart2Fragment();
		
		// Display the new fragment in the layout
		showFragment(start2SetupFragment, true);
	}
	
	
	public void showStartFailedToFindAPLayout() {
		ALog.d("Activitie", "showStartFailedToFindAPLayout called"); 

		// Configure and display the failed to find access point fragment for the wifi setup process
		Fragment failedAPSetupFragment = new WifiSetupFailedToFindAPFragment();
		
		// Display the new fragment in the layout
		showFragment(failedAPSetupFragment, true);
		Analytics.instance().postSystemActionEvent("setup", "error", "showStartFailedToFindAPLayout");
	}
	

	public void showSetupWebViewLayout() {
		ALog.d("Activitie", "showSetupWebViewLayout called"); 

		// Configure and display the web view fragment for the wifi setup process
		Fragment webViewFragment = new WifiSetupWebViewFragment();
		
		// Display the new fragment in the layout
		showFragment(webViewFragment, true);
	}


	public void showSetupCompletedLayout() {
		ALog.d("Activitie", "showSetupCompletedLayout called"); 

		// Configure and display the completed step 1 fragment for the wifi setup process
		Fragment completedFragment = new WifiSetupCompletedStep1Fragment();
		
		// Display the new fragment in the layout
		showFragment(completedFragment, true);
		Analytics.instance().postUserActionEvent("setup", "setupviawifi", null);
	}
	
	public void showSetupCompleted2Layout() {
		ALog.d("Activitie", "showSetupCompleted2Layout called"); 

		// Configure and display completed 2 fragment for the wifi setup process
		Fragment completed2Fragment = new WifiSetupCompletedStep2Fragment();
		
		// Display the new fragment in the layout
		showFragment(completed2Fragment, true);
	}


	public void showCompletedSpeakerNotConnectedLayout() {
		ALog.d("Activitie", "showCompletedSpeakerNotConnectedLayout called"); 

		// Configure and display the speaker not connected fragment for the wifi setup process
		Fragment completedFragment = new WifiSetupCompletedSpeakerNotConnectedFragment();
		
		// Display the new fragment in the layout
		showFragment(completedFragment, true);
	}
	
	public void showCompletedLEDLightCheckLayout() {
		ALog.d("Activitie", "showCompletedLEDLightCheckLayout called"); 

		// Configure and display the led light check fragment for the wifi setup process
		Fragment ledLightCheckFragment = new WifiSetupLEDLightCheckFragment();
		
		// Display the new fragment in the layout
		showFragment(ledLightCheckFragment, true);
	}
	
	
	public void showSetupDone() {
		ALog.d("Activitie", "showSetupDone called"); 

		// Configure and display the setup done (= completion confirmed) fragment for the wifi setup process
		Fragment doneFragment = new WifiSetupDoneFragment();
		
		// Display the new fragment in the layout
		showFragment(doneFragment, true);
	}
	
	
	
    /**
     * Pops the top back-stack entry and then removes the given fragment in a separate transaction.
     * Any exception, for example committing after state was saved, is swallowed, so a failure
     * leaves the screen unchanged without a log entry.
     */
    public synchronized void destroyFragment(Fragment fragment) {
    	FragmentManager fragMan = getSupportFragmentManager();
    	if (fragMan != null) {

    		try {
    			if(fragMan.getBackStackEntryCount()>0){
    				fragMan.popBackStack();
    			}
        		FragmentTransaction fragTrans = fragMan.beginTransaction();
        		if (fragTrans != null) {
        			fragTrans.remove(fragment).commit();
        		}
    		} catch (Exception e) {    			
    		}
    	}
    }
    
    
    /**
     * The count is read once because popBackStack is asynchronous. The entry count does not drop
     * during the loop, and each call queues the removal of one entry.
     */
    public synchronized void clearBackStack() {
    	FragmentManager fragMan = getSupportFragmentManager();
    	if (fragMan != null) {
    		int count = fragMan.getBackStackEntryCount();
    		for (int i=0; i<count; i++) {
    			fragMan.popBackStack();
    		}
    	}
    }

    
    /**
     * Returns the back-stack entry id from commit when the transaction is added to the back stack,
     * otherwise a negative value. Returns -1 if commit threw, in which case the new fragment is
     * not shown.
     */
    private synchronized int showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        fragTrans.replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
        	fragTrans.addToBackStack(null);
            ALog.d("Activitie", "Added fragment to back stack: " + fragment.getClass());

        }

        // Commit the transaction
        int n = -1;
        try {
            n = fragTrans.commit();
            ALog.d("Activitie", "Added new fragment: " + fragment.getClass());
        } catch (Exception e) {
            ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
        }

        return n;
    }
    
    
    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes activities
     * above it instead of creating a second instance. finish() then removes this activity even if
     * it was not above MainActivity.
     */
    public void finishAndStartMainActivity() {
		// Clear the setupRunning flag
	    MainActivity.setWifiSetupRunning=false;
			    
	    // Clear back stack of WIFI setup fragments and go direct to main activity when wifi setup process ends
		Intent i = new Intent(this, MainActivity.class);
		
	    // Clear top of wifi setup activity if running
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
	    // Start the main activity
		startActivity(i);
		finish();
	}
	
	
	/**
	 * On the intro screen, Back exits setup. On the completion, done and LED check screens, Back
	 * is ignored. Everywhere else, the default handling pops one setup step.
	 */
	@Override
	public synchronized void onBackPressed() {		
		// If we are on intro page - and if we push back we do not display the warning dialogue
		// and we cancel the setup process and go back to the main activity
		FragmentManager fragMan = getSupportFragmentManager();
		if (fragMan != null) {
			
			Fragment currentFragment = fragMan.findFragmentById(FRAGMENT_CONTAINER_ID);

			if (currentFragment != null && currentFragment instanceof WifiSetupIntroFragment) {
				finishAndStartMainActivity();
			}
			else if (currentFragment != null && currentFragment instanceof WifiSetupCompletedStep1Fragment
				 || 
					  currentFragment instanceof WifiSetupCompletedStep2Fragment
				 ||
					  currentFragment instanceof WifiSetupDoneFragment 
				 ||
					  currentFragment instanceof WifiSetupLEDLightCheckFragment) {
				// Do nothing - do not allow someone to push back from the done state screen (either back to web view page or anywhere else) 
			}
			else {
				super.onBackPressed();
			}
		}
	}
	

	
	/**
	 * MATCH_DEFAULT_ONLY matches only activities that startActivity could launch for this implicit
	 * intent. Checking first avoids an ActivityNotFoundException on devices without such a screen.
	 */
	public static boolean activityExists(Context context, Intent i) {
	     return context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	// Opens the Android advanced wifi (IP) settings if such a screen exists
	public static void showAdvancedWifiIfAvailable(Context c) {
	    // The advanced Wi-Fi screen is not present on every device. If nothing resolves, the
	    // button does nothing.
	    Intent i = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
        if (WifiSetupActivity.activityExists(c, i)) {
        	c.startActivity(i);
        }
	}
		
	
	/**
	 * Checks conditions in a fixed order and shows a dialog for the first one that fails, so at
	 * most one dialog is shown per call. Returns true only when every check passes. Wi-Fi being
	 * off is checked first because the later connection checks depend on it.
	 */
	public boolean validateWiFiSetupPreconditions() {
		
		boolean setupOK = false;
		
		if (!CustomWifiManager.getInstance(this).isWifiOn()) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.wifi_disabled_title)
	        		.setMessage(R.string.wifi_disabled_description)

	               .setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	                   }
	               })

	               .setCancelable(true);
	        
	        // Show the warning dialogue to user
	        builder.show();
		}
		else if (CustomWifiManager.getInstance(this).isPoorNetworkAvoidanceEnabled()) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The listener below needs a Context. Inside the anonymous class, this refers to the
			// listener, so the activity is captured here.
			final WifiSetupActivity activity = this; 
	        builder.setTitle(R.string.auto_network_switch_title)
	        		.setMessage(R.string.auto_network_switch)

	               .setPositiveButton(R.string.open_advanced_wifi_settings, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	    showAdvancedWifiIfAvailable(activity);
	                   }
	               })

	               .setCancelable(true);
	        
	        // Show the warning dialogue to user
	        builder.show();
		}
		else if (!CustomWifiManager.getInstance(this).isWifiConnectedToANetwork()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.wifi_not_connected_title)
	        		.setMessage(R.string.wifi_not_connected_description)

	               .setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	                   }
	               })

	               .setCancelable(true);
	        
	        // Show the warning dialogue to user
	        builder.show();
		}
		else if (CustomWifiManager.getInstance(this).isConnectedTo5GhzNetwork()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.connected_to_5ghz_title)
	        		.setMessage(R.string.connected_to_5ghz_network_description)

	               .setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	                   }
	               })

	               .setCancelable(true);
	        
	        // Show the warning dialogue to user
	        builder.show();
		}
		else if (CustomWifiManager.getInstance(this).isConnectedToPhilipsInstallNetwork()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.connected_to_philips_install_title)
	        		.setMessage(R.string.connected_to_philips_install_description)

	               .setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	     startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	                   }
	               })

	               .setCancelable(true);
	        
	        // Show the warning dialogue to user
	        builder.show();
		}
		else {
			// conditions for continuing with wifi setup are OK
			setupOK=true;
		}
		
		return setupOK;
	}
	
	/********************************************************************
	 * The receiver to handle messages sent by the AirController        *
	 ********************************************************************/
	public class AirControllerReceiver extends BroadcastReceiver {
		/**
		 * Only the Wi-Fi connected and not-connected controller actions are acted on. Every other
		 * action from the filter is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignore all the other intents
			if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
				if (mWIFIConnected) {
					Analytics.instance().postSystemActionEvent("setup", "wifidisconnected", null);
					mWIFIConnected = false;
				}
			} else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
				if (!mWIFIConnected) {
					Analytics.instance().postSystemActionEvent("setup", "wificonnected", null);
					mWIFIConnected = true;
				}
			}
		}

	}
	

}
