/*
 * Waits for the newly configured speaker to appear on the home network, and falls back to the LED
 * light check if it does not. On each resume the fragment registers the same two
 * install-ID-matching receivers as step 1 and schedules a one-shot start task 3 s ahead on mTimer.
 * Unless a match has already set mSuccessfullyCompletedStep, that task switches the text and calls
 * connectToSpeaker, which arms a 4 minute timeout on the same Timer. A match ends setup through
 * showEndOfSetupMode, which sets the flag and cancels both pending tasks. onDestroy cancels both
 * tasks and the Timer.
 */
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
import com.syriren.philips.airstudiopluslite.MainActivity;
import com.syriren.philips.airstudiopluslite.R;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupCompletedStep2Fragment extends SherlockFragment {

    private TextView mTextView = null;
    private AirControllerReceiver mCtrlReceiver;
    private AirDMRReceiver mDMRReceiver;
    private WifiSetupActivity mParent = null;
    /**
     * The 4 minute timeout armed by connectToSpeaker. It is cancelled on a match, on destroy, or
     * when a newer one replaces it.
     */
    private TimerTask mTimerTask = null;
    /**
     * The 3 second delayed start created on each resume. It is cancelled on a match or on destroy.
     */
    private TimerTask mStartingTimerTask = null;
    // Runs both tasks on one thread, which ends when the fragment is destroyed.
    private Timer mTimer = new Timer();
    /**
     * Set once a matching speaker is found, and nothing sets it back to false. Both timer tasks
     * check it on the Timer thread before acting.
     */
    private boolean mSuccessfullyCompletedStep = false;
    /**
     * Holds this fragment, set in onCreate; the timeout passes it to destroyFragment.
     */
    private SherlockFragment mFragment = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Step 1 inflates the same layout; only its text view is used here.
        View view = inflater.inflate(R.layout.fragment_wifisetupcompleted, container, false);
        
        mTextView = (TextView) view.findViewById(R.id.fragment_wifisetupcompleted3_tv);
        if (mTextView != null) {
            // Shown for the first 3 seconds, until the start task replaces it with the waiting
            // message.
            mTextView.setText(R.string.starting_setup);
        }
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }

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
        // Registered on every resume and unregistered in onPause, so matches are handled only
        // while this step is resumed.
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

        // Start waiting for the speaker shortly after resuming unless setup already completed.
        mStartingTimerTask = new TimerTask() {
            @Override
            public void run() {
                // If we are here and we haven't already successfully completed the step
                // then we need to move onto the next part right now.
                if (!mSuccessfullyCompletedStep) {
                    // Null once the fragment is detached; then nothing is posted and no timeout is
                    // armed.
                    WifiSetupActivity parent = (WifiSetupActivity)getActivity();
                    if (parent != null) {
                        parent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // We know we were not successful in the previous step.
                                if (mTextView != null) {
                                    mTextView.setText(R.string.waiting_for_speaker_to_connect);
                                }
                                // Called on the UI thread, so connectToSpeaker's own runOnUiThread
                                // call runs its text update immediately rather than queuing it.
                                connectToSpeaker();
                            }
                        });
                    }
                }
            }
        };
        // One-shot task, delayed by 3 * 1000 = 3000 ms. This gives a speaker that is
        // already on the network a chance to be matched first.
        mTimer.schedule(mStartingTimerTask, 3 * 1000);
        

    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Unregister broadcast receiver
        Activity activity = getActivity();
        // Each receiver is cleared after unregistering, so a repeated onPause does not unregister
        // it again.
        if (activity != null && mCtrlReceiver != null) {
            activity.unregisterReceiver(mCtrlReceiver);
            mCtrlReceiver = null;
        }

        if (activity != null && mDMRReceiver != null) {
            activity.unregisterReceiver(mDMRReceiver);
            mDMRReceiver = null;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both tasks are cancelled before the Timer itself, so neither can post UI work after this
        // fragment is destroyed.
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        
        // And cancel the starting task
        if (mStartingTimerTask != null)
        {
            mStartingTimerTask.cancel();
            mStartingTimerTask = null;
        }
        mTimer.cancel();
    }

    /**
     * Shows the waiting message and arms the timeout. If no matching speaker is reported within 4
     * * 60 * 1000 = 240000 ms, the timeout removes this step and shows the LED light check layout
     * instead of the done screen.
     */
    private void connectToSpeaker() {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTextView != null) {
                    mTextView.setText(R.string.waiting_for_speaker_to_connect);
                }
            }
            });
            
            // A timeout armed on an earlier resume is replaced, not left to fire as well.
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // If we are here and we haven't already successfully completed the step
                    // then we need to move onto the next part right now.
                    if (!mSuccessfullyCompletedStep) {
                        WifiSetupActivity parent = (WifiSetupActivity)getActivity();
                        if (parent != null) {
                            parent.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Looked up again on the UI thread, because the fragment may
                                    // have been detached between posting and running.
                                    WifiSetupActivity parent = getParentActivity();
                                    if (parent != null) {
                                        parent.destroyFragment(mFragment);
                                        parent.showCompletedLEDLightCheckLayout();
                                    }
                                }
                            });
                            
                        }
                    }
                }
            };
    
            mTimer.schedule(mTimerTask, 4 * 60 * 1000);
        }
    }

    /**
     * Called from onResume; the instance from the previous resume was unregistered and cleared in
     * onPause.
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
     * Uses the speaker set AirController holds at resume time; an empty set registers nothing.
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
     * Every speaker shares the single mDMRReceiver, registered once per speaker with that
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

    private void showEndOfSetupMode() {
        
        // Set before any null check. A task that is already running then sees the step as done,
        // even when the activity is gone and the cancels below are skipped.
        mSuccessfullyCompletedStep = true;
        
        WifiSetupActivity activity = getParentActivity();
        if (activity != null) {
            activity.destroyFragment(mFragment);
            activity.showSetupDone();
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            
            // And cancel the starting task
            if (mStartingTimerTask != null)
            {
                mStartingTimerTask.cancel();
                mStartingTimerTask = null;
            }
        }
    }

    /**
     * Parses the speaker's install ID as a decimal int and compares it with
     * mParent.getInstallID(). For example, "7" and "07" both parse to 7 and match an install ID of
     * 7.
     */
    public class AirDMRReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent)
        {
            String uuid = intent.getStringExtra("UUID");
            if (uuid != null)
            {
                AirDMR dmr = AirController.instance().getDMR(uuid);
                // mParent is null until an onResume found a WifiSetupActivity host, so earlier
                // broadcasts are dropped.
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
                            // Runs on the main thread, where receivers are called, and stops both
                            // pending timer tasks as well as changing screens.
                            showEndOfSetupMode();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same match as AirDMRReceiver, but only for DMR_LIST_CHANGED. This lets a speaker
     * unknown at resume time still end setup.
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
