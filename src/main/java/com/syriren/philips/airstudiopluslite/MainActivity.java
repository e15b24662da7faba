/*
 * Hosts the app's single main screen and acts as its navigation and state hub. Content fragments
 * are swapped in one container, and navigation always starts from a home fragment kept as the
 * back-stack root. The activity holds the selected AirDMR and AirDMS under separate locks, and
 * other code reaches it through the static instance(). Hardware volume keys push levels onto a
 * shared stack that a worker thread, started in onResume and stopped in onPause, sends to the
 * renderer at most every 200 ms. A VolumeTimer re-enables device volume reporting afterwards, and
 * back presses go to the browse fragment first, then the back stack, then a two-press exit.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirDMS;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstack.DMRSource;
import com.syriren.philips.airstack.WebViewSource;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AirFragmentActivity {

	private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container;
	
	/**
	 * Static handle to the running activity, assigned in onCreate and read by instance(),
	 * setCurrentDMR and the shutdown thread.
	 */
	private static MainActivity _instance = null;
	
	public static final String PHILIPS_REVERSE_DOMAIN = "com.syriren.philips.airstudio";
	
	/**
	 * Preference key under which setCurrentDMR stores the UUID of the selected renderer, in a
	 * private preferences file named after the reverse domain.
	 */
	public static final String LAST_USED_DMR = PHILIPS_REVERSE_DOMAIN + ".lastUsedDMR";
	
	public static final String FEEDBACK_EMAILADDRESS = "feedback@company.example";
	
	/**
	 * Actions broadcast by onKeyDown for each volume key press, and by VolumeTimer once device
	 * volume reporting resumes.
	 */
	public static final String ACTIVITY_VOLUME_UP = "HARDWARE_VOLUME_KEYUP";
	
	public static final String ACTIVITY_VOLUME_DOWN = "HARDWARE_VOLUME_KEYDOWN";
	
	public static final String ACTIVITY_VOLUME_SET = "VOLUME_SET";

	/**
	 * Broadcast by broadcastWebViewLoadingStart and broadcastWebViewLoadingStop so other
	 * components can follow web view page loads.
	 */
	public static final String ACTION_WEBVIEW_LOADINGSTART = "com.syriren.philips.airstudioplus.actionwebviewloadingstart";
	
	public static final String ACTION_WEBVIEW_LOADINGSTOP = "com.syriren.philips.airstudioplus.actionwebviewloadingstop";

	/**
	 * Sent by the back stack listener after every back stack change.
	 */
	public static final String ACTION_BACKSTACK_CHANGED = "com.syriren.philips.airstudioplus.actionbackstackchanged";
	
	/**
	 * Created lazily by setCurrentDMR the first time a renderer is selected.
	 */
	public static SharedPreferences gPreferences = null;
	
	/**
	 * Read by onNewIntent: while true, any new intent delivered here brings WifiSetupActivity back
	 * to the front instead.
	 */
	public static boolean setWifiSetupRunning = false;
	
	/**
	 * Guards currentDMR and currentDMRNetwork, which the volume worker and the shutdown thread
	 * read off the UI thread.
	 */
	private Object currentDMRLock = new Object();
	
	/**
	 * Guards currentDMS in its getter and setter.
	 */
	private Object currentDMSLock = new Object();
	
	private AirDMR currentDMR;
	
	/**
	 * SSID that was connected when the current renderer was chosen; the two connectedTo... methods
	 * compare it with the live SSID.
	 */
	private String currentDMRNetwork;
	
	private AirDMS currentDMS;
	
	/**
	 * Registered in onResume and unregistered in onPause, so it only receives controller
	 * broadcasts while the activity is in the foreground.
	 */
	private AirControllerReceiver mCtrlReceiver;
	
	// volume handling
	
	// Volume command stack
	private static Stack<Integer> mVolumeCommands = new Stack<Integer>();
	/**
	 * Volume worker, recreated in every onResume. Its Thread object is also the monitor that
	 * addToVolumeQueue, addToVolumeQueueUp and addToVolumeQueueDown notify.
	 */
	private static Thread mVolumeThread = null;
	/**
	 * Loop flag of the volume worker; onPause clears it so the loop ends after the interrupt.
	 */
	private boolean mVolumeThreadRunning = false;
	/**
	 * Static and created only once, in the first onResume; each volume send restarts its 10 second
	 * countdown.
	 */
	private static VolumeTimer mVolumeTimer = null;
	
	/**
	 * Toast from the first back press in exitApp, kept so the second press can cancel it.
	 */
	private Toast mToast = null;
	
	/**
	 * The one dialog handle shared by the offline and Wi-Fi dialogs; each of them dismisses the
	 * previous dialog before storing its own.
	 */
	private AlertDialog mDialog = null;

	/**
	 * Reset to false on each renderer change, so getLastVolumeRequest asks the device for its
	 * volume once before relying on cached values.
	 */
	private boolean mVolumeInitialised = false;

	/**
	 * Last requested or reported volume in percent; -1 means unknown, and the volume paths then
	 * skip queuing.
	 */
	public int volumePercent = -1;
	
	// DMR fragments
	private BrowseFragment mBrowseLocalFragment = null;
	/**
	 * Cached browse fragments; clearBackStack and onBackPressed set them back to null.
	 */
	private BrowseFragment mBrowseNetworkFragment = null;
	
	/**
	 * Created and registered only once, in addFragmentBackStackListener.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener; 
	
	/**
	 * Last known Wi-Fi state, so AirControllerReceiver posts an analytics event only when the
	 * state changes, not on repeated broadcasts.
	 */
	private boolean mWIFIConnected = true;

	// helper to determine whether we are running on an Android tablet
	private boolean tabletMode = false;
	
	/**
	 * Set by the first back press at the root. Cleared on resume and on every showFragment, so the
	 * second press exits only if nothing changed in between.
	 */
	private boolean exitOnNextBack = false;
	
	/**
	 * Returns the activity stored by onCreate; the shutdown thread and setCurrentDMR reach the
	 * live activity through this call.
	 */
	public static MainActivity instance() {
		if (_instance == null) {
			_instance = new MainActivity();
		}
		return _instance;
	}
	
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before super.onCreate and setContentView; shutdown
    	// later uses the indeterminate progress indicator.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	requestWindowFeature(Window.FEATURE_PROGRESS);
    	super.onCreate(savedInstanceState);
    	
        // Published only after super.onCreate, so static callers see an initialised activity.
        _instance = this;
        
	    try{
	    	// A missing or unreadable is_tablet resource leaves tabletMode false.
	    	tabletMode =  getResources().getBoolean(R.bool.is_tablet);
	    }
	    catch (Exception e) {
			
		}
	  					
        setContentView(R.layout.activity_main);
       		
        // set the home button functionality
        ActionBar bar = getSupportActionBar();
		// The home button is enabled here; onCreateOptionsMenu later adjusts it to the back stack
		// depth.
		if (bar != null){
			bar.show();
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}

        // The listener is registered before the first fragment transaction below, so later stack
        // changes refresh the menu and title.
        addFragmentBackStackListener();
        
        // Specific for our airstudio appliactions        
        AirController.instance().start(this.getApplication(),false,false,false);
        ALog.d("Debug","Starting Discovery stack");
        
        // Home is shown without a back stack entry, which makes it the root; back at home then
        // reaches exitApp.
        showHomeLayout(false);
        
        showNoConnectionDialogIfNeeded();
               
        //Disable the caching of previous visited URL by the web view.
        WebView webview = new WebView(this);
        // A WebView made only to call clearCache(true); that cache is shared by the app, so pages
        // start uncached in every web view.
        webview.clearCache(true);
        
        Analytics.instance().initSession(this);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	ALog.d("Activitie", ":::OnNewIntent on MainActivity");
    	// Only reacts while the Wi-Fi setup flow is flagged as running; otherwise the new intent
    	// is ignored.
    	if (setWifiSetupRunning) {
    		Intent EWSIntent = new Intent(getApplicationContext(), WifiSetupActivity.class);
        	// CLEAR_TOP with SINGLE_TOP reuses a running WifiSetupActivity instead of stacking a
        	// second one.
        	EWSIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); //Activity already running
        	startActivity(EWSIntent);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //noinspection ConstantConditions
        getSupportMenuInflater().inflate(R.menu.main, menu);
      
        // Up navigation is offered only when the back stack has entries; at the home root the home
        // button is turned off.
        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null) {
	        if (fragMan.getBackStackEntryCount() == 0) {
		          ActionBar ab = getSupportActionBar();
		          if (ab != null) {
		              ab.setHomeButtonEnabled(false);
		              ab.setDisplayHomeAsUpEnabled(false);
		          }
	        } else {
	              ActionBar ab = getSupportActionBar();
	              if (ab != null) {
	                  ab.setHomeButtonEnabled(true);
	                  ab.setDisplayHomeAsUpEnabled(true);
	              }
	        }
        }
	  	
	  	// Home and player are different fragment types, so at most one of these two checks adds
	  	// the help menu.
	  	if (homeFragmentOnTop()) {
	  		getSupportMenuInflater().inflate(R.menu.help, menu);
	  	}
	  	
	  	if (dmrPlayerFragmentOnTop()) {
	  		getSupportMenuInflater().inflate(R.menu.help, menu);
	  	}
	  	
        return true;
    }
    
    //Action bar selection option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // The home button drops the whole back stack, returning to the home root in one step.
        case android.R.id.home:
            clearBackStack();
            return true;
        case R.id.settings_help:
        	Analytics.instance().postUserActionEvent("help", null, null);
        	Intent objIntent = new Intent(getApplicationContext(), AirHelpActivity.class);
        	
        	// The help page depends on the fragment on top; for any other fragment no extra is
        	// set.
        	if (dmrPlayerFragmentOnTop()) {
        		objIntent.putExtra(AirHelpActivity.WHICH_HELP, AirHelpActivity.PLAYER_HELP);
        	} else if (homeFragmentOnTop()) {
        		showHomeLayout(false);
        		objIntent.putExtra(AirHelpActivity.WHICH_HELP, AirHelpActivity.HOME_HELP);
        	}
        	
        	startActivity(objIntent);
        	return true;
        case R.id.action_wifisetup:
        	Analytics.instance().postUserActionEvent("setup", null, null);
        	Intent wsetupintent = new Intent(getApplicationContext(), WifiSetupActivity.class);
        	// Reuses an existing setup activity instead of starting another one.
        	wsetupintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); //Activity already running
        	startActivity(wsetupintent);
        	break;
        case R.id.action_support:
        	Analytics.instance().postUserActionEvent("support", null, null);
        	Intent intentWeb = new Intent(android.content.Intent.ACTION_VIEW);  
	    	intentWeb.setData(Uri.parse("http://www.supportforum.example"));  
	    	startActivity(intentWeb);
        	break;
        case R.id.action_about:
        	Analytics.instance().postUserActionEvent("about", null, null);
        	startActivity(new Intent(getApplicationContext(), AboutPhilipsActivity.class));
        	break;
        case R.id.action_exit:
        	ALog.d("Activitie", "Exit action");
        	Analytics.instance().postUserActionEvent("exit", null, null);
        	// Passing true skips the two-press confirmation and shuts down at once.
        	exitApp(true);
        	break;
        case R.id.now_playing:
        	if (this.getCurrentDMR() != null) {
        		showDMRPlayerLayout();
        	}
        	break;
        // Unknown items go to the superclass; each handled item returns true, either directly or
        // after its break.
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public boolean isTablet() {
    	return this.tabletMode;
    }
    
	@Override
	public void onStart() {
		super.onStart();
	}	

	@Override
	public void onPause() {
		super.onPause();
		
		// The worker is interrupted out of its wait or sleep, and the join waits at most 500 ms, so
		// pausing cannot hang on the worker. An interrupt of this thread is only logged.
		mVolumeThreadRunning = false; // this terminates the thread started in OnResume()
		
		// Cancels any pending 10 second restore of device volume reporting while the activity is
		// hidden.
		if (mVolumeTimer!=null){
			mVolumeTimer.stop();
		}
		
		try {
			if (mVolumeThread!=null) {
				mVolumeThread.interrupt();
				mVolumeThread.join(500);
			}
		} catch (InterruptedException e) {
			ALog.d("Activitie", "MainActivity::onPause(): Thread didn't terminate in time.");
		}
		
		// Polling runs only while visible; onResume restarts it if the device has a status URL.
		if (currentDMR != null) {
			currentDMR.stopAsyncWebSourcesPolling();
		}
		
	      Analytics.instance().pauseSession();

		// onResume makes the opposite goBackgroundService call, so the two calls alternate with
		// visibility.
		AirController.instance().goForegroundService();
		
		// Pairs with registerReceiver in onResume.
		if (mCtrlReceiver != null) unregisterReceiver(mCtrlReceiver);
	}

	@Override
	public void onResume() {
		// Returning to the activity cancels a pending two-press exit.
		exitOnNextBack = false;
		
		super.onResume();

		AirController.instance().goBackgroundService();
		
		// Kept across pause and resume because the field is static.
		if (mVolumeTimer == null) mVolumeTimer = new VolumeTimer();
		
		// A fresh worker is built here because onPause ends the previous one, and a Java thread
		// cannot be restarted.
		mVolumeThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The worker sets its own running flag, so onPause must clear it after start for
				// the loop to end.
				mVolumeThreadRunning = true;
				while(mVolumeThreadRunning) {
					try {
						// The worker waits on its own Thread object, and the addToVolumeQueue
						// methods notify that same monitor to wake it. The queue is checked under
						// that monitor, so a push and notify cannot slip in before the wait.
						synchronized (mVolumeThread) {
							if (mVolumeCommands.empty() == true) {
								mVolumeThread.wait();
							}
						}
						// -1 means nothing was taken from the queue in this round.
						Integer volume = -1;
						synchronized (mVolumeCommands) {
							if (mVolumeCommands.empty() != true) {
								// Only the newest level is sent, and older ones are dropped. For
								// example, if 40, 45 and 50 are pushed during one 200 ms sleep,
								// only 50 reaches the device.
								volume = mVolumeCommands.pop();
								
								mVolumeCommands.clear();
							}
							
						}
						// While set, the player fragment ignores volume reported by the device, so
						// its slider does not jump back before the device catches up. The timer
						// clears the flag 10 s after the last send.
						if (volume != -1 && getCurrentDMR() != null) {
							DMRPlayerFragment.bIgnoreVolumeChangesFromDMR = true;
							
							// Cancel any existing timer (there shouldn't be any, but jic)
							mVolumeTimer.start();
							
							getCurrentDMR().setVolume(volume);
						}
						// Limits sends to about five per second. An interrupt from onPause ends
						// the wait or sleep early, and the loop then rechecks the cleared flag.
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		mVolumeThread.start();
		
		// Checked on every resume, since Wi-Fi may have been switched off while the activity was
		// hidden.
		showWifiDisabledDialogIfNeeded();
		
		if (currentDMR != null && currentDMR.hasDeviceStatusURL()) {
			currentDMR.startAsyncWebSourcesPolling();
		}
		
		Analytics.instance().resumeSession();
		
		// Seeds the receiver's state, so only later changes are reported as events.
		mWIFIConnected = CustomWifiManager.getInstance(this).isWifiConnectedToANetwork();
		
		// The filter covers all controller actions, but the receiver only reacts to the two Wi-Fi
		// ones.
		IntentFilter controllerActions = AirController.instance().getAllActionsFilter();
		
        mCtrlReceiver = new AirControllerReceiver();
        
        registerReceiver(mCtrlReceiver, controllerActions);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ALog.d("Activitie", "MainActivity::onDestroy()");
		super.onDestroy();
		
		AirController.instance().goForegroundService();
	}
	
	public AirDMR getCurrentDMR() {
		synchronized (currentDMRLock) {
			return currentDMR;
		}
	}
	
	public String getCurrentDMRNetwork() {
		synchronized (currentDMRLock) {
			return currentDMRNetwork;
		}
	}
	
	/**
	 * Stores the renderer and, if it is not null, saves its UUID, records the current SSID and
	 * reads its volume. An exception in those steps is swallowed, but the renderer stays set.
	 * VIEW_DMR_CHANGED is broadcast outside the lock on every call, including null.
	 */
	public void setCurrentDMR(AirDMR current) {
		synchronized (currentDMRLock) {
			currentDMR = current;
			if (currentDMR != null) {
		        ALog.d("Activitie", "Current DMR: " + currentDMR.getName());
		        try {
		        	if (gPreferences == null) {
		        		gPreferences = getApplicationContext().getSharedPreferences(MainActivity.PHILIPS_REVERSE_DOMAIN, Context.MODE_PRIVATE);
		        	}
		        	if (gPreferences != null) {
		        		gPreferences.edit().putString(MainActivity.LAST_USED_DMR,current.getUUID()).commit();
		        	}
		        	
		        	currentDMRNetwork = CustomWifiManager.getInstance(MainActivity.instance()).getSsidOfConnectedNetwork();
		        	
		        	// Seeds the cached volume from the device and forces getLastVolumeRequest to
		        	// ask the device again once.
		        	volumePercent = currentDMR.getVolume();
		        	mVolumeInitialised = false;
		        }
		        catch (Exception e) {
		        }
			}
			else {
				// Clearing the renderer also clears its network, so both connectedTo... checks
				// return false.
				currentDMRNetwork = null;
				ALog.d("Activitie", "Current DMR to null");
			}
		}
		AirIntents.broadcastAction("VIEW_DMR_CHANGED", null);
	}
	
	public AirDMS getCurrentDMS() {
		synchronized (currentDMSLock) {
			return currentDMS;
		}
	}
	
	/**
	 * Unlike setCurrentDMR, this neither persists the server nor broadcasts a change.
	 */
	public void setCurrentDMS(AirDMS current) {
		synchronized (currentDMSLock) {
			currentDMS = current;
		        ALog.d("Activitie", "Current DMS: " + currentDMS.getName());
		}
	}
	
	public Set<AirDMR> getOnlineDMRs() {
		return AirController.instance().getOnlineDMRs();
	}
	
	public Set<AirDMS> getOnlineDMSs() {
		return AirController.instance().getOnlineDMSs();
	}
	
	/**
	 * Pops everything, then replaces the container with a new home fragment. With false the home
	 * becomes the root, and back from it goes to exitApp.
	 */
	public void showHomeLayout(boolean addToBackStack) {
		ALog.d("Activitie", "Show home layout called");
		
		clearBackStack();
		
		showFragment(ContentFragment.newInstance(ContentFragment.TYPE_HOME), addToBackStack);
	}

	public void showDMRWebViewLayout(WebViewSource source) {
		
		// The web view is always pushed onto a fresh home root, so one back press returns home.
		showHomeLayout(false);
		
		ALog.d("Activitie", "Show DMRWebView layout called");
		
		showFragment(ContentFragment.newWebViewInstance(ContentFragment.TYPE_DMRWEBVIEW, source), true);
	}
	
	public void showEqualizerWebViewLayout(WebViewSource source) {
		// Passing the source compares URLs, so a different web page on top still lets the
		// equalizer be pushed over it.
		if (dmrWebViewFragmentOnTop(source)) {
			return;
		}
		
		ALog.d("Activitie", "Show showEqualizerWebViewLayout layout called");
		
		showFragment(ContentFragment.newWebViewInstance(ContentFragment.TYPE_EQUALIZER, source), true);
	}
	
	/**
	 * Refreshes the renderer's sources synchronously, for up to 1500 ms, while holding
	 * currentDMRLock. Other getCurrentDMR callers wait during that time. A web-view source with a
	 * now-playing URL is then opened.
	 */
	public void showNowPlayingLayout() {
		DMRSource playingSource = null;
		String nowPlayingURL = null;
		int updateTimeout = 1500;
		synchronized(currentDMRLock) {
			if (currentDMR == null || !currentDMR.isOnline()) {
				return;
			}
			else {
				// Handle DMR polling here
				long start = System.currentTimeMillis();
				
				// The elapsed time is logged as seconds and milliseconds; for example, 1234 ms is
				// logged as "(1,234sec)".
				boolean success = currentDMR.updateWebSourcesSynchronous(null, updateTimeout);
	        	if (success) {
	        		ALog.d("Activitie", "Successfully loaded JSON before opening Now Playing ("+
	        				(int)((System.currentTimeMillis() - start)/1000)+","+
	        				(int)((System.currentTimeMillis() - start)%1000) +"sec)");
					
					// A copy is taken so the source can be used after the lock is released.
					playingSource = currentDMR.getPlayingSourceAsCopy();
					nowPlayingURL = currentDMR.getNowPlayingURL();
	        	}
			}
		}
		
		// protect the showDMRWebViewLayout method from being called with null params
		if (playingSource != null && playingSource instanceof WebViewSource && nowPlayingURL != null) {
			try {
				// A malformed URL throws here and is swallowed, so nothing is shown.
				URL targetURL= new URL(nowPlayingURL);
				
				WebViewSource source = new WebViewSource(
						playingSource.getID(), 
						playingSource.getName(), 
						null,
						targetURL,
						false,
						false,
					    false);
				
				showDMRWebViewLayout(source);
			}
			catch (Exception e) {
				
			}
		}
	}
	
	public void showDMRPlayerLayout() {
	}
	
	public void showDMRQueueLayout() {
		ALog.d("Activitie", "Show DMRQueue layout called");
	}
	
	public void showBrowseLocalLayout() {
		// Showing the same browse type again does nothing.
		if (browseLocalFragmentOnTop()) {
			return;
		}
		
		ALog.d("Activitie", "Show BrowseLocal layout called");
		
		// When a cached fragment exists, the code pops back once from the player or twice from the
		// equalizer to reach it, instead of rebuilding the stack.
		if (mBrowseLocalFragment != null) {
			if (dmrPlayerFragmentOnTop() ) {
				onBackPressed();
				return;
			}
			else if (equalizerFragmentOnTop()) {
				onBackPressed();
				onBackPressed();
				return;
			}
		}
		
		// showHomeLayout clears the back stack, and clearBackStack nulls mBrowseLocalFragment, so
		// the check below always creates a new fragment.
		showHomeLayout(false);
		
		if (mBrowseLocalFragment == null) {
			mBrowseLocalFragment = BrowseFragment.newInstance(BrowseFragment.TYPE_LOCAL);
		}
		
		showFragment(mBrowseLocalFragment, true);
	}
	
	public void showBrowseNetworkLayout() {
		// Same flow as showBrowseLocalLayout, for the network browse fragment.
		if (browseNetworkFragmentOnTop()) {
			return;
		}

		ALog.d("Activitie", "Show BrowseNetwork layout called");
		
		if (mBrowseNetworkFragment != null) {
			if (dmrPlayerFragmentOnTop() ) {
				onBackPressed();
				return;
			}
			else if (equalizerFragmentOnTop()) {
				onBackPressed();
				onBackPressed();
				return;
			}
		}
		
		// As with the local variant, this clears mBrowseNetworkFragment, so a new instance is
		// created below.
		showHomeLayout(false);
		
		if (mBrowseNetworkFragment == null) {
			mBrowseNetworkFragment = BrowseFragment.newInstance(BrowseFragment.TYPE_NETWORK);
		}
		
		showFragment(mBrowseNetworkFragment, true);
	}
	
	/**
	 * Replaces the container's content, optionally as a new back-stack entry. Returns the commit
	 * id, or -1 if there is no manager or transaction, or if commit throws, for example after the
	 * activity state was saved.
	 */
	private synchronized int showFragment(Fragment fragment, boolean addToBackStack) {
		int response = -1;
		
        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null) {
	        FragmentTransaction fragTrans = fragMan.beginTransaction();
	        if (fragTrans != null) {
				fragTrans.replace(FRAGMENT_CONTAINER_ID, fragment);
				if (addToBackStack) {
					fragTrans.addToBackStack(null);
					ALog.d("Activitie", "Added fragment to back stack: " + fragment.getClass());
				}
				
				try {
					response = fragTrans.commit();
					ALog.d("Activitie", "Added new fragment: " + fragment.getClass());
				}
				catch (Exception e) {
		            ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
				}
				
				// Any screen change cancels a pending two-press exit.
				exitOnNextBack = false;
	        }
        }
        
        return(response);
	}
	
	/**
	 * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry; the pop is
	 * asynchronous, so the fragments change later. The browse caches are dropped, and a sources
	 * update is broadcast for the current renderer.
	 */
	public synchronized void clearBackStack() {
		
      FragmentManager fragMan = getSupportFragmentManager();
      if (fragMan != null) {
  			try {
  	            // Throws IllegalStateException after the activity state is saved; it is ignored,
  	            // so the stack is left as it was.
  	            fragMan.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  			}
			catch (IllegalStateException e) {
				// Ignore
			}
			
			mBrowseLocalFragment = null;
			mBrowseNetworkFragment = null;
			
	        AirDMR dmr = getCurrentDMR();
	        if (dmr != null) {        	
	        	AirIntents.broadcastAction(AirIntents.createDeviceAction(dmr.getUUID(), "DMR_SOURCES_UPDATED"), dmr.getUUID());
	        }
      }
	}

	/**
	 * A null source matches any web view or equalizer on top; otherwise the source's URL string
	 * must equal the shown URL. For example, two different equalizer pages return false.
	 */
	public synchronized boolean dmrWebViewFragmentOnTop(WebViewSource source) {
      FragmentManager fragMan = getSupportFragmentManager();
      if (fragMan == null) {
    	  return false;
      }
      
      Fragment currentFragment = fragMan.findFragmentById(R.id.fragment_container);
      
      if (currentFragment == null) {
    	  return false;
      }
      
      if (currentFragment instanceof DMRWebViewFragment) {
    	  
    	  String currentURL = ((DMRWebViewFragment) currentFragment).getWebViewURL();

    	  if (source == null) {
    		  return true;
    	  }
  
    	  return (source.getTargetURL().toString().equals(currentURL));    	  
      }
      else if (currentFragment instanceof ContentFragment) {
    	  if (((ContentFragment)currentFragment).getType() == ContentFragment.TYPE_DMRWEBVIEW ||
    			  ((ContentFragment)currentFragment).getType() == ContentFragment.TYPE_EQUALIZER) {
              String currentURL = ((ContentFragment)currentFragment).getWebViewURL();
              
        	  if (source == null) {
        		  return true;
        	  }
      
        	  return (source.getTargetURL().toString().equals(currentURL));
    	  }
      }

      return false;
	}

	/**
	 * Rebuilds the equalizer source from the renderer's sound settings URL and checks whether that
	 * URL is on top. Any web view showing the same URL therefore counts as the equalizer.
	 */
	public synchronized boolean equalizerFragmentOnTop() {
		AirDMR dmr = this.getCurrentDMR();
		if (dmr != null) {
			String soundSettingsURL = dmr.getSoundSettingsURL();
			
			if (soundSettingsURL != null) {
				URL targetURL = null;
				try {
					targetURL= new URL(soundSettingsURL);
				}
				catch (MalformedURLException e) {
					// The player opens no equalizer for a malformed URL, so none can be on top.
					return false;
				}
				
			    WebViewSource equalizer = new WebViewSource(dmr.getUUID(), 
					 getResources().getString(R.string.equalizer), 
					 null,
					 targetURL,
					 false,
					 false,
					 false);
				if (dmrWebViewFragmentOnTop(equalizer) == true) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True for a DMRPlayerFragment or a ContentFragment of player type.
	 */
	private synchronized boolean dmrPlayerFragmentOnTop() {
      FragmentManager fragMan = getSupportFragmentManager();
      if (fragMan != null) {
        Fragment currentFragment = fragMan.findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
			if (currentFragment instanceof DMRPlayerFragment) {
				return true;
			}
			else if (currentFragment instanceof ContentFragment) {
				if (((ContentFragment)currentFragment).getType() == ContentFragment.TYPE_DMRPLAYER) {
					return true;
				}
			}
        }
      }
      return false;
	}

	/**
	 * True only for a ContentFragment of home type, which is the root that showHomeLayout
	 * installs.
	 */
	public synchronized boolean homeFragmentOnTop() {
      FragmentManager fragMan = getSupportFragmentManager();
      if (fragMan != null) {
	        Fragment currentFragment = fragMan.findFragmentById(R.id.fragment_container);
	        if (currentFragment != null) {
				if (currentFragment instanceof ContentFragment) {
					if (((ContentFragment)currentFragment).getType() == ContentFragment.TYPE_HOME) {
						return true;
					}
				}
	        }
        }
		return false;
	}
	
	/**
	 * True only when the fragment on top is a BrowseFragment of local type.
	 */
	private synchronized boolean browseLocalFragmentOnTop() {
      FragmentManager fragMan = getSupportFragmentManager();
      if (fragMan != null) {
        Fragment currentFragment = fragMan.findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
        	if (currentFragment instanceof BrowseFragment) {
        		if (((BrowseFragment)currentFragment).getType() == BrowseFragment.TYPE_LOCAL) {
        			return true;
        		}
        		else {
        			return false;
        		}
        	}
        }
      }
      return false;
	}
	
	/**
	 * True only when the fragment on top is a BrowseFragment of network type.
	 */
	private synchronized boolean browseNetworkFragmentOnTop() {
      FragmentManager fragMan = getSupportFragmentManager();
      if (fragMan != null) {
        Fragment currentFragment = fragMan.findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
        	if (currentFragment instanceof BrowseFragment) {
        		if (((BrowseFragment)currentFragment).getType() == BrowseFragment.TYPE_NETWORK) {
        			return true;
        		}
        		else return false;
        	}
        }
      }
      return false;
	}
	
	/**
	 * Back is handled in order: a browse fragment first moves up its own levels; at its top, the
	 * cache is dropped and the app returns home. Otherwise one back-stack entry is popped, and
	 * with an empty stack exitApp handles the press.
	 */
	@Override
	public synchronized void onBackPressed() {

        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null) {
        	Fragment current = fragMan.findFragmentById(FRAGMENT_CONTAINER_ID);
        	
        	// check if current fragment is the Browse fragment - if so then check if we can go back one level up in there 
        	boolean backNavHandled = false;
        	// The instanceof check also rejects a null fragment.
        	if (current != null && current instanceof BrowseFragment) {
        		backNavHandled = ((BrowseFragment)current).handleBackNavigation();
        		if (!backNavHandled) {
        			if (((BrowseFragment)current).getType() == BrowseFragment.TYPE_LOCAL) {
        				mBrowseLocalFragment = null;
        				clearBackStack();
        				return;
        			}
        			else if (((BrowseFragment)current).getType() == BrowseFragment.TYPE_NETWORK) {
        				mBrowseNetworkFragment = null;
        				clearBackStack();
        				return;
        			}
        		}
        	} 
        	
            // Pops one entry only; the listener then updates the menu and title.
            if (!backNavHandled && fragMan.getBackStackEntryCount() > 0) {
            	fragMan.popBackStack();
            	backNavHandled = true;
            }
            if (!backNavHandled) {
            	exitApp(false);
            }
            
        }
	}
	
	/**
	 * Without force, the first press only shows a toast, and a second press before any resume or
	 * screen change acts. Whether the toast warns of exit or of backgrounding depends on
	 * AirController. The second press then either moves the task to the back or shuts down.
	 */
	public void exitApp(boolean forceExit) {
		if (forceExit) {
			shutdown(this);
		}
		else if (!exitOnNextBack) {
    		exitOnNextBack = true;
			if (AirController.instance().shouldGoForegroundService()) {
				mToast = Toast.makeText(this,
						R.string.toast_backgroundapp_doubleback, 
						Toast.LENGTH_SHORT); 
				mToast.show();
			}
			else {
				mToast = Toast.makeText(this,
						R.string.toast_exitapp_doubleback, 
						Toast.LENGTH_SHORT); 
				mToast.show();
			}
		}
		else {
			if (mToast != null) {
				mToast.cancel();
			}
			if (AirController.instance().shouldGoForegroundService()) {
				// The task goes to the background and the activity is not finished.
				this.moveTaskToBack(true);
			}
			else {
				shutdown(this);
			}
		}
	}
	
	/**
	 * Pops one entry only when a browse fragment is on top; otherwise nothing changes.
	 */
	public synchronized void removeBrowseFragments() {
        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null) {
	    	Fragment current = fragMan.findFragmentById(FRAGMENT_CONTAINER_ID);
	        if ((current instanceof BrowseFragment)) {
	        	fragMan.popBackStack();
	        }
        }
	}
	
	/**
	 * Adds the listener only if none exists yet. On each change it logs the top fragment,
	 * re-checks Wi-Fi and resets the title when home is on top, rebuilds the menu and broadcasts
	 * ACTION_BACKSTACK_CHANGED.
	 */
	private synchronized void addFragmentBackStackListener() {
		if (backStackListener == null) {
			backStackListener = new FragmentManager.OnBackStackChangedListener(){
				@Override
				@SuppressLint("NewApi")
				public void onBackStackChanged(){
					FragmentManager FragMan = getSupportFragmentManager();
					Fragment current = FragMan.findFragmentById(R.id.fragment_container);
					if (current != null) {
						if (current.getClass() == ContentFragment.class) {
				            ALog.d("BackStack", "Fragment back stack changed - currentFragment: ContentFragment " 
				            					+ ((ContentFragment) current).getType());
						}
						else {
							ALog.d("BackStack", "Fragment back stack changed - currentFragment: " 
									+ FragMan.findFragmentById(R.id.fragment_container).getClass());
						}
			            ALog.d("BackStack","Entries in backstack: " + FragMan.getBackStackEntryCount());
			            
			            if (current instanceof ContentFragment && (((ContentFragment)current).getType() == ContentFragment.TYPE_HOME)) {
			            		showNoConnectionDialogIfNeeded();
			            		MainActivity.this.setTitle(R.string.sources_screen_title);
					    }
			            
	            		// Makes onCreateOptionsMenu run again, so the up button and help menu
	            		// follow the new top fragment.
	            		invalidateOptionsMenu();
	            		
			            sendBroadcast(new Intent(ACTION_BACKSTACK_CHANGED));

					}
				}
			};
			FragmentManager fragMan = getSupportFragmentManager();
			fragMan.addOnBackStackChangedListener(backStackListener);
		}
	}
	
	// ----- changes to be able to send multiple volume commands while awaiting fire thread in a pause -----
	
	public void addToVolumeQueue(int percent) {
		// -1 is ignored as unknown. The level is pushed under the stack lock, and the worker is
		// then notified under its own monitor, the one it waits on.
		if (percent != -1) {
			synchronized(mVolumeCommands) {
				volumePercent  = percent;
				mVolumeCommands.push(percent);
				ALog.d("Activitie", "addToVolumeQueue pushed volume:"+percent);
			}
			synchronized (mVolumeThread) {
				mVolumeThread.notify();	
			}
		}
	}
	
	/**
	 * Starts from the newest known level and adds the rocker step; at 98 or above it goes straight
	 * to 100. Nothing is queued while the level is unknown.
	 */
	private void addToVolumeQueueUp() {
		volumePercent = getLastVolumeRequest();
		if (volumePercent != -1) {
			synchronized(mVolumeCommands) {
				// Values below 98 receive the full step.
				if (volumePercent < 98){
					volumePercent = volumePercent+DMRPlayerFragment.VOLUME_ROCKER_STEP;
				}
				else{
					volumePercent = 100;
				}
				mVolumeCommands.push(volumePercent);
			}
			synchronized (mVolumeThread) {
				mVolumeThread.notify();	
			}
		}
	}
	
	/**
	 * Subtracts the rocker step; a level at or below one step goes to 0, and at 0 it pushes 0
	 * again. Nothing is queued while the level is unknown.
	 */
	private void addToVolumeQueueDown() {
		volumePercent = getLastVolumeRequest();
		if (volumePercent != -1) { 
			synchronized(mVolumeCommands) {
				if (volumePercent > 0){
					if (volumePercent >DMRPlayerFragment.VOLUME_ROCKER_STEP){
						volumePercent = volumePercent-DMRPlayerFragment.VOLUME_ROCKER_STEP;
					}
					else{
						volumePercent = 0;
					}
				}
				mVolumeCommands.push(volumePercent);
			}
			synchronized (mVolumeThread) {
				mVolumeThread.notify();
			}
		}
	}
	
	/**
	 * The newest unsent level on the stack wins. Otherwise, after a renderer change, the device's
	 * own volume is used once. After that the cached volumePercent is returned, which the queue
	 * methods keep up to date.
	 */
	private int getLastVolumeRequest(){
		// first check the stack - most accurate
		synchronized(mVolumeCommands) {
			if (mVolumeCommands.empty() != true){
				return (mVolumeCommands.peek());
			}
		}
		// Reading the device happens only once per renderer; a device answer of -1 leaves the flag
		// false, so the next call tries again.
		if (mVolumeInitialised == false && currentDMR != null){
			int vol = currentDMR.getVolume();
			if (vol != -1){
				mVolumeInitialised = true;
				return vol; // get the volume from the device, if possible
			}
		}
		return volumePercent;
	}
	
	/**
	 * Volume keys set the renderer's volume and return true, so the phone's own volume stays
	 * unchanged. A UI broadcast follows each key press.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
	    {
	    	addToVolumeQueueDown();
	    	
		    Intent intent = new Intent();
		    intent.setAction(ACTIVITY_VOLUME_DOWN);
		    sendBroadcast(intent);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
	    {
	    	addToVolumeQueueUp();
	    	
		    Intent intent = new Intent();
		    intent.setAction(ACTIVITY_VOLUME_UP);
		    sendBroadcast(intent);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_BACK && dmrWebViewFragmentOnTop(null)) {
	    	// void - Not to eat the BACK event here, so that the WebView can handle it.
	    }
	    else {
	    	// All other keys get the default handling.
	    	result = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean result = true;
        // Volume key releases are consumed with no action, matching onKeyDown.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            
        	// With the equalizer on top, releasing any key other than volume runs onBackPressed.
        	if (equalizerFragmentOnTop()) {
        		onBackPressed();
        	} else if (dmrWebViewFragmentOnTop(null)) {
	            // void - Not to eat the BACK event here, so that the WebView can handle it.
            } else {
                result = super.onKeyUp(keyCode, event);
            }
        }
        
        return (result);
    }
    
    /**
     * One-shot 10 second countdown. When it fires it switches to the UI thread, clears
     * bIgnoreVolumeChangesFromDMR, refreshes volumePercent from the device and broadcasts
     * ACTIVITY_VOLUME_SET. It only does so if a renderer is set.
     */
    private class VolumeTimer  {
    	
    	private Timer mTimer = new Timer();
    	private TimerTask mVolumeTimerTask = null; 
    	public VolumeTimer() {
		}
    	
    	/**
    	 * A new task is built for each start, because a TimerTask cannot be scheduled again.
    	 */
    	private void init() {
    		// Create the timer task
    		mVolumeTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					// After time - go clear the flag
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AirDMR dmr = getCurrentDMR();
							if (dmr != null) {
								DMRPlayerFragment.bIgnoreVolumeChangesFromDMR = false;
								volumePercent = dmr.getVolume();
								
								// Report
								Intent intent = new Intent();
							    intent.setAction(ACTIVITY_VOLUME_SET);
							    sendBroadcast(intent);
							}
						}
						});
				}
			};
    	}
		/**
		 * A cancelled Timer cannot schedule again, so each start cancels the old one and creates a
		 * new Timer. Repeated sends therefore push the 10 s countdown forward.
		 */
		public void start() {
			stop();
			init();
			// Create the new timer
			mTimer = new Timer();
			// Reschedule
			mTimer.schedule(mVolumeTimerTask, 10000);
		}
		
		/**
		 * Nulling the timer makes a second stop a no-op.
		 */
		public void stop() {
			if (mTimer != null) {
				// Cancel old timer
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
		}
    }
    
	/**
	 * Shows a busy indicator and a toast, then runs the slow work on a new thread: analytics,
	 * controller shutdown and finishing the activity. Exceptions in either part are only logged.
	 */
	@SuppressWarnings("deprecation")
    public static void shutdown(final SherlockFragmentActivity activity) {
		ALog.d("Activitie", "shutdown:initiated...");
		
		// indicate to the user that we are shutting down now...
		try {
			// set a progress bar to show that we are busy
			activity.setSupportProgressBarIndeterminateVisibility(true);
			String toast_text = activity.getResources().getString(R.string.toast_shutting_down);
			Toast.makeText(activity, toast_text, Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			
		}
		 
		// to make sure we don't lock-up the ui we do this on a separate thread  
		Thread thread = new Thread(new Runnable() {
			   @Override
			   public void run() {
				    try {
				    	ALog.d("Activitie", "shutdown:in progress");
				    	
				    	// The playing source is reported only while a renderer is selected and
				    	// something is playing.
				    	if (_instance != null && _instance.getCurrentDMR() != null) {
				    		AirDMR dmr = MainActivity.instance().getCurrentDMR();
				    		if (dmr != null) {
				    			DMRSource source = dmr.getPlayingSourceAsCopy();
				    			if (source != null) {
				    				Analytics.instance().postSystemInfoEvent(
				    						"playingsource", 
				    						source.getName().toLowerCase(),
				    						null
				    				);
				    			}				    			
				    		}
				    	}
				    	
				    	Analytics.instance().postSmartDeviceEvent();
				    	
				    	Analytics.instance().postSystemNetworkEvents();

				    	AirController.instance().shutdown();
			            ALog.d("Activitie", "shutdown:complete");

			            // Finishes the activity held by instance(), which may differ from the
			            // activity parameter.
			            MainActivity.instance().finish();
			            ALog.d("Activitie", "shutdown:Activity finished");
			    	} catch (Exception ex) {
			            ALog.e("Activitie", "shutdown:" + ex.getMessage());
			    	}
			   }
		   });
		
		   thread.start();   
	}

    /**
     * Replaces any open dialog; the title's "%s" becomes the device name, or a generic name when
     * dmr is null.
     */
    public void showDMROfflineDialog(AirDMR dmr) {
        if (mDialog != null) mDialog.dismiss();
 
        ALog.d("BrowseLocal", "Showing DMR offline dialog");
        
        String title = getResources().getString(R.string.device_offline_title);
        title = title.replace("%s", (dmr == null) ? getResources().getString(R.string.dmroffline_genericname_text) : dmr.getName());
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
        .setMessage(R.string.device_offline_text)
        .setPositiveButton(R.string.gen_txt_ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) { } });

        mDialog = builder.show();
    }
    
    /**
     * Uses the same title text as the dialog, shown as a long toast instead.
     */
    public void showDMROfflineToast(AirDMR dmr) {
    	
        String message = getResources().getString(R.string.device_offline_title);
        message = message.replace("%s", (dmr == null) ? getResources().getString(R.string.dmroffline_genericname_text) : dmr.getName());
        
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Same as showDMROfflineToast, with the generic name for servers.
     */
    public void showDMSOfflineToast(AirDMS dms) {
    	
        String message = getResources().getString(R.string.device_offline_title);
        message = message.replace("%s", (dms == null) ? getResources().getString(R.string.dmsoffline_genericname_text) : dms.getName());
        
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Always dismisses the open dialog first, even when no new one is needed. Then, in order,
     * Wi-Fi off, not connected, or connected to the install network shows the first matching
     * dialog.
     */
    private void showNoConnectionDialogIfNeeded() {
        if (mDialog != null) mDialog.dismiss();
    	
		if (CustomWifiManager.getInstance(this).isWifiOn() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.wifi_disabled_title)
			       .setMessage(R.string.wifi_disabled_description)
			       .setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
								} })
			       .setCancelable(true);
			mDialog = builder.show();
		}
        else if (CustomWifiManager.getInstance(this).isWifiConnectedToANetwork() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.wifi_not_connected_title)
			       .setMessage(R.string.wifi_not_connected_description)
			       .setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
								} })
			       .setCancelable(true);
			mDialog = builder.show();
        }
        else if (CustomWifiManager.getInstance(this).isConnectedToPhilipsInstallNetwork()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.connected_to_philips_install_title)
			       .setMessage(R.string.connected_to_philips_install_description)
			       .setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
								} })
			       .setCancelable(true);
			mDialog = builder.show();
        }
    }
    
    /**
     * Checks only for Wi-Fi being off, and dismisses the old dialog only when it shows a new one.
     */
    public void showWifiDisabledDialogIfNeeded() {
		if (CustomWifiManager.getInstance(this).isWifiOn() == false) {
			
	        if (mDialog != null) mDialog.dismiss();
	        
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.wifi_disabled_title)
			       .setMessage(R.string.wifi_disabled_description)
			       .setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
								} })
			       .setCancelable(true);
			mDialog = builder.show();
		}
    }
    
    /**
     * Posts an analytics event only on a real state change; repeated broadcasts of the same state
     * are ignored.
     */
    public class AirControllerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			if (AirIntents.isControllerActionInIntent(data, "WIFI_NOT_CONNECTED")) {
				if (mWIFIConnected) {
					Analytics.instance().postSystemActionEvent("wifievent", "wifidisconnected", null);
					mWIFIConnected = false;
				}
			}
			else if (AirIntents.isControllerActionInIntent(data, "WIFI_CONNECTED")) {
				if (!mWIFIConnected) {
					Analytics.instance().postSystemActionEvent("wifievent", "wificonnected", null);
					mWIFIConnected = true;
				}
			}
		}

    }
    
    public void broadcastWebViewLoadingStart() {
    	sendBroadcast(new Intent(ACTION_WEBVIEW_LOADINGSTART));
    }
    
    public void broadcastWebViewLoadingStop() {
    	sendBroadcast(new Intent(ACTION_WEBVIEW_LOADINGSTOP));
    }
    
    /**
     * False when the activity has no renderer network recorded, no SSID is known, or there is no
     * connection.
     */
    public boolean connectedToCurrentDMRNetwork() {
    	
    	boolean connectedToNetwork = CustomWifiManager.getInstance(this).isWifiConnectedToANetwork();
    	String currentDMRNetworkSSID = getCurrentDMRNetwork();
    	String currentNetworkSSID = CustomWifiManager.getInstance(this).getSsidOfConnectedNetwork();
    	
    	return (currentDMRNetworkSSID != null && 
    			currentNetworkSSID != null &&
    			connectedToNetwork &&
    			currentNetworkSSID.equals(currentDMRNetworkSSID));
    }
    
    /**
     * Uses the same guards as connectedToCurrentDMRNetwork, so with any SSID missing both methods
     * return false.
     */
    public boolean connectedToDifferentNetworkThanCurrentDMR() {
    	
    	boolean connectedToNetwork = CustomWifiManager.getInstance(this).isWifiConnectedToANetwork();
    	String currentDMRNetworkSSID = getCurrentDMRNetwork();
    	String currentNetworkSSID = CustomWifiManager.getInstance(this).getSsidOfConnectedNetwork();
    	
    	return (currentDMRNetworkSSID != null && 
    			currentNetworkSSID != null &&
    			connectedToNetwork &&
    			!(currentNetworkSSID.equals(currentDMRNetworkSSID)));
    }
    
	/**
	 * Lists apps that can send to a mailto address and makes one copy of source aimed at each
	 * app's package. The first copy becomes the chooser target and the rest go in
	 * EXTRA_INITIAL_INTENTS. With no app found, a plain chooser for source is returned.
	 */
	public Intent createEmailOnlyChooserIntent(Intent source,
	                                               CharSequence chooserTitle) {
	    Stack<Intent> intents = new Stack<Intent>();
	    Intent i = new Intent(Intent.ACTION_SEND,
	                              Uri.fromParts("mailto", FEEDBACK_EMAILADDRESS, null));
	    List<ResolveInfo> activities = getPackageManager()
	                                       .queryIntentActivities(i, 0);

	    for(ResolveInfo ri : activities) {
	        Intent target = new Intent(source);
	        target.setPackage(ri.activityInfo.packageName);
	        intents.add(target);
	    }

	    if(!intents.isEmpty()) {
	        // remove(0) takes the first element, so the remaining copies keep their order.
	        Intent chooserIntent = Intent.createChooser(intents.remove(0),
	                                                        chooserTitle);
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
	                                   intents.toArray(new Parcelable[intents.size()]));

	        return chooserIntent;
	    } else {
	        return Intent.createChooser(source, chooserTitle);
	    }
	}
	
	/**
	 * The feedback label and the app name, joined by one space.
	 */
	private String getFeedbackSubject() {
		String original = getResources().getString(R.string.feedback);
		return original + " " + getResources().getString(R.string.app_name);
	}
	
	@SuppressWarnings("unused")
	private String getFeedbackDebugInfo() {
		 String appVersionName = null;
		 int appVersionCode = 0;
		 // If the package lookup fails, the name stays null and the code stays 0, and both appear
		 // as such in the text.
		 try {
			 appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			 appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		 } catch (PackageManager.NameNotFoundException e) {
			 ALog.d("Activitie", e.getMessage());
		 }
		 
		 int buildNum = 373;
		 String buildVersion = "build-" + buildNum + "release";
		 String fullAppStringVersion = "AirStudio-"+appVersionName+buildVersion+" (" + appVersionCode + ")";
		 String deviceModel = "AndroidDevice: "+Build.MODEL;
		 String androidVersion = "AndroidVersion: "+Build.VERSION.RELEASE;
		 String twonkyVersion = "DiscoverySDK-Android-"+AirController.instance().getVersion();
		 
		 // Four lines joined with newlines: app version, device model, Android release and the
		 // discovery SDK version.
		 String debugInfo =
				 		fullAppStringVersion+"\n"+
				 		deviceModel+"\n"+
				 		androidVersion+"\n"+
				 		twonkyVersion;
		 return debugInfo;
	}
}
