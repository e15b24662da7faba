/*
 * Shows a device's remote web UI in a WebView and closes itself by popping the back stack when the
 * page asks to quit, the network drops or changes, or another device is selected. onCreateView
 * records the connected SSID, configures the WebView, pauses the device's async web-source polling
 * when it has no status URL, runs a synchronous sources update, then loads either the TARGET_URI
 * argument or the device's remote UI URL. onResume registers three broadcast receivers and onPause
 * unregisters them, so the two must stay paired. onDestroy restarts any polling that was paused
 * and posts a screen event. exitWebView is shared by the WebViewClient callbacks, and
 * mShouldCloseOnNextResume carries a close that failed there into the next onResume.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstack.DMRSource;

public class DMRWebViewFragment extends SherlockFragment {

	/**
	 * Device captured in onActivityCreated and used by exitWebView, the receivers, onResume and
	 * onDestroy; onCreateView looks the current device up separately.
	 */
	private AirDMR mDMR = null;
	/**
	 * Error dialog from onReceivedError; while it is showing, AirControllerReceiver leaves closing
	 * to the dialog's own button, which resets this to null.
	 */
	private AlertDialog mDialog;

	private WebView mWebView;
	private AirDMRReceiver mDMRReceiver = null;

	private DMRChangeReceiver mChangeReceiver = null;
	private AirControllerReceiver mCtrlReceiver = null;
	
	/**
	 * SSID recorded when the view was created; onResume compares it with the current one to detect
	 * a network swap. It stays null when no view was built.
	 */
	private String mNetworkSsid = null;
	/**
	 * True from onPageStarted until onPageFinished or onReceivedError; while true, a Wi-Fi-lost
	 * broadcast does not close the view.
	 */
	private boolean mWebPageLoading = false;
	/**
	 * Appended to the device's remote UI base URL; for generation-one firmware, navigating to
	 * either result is treated as leaving the web UI.
	 */
	private static final String INDEX_HTM_PAGE = "/index.htm";
	private static final String INDEX_PAGE = "/index";

	/**
	 * URLs the page navigates to in order to close the view; the quit URL is matched
	 * case-sensitively, the select-device URL case-insensitively.
	 */
	private static final String QUIT_ACTION_URL = "philips://remote/action=quit";
	private static final String SELECT_DEVICE_ACTION_URL = "philips://remote/action=selectDevice";
	/**
	 * Any finished page whose URL contains this substring clears the WebView cache.
	 */
	private static final String FIRMWARE_RESTART_PARTIAL_URL = "FW_restart";

	/**
	 * Set when onCreateView stopped the device's async polling, so onDestroy restarts it only in
	 * that case; DMRChangeReceiver clears it when the device changes.
	 */
	private boolean mStartWebSourcePollingOnDestroy = false;
	/**
	 * Set when popBackStack throws IllegalStateException inside exitWebView; onResume then
	 * performs the pop.
	 */
	private boolean mShouldCloseOnNextResume = false;
	
	/**
	 * Milliseconds since the epoch at onCreate, as a decimal string, passed with the screen event
	 * in onDestroy.
	 */
	private String mStartTimestamp = null;

	// Initial construction arguments:
	public final static String TARGET_URI = "RemoteTargetURI";
	public final static String SERVICE_TITLE = "ServiceTitle";
	public final static String SHOULD_CALL_STOP = "ShouldCallStop";

	/**
	 * Arguments are set only when both URL and title are non-null; otherwise the fragment loads
	 * the device's remote UI and keeps the current title. Because of this, any arguments bundle
	 * always holds a non-null title, which onDestroy relies on when lowercasing it.
	 */
	public static DMRWebViewFragment newInstance(String targetURL,
			String title, boolean shouldCallStop) {
		DMRWebViewFragment fragment = new DMRWebViewFragment();

		if ((targetURL != null) && (title != null)) {
			Bundle arguments;
			arguments = fragment.getArguments();

			if (arguments == null)
				arguments = new Bundle();

			arguments.putString(TARGET_URI, targetURL);
			arguments.putString(SERVICE_TITLE, title);
			arguments.putBoolean(SHOULD_CALL_STOP, shouldCallStop);
			fragment.setArguments(arguments);
			
			Analytics.instance().postUserActionEvent(arguments.getString(SERVICE_TITLE).toLowerCase(), null, null);
		}

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Start of the screen visit reported from onDestroy.
		mStartTimestamp = String.valueOf(System.currentTimeMillis());

		// Configure the action bar
		getSherlockActivity().getSupportActionBar();
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(
				false);
		getSherlockActivity().getSupportActionBar()
				.setDisplayUseLogoEnabled(false);
		// setDisplayOptions(int) replaces every display flag, so the final state shows only the
		// title and the home-as-up indicator.
		getSherlockActivity().getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Get the main activity
		Activity activity = getActivity();
		// A detached fragment returns no view, leaving mWebView null; onResume and onDestroy skip
		// their WebView steps in that case.
		if (activity == null)
			return null;

		mNetworkSsid = CustomWifiManager.getInstance(activity).getSsidOfConnectedNetwork();
		
		// With no connected network there is no view, and mNetworkSsid stays null, which disables
		// the SSID-swap check in onResume.
		if (mNetworkSsid == null) {
			return null;
		}

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_dmrwebview, container,
				false);

		// The layout's root is itself the WebView, and the fragment returns it directly.
		mWebView = (WebView) v;
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setBackgroundColor(Color.rgb(0, 0, 0));
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Stops the progress indicator, then shows a non-cancelable dialog whose only
				// button pops this fragment off the back stack.
				Activity activity = getSherlockActivity();

				if ((activity != null)
						&& (activity instanceof MainActivity)) {

					((MainActivity) activity)
							.setSupportProgressBarIndeterminateVisibility(false);
					((MainActivity) activity)
							.broadcastWebViewLoadingStop();
				}

				ALog.d("WebView", "WebView received error: " + errorCode
						+ ", desc:" + description + ", url:" + failingUrl);

				if (activity != null) {
					ALog.d("WebView", "Received error");

					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle(R.string.service_error)
							.setMessage(description)
							.setPositiveButton(R.string.close_services,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {

											Activity activity = getActivity();

											if ((activity != null)
													&& (activity instanceof FragmentActivity)) {
												FragmentActivity fragmentActivity = (FragmentActivity) activity;
												FragmentManager fm = fragmentActivity
														.getSupportFragmentManager();
												fm.popBackStack();

												ALog.d(
														"WebView",
														"Closing webview because of webview error (or network offline)");

												mDialog = null;
											}
										}
									}).setCancelable(false);

					// Kept so AirControllerReceiver does not also close the view while the error
					// is on screen.
					mDialog = builder.show();
				}

				mWebPageLoading = false;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// exitWebView runs here as well as in shouldOverrideUrlLoading, so an exit URL
				// that starts loading directly still closes the view; only other URLs mark the
				// page as loading.
				if (!exitWebView(url)) {
					mWebPageLoading = true;

					Activity activity = getActivity();
					if ((activity != null)
							&& (activity instanceof MainActivity)) {
						((MainActivity) activity)
								.broadcastWebViewLoadingStart();
						((MainActivity) activity)
								.setSupportProgressBarIndeterminateVisibility(true);
					}

					ALog.d("WebView",
							"WebView Page started loading for url:"
									+ url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs first so a firmware-restart page's cache is cleared before the loading
				// state is reset.
				clearWebViewCache(url);

				getSherlockActivity()
						.setSupportProgressBarIndeterminateVisibility(false);

				ALog.d("WebView", "WebView Page finished loading for url:"
						+ url);
				mWebPageLoading = false;

				Activity activity = getActivity();
				if ((activity != null)
						&& (activity instanceof MainActivity)) {
					((MainActivity) activity)
							.broadcastWebViewLoadingStop();
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ALog.d("WebView", "WebView url:" + url);

				// Returning true unconditionally keeps every navigation in this WebView: ordinary
				// URLs are loaded here, and exit URLs are handled by exitWebView and never loaded.
				boolean shouldExit = exitWebView(url);
				if (!shouldExit)
					view.loadUrl(url);

				return true;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {

			// Returning true means this dialog handles the alert. The result is confirmed when OK
			// is pressed, and cancelled when the dialog is dismissed with Back or a tap outside.
			@Override
			public boolean onJsAlert(final WebView view, final String url,
					final String message, final JsResult result) {
				// Create dialog box
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());

				// Set properties of dialog
				builder.setTitle(message)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Triggered when user hits OK
										result.confirm();
									}
								}).setCancelable(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).create().show();

				return true;
			}
		});

		mWebView.requestFocus(View.FOCUS_DOWN);

		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press or release the view takes focus if it lacks it; returning false lets
				// the WebView still handle the touch itself.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Get the current DMR
		AirDMR currDMR = ((MainActivity) activity).getCurrentDMR();
		// Without a current device no view is returned, even though mWebView has already been
		// configured.
		if (currDMR == null)
			return null;

		// Get the URL from the DMR
		String urlToLoad = currDMR.getRemoteUI().toString();

		// An explicit target URI overrides the DMR's remote UI.
		if (getArguments() != null) {
			// An explicit target URI overrides the device's remote UI URL.
			String targetURI = getArguments().getString(TARGET_URI);
			if (targetURI != null) {
				urlToLoad = targetURI;
			}
		}

		ALog.d("WebView", "WebView loading: " + urlToLoad);
		
		if (currDMR.hasDeviceStatusURL() == false) {
			// Polling is paused only for devices without a status URL, and the return value
			// records whether it actually stopped, so onDestroy restarts it only when needed.
			mStartWebSourcePollingOnDestroy = currDMR.stopAsyncWebSourcesPolling();
			if (mStartWebSourcePollingOnDestroy) {
				ALog.d("WebView", "Stopped JSON polling");
			}
		}

		long start = System.currentTimeMillis();
		// The result is used only for logging; loading continues either way.
		boolean waitSuccess = currDMR.updateWebSourcesSynchronous(null, 0);
		if (waitSuccess) {
			// The elapsed time is split into whole seconds and leftover milliseconds, for example
			// 2345 ms logs as "(2,345sec)".
			ALog.d("WebView", "Successfully loaded JSON before opening web UI (" + ((int)((System.currentTimeMillis() - start) / 1000)) + "," + ((int)((System.currentTimeMillis() - start) % 1000)) + "sec)");
		}

		// Start the web view
		mWebView.loadUrl(urlToLoad);

		return mWebView;
	}

	/**
	 * Returns true when the URL should close the view: the quit or select-device URL, or, for
	 * generation-one firmware, the base URL plus "/index.htm" or "/index" ignoring case. If the
	 * activity is missing for a quit URL, it falls through to the firmware check.
	 */
	private boolean exitWebView(String url) {
		boolean result = false;

		if (url != null) {
			Uri uri = Uri.parse(url);

			// Comparisons use the parsed URI's string form rather than the raw argument.
			String sUri = uri.toString();
			if ((sUri.equals(QUIT_ACTION_URL) == true)
					|| (sUri.equalsIgnoreCase(SELECT_DEVICE_ACTION_URL) == true)) {
				Activity activity = getActivity();
				if ((activity != null)
						&& (activity instanceof FragmentActivity)) {
					try {
						FragmentActivity fragmentActivity = (FragmentActivity) activity;
						FragmentManager fm = fragmentActivity
								.getSupportFragmentManager();
						fm.popBackStack();
					} catch (IllegalStateException ise) {
						ALog.e("WebView",
								"exitWebView IllegalStateException ise:"
										+ ise.getMessage());
						// popBackStack throws IllegalStateException once the activity's state is
						// saved, so the close is deferred to onResume.
						mShouldCloseOnNextResume = true;
					}

					// Reports an exit even when the pop was deferred, so callers do not load the
					// quit URL.
					return true;
				}
			}
			if (mDMR != null) {
				if (mDMR.getFirmwareGeneration() == AirDMR.FIRMWARE_GENERATION.GENERATION_ONE) {
					if ((sUri.equalsIgnoreCase(mDMR.getRemoteUIBaseURL()
							+ INDEX_HTM_PAGE) == true)
							|| (sUri.equalsIgnoreCase(mDMR.getRemoteUIBaseURL()
							+ INDEX_PAGE) == true)) {
						Activity activity = getActivity();
						if ((activity != null)
								&& (activity instanceof FragmentActivity)) {
							try {
								FragmentActivity fragmentActivity = (FragmentActivity) activity;
								FragmentManager fm = fragmentActivity
										.getSupportFragmentManager();
								fm.popBackStack();
							} catch (IllegalStateException ise) {
								ALog.e("WebView",
										"exitWebView IllegalStateException ise:"
												+ ise.getMessage());
								mShouldCloseOnNextResume = true;
							}
							// Unlike the quit case, this path records the result and returns at
							// the end.
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	private void clearWebViewCache(String url) {
		if (url != null) {
			Uri uri = Uri.parse(url);
			String sUri = uri.toString();
			if ((sUri.contains(FIRMWARE_RESTART_PARTIAL_URL) == true)
					&& (mWebView != null)) {
				// Passing true clears disk-cached files as well as the in-memory cache.
				mWebView.clearCache(true);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		if (activity != null) {
			// The cast assumes the host is MainActivity.
			mDMR = ((MainActivity) activity).getCurrentDMR();
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// State is intentionally not saved
	}

	@Override
	public void onResume() {
		super.onResume();

		// Back is handled by the page's goback() script rather than by popping the fragment. It is
		// consumed on release so the activity does not act on it too. There is no web view when
		// the phone had no network as the view was created.
		if (mWebView != null) {
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean consumed = false;

					if ((event.getAction() == KeyEvent.ACTION_UP)
							&& (keyCode == KeyEvent.KEYCODE_BACK)) {
						consumed = true;
						mWebView.loadUrl("javascript:goback()");
					}

					return consumed;
				}
			});
		}

		// Each receiver is created and registered on every resume; onPause unregisters and nulls
		// them, so skipping that pairing would leave duplicate registrations.
		listenToAirControllerBroadcasts();
		listenToDMRBroadcasts(mDMR);
		listenToDMRSelections();

		// Stop playback if requested
		if ((mDMR != null) && (mDMR.isPlaying())) {
			// Playback stops only when the device is playing and the fragment was created with
			// SHOULD_CALL_STOP true.
			if ((getArguments() != null) && getArguments().getBoolean(SHOULD_CALL_STOP)) {
				mDMR.stopViaHandler();
			}
		}

		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			// Completes a close that exitWebView could not do while state was saved. The view is
			// closed once, for the first of these reasons that holds.
			if (mShouldCloseOnNextResume) {
				mainActivity.getSupportFragmentManager().popBackStack();
			}
			else if (!CustomWifiManager.getInstance(mainActivity).isWifiConnectedToANetwork()) {
				// Reached only when no close was deferred; shows the offline toast after popping.
				ALog.d("WebView", "Closing webview because device not connected to a network");
				mainActivity.getSupportFragmentManager().popBackStack();
				mainActivity.showDMROfflineToast(mDMR);
			}
			else if ((mNetworkSsid != null) && (!mNetworkSsid.equals(CustomWifiManager.getInstance(mainActivity).getSsidOfConnectedNetwork()))) {
				// Reached when the connected SSID differs from the one recorded in onCreateView; a
				// null record skips this check.
				ALog.d("WebView", "Closing webview because device swapped networks from \"" + CustomWifiManager.getInstance(mainActivity).getSsidOfConnectedNetwork() + "\" to \"" + mNetworkSsid + "\"");
				mainActivity.getSupportFragmentManager().popBackStack();
				mainActivity.showDMROfflineToast(mDMR);
			}
			// The title is applied on every resume, even when the view is being closed above.
			if ((mainActivity != null) && (getArguments() != null)) {
				String serviceName = getArguments().getString(SERVICE_TITLE);
				if (serviceName != null) {
					mainActivity.setTitle(serviceName);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides the progress indicator, then unregisters each registered receiver and nulls it so
		// onResume can register a fresh one.
		getSherlockActivity()
				.setSupportProgressBarIndeterminateVisibility(false);

		Activity activity = getActivity();

		if ((activity != null) && (mDMRReceiver != null)) {
			activity.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}

		if ((activity != null) && (mChangeReceiver != null)) {
			activity.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}

		if ((activity != null) && (mCtrlReceiver != null)) {
			activity.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mWebView != null) {
			mWebView.destroyDrawingCache();
			// Releases the WebView only if onCreateView built one.
			mWebView.destroy();
		}
		
		if ((mDMR != null) && (mStartWebSourcePollingOnDestroy)) {
			// Restores the polling that onCreateView paused, then clears the flag so it is not
			// restarted twice.
			mDMR.startAsyncWebSourcesPolling();
			ALog.d("WebView", "Restarted JSON polling after destroying webview");
			mStartWebSourcePollingOnDestroy = false;
		}
		
		Bundle args = getArguments();
		if (args != null) {
			// Non-null arguments imply a non-null title, as newInstance sets both together.
			Analytics.instance().postScreenEvent(args.getString(SERVICE_TITLE).toLowerCase(), null, mStartTimestamp);
		}
	}

	/**
	 * Returns the TARGET_URI argument, not the page currently shown; null when the fragment was
	 * created without arguments.
	 */
	public String getWebViewURL() {
		return (getArguments() == null) ? null : getArguments().getString(TARGET_URI);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// listenToAirControllerBroadcasts
	//////////////////////////////////////////////////////////////////////////////

	private void listenToAirControllerBroadcasts() {
		Activity activity = getActivity();

		if (activity != null) {
			IntentFilter intFilter = new IntentFilter();
			intFilter.addAction("WIFI_NOT_CONNECTED");
			// A new receiver is created each time; onPause must have unregistered the previous
			// one.
			mCtrlReceiver = new AirControllerReceiver();
			activity.registerReceiver(mCtrlReceiver, intFilter);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// listenToDMRBroadcasts
	//////////////////////////////////////////////////////////////////////////////

	private void listenToDMRBroadcasts(AirDMR currDMR) {
		if (currDMR != null) {
			Activity activity = getActivity();

			if (activity != null) {
				// An existing receiver is reused; onPause nulls it, so after a pause a new one is
				// created.
				if (mDMRReceiver == null) {
					mDMRReceiver = new AirDMRReceiver();
				}
				// The device supplies the filter for its offline, online and sources-updated
				// actions.
				IntentFilter intFilter = currDMR.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
						| AirIntents.FILTER_DMR_SOURCES_UPDATED);
				activity.registerReceiver(mDMRReceiver, intFilter);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// listenToDMRSelections
	//////////////////////////////////////////////////////////////////////////////

	private void listenToDMRSelections() {
		Activity activity = getActivity();

		if (activity != null) {
			mChangeReceiver = new DMRChangeReceiver();
			activity.registerReceiver(mChangeReceiver, new IntentFilter(
					"VIEW_DMR_CHANGED"));
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// DMRChangeReceiver
	//////////////////////////////////////////////////////////////////////////////

	public class DMRChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("VIEW_DMR_CHANGED")) {
				// Leave the webview when a different DMR is selected
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					AirDMR oldDMR = mDMR;
					AirDMR newDMR = activity.getCurrentDMR();

					// Closes when either device is missing or their UUIDs differ; reselecting the
					// same device keeps the view open.
					if ((oldDMR == null)
							|| (newDMR == null)
							|| (!oldDMR.getUUID()
									.equals(newDMR.getUUID()))) {

						ALog.d("WebView", "Received broadcast - new DMR set");
						
						// Cleared so onDestroy does not restart polling on the device that was
						// left.
						mStartWebSourcePollingOnDestroy = false;

						ALog.d("WebView",
								"Closing webview because user selected different DMR");
						FragmentManager fm = activity
								.getSupportFragmentManager();
						// Pops only when there is a back stack entry, and ignores any exception
						// from the pop.
						if (fm.getBackStackEntryCount() > 0) {
							try {
								fm.popBackStack();
							} catch (Exception ignored) {
							}
						}
					}
				}
			}
		}
	}

	public class AirControllerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent ctlIntent) {
			if (AirIntents.isControllerActionInIntent(ctlIntent, "WIFI_NOT_CONNECTED")) {
				ALog.d("WebView", "Received broadcast - Wifi not connected");

				MainActivity activity = (MainActivity) getActivity();

				// Does not close while a page is loading or the error dialog is showing; in the
				// latter case the dialog's button closes the view.
				if ((activity != null) && (mWebPageLoading == false)) {

					if ((mDialog == null) || ((mDialog != null && (mDialog.isShowing() == false)))) {
						ALog.d("WebView",
								"Closing webview because network went offline");
						FragmentManager fm = activity
								.getSupportFragmentManager();
						if (fm.getBackStackEntryCount() > 0) {
							try {
								fm.popBackStack();
							} catch (Exception ignored) {
							}
						}

						// The offline toast is shown even when the back stack was empty and
						// nothing was popped.
						activity.showDMROfflineToast(mDMR);
					}
				}
			} else {
				ALog.d("SelectFrag", "Unhandled event from controller: "
						+ ctlIntent.getAction());
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// AirDMRReceiver
	//////////////////////////////////////////////////////////////////////////////

	private class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity activity = getActivity();

			// Offline events are ignored here
			if ((activity == null) || AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
				return;
			}

			// When the device comes online, the receiver is replaced by a new one registered with the
			// device's action filter.
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
				// Make sure our DMR isn't null
				if (mDMR != null) {
					// Unregister the current DMRReceiver and create a new one
					if (mDMRReceiver != null) {
						// In normal operation this unregisters the receiver currently running,
						// replacing it with one built from the device's current filter.
						activity.unregisterReceiver(mDMRReceiver);
					}
					mDMRReceiver = new AirDMRReceiver();
					IntentFilter intFilter = mDMR
							.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
								| AirIntents.FILTER_DMR_SOURCES_UPDATED);
					activity.registerReceiver(mDMRReceiver, intFilter);
				}
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {
				// Sets the activity title to the playing source's name when it differs from the
				// current title.
				ALog.d("WebView", "Current device sources updated");

				if ((activity != null) && (activity instanceof MainActivity) && (mDMR != null) && (mDMR.isOnline())) {
					// Works on a copy of the playing source, reading only its name.
					DMRSource source = mDMR.getPlayingSourceAsCopy();
					if ((source != null) && (source.getName() != null) && (!activity.getTitle().equals(source.getName()))) {
						ALog.d("WebView", "Updating title of WebView: " + source.getName());
						activity.setTitle(source.getName());
					}
				}
			}
		}
	}
}
