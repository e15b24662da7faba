/*
 * Shows a progress screen after the speaker has been configured, moves the phone back to the home
 * Wi-Fi network, and waits for the newly set up speaker to appear. onActivityCreated starts a
 * worker thread that starts a scan and calls connectToHomeNetwork. That method retries once a
 * second on a Timer until the connect call succeeds or the retry count reaches 60. Success hands
 * over to the step 2 layout, and giving up hands over to the LED light check layout. Between
 * onResume and onPause, two broadcast receivers compare the install ID of a speaker that comes
 * online, or that changes the speaker list, with the parent activity's install ID, and a match
 * selects that speaker and ends setup.
 */
package com.syriren.philips.airstudiopluslite.ews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstudiopluslite.Analytics;
import com.syriren.philips.airstudiopluslite.MainActivity;
import com.syriren.philips.airstudiopluslite.R;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Two things run at once here: the reconnect attempts run on background threads, and the receivers
 * run on the main thread. Whichever finishes first removes this fragment through the parent
 * activity.
 */
public class WifiSetupCompletedStep1Fragment extends SherlockFragment {

    private ProgressBar mProgressBar = null;
    private TextView mTextView = null;
    private AirControllerReceiver mCtrlReceiver;
    private AirDMRReceiver mDMRReceiver;
    /**
     * Counts retries made by the Timer tasks in connectToHomeNetwork and is compared with 60
     * there. Nothing resets it, so each fragment instance gets one round of retries.
     */
    private int mHomeNetworkRetryAttempts = 0;
    private WifiManagerThread mWifiThread = null;
    /**
     * Set in onResume only when the host is a WifiSetupActivity. Until then both receivers drop
     * every broadcast, because they need its install ID to match a speaker.
     */
    private WifiSetupActivity mParent = null;
    /**
     * Holds this fragment, set in onCreate. Callbacks pass it to destroyFragment when leaving this
     * step.
     */
    private SherlockFragment mFragment = null;
    /**
     * Wall-clock milliseconds at view creation, kept as a string. It is sent with the setup-done
     * screen event in showEndOfSetupMode.
     */
    private String mStartTimestamp = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Step 2 inflates the same layout; both steps rely on its progress bar and text view ids.
        View view = inflater.inflate(R.layout.fragment_wifisetupcompleted, container, false);
        
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_wifisetupcompleted_pb);
        mTextView = (TextView) view.findViewById(R.id.fragment_wifisetupcompleted3_tv);
        if (mTextView != null) {
            mTextView.setText(R.string.checking_wifi_network);
        }
        
        mStartTimestamp = String.valueOf(System.currentTimeMillis());
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scan and reconnect to the home network on a background thread.
        mWifiThread = new WifiManagerThread();
        // The thread ends once connectToHomeNetwork returns from its first attempt, so any further
        // attempts run on the Timer threads that attempt creates.
        mWifiThread.start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }

    /**
     * Only the help item is handled here. Any other item goes to the superclass, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.info_help:
                showHelp();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Returns null both when detached and when the host is some other activity, so every caller
     * treats null as a reason to leave the screen alone.
     */
    protected WifiSetupActivity getParentActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        } else if (activity instanceof WifiSetupActivity) {
            return (WifiSetupActivity)activity;
        } else {
            return null;
        }
    }
    
    protected void showHelp() {
        if (getParentActivity() != null) {
            getParentActivity().showHelpLayout();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered on every resume and unregistered in onPause, so speaker
        // broadcasts are handled only while this step is resumed.
        listenToAirControllerBroadcasts();
        // Only speakers already known to AirController get a DMR-online filter here. A speaker
        // that appears later can still be matched through the controller receiver's
        // DMR_LIST_CHANGED case.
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
        
        // Unregister broadcast receiver
        Activity activity = getActivity();
        // Each receiver is cleared after unregistering, so a second onPause without a resume in
        // between does not unregister an instance Android no longer holds.
        if (activity != null && mCtrlReceiver != null) {
            activity.unregisterReceiver(mCtrlReceiver);
            mCtrlReceiver = null;
        }

        // The single DMR receiver was registered once per known speaker; one unregisterReceiver
        // call removes it for all of those filters.
        if (activity != null && mDMRReceiver != null) {
            activity.unregisterReceiver(mDMRReceiver);
            mDMRReceiver = null;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the scan that WifiManagerThread started, whichever way the connect attempts ended.
        CustomWifiManager.getInstance(getActivity()).stopScan();
    }
    
    /**
     * Runs off the UI thread because connectToWifiNetwork is called synchronously and its boolean
     * result decides the next step.
     */
    class WifiManagerThread extends Thread {
        public void run() {
            WifiManager wifiManager;
            
            // Null once the fragment is detached, in which case no scan or connect is started.
            WifiSetupActivity activity = (WifiSetupActivity)getActivity();
            if (activity != null) {
                wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    
                // Start the scan and search for new access points.
                CustomWifiManager.getInstance(activity).startScan();
                
                connectToHomeNetwork();
            }
            
        }
    }

    /**
     * Makes one synchronous connect attempt to the home SSID held by the activity and picks the
     * next step from the result. It runs first on WifiManagerThread and then on a new Timer thread
     * for each retry, so every UI change it causes goes through runOnUiThread.
     */
    private void connectToHomeNetwork() {
        ALog.d("WIFISetup", "CustomWifiManager created...");
        WifiSetupActivity activity = (WifiSetupActivity)getActivity();
        if (activity != null) {

            String ssid;
            ssid = activity.getHomeNetworkSSID();
            // Without a stored home SSID there is nothing to reconnect to. No retry is scheduled,
            // and the screen keeps the checking message until a receiver matches the speaker.
            if (ssid == null) {
                return;
            }
            
            boolean result = CustomWifiManager.getInstance(activity).connectToWifiNetwork(false, ssid);

            // Give up after several attempts
            if (!result) {
                final TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        connectToHomeNetwork();
                        // The count rises only after the nested call returns, so that call
                        // compares the value from before it. The initial attempt and the first
                        // scheduled retry both see 0.
                        mHomeNetworkRetryAttempts++;
                    }
                };

                // At 1 * 1000 = 1000 ms between retries plus the time each connect attempt takes,
                // retrying stops after roughly a minute of failures.
                if (mHomeNetworkRetryAttempts < 60) {
                    // Each retry creates a new Timer, and with it a new thread, to run one
                    // one-shot task.
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(task, 1 * 1000);
    
                    ALog.d("WIFISetup", "Retrying to connect to appdev access point");
                } else {
                    ALog.e("WIFISetup", "Exceeded retry attempts.");

                    WifiSetupActivity parent = (WifiSetupActivity)getActivity();
                    if (parent != null) {
                        // Giving up still moves setup forward: this step is removed and the LED
                        // light check layout is shown instead of the step 2 layout.
                        parent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WifiSetupActivity parent = getParentActivity();
                                if (parent != null) {
                                    parent.destroyFragment(mFragment);
                                    parent.showCompletedLEDLightCheckLayout();
                                }
                            }
                        });
                        
                    }
                }
            } else {
                // Connected, so the scan is no longer needed. The UI work is posted because this
                // branch runs on the worker thread or a Timer thread.
                CustomWifiManager.getInstance(getActivity()).stopScan();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Looked up again: a speaker found meanwhile has already replaced this step.
                        WifiSetupActivity parent = getParentActivity();
                        if (parent != null) {
                            parent.destroyFragment(mFragment);
                            parent.showSetupCompleted2Layout();
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates a new receiver on each resume for every AirController action; the previous instance
     * was unregistered and cleared in onPause.
     */
    private void listenToAirControllerBroadcasts()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            IntentFilter filter = AirController.instance().getAllActionsFilter();
            mCtrlReceiver = new AirControllerReceiver();
            activity.registerReceiver(mCtrlReceiver, filter);
        }
    }

    /**
     * Uses the speaker set AirController holds at resume time. An empty set registers nothing,
     * leaving only the controller receiver.
     */
    private void listenToAllDMRBroadcasts()
    {
           Set<AirDMR> dmrs = AirController.instance().getDMRs();
           Iterator<AirDMR> iterator = dmrs.iterator();
           while(iterator.hasNext())
           {            
            listenToDMRBroadcasts(iterator.next());           
           }
    }

    /**
     * Every speaker shares the single mDMRReceiver, which is registered once per speaker with that
     * speaker's DMR-online filter.
     */
    private void listenToDMRBroadcasts(AirDMR dmr)
    {
        if (dmr != null)
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                if (mDMRReceiver == null) {
                    mDMRReceiver = new AirDMRReceiver();
                }
                IntentFilter dmrFilter = dmr.getActionsFilter(AirIntents.FILTER_DMR_ONLINE);
                activity.registerReceiver(mDMRReceiver, dmrFilter);
            }
        }
    }

    /**
     * Looks up the speaker by the UUID extra and ends setup when its install ID, parsed as a
     * decimal int, equals the parent activity's. For example, "42" matches when getInstallID
     * returns 42, while a missing or non-numeric ID is ignored. onReceive runs on the main thread,
     * so the view changes that follow happen directly.
     */
    public class AirDMRReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String uuid = intent.getStringExtra("UUID");
            if (uuid != null)
            {
                AirDMR dmr = AirController.instance().getDMR(uuid);
                // mParent is null until an onResume found a WifiSetupActivity host; without it
                // there is no install ID to compare against.
                if (dmr != null && mParent != null) {
                    String sInstallID = dmr.getInstallID();
                    if (sInstallID != null) {
                        // An install ID that is not a number was not given out by this setup.
                        int id;
                        try {
                            id = Integer.parseInt(sInstallID);
                        } catch (NumberFormatException e) {
                            return;
                        }
        
                        if (id == mParent.getInstallID()) {
                            ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + dmr.getName());

                            // Make this dmr our current one
                            MainActivity.instance().setCurrentDMR(dmr);
                            MainActivity.instance().clearBackStack();
                            showEndOfSetupMode();
                        }
                    }
                }
            }
        }
    }
    /**
     * Reached only from the receivers on the main thread. It updates this screen, removes this
     * fragment, shows the done layout, and then posts the setup screen event with the timestamp
     * taken in onCreateView.
     */
    private void showEndOfSetupMode() {
        
        // Disabling and hiding the progress bar.
        if (mProgressBar != null)
        {
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressBar.setEnabled(false);
        }

        // Show the setup done message.
        if (mTextView != null)
        {
            mTextView.setText(R.string.setup_done);
        }
        
        WifiSetupActivity activity = getParentActivity();
        if (activity != null) {
            activity.destroyFragment(mFragment);
            activity.showSetupDone();
            
            Analytics.instance().postScreenEvent("setup", "setupdone", mStartTimestamp);
        }
    }

    /**
     * Uses the same install ID match as AirDMRReceiver, but only for the controller's
     * DMR_LIST_CHANGED action. This is how a speaker unknown at resume time can still end setup.
     */
    public class AirControllerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent)
        {
            String uuid = intent.getStringExtra("UUID");  
            if (uuid != null)
            {
                // Other controller actions that carry a UUID are ignored.
                if (AirIntents.isControllerActionInIntent(intent, "DMR_LIST_CHANGED"))
                {                    
                    // Get the DMR device
                    AirDMR dmr = AirController.instance().getDMR(uuid);                
                    if (dmr != null) {
                        if (mParent != null) {
                            String sInstallID = dmr.getInstallID();
                            if (sInstallID != null) {
                                int id;
                                try {
                                    id = Integer.parseInt(sInstallID);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                
                                if (id == mParent.getInstallID()) {
                                    ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + dmr.getName());
        
                                    // Make this dmr our current one
                                    MainActivity.instance().setCurrentDMR(dmr);
                                    MainActivity.instance().clearBackStack();
                                    showEndOfSetupMode();
                                }
                            }
                        }
                    }
                }
            }
        }
    }    
}
