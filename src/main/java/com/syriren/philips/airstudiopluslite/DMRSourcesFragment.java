/*
 * Shows the media sources of the device that the host MainActivity has selected, as a list, and
 * keeps that list current through broadcasts. On resume it registers its receivers, binds to the
 * current device, starts polling that device's web sources, fills the list, sets the empty-view
 * placeholders, and asks the stack controller to discover devices once WiFi is on and connected.
 * On pause it unregisters the receivers and cancels the discovery timer. Every receiver reacts by
 * refilling the adapter from a copy of the device's sources. Tapping a row opens a browse layout
 * or a web view, or puts the device into standby. While the list is empty, a placeholder text and
 * button show what to do next, based on WiFi state and whether a device is selected.
 */
package com.syriren.philips.airstudiopluslite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.AirService;
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstack.DMRSource;
import com.syriren.philips.airstack.LocalSource;
import com.syriren.philips.airstack.NetworkSource;
import com.syriren.philips.airstack.WebViewSource;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupActivity;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Fragment to display sources of currently visible DMR
 */
public class DMRSourcesFragment extends SherlockListFragment {
	/**
	 * Created lazily by addListAdapter on the first updateListAdapter call that has an activity;
	 * cleared in onDestroy.
	 */
	private SourcesListAdapter				mListAdap;
	/**
	 * Device whose sources are listed, taken from MainActivity.getCurrentDMR() in
	 * updateCurrentDMR; null means no device, which leaves the list empty and every row disabled.
	 */
	private AirDMR							mDMR;
	/**
	 * Each receiver is registered while resumed, then unregistered and nulled in onPause; the null
	 * check there prevents a second unregister.
	 */
	private DMRChangeReceiver					mChangeReceiver;
	private AirControllerReceiver					mCtrlReceiver;
	/**
	 * Registered with a filter built for one device, so it is replaced whenever updateCurrentDMR
	 * switches devices.
	 */
	private AirDMRReceiver						mDMRReceiver;
	private AirMainReceiver						mMainReceiver;
	
	/**
	 * True between a web view loading-start and loading-stop broadcast; while set, getView dims
	 * the web-service rows to half opacity.
	 */
	private boolean							mWebSourceLoading	= false;
	
	/**
	 * At most one pending 45-second "no speaker found" task; applyPlaceholders and onPause cancel
	 * it before anything else is scheduled.
	 */
	private TimerTask						mDiscoveryTimerTask	= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dmrsources, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Receivers are registered before the list is filled, so any change broadcast after this
		// point refreshes the list.
		listenToDMRChanges();
		listenToAirControllerBroadcasts();
		// Loading broadcasts sent while paused were missed because the receivers were
		// unregistered, so the flag restarts as false instead of leaving web rows dimmed.
		mWebSourceLoading = false;
		listenToMainActivityEvents();
		updateCurrentDMR();
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(R.string.sources_screen_title);
		}
		
		// check if WiFi is completely switched on before calling controller function to discoverCurrentDevices
		applyPlaceholders();
		// applyPlaceholders has already run here; discovery only starts when both WiFi checks
		// pass.
		if (CustomWifiManager.getInstance(activity).isWifiOn() && CustomWifiManager.getInstance(activity).isWifiConnectedToANetwork()) {
			// Any exception thrown while starting discovery is swallowed, so resume still
			// finishes.
			try {
				AirService.getStackController().discoverDMRs();
			} catch (Exception e) {
			}
			
			ALog.d("SourceFrag", "onResume: discover DMRs");
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Each receiver is unregistered only if it is registered and is then nulled, because
		// unregistering a receiver twice throws IllegalArgumentException.
		Activity activity = getActivity();
		if ((activity != null) && (mCtrlReceiver != null)) {
			activity.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		if ((activity != null) && (mChangeReceiver != null)) {
			activity.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		if ((activity != null) && (mDMRReceiver != null)) {
			activity.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		if ((activity != null) && (mMainReceiver != null)) {
			activity.unregisterReceiver(mMainReceiver);
			mMainReceiver = null;
		}
		// Polling is stopped here only for devices without a status URL; a device with one keeps
		// polling after the fragment pauses.
		if (mDMR != null) {
			if(mDMR.getDeviceStatusURL() == null) {
				mDMR.stopAsyncWebSourcesPolling();
			}
		}
		// Cancelling prevents the timeout placeholder from firing after the fragment has left the
		// screen.
		if(mDiscoveryTimerTask != null) {
			mDiscoveryTimerTask.cancel();
			mDiscoveryTimerTask = null;
		}
		// Hides the spinner that a standby request may have shown.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onDestroy() {
		mDMR = null;
		mListAdap = null;
		super.onDestroy();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter maps the position to a source; an out-of-range position gives null and the
		// click does nothing.
		if (mListAdap != null) {
			DMRSource source = mListAdap.getSourceForPosition(position);
			if (source != null) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof MainActivity) {
					MainActivity a = (MainActivity) activity;
					if (mDMR != null && !(source instanceof WebViewSource && ((WebViewSource) source).isStandbyCapable())) {
						// Broadcasts the sources-updated action for the current device before
						// navigating. When this fragment's AirDMRReceiver receives it, it hides
						// the progress indicator and refreshes the list. A standby request sends
						// none, so the indicator it shows stays until the sources are reloaded.
						AirIntents.broadcastAction(AirIntents.createDeviceAction(mDMR.getUUID(), "DMR_SOURCES_UPDATED"), mDMR.getUUID());
					}
					// Local and network sources open the activity's browse screens; web sources
					// either open a page or request standby.
					if (source instanceof LocalSource) {
						a.showBrowseLocalLayout();
					} else if (source instanceof NetworkSource) {
						a.showBrowseNetworkLayout();
					} else if (source instanceof WebViewSource) {
						WebViewSource curWebViewSource = (WebViewSource) source;
						// A standby-capable source does not open a page. It sends standby to
						// MainActivity's current device and shows the spinner, which the next
						// sources-updated broadcast or onPause hides.
						if (curWebViewSource.isStandbyCapable()) {
							AirDMR currentDMR = a.getCurrentDMR();
							if (currentDMR != null) {
								currentDMR.issueStandbyAsync(curWebViewSource);
								SherlockFragmentActivity sherlockactivity = getSherlockActivity();
								if (sherlockactivity != null) {
									sherlockactivity.setSupportProgressBarIndeterminateVisibility(true);
									VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
								}
								Analytics.instance().postUserActionEvent("standby", null, null);
							}
						} else {
							a.showDMRWebViewLayout(curWebViewSource);
						}
					}
				} else {
					ALog.d("SourceFrag", "No Action Performed when clicking source - No Activity bound");
				}
			}
		}
	}
	
	private void updateCurrentDMR() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity a = (MainActivity) activity;
			
			// The old device receiver and its polling are dropped first, because both belong to
			// the device that is being replaced.
			if (mDMRReceiver != null) {
				activity.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			if (mDMR != null) {
				mDMR.stopAsyncWebSourcesPolling();
			}
			AirDMR oldDMR = mDMR;
			mDMR = a.getCurrentDMR();
			// Devices are compared by UUID, so a new AirDMR object for the same device still
			// counts as the same device.
			boolean sameDMR = (oldDMR != null && mDMR != null && oldDMR.getUUID().equals(mDMR.getUUID()));
			if (mDMR != null) {
				ALog.d("SourceFrag", "updated to DMR - " + mDMR.getName());
				mDMRReceiver = new AirDMRReceiver();
				// Volume broadcasts are accepted too; AirDMRReceiver only logs them.
				IntentFilter dmrFilter = mDMR.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
						| AirIntents.FILTER_DMR_SOURCES_UPDATED | AirIntents.FILTER_DMR_VOLUME);
				activity.registerReceiver(mDMRReceiver, dmrFilter);
				// Polling restarts when the device has a status URL, when it is a different
				// device, or when it is the same device and no device web view is on top. Example:
				// the same device with no status URL and a web view showing stays stopped, because
				// polling was stopped above.
				if(mDMR.hasDeviceStatusURL()) {
					mDMR.startAsyncWebSourcesPolling();
				}
				else if (sameDMR && !a.dmrWebViewFragmentOnTop(null)) {
					mDMR.startAsyncWebSourcesPolling();
				}
				else if (!sameDMR) {
					mDMR.startAsyncWebSourcesPolling();
				}
			}
			// Also runs when no device is selected, which empties the list.
			updateListAdapter();
		} else {
			ALog.d("SourceFrag", "No DMR Set - No Activity bound");
		}
	}
	
	/**
	 * Returns false only when the fragment has no activity, so the caller can skip filling the
	 * list.
	 */
	private boolean addListAdapter() {
		boolean result = false;
		Activity activity = getActivity();
		if (activity == null) {
		} else {
			addDMRSourcesEmptyView(activity);
			// The Vector passed here is the same one SourcesListAdapter stores as dmrSources, so
			// setData can change it in place and the ArrayAdapter shows the new rows.
			mListAdap = new SourcesListAdapter(activity, R.layout.listitem_source, R.id.listitem_sources_tv, new Vector<DMRSource>());
			setListAdapter(mListAdap);
			result = true;
		}
		return result;
	}
	
	private void updateListAdapter() {
		// The && stops early, so an adapter is only built when none exists; the else branch runs
		// once an adapter exists.
		if ((mListAdap == null) && (!addListAdapter())) {
			ALog.d("SourceFrag", "ListAdapter not updated - ListAdapter initialisation failed");
		} else {
			// The device's sources are copied; a null device passes null, which setData turns into
			// an empty list.
			mListAdap.setData(mDMR == null ? null : mDMR.getSourcesAsCopy());			
		}
	}

	private void addDMRSourcesEmptyView(Activity activity) {
		ListView listView = getListView();
		// The empty view only works if the fragment's layout contains it; without it the list
		// simply shows nothing when empty.
		if (listView != null && getView() != null) {
			final View emptyView = getView().findViewById(R.id.emptylistview_dmrsources);
			if (emptyView != null) {
				listView.setEmptyView(emptyView);
			}
		}
	}
	
	private void listenToDMRChanges() {
		Activity activity = getActivity();
		if (activity != null) {
			// Listens for the activity telling it that a different device is now selected; each
			// call makes a new receiver, so these calls must stay paired with onPause.
			mChangeReceiver = new DMRChangeReceiver();
			activity.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
		}
	}
	
	private void listenToAirControllerBroadcasts() {
		// Register for relevant actions in AirController
		Activity activity = getActivity();
		if (activity != null) {
			// Both WiFi actions lead to the same refresh in AirControllerReceiver.
			IntentFilter ctrlFilter = new IntentFilter();
			ctrlFilter.addAction("WIFI_CONNECTED");
			ctrlFilter.addAction("WIFI_NOT_CONNECTED");
			mCtrlReceiver = new AirControllerReceiver();
			activity.registerReceiver(mCtrlReceiver, ctrlFilter);
		}
	}
	
	private void listenToMainActivityEvents() {
		// Register for back stack and web view loading events
		Activity activity = getActivity();
		if (activity != null) {
			// Back-stack changes and web view loading start/stop decide when web rows are dimmed.
			IntentFilter ownFilter = new IntentFilter();
			ownFilter.addAction(MainActivity.ACTION_BACKSTACK_CHANGED);
			ownFilter.addAction(MainActivity.ACTION_WEBVIEW_LOADINGSTART);
			ownFilter.addAction(MainActivity.ACTION_WEBVIEW_LOADINGSTOP);
			mMainReceiver = new AirMainReceiver();
			activity.registerReceiver(mMainReceiver, ownFilter);
		}
	}
	
	/**
	 * Backed by the Vector passed to the ArrayAdapter constructor; reads and the refill in setData
	 * lock on that Vector.
	 */
	private class SourcesListAdapter extends ArrayAdapter<DMRSource> {
		private Vector<DMRSource> dmrSources;
		
		public SourcesListAdapter(Context context, int resource, int textViewResourceId, Vector<DMRSource> sources) {
			super(context, resource, textViewResourceId, sources);
			dmrSources = sources;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position that no longer has a source returns a null row.
			DMRSource source = getSourceForPosition(position);
			View listItemView;
			if (source == null) {
				listItemView = null;
			} else {
				if (convertView == null) {
					Activity activity = getActivity();
					if (activity == null) {
						// Without an activity no layout inflater is available, so no row is built.
						return null;
					}
					LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					listItemView = vi.inflate(R.layout.listitem_source, null);
				} else {
					listItemView = convertView;
				}
				TextView tv = (TextView) listItemView.findViewById(R.id.listitem_sources_tv);
				setSourceName(tv, source);
				ImageView iv = (ImageView) listItemView.findViewById(R.id.listitem_sources_iv);
				setSourceIcon(iv, source);
				
				ImageView play_iv = (ImageView) listItemView.findViewById(R.id.listitem_source_playindicator_iv);
				// The indicator is hidden first because a recycled row may still show it from
				// another source.
				play_iv.setVisibility(View.GONE);
				if(mDMR != null && mDMR.isOnline()) {
					// Source IDs are compared, because the playing source is a separate copy and
					// not the same object as the list entry.
					DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
					if (playingSource != null && playingSource.getID().equals(source.getID())) {
						play_iv.setVisibility(View.VISIBLE);
					}
				}
				// A zero-length alpha animation with fill-after sets opacity at once. Web rows are
				// dimmed while a page loads, every row is dimmed when the device is offline, and
				// all other rows are set back to full. Example: device offline while loading, so a
				// web row takes the first branch and a local row the second.
				if (source instanceof WebViewSource && mWebSourceLoading) {
					AlphaAnimation anim = new AlphaAnimation(1.0f, 0.5f);
					anim.setDuration(0);
					anim.setFillAfter(true);
					listItemView.setAnimation(anim);
				} else if (mDMR != null && !mDMR.isOnline()) {
					AlphaAnimation anim = new AlphaAnimation(1.0f, 0.5f);
					anim.setDuration(0);
					anim.setFillAfter(true);
					listItemView.setAnimation(anim);
				} else {
					AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
					anim.setDuration(0);
					anim.setFillAfter(true);
					listItemView.setAnimation(anim);
				}
			}
			return listItemView;
		}
		
		public void setData(Vector<DMRSource> sources) {
			Activity activity = getActivity();
			if (activity != null && activity instanceof MainActivity) {
				MainActivity a = (MainActivity) activity;
				// When the phone is not on the device's network the list is emptied, which brings
				// up the placeholders; the sources given are ignored.
				if (!a.connectedToCurrentDMRNetwork()) {
					clear();
				} else {
					// The refill happens under the same lock as getSourceForPosition, so a click
					// never reads a half-filled list.
					synchronized (dmrSources) {
						dmrSources.clear();
						if (sources != null) {
							for (DMRSource source : sources) {
								dmrSources.add(source);
							}
						}
						// Called while still holding the lock, after all sources are added, so the
						// view redraws once.
						notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows can only be clicked while a device is selected and online; an offline device
			// greys out the rows in getView and disables them here.
			if (mDMR == null) {
				return false;
			} else {
				return mDMR.isOnline();
			}
		}
		
		private void setSourceName(TextView tv, DMRSource source) {
			if (tv != null && source != null) {
				// Local and network sources show fixed localized labels; every other source shows
				// the name the device reports.
				if (source instanceof LocalSource) {
					tv.setText(R.string.source_local);
				} else if (source instanceof NetworkSource) {
					tv.setText(R.string.source_network);
				} else {
					tv.setText(source.getName());
				}
			}
		}
		
		private void setSourceIcon(ImageView iv, DMRSource source) {
			if (iv != null && source != null) {
				if (source instanceof LocalSource) {
					iv.setImageResource(R.drawable.listitem_sources_local);
				} else if (source instanceof NetworkSource) {
					iv.setImageResource(R.drawable.listitem_sources_network);
				} else {
					// A web source shows its own service icon when it has one; otherwise the
					// generic services icon is used.
					if(source instanceof WebViewSource) {
						Bitmap icon = ((WebViewSource)source).getServiceIcon();
						if(icon != null) {
							iv.setImageBitmap(icon);
							return;
						}
					}
					iv.setImageResource(R.drawable.listitem_sources_services);
				}
			}
		}
		
		public DMRSource getSourceForPosition(int position) {
			DMRSource result;
			// Bounds-checked lookup: with 3 sources, positions 0 to 2 return an entry, and -1 or 3
			// return null.
			synchronized (dmrSources) {
				if (dmrSources == null || position < 0 || position >= dmrSources.size()) {
					result = null;
				} else {
					result = dmrSources.get(position);
				}
			}
			return result;
		}
	}
	
	public class DMRChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebinds to whatever device MainActivity now reports as current.
			if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
				updateCurrentDMR();
			}
		}
	}
	
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both branches refresh the same way: setData empties the list when the phone is off
			// the device network, and the placeholders are redrawn for the new WiFi state.
			if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
				updateListAdapter();
				ALog.d("SourceFrag", "Broadcast received - Network offline");
				applyPlaceholders();
			} else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
				updateListAdapter();
				ALog.d("SourceFrag", "Broadcast received - Network online");
				applyPlaceholders();
			}
		}
	}
	
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hides the spinner that a standby request shows, then reloads the new source list.
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {
				ALog.d("SourceFrag", "Current device sources updated");
				SherlockFragmentActivity sherlockactivity = getSherlockActivity();
				if (sherlockactivity != null) {
					sherlockactivity.setSupportProgressBarIndeterminateVisibility(false);
					VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
				}
				updateListAdapter();
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
				ALog.d("SourceFrag", "Current device went offline - disabling listView");
				MainActivity a = (MainActivity) getActivity();
				if (a != null) {
					a.showDMROfflineToast(mDMR);
				}
				ALog.d("SourceFrag", "Broadcast received - DMR offline");
				applyPlaceholders();
				updateListAdapter();
			} else if(AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
				ALog.d("SourceFrag", "Broadcast received - DMR online: enabling listView");
				updateListAdapter();
			} 
			else {
				ALog.d("SourceFrag", "Event received from DMR");
			}
		}
	}
	
	public class AirMainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The loading flag is cleared only when no device web view is on top any more, so
			// going back from a loading page un-dims the web rows.
			if (AirIntents.isControllerActionInIntent(intent, MainActivity.ACTION_BACKSTACK_CHANGED)) {
				Activity activity = getActivity();
				if (activity != null && (activity instanceof MainActivity)) {
					MainActivity a = (MainActivity) activity;
					if (!a.dmrWebViewFragmentOnTop(null)) {
						mWebSourceLoading = false;
					}
				}
				updateListAdapter();
				ALog.d("SourceFrag", "Broadcast received - BackStack changed");
			} else if (AirIntents.isControllerActionInIntent(intent, MainActivity.ACTION_WEBVIEW_LOADINGSTART)) {
				mWebSourceLoading = true;
				updateListAdapter();
				ALog.d("SourceFrag", "Broadcast received - BackStack changed");
			} else if (AirIntents.isControllerActionInIntent(intent, MainActivity.ACTION_WEBVIEW_LOADINGSTOP)) {
				mWebSourceLoading = false;
				updateListAdapter();
				ALog.d("SourceFrag", "Broadcast received - BackStack changed");
			}
		}
	}
	
	private void applyPlaceholders() {
		// Cancelling first means each call restarts the 45-second timeout from zero.
		if(mDiscoveryTimerTask != null) {
			mDiscoveryTimerTask.cancel();
			mDiscoveryTimerTask = null;
		}

		Activity activity = getActivity();
		if(activity != null) {
			if(CustomWifiManager.getInstance(activity).isWifiOn() && CustomWifiManager.getInstance(activity).isWifiConnectedToANetwork()) {
				// No device selected yet, so the screen shows "searching" with the SSID of the
				// connected network.
				if(((MainActivity)activity).getCurrentDMR() == null) {  // no device connected yet
					Button emptyViewButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
					
					String setupText = "";
					try {
						setupText = getResources().getString(R.string.action_wifisetup);
					}
					catch(Exception e) { }
					
					// If the setup button is already visible with its setup label (the timeout has
					// already fired), the screen is left alone so repeated calls don't hide it or
					// restart the timer.
					if(!(emptyViewButton != null && emptyViewButton.isShown() && emptyViewButton.getText().equals(setupText))) { // WifiSetup button is not shown

						// The setup text and action are set now but the button stays hidden until
						// the timeout shows it.
						setEmptyViewButtonVisibility(false);
						
						String text = null;
						String buttonText = null;
						
						// Extract placeholder text and button content from strings.xml
						try {
							text = getResources().getString(R.string.emptyview_dmrsources_searching_text);
							
							String ssidOfConnected = CustomWifiManager.getInstance(activity).getSsidOfConnectedNetwork();
							text = text + " ("+ssidOfConnected+")";
						}
						catch(Exception e) { }
						
						try {
							buttonText = getResources().getString(R.string.action_wifisetup);
						}
						catch(Exception e) { }
								
						// Adapt placeholder text (exchange placeholders with real text)
						if(text != null) {
							setEmptyViewText(text);
						}
						
						if(buttonText != null) {
							setEmptyViewButtonText(buttonText);
							setEmptyViewButtonSetupAction();
						}

						// The timer is only started when the set of online devices is known and
						// empty; a null set starts nothing.
						final Set<AirDMR> dmrs = ((MainActivity)activity).getOnlineDMRs();
						if(dmrs != null && dmrs.isEmpty()) {
							// if no speaker is found after 45 seconds, we adapt placeholder screen to display this
							mDiscoveryTimerTask = new TimerTask() {
								public void run() {
									Activity activity = getActivity();
									if(activity != null) {
										activity.runOnUiThread(new Runnable() {
											public void run() {
												Activity activity = getActivity();
												if(activity != null) {
													String text = null;
													try {
														// Extract placeholder from strings.xml
														text = getResources().getString(R.string.emptyview_dmrsources_searching_text)
																+" ("+CustomWifiManager.getInstance(activity).getSsidOfConnectedNetwork()+")"+"\n\n"
																+ getResources().getString(R.string.emptyview_dmrsources_searching_timedout_text)+" "+getResources().getString(R.string.emptyview_dmrsources_searching_connect_a_new_speaker_text);
													}
													catch(Exception e) { }
													
													// Adapt placeholder text (exchange placeholders with real text)
													if(text != null) {
														// Adds the timed-out hint and the suggestion to set
														// up a new speaker below the searching line.
														setEmptyViewText(text);
													}
													
													String buttonText = null;
													try {
														buttonText = getResources().getString(R.string.action_wifisetup);
													}
													catch(Exception e) { }
											
													if(buttonText != null) {
														setEmptyViewButtonText(buttonText);
														// new action to open setup directly here
														setEmptyViewButtonSetupAction();
														// The button only appears once its label loaded, so
														// a visible button always has a label and the setup
														// action.
														setEmptyViewButtonVisibility(true);
													}
												}
											}
										});
									}
								}
							};
							// A new Timer is created for every schedule; cancelling the task stops
							// it from running but does not stop this Timer object.
							Timer timer = new Timer();
							timer.schedule(mDiscoveryTimerTask, 45000);					
						}
					}
				}
				else {
					// device connected
					setEmptyViewButtonVisibility(false);

					String msg = getResources().getString(R.string.emptyview_dmrsources_searching_text);
					String ssidOfConnected = CustomWifiManager.getInstance(activity).getSsidOfConnectedNetwork();
					msg = msg + " ("+ssidOfConnected+")";
					setEmptyViewText(msg);
				}
			}
			else { // user has to switch on wifi and connect to a network first.
				// WiFi is off or not connected, so the button opens the system WiFi settings.
				String text = null;
				String buttonText = null;
				
				// Extract placeholder text and button content from strings.xml
				try {
					text = getResources().getString(R.string.emptyview_dmrsources_waiting_wifi_text);
				}
				catch(Exception e) { }
				
				try {
					buttonText = getResources().getString(R.string.open_wifi_settings);
				}
				catch(Exception e) { }
						
				// Adapt placeholder text (exchange placeholders with real text)
				if(text != null) {
					setEmptyViewText(text);
				}
				
				if(buttonText != null) {
					setEmptyViewButtonText(buttonText);
					setEmptyViewButtonWifiAction();
					setEmptyViewButtonVisibility(true);
				}
			}
		}
	}
	
	private void setEmptyViewText(String text) {
		// Each helper looks up its view in the fragment's layout and does nothing if that view is
		// missing.
		TextView emptyView = (TextView) getView().findViewById(R.id.emptyview_dmrsources_tv);
		if(emptyView != null) {
			emptyView.setText(text);
		}
	}
	
	private void setEmptyViewButtonText(String text) {
		Button emptyView = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		if(emptyView != null) {
			emptyView.setText(text);
		}		
	}
	
	/**
	 * A hidden button is also disabled; INVISIBLE keeps its space in the layout so the text does
	 * not move.
	 */
	private void setEmptyViewButtonVisibility(boolean visible) {
		Button emptyViewButton = (Button)getView().findViewById(R.id.emptyview_dmrsources_bn);
		if(emptyViewButton != null) {
			if(visible) {
				emptyViewButton.setEnabled(true);
				emptyViewButton.setVisibility(View.VISIBLE);
			}
			else {
				emptyViewButton.setEnabled(false);
				emptyViewButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Replaces any earlier click action; the setup action below and this one share the same
	 * button.
	 */
	private void setEmptyViewButtonWifiAction() {
		Button emptyViewButton = (Button)getView().findViewById(R.id.emptyview_dmrsources_bn);
		if(emptyViewButton != null) {
			emptyViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Activity activity = getActivity();
					if(activity != null) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				}
			});
		}
	}

	/**
	 * Records the press, then opens WiFi setup; CLEAR_TOP with SINGLE_TOP reuses a setup screen
	 * already in the task instead of stacking a new one.
	 */
	private void setEmptyViewButtonSetupAction() {
		Button emptyViewButton = (Button)getView().findViewById(R.id.emptyview_dmrsources_bn);
		if(emptyViewButton != null) {
			emptyViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Activity activity = getActivity();
					if(activity != null) {
						Analytics.instance().postUserActionEvent("setup", "pressed", "speakerslist");
						Intent intent = new Intent(activity.getApplicationContext(), WifiSetupActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				}
			});
		}
	}

}
