/*
 * Waits for the phone to join a fixed setup Wi-Fi network and then moves the hosting setup
 * activity to the next step. onActivityCreated records a start time and launches
 * WifiManagerThread, which starts a scan and makes the first connectToSpeakerAccessPoint attempt;
 * failed attempts reschedule themselves on Timers every two seconds, cycling the Wi-Fi radio every
 * tenth try, until CONNECT_ATTEMPTS is reached. On success the scan is stopped, a
 * "preparingspeaker" screen event is posted and, on the UI thread, this fragment is destroyed and
 * the next setup layout shown; on giving up the phone is pointed back at the stored home SSID and
 * the failed-to-find layout is shown instead. A start button lets the user jump to the web view
 * setup layout.
 */
package com.syriren.philips.airstudiopluslite.ews;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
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
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstack.WifiNetwork;
import com.syriren.philips.airstudiopluslite.Analytics;
import com.syriren.philips.airstudiopluslite.R;

import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupStartFragment extends SherlockFragment {
	
	/**
	 * With the 2000 ms interval below, 30 attempts mean on the order of a minute of retries before
	 * the failure screen.
	 */
	private static final int CONNECT_ATTEMPTS = 30;
	private static final int CONNECT_INTERVAL = 2000; // milliseconds
	private Button mStartWifiSetupButton = null;
	/**
	 * Shared by every attempt across timer threads; each timer task raises it after its attempt
	 * returns, and each retry decision compares it with CONNECT_ATTEMPTS and tests it modulo 10.
	 */
	private int mAccessPointRetryAttempts = 0;
	WifiManagerThread mWifiThread = null;
	/**
	 * Holds this fragment so the UI-thread runnables can hand it to destroyFragment.
	 */
	private SherlockFragment mFragment = null;
    private String mStartTimestamp = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setHasOptionsMenu(true);

		mFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstart, container, false);
		mStartWifiSetupButton = (Button) view.findViewById(R.id.fragment_wifisetupstart_bn);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mStartWifiSetupButton != null) {
			mStartWifiSetupButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Lets the user go straight to the web view setup layout, only when a
					// WifiSetupActivity hosts this fragment.
					Activity activity = getActivity();
					if(activity != null && activity instanceof WifiSetupActivity) {
						((WifiSetupActivity) activity).showSetupWebViewLayout();
					}
				}
			});
		}
        // Taken when the activity is ready, so the screen events in onPause and on successful
        // connection carry the time the connection attempts began.
        mStartTimestamp = String.valueOf(System.currentTimeMillis());

		// Connection work starts off the UI thread, and every later attempt runs on a Timer
		// thread, which is why the screen changes below go through runOnUiThread.
		mWifiThread = new WifiManagerThread();
		mWifiThread.start();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	    getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.info_help:
            	showHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected WifiSetupActivity getParentActivity() {
        Activity activity = getActivity();
        return (activity == null) ? null : (activity instanceof WifiSetupActivity) ? (WifiSetupActivity) activity : null;
    }
	
    protected void showHelp() {
        if(getParentActivity() != null) {
            getParentActivity().showHelpLayout();
        }
    }
	
	@Override
	public void onResume() {
    	super.onResume();
    	WifiSetupActivity activity = getParentActivity();
    	if(activity != null) {
    		ActionBar actionBar = activity.getSupportActionBar();
    		if(actionBar != null) {
    			actionBar.setTitle(R.string.setup);
    		}
    	}
    	setHasOptionsMenu(true);
    }
	
	/**
	 * Makes one connection attempt and decides what follows; it runs on WifiManagerThread or a
	 * Timer thread, and does nothing once the fragment is detached. If some Wi-Fi network is
	 * currently connected it asks CustomWifiManager to switch to the setup SSID; if none is, it
	 * skips the attempt and only schedules a retry or gives up.
	 */
	private void connectToSpeakerAccessPoint() {
        if(getActivity() != null) {
            WifiNetwork wifiNetwork = CustomWifiManager.getInstance(getActivity()).getConnectedWifiNetwork();
            if (wifiNetwork != null) {
                WifiSetupActivity parent = (WifiSetupActivity) getActivity();
                if (parent != null) {
                    ALog.d("WIFISetup", "WifiSetupStartFragment connectToSpeakerAccessPoint homeNetwork=" + parent.getHomeNetworkSSID());
                }
                ALog.d("WIFISetup", "CustomWifiManager created...");
                // The returned flag picks the branch: false schedules a retry or gives up, true
                // finishes this step.
                boolean result = CustomWifiManager.getInstance(getActivity()).connectToWifiNetwork(false, "Philips_Install");
                if (!result) {
                    TimerTask connectTask = new TimerTask() {
                        @Override
                        public void run() {
                            connectToSpeakerAccessPoint();
                            mAccessPointRetryAttempts++;
                        }
                    };
                    // Example: with the count at 0, 10 or 20 the radio is switched off and on,
                    // then the next attempt is scheduled 2000 ms later; once the count reaches 30
                    // the retries stop.
                    if (mAccessPointRetryAttempts < CONNECT_ATTEMPTS)
                    {
                        // Cycle the radio every tenth attempt
                        if (mAccessPointRetryAttempts % 10 == 0) {
                            CustomWifiManager.getInstance(getActivity()).turnOffWifi();
                            CustomWifiManager.getInstance(getActivity()).turnOnWifi();
                        }
                        // A new Timer for each retry; its task runs once after CONNECT_INTERVAL.
                        Timer timer = new Timer();
                        timer.schedule(connectTask, CONNECT_INTERVAL);

                        ALog.d("WIFISetup", "Retrying to connect to Philips_Install access point");
                    } else {
                        ALog.e("WIFISetup", "Exceeded retry attempts.");
                        // Giving up: stop scanning, rejoin the home network if the activity knows
                        // its SSID, then swap screens on the UI thread.
                        if (parent != null) {
                            CustomWifiManager.getInstance(parent).stopScan();
                            String homeSSID = parent.getHomeNetworkSSID();
                            if (homeSSID != null) {
                                CustomWifiManager.getInstance(parent).connectToWifiNetwork(false, homeSSID);
                            }
                            parent.runOnUiThread(new Runnable() {

                                public void run() {
                                    // Re-fetched on the UI thread because the fragment may have
                                    // been detached by the time the runnable runs; if so, the
                                    // screen is left as it is.
                                    WifiSetupActivity parent = getParentActivity();
                                    if (parent != null) {
                                        parent.destroyFragment(mFragment);
                                        parent.showStartFailedToFindAPLayout();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    if (parent != null) {
                        // Only logged; the move to the next layout does not depend on this value.
                        boolean wifiConnected = CustomWifiManager.getInstance(parent).isWifiConnectedToANetwork();
                        ALog.d("WIFISetup", "connectToSpeakerAccessPoint::Philips_Install" + wifiConnected);
                        CustomWifiManager.getInstance(parent).stopScan();

                        // Carries the start time recorded in onActivityCreated.
                        Analytics.instance().postScreenEvent("setup",
                                "preparingspeaker",
                                mStartTimestamp);

                        parent.runOnUiThread(new Runnable() {
                            public void run() {
                                WifiSetupActivity parent = getParentActivity();
                                if (parent != null) {
                                    parent.destroyFragment(mFragment);
                                    parent.showStart2WifiSetupLayout();
                                }
                            }
                        });

                    }
                }
            } else {
                // No network is connected at all: no switch is attempted, only the same
                // retry-or-give-up logic as above, keyed on the same counter.
                TimerTask connectTask = new TimerTask() {
                    @Override
                    public void run() {
                        connectToSpeakerAccessPoint();
                        mAccessPointRetryAttempts++;
                    }
                };
                if (mAccessPointRetryAttempts < CONNECT_ATTEMPTS)
                {
                    // Cycle the radio every tenth attempt
                    if (mAccessPointRetryAttempts % 10 == 0) {
                        CustomWifiManager.getInstance(getActivity()).turnOffWifi();
                        CustomWifiManager.getInstance(getActivity()).turnOnWifi();
                    }
                    Timer timer = new Timer();
                    timer.schedule(connectTask, CONNECT_INTERVAL);

                    ALog.d("WIFISetup", "Retrying to connect to Philips_Install access point");
                } else {
                    ALog.e("WIFISetup", "Exceeded retry attempts.");
                    WifiSetupActivity activity = (WifiSetupActivity) getActivity();
                    if (activity != null) {
                        CustomWifiManager.getInstance(activity).stopScan();
                        String homeSSID = activity.getHomeNetworkSSID();
                        if (homeSSID != null) {
                            CustomWifiManager.getInstance(activity).connectToWifiNetwork(false, homeSSID);
                        }
                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                WifiSetupActivity parent = getParentActivity();
                                if (parent != null) {
                                    parent.destroyFragment(mFragment);
                                    parent.showStartFailedToFindAPLayout();
                                }
                            }
                        });
                    }
                }
            }
        }
	}
	
	/**
	 * Started from onActivityCreated; it does its work only while the fragment is attached, and
	 * starts the scan before the first attempt.
	 */
	class WifiManagerThread extends Thread {
		@Override
		public void run() {
			Activity currentActivity = getActivity();
			if(currentActivity != null) {
				WifiManager wm = (WifiManager) currentActivity.getSystemService(Context.WIFI_SERVICE);
				ConnectivityManager cm = (ConnectivityManager)currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				CustomWifiManager.getInstance(currentActivity).startScan();
				connectToSpeakerAccessPoint();
			}
		}
	}

    @Override
    public void onPause() {
        super.onPause();

        // Posted on every pause with the same start time, so leaving and returning to the screen
        // reports the event again.
        Analytics.instance().postScreenEvent("setup",
                "connectingtospeakerap",
                mStartTimestamp);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the scan begun by WifiManagerThread when the fragment is destroyed.
		CustomWifiManager.getInstance(getActivity()).stopScan();
	}
}
