package com.syriren.philips.airstudiopluslite;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirService;
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.speaker.StandInSpeaker;

/**
 * Does the host's part for the app under Robolectric, for the tests and the start: runs the
 * activity stack from the intents the app starts, creates the services the app starts or binds,
 * gives the phone a Wi-Fi on a home network (the speaker's install network in range; joining a
 * network in range connects to it), and, since Robolectric's WebView has no engine, loads the pages a
 * WebView is asked for through the app's own WebViewClient and keeps their text, links and form
 * fields. The stand-in speaker runs on loopback.
 */
public class AppHost {

	public static final String HOME_SSID = "HomeNet";
	public static final String INSTALL_SSID = "Philips_Install";
	public static final String SPEAKER_NAME = "Living Room";
	public static final String SPEAKER_UDN = "uuid:5f9ec1b3-ed59-79bb-4530-745e1b9ed8a2";

	// The speaker's ports are free ones of this machine unless set, taken below the system's range
	// of ephemeral ports so that no connection of the run takes them between two tests; the app's
	// search and setup addresses point at them.
	static {
		try {
			if (System.getProperty("speaker.http.port") == null) {
				System.setProperty("speaker.http.port", String.valueOf(freePort(false)));
			}
			if (System.getProperty("speaker.ssdp.port") == null) {
				System.setProperty("speaker.ssdp.port", String.valueOf(freePort(true)));
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		// As on Android, URLConnection.getContent gives the response's stream, where the JVM
		// would give an AWT image producer for an image.
		try {
			java.net.URLConnection.setContentHandlerFactory(new java.net.ContentHandlerFactory() {
				@Override
				public java.net.ContentHandler createContentHandler(String mimetype) {
					return new java.net.ContentHandler() {
						@Override
						public Object getContent(java.net.URLConnection connection) throws java.io.IOException {
							return connection.getInputStream();
						}
					};
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier sandbox of this run
		}
		System.setProperty("cling.search.address", "127.0.0.1:" + System.getProperty("speaker.ssdp.port"));
		System.setProperty("airstack.setup.url", "http://127.0.0.1:" + System.getProperty("speaker.http.port") + "/Passphrase.html$");
	}

	private static int freePort(boolean udp) throws java.io.IOException {
		java.util.Random random = new java.util.Random();
		java.net.InetAddress loopback = java.net.InetAddress.getByName("127.0.0.1");
		for (int attempt = 0;; attempt++) {
			int port = 20000 + random.nextInt(10000);
			try {
				if (udp) {
					new java.net.DatagramSocket(port, loopback).close();
				} else {
					new java.net.ServerSocket(port, 1, loopback).close();
				}
				return port;
			} catch (java.io.IOException taken) {
				if (attempt > 50) {
					throw taken;
				}
			}
		}
	}

	/** An activity in the stack, with who started it for a result. */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Entry caller;
		int requestCode = -1;
	}

	/** A page the host loaded for a WebView. */
	public static class Page {
		public String url;
		public String text = "";
		public final List<String[]> links = new ArrayList<String[]>();
		public String formAction;
		public final List<String[]> fields = new ArrayList<String[]>();
		public boolean failed;
	}

	public final Application app;
	public final StandInSpeaker speaker;
	public final WifiManager wifi;
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<Entry> stack = new ArrayList<Entry>();
	private final ServiceController<AndroidUpnpServiceImpl> upnp;
	private ServiceController<AirService> airService;
	private boolean serviceStopped;
	private Pair<Integer, Boolean> lastEnabled;
	private boolean speakerOn = true;
	private WebView webView;
	private Page page;
	private String typed;

	/** Sets the host up and starts the app from its launcher, SplashActivity. */
	public static AppHost launch() throws Exception {
		AppHost host = new AppHost(true);
		host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		return host;
	}

	public AppHost(boolean withSpeaker) throws Exception {
		resetProcess();
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"" + HOME_SSID + "\"";
		home.priority = 1;
		wifi.addNetwork(home);
		inRange(true);
		connect(HOME_SSID);
		// The phone has a browser: http and https addresses open outside the app.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addCategory(Intent.CATEGORY_BROWSABLE);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		lastEnabled = shadowOf(wifi).getLastEnabledNetwork();
		// The app binds Cling's service: Android would create it then; Robolectric needs its binder up front.
		upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
				upnp.get().onBind(null));
		speaker = withSpeaker ? new StandInSpeaker(SPEAKER_NAME, SPEAKER_UDN) : null;
		if (speaker != null) {
			speaker.start();
		}
	}

	/** Starts an activity as the launcher or another app would. */
	public void start(Class<? extends Activity> activity, Intent intent) {
		intent.setClass(app, activity);
		launch(intent, null, -1);
		run(200);
	}

	/** The networks in range: the home network, and the speaker's install network while it is on. */
	private void inRange(boolean installNetwork) {
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		results.add(scanResult(HOME_SSID));
		if (installNetwork) {
			results.add(scanResult(INSTALL_SSID));
		}
		shadowOf(wifi).setScanResults(results);
	}

	private static ScanResult scanResult(String ssid) {
		return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:" + (ssid.length() + 10), "[ESS]", -50, 2437);
	}

	/** A fresh process: the app's static state as a newly started process has it. */
	private static void resetProcess() {
		ReflectionHelpers.setStaticField(AirController.class, "_instance", null);
		ReflectionHelpers.setStaticField(AirService.class, "_instance", null);
		ReflectionHelpers.setStaticField(AirService.class, "mClingController", null);
		ReflectionHelpers.setStaticField(AirService.class, "mPreferences", null);
		ReflectionHelpers.setStaticField(AirService.class, "mPreviouslyFoundPhilipsDMR", false);
		ReflectionHelpers.setStaticField(CustomWifiManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "_instance", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "gPreferences", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "setWifiSetupRunning", false);
		ReflectionHelpers.setStaticField(MainActivity.class, "mVolumeThread", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "mVolumeTimer", null);
		ReflectionHelpers.setStaticField(AirInformUserPrompt.class, "mPreferences", null);
		ReflectionHelpers.setStaticField(com.syriren.philips.airstudiopluslite.intro.IntroActivity.class, "_instance", null);
		ReflectionHelpers.setStaticField(com.syriren.philips.airstudiopluslite.intro.IntroActivity.class, "mPreferences", null);
		ReflectionHelpers.setStaticField(com.syriren.philips.airstudiopluslite.intro.IntroNewOrExistingActivity.class, "_instance", null);
		ReflectionHelpers.setStaticField(com.syriren.philips.airstudiopluslite.intro.IntroNewOrExistingActivity.class, "mPreferences", null);
	}

	/** Ends the run: the speaker and the app's threads and sockets stop. */
	public void close() {
		if (speaker != null && speakerOn) {
			speaker.stop();
		}
		if (AirService.instance() != null) {
			AirService.instance().stopStack();
		}
		for (com.syriren.philips.airstack.AirDMR dmr : AirController.instance().getDMRs()) {
			dmr.stopAsyncWebSourcesPolling();
		}
		CustomWifiManager wifiManager = ReflectionHelpers.getStaticField(CustomWifiManager.class, "mInstance");
		if (wifiManager != null) {
			wifiManager.stopScan();
		}
		idle();
		upnp.destroy();
		// The process ends: the receivers it registered go with it.
		shadowOf(app).clearRegisteredReceivers();
	}

	// ---- Wi-Fi ------------------------------------------------------------------------------

	/** The phone joins the network (null: disconnected) and the system says so. */
	public void connect(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
		shadowOf(info).setSupplicantState(ssid == null ? SupplicantState.DISCONNECTED : SupplicantState.COMPLETED);
		shadowOf(info).setFrequency(2437);
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
		Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		changed.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
		app.sendBroadcast(changed);
	}

	/** Wi-Fi turned off (false) or on (true, connected to the home network). */
	public void setWifiOn(boolean on) {
		wifi.setWifiEnabled(on);
		connect(on ? HOME_SSID : null);
	}

	/** The phone's user joins a network in range, with Wi-Fi on. */
	public void join(String ssid) {
		if (!wifi.isWifiEnabled()) {
			throw new IllegalArgumentException("Wi-Fi is off");
		}
		if (!isInRange(ssid)) {
			throw new IllegalArgumentException("no network " + ssid + " in range");
		}
		connect(ssid);
	}

	private boolean isInRange(String ssid) {
		for (ScanResult result : wifi.getScanResults()) {
			if (result.SSID.equals(ssid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The speaker leaves (byebye, then no answer to searches or requests, and its install network
	 * is out of range) or is back and announces itself.
	 */
	public void setSpeakerOn(boolean on) throws java.io.IOException {
		if (on == speakerOn) {
			return;
		}
		speakerOn = on;
		if (on) {
			speaker.start();
			speaker.alive();
		} else {
			speaker.stop();
		}
		inRange(on);
	}

	private void followWifi() {
		Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
		if (enabled != null && enabled != lastEnabled) {
			lastEnabled = enabled;
			WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(enabled.first);
			String ssid = config == null ? null : config.SSID.replace("\"", "");
			// the phone joins a network that the app enables only while it is in range
			if (enabled.second && ssid != null && wifi.isWifiEnabled() && isInRange(ssid)) {
				connect(ssid);
			}
		}
	}

	// ---- running ----------------------------------------------------------------------------

	/** Runs the app's main thread and the host for the given wall-clock time. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs until the condition holds; false when it did not within the time. */
	public boolean waitFor(long millis, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			try {
				if (condition.call()) {
					return true;
				}
			} catch (Exception e) {
				// not yet
			}
			sleep(20);
		}
		return false;
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		followWifi();
		startServices();
		followActivities();
		loadPages();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AirService.class.getName())
					&& airService == null) {
				airService = Robolectric.buildService(AirService.class, intent).create().startCommand(0, 1);
			}
		}
		if (shadowOf(app).getNextStoppedService() != null) {
			// Stopping AirService ends the process (System.exit); the host records it instead.
			serviceStopped = true;
		}
	}

	/** True once the app has stopped its service and has no activity left: it has exited. */
	public boolean hasExited() {
		return serviceStopped && stack.isEmpty();
	}

	public boolean isServiceStopped() {
		return serviceStopped;
	}

	// ---- activities -------------------------------------------------------------------------

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity top = top();
		return type.isInstance(top) ? (T) top : null;
	}

	private void followActivities() {
		List<Intent> started = new ArrayList<Intent>();
		List<Integer> codes = new ArrayList<Integer>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(0, intent);
		}
		if (top() != null) {
			org.robolectric.shadows.ShadowActivity.IntentForResult forResult;
			while ((forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				codes.add(0, forResult.requestCode);
			}
		}
		for (int i = 0; i < started.size(); i++) {
			int code = i < codes.size() ? codes.get(i) : -1;
			launch(started.get(i), stack.isEmpty() ? null : stack.get(stack.size() - 1), code);
		}
		finishActivities();
	}

	private void launch(Intent intent, Entry caller, int requestCode) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchModeSingleTop(component);
		boolean cleared = false;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass() == type) {
					while (stack.size() > i + 1) {
						destroy(stack.remove(stack.size() - 1));
						cleared = true;
					}
					break;
				}
			}
		}
		Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null && singleTop && top.controller.get().getClass() == type) {
			// one brought back from under cleared activities was stopped: it restarts, not pauses
			(cleared ? top.controller.restart() : top.controller.pause()).newIntent(intent).resume();
			return;
		}
		if (top != null) {
			top.controller.pause();
		}
		Entry entry = new Entry();
		entry.controller = Robolectric.buildActivity(type, intent).setup();
		entry.caller = requestCode >= 0 ? caller : null;
		entry.requestCode = requestCode;
		stack.add(entry);
		if (top != null && !top.controller.get().isFinishing()) {
			top.controller.stop();
		}
	}

	private boolean launchModeSingleTop(ComponentName component) {
		try {
			return app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (Exception e) {
			return false;
		}
	}

	private void finishActivities() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			if (!entry.controller.get().isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			destroy(entry);
			if (entry.caller != null && stack.contains(entry.caller)) {
				shadowOf(entry.caller.controller.get()).receiveResult(entry.controller.getIntent(),
						shadowOf(entry.controller.get()).getResultCode(), shadowOf(entry.controller.get()).getResultIntent());
			}
			if (wasTop && !stack.isEmpty()) {
				Entry below = stack.get(stack.size() - 1);
				if (!below.controller.get().isFinishing()) {
					below.controller.restart().resume();
				}
			}
		}
	}

	private void destroy(Entry entry) {
		try {
			entry.controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			// already paused or stopped
			try {
				entry.controller.destroy();
			} catch (RuntimeException ignored) {
			}
		}
	}

	// ---- user actions -----------------------------------------------------------------------

	/** The Back key on the top activity. */
	public void back() {
		Dialog dialog = openDialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else if (top() != null) {
			top().onBackPressed();
		}
		run(300);
	}

	/** The phone is turned: the top activity is recreated from its saved state. */
	public void rotate() {
		stack.get(stack.size() - 1).controller.recreate();
		run(300);
	}

	/** A hardware key (the volume keys) on the top activity. */
	public void key(int keyCode) {
		top().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		top().onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(300);
	}

	/** The options menu of the top activity, as the app creates it. */
	public RoboMenu menu() {
		RoboMenu menu = new RoboMenu(top());
		top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Selects the menu item with that title (or id), as a tap in the action bar would. */
	public void menu(String title) {
		RoboMenu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
				top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				run(300);
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + title);
	}

	/** The action bar's Up (home) button. */
	public void up() {
		menu();
		top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		run(300);
	}

	/** Taps what shows that text: a dialog button, a view, a list row, a spinner entry or a page's link or button. */
	public void tap(String text) {
		Dialog dialog = openDialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		if (tapIn(root, text)) {
			run(300);
			return;
		}
		if (page != null && tapPage(text)) {
			run(300);
			return;
		}
		throw new IllegalArgumentException("nothing shows " + text);
	}

	/** First run: waits for the intro, ticks the privacy-policy box and taps Get started, as a user does. */
	public void acceptPrivacyPolicy() {
		if (!waitFor(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return top() instanceof com.syriren.philips.airstudiopluslite.intro.IntroActivity;
			}
		})) {
			throw new AssertionError("no intro:\n" + screen());
		}
		check("accept");
		tap("Get started");
	}

	/** Ticks or unticks the check box with that text. */
	public void check(String text) {
		View view = find(top().getWindow().getDecorView(), text, CheckBox.class);
		if (view == null) {
			throw new IllegalArgumentException("no check box " + text);
		}
		requireEnabled(view.isEnabled(), text);
		view.performClick();
		run(200);
	}

	/** Types into the first empty text field: a view or a page's form field. */
	public void type(String text) {
		EditText edit = findEmptyEdit(top().getWindow().getDecorView());
		if (edit != null) {
			edit.setText(text);
		} else if (page != null && page.formAction != null) {
			typed = text;
		} else {
			throw new IllegalArgumentException("no text field");
		}
		run(200);
	}

	private boolean tapIn(View root, String text) {
		View view = find(root, text, View.class);
		if (view != null) {
			View clickable = view;
			while (clickable != null && !clickable.isClickable() && clickable.getParent() instanceof View
					&& !(clickable.getParent() instanceof AdapterView)) {
				clickable = (View) clickable.getParent();
			}
			requireEnabled(view.isEnabled() && clickable.isEnabled(), text);
			if (clickable.getParent() instanceof ListView) {
				ListView list = (ListView) clickable.getParent();
				int position = list.getPositionForView(clickable);
				requireEnabled(list.getAdapter().isEnabled(position), text);
				return list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
			}
			if (clickable.isClickable()) {
				return clickable.performClick();
			}
		}
		for (AbsSpinner spinner : views(root, AbsSpinner.class)) {
			for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
				if (String.valueOf(spinner.getAdapter().getItem(i)).contains(text)) {
					spinner.setSelection(i);
					return true;
				}
			}
		}
		for (View spinner : views(root, View.class)) {
			if (spinner instanceof com.actionbarsherlock.internal.widget.IcsAdapterView) {
				com.actionbarsherlock.internal.widget.IcsAdapterView<?> ics = (com.actionbarsherlock.internal.widget.IcsAdapterView<?>) spinner;
				for (int i = 0; ics.getAdapter() != null && i < ics.getAdapter().getCount(); i++) {
					// an entry's row is not attached, so it is matched by its text alone
					for (TextView entry : views(ics.getAdapter().getView(i, null, (ViewGroup) spinner), TextView.class)) {
						if (String.valueOf(entry.getText()).equalsIgnoreCase(text)) {
							ics.setSelection(i);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/** A control that is not enabled takes no tap: the host says so and changes nothing. */
	private static void requireEnabled(boolean enabled, String text) {
		if (!enabled) {
			throw new IllegalArgumentException(text + " is disabled");
		}
	}

	/** The shown view whose text or content description is (ignoring case) the given one, or else contains it. */
	private static <T extends View> T find(View root, String text, Class<T> type) {
		T contains = null;
		for (T view : views(root, type)) {
			CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			if (label != null && view.isShown()) {
				String shown = String.valueOf(label);
				if (shown.trim().equalsIgnoreCase(text)) {
					return view;
				}
				if (contains == null && shown.toLowerCase().contains(text.toLowerCase())) {
					contains = view;
				}
			}
		}
		return contains;
	}

	private static EditText findEmptyEdit(View root) {
		for (EditText edit : views(root, EditText.class)) {
			if (edit.isShown() && edit.getText().length() == 0) {
				return edit;
			}
		}
		return null;
	}

	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, found);
			}
		}
	}

	public Dialog openDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	// ---- web views --------------------------------------------------------------------------

	/** The page the top activity's web view shows, or null. */
	public Page page() {
		return page;
	}

	private void loadPages() {
		if (top() == null) {
			return;
		}
		for (WebView view : views(top().getWindow().getDecorView(), WebView.class)) {
			String url = shadowOf(view).getLastLoadedUrl();
			if (url == null || url.startsWith("javascript:") || (view == webView && page != null && url.equals(page.url))) {
				continue;
			}
			webView = view;
			page = load(view, url);
		}
	}

	/** Loads the url as a WebView would, calling the app's WebViewClient. */
	private Page load(WebView view, String url) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		Page loaded = new Page();
		loaded.url = url;
		if (client != null) {
			client.onPageStarted(view, url, null);
		}
		try {
			String html;
			if (url.startsWith("file:///android_asset/")) {
				InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()));
				html = read(in);
			} else {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(5000);
				if (connection.getResponseCode() >= 400) {
					throw new java.io.IOException("HTTP " + connection.getResponseCode());
				}
				html = read(connection.getInputStream());
			}
			parse(html, loaded);
		} catch (Exception e) {
			loaded.failed = true;
			loaded.text = "(page not loaded: " + e.getMessage() + ")";
			if (client != null) {
				client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, String.valueOf(e.getMessage()), url);
			}
		}
		if (client != null) {
			client.onPageFinished(view, url);
		}
		return loaded;
	}

	private static String read(InputStream in) throws java.io.IOException {
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		try {
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			in.close();
		}
	}

	private static final Pattern LINK = Pattern.compile("<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern INPUT = Pattern.compile("<input[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("(name|type|value)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private static void parse(String html, Page page) {
		Matcher m = LINK.matcher(html);
		while (m.find()) {
			page.links.add(new String[] { strip(m.group(2)), m.group(1).replace("&amp;", "&") });
		}
		m = FORM.matcher(html);
		if (m.find()) {
			page.formAction = m.group(1).replace("&amp;", "&");
		}
		m = INPUT.matcher(html);
		while (m.find()) {
			Matcher a = ATTRIBUTE.matcher(m.group());
			String[] field = new String[3];
			while (a.find()) {
				field[a.group(1).toLowerCase().equals("name") ? 0 : a.group(1).toLowerCase().equals("type") ? 1 : 2] = a.group(2);
			}
			page.fields.add(field);
		}
		page.text = strip(html.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", " "));
	}

	private static String strip(String html) {
		return html.replaceAll("<[^>]*>", " ").replace("&amp;", "&").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
	}

	private boolean tapPage(String text) {
		for (String[] link : page.links) {
			if (link[0].equalsIgnoreCase(text)) {
				navigate(resolve(link[1]));
				return true;
			}
		}
		for (String[] field : page.fields) {
			if ("submit".equalsIgnoreCase(field[1]) && text.equalsIgnoreCase(field[2])) {
				StringBuilder url = new StringBuilder(resolve(page.formAction));
				String separator = "?";
				for (String[] input : page.fields) {
					if (input[0] != null && !"submit".equalsIgnoreCase(input[1])) {
						url.append(separator).append(input[0]).append('=')
								.append(java.net.URLEncoder.encode("password".equalsIgnoreCase(input[1]) && typed != null ? typed
										: input[2] == null ? "" : input[2]));
						separator = "&";
					}
				}
				navigate(url.toString());
				return true;
			}
		}
		return false;
	}

	/** The link against the page's address; one the JVM has no handler for (philips:) stays as it is. */
	private String resolve(String href) {
		try {
			return new URL(new URL(page.url), href).toString();
		} catch (Exception e) {
			return href;
		}
	}

	/** A page-initiated navigation: the app's WebViewClient may take it, or the web view loads it. */
	private void navigate(String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(webView, url)) {
			webView.loadUrl(url);
		}
	}

	private static boolean inActionBar(View view) {
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (v.getClass().getName().endsWith("ActionBarContainer") || v instanceof android.widget.Toolbar) {
				return true;
			}
		}
		return false;
	}

	// ---- the screen -------------------------------------------------------------------------

	private String lastToast;

	/** What the screen shows: the activity, title, texts, buttons, check boxes, rows, dialog, toast, page. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity top = top();
		if (top == null) {
			out.append(hasExited() ? "(the app has exited)\n" : "(no activity)\n");
		} else {
			out.append("[").append(top.getClass().getSimpleName()).append("]");
			CharSequence title = top.getActionBar() != null && top.getActionBar().isShowing() ? top.getActionBar().getTitle() : null;
			out.append(title != null ? " title: " + title : "").append('\n');
			describe(top.getWindow().getDecorView(), out);
		}
		Dialog dialog = openDialog();
		if (dialog != null) {
			out.append("dialog:");
			if (dialog instanceof AlertDialog) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				out.append(shadow.getTitle() != null ? " " + shadow.getTitle() : "")
						.append(shadow.getMessage() != null ? " - " + shadow.getMessage() : "");
			}
			out.append('\n');
			describe(dialog.getWindow().getDecorView(), out);
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			out.append("toast: ").append(toast).append('\n');
		}
		lastToast = toast;
		if (page != null && top != null && webView != null && webView.isShown()) {
			out.append("web page: ").append(page.url).append('\n').append("  ").append(page.text).append('\n');
			for (String[] link : page.links) {
				out.append("  link: ").append(link[0]).append('\n');
			}
			for (String[] field : page.fields) {
				out.append("  field: ").append(field[1]).append(field[2] != null ? " " + field[2] : "").append('\n');
			}
		}
		for (Intent intent : outside) {
			out.append("opened outside the app: ").append(intent.getAction())
					.append(intent.getData() != null ? " " + intent.getData() : "").append('\n');
		}
		outside.clear();
		return out.toString();
	}

	private void describe(View root, StringBuilder out) {
		for (View view : views(root, View.class)) {
			if (!view.isShown() || inActionBar(view)) {
				continue;
			}
			if (view instanceof CheckBox) {
				out.append("  [").append(((CheckBox) view).isChecked() ? "x" : " ").append("] ")
						.append(((CheckBox) view).getText()).append('\n');
			} else if (view instanceof android.widget.Button || view instanceof ImageButton && view.getContentDescription() != null) {
				out.append("  <").append(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription()).append(">")
						.append(view.isEnabled() ? "" : " (disabled)").append('\n');
			} else if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
				boolean row = view.getParent() != null && view.getParent().getParent() instanceof AdapterView;
				out.append(row ? "  - " : "  ").append(((TextView) view).getText());
				// a row's shown indicator (an image with a content description) follows its text
				for (ImageView indicator : row ? views((View) view.getParent(), ImageView.class) : new ArrayList<ImageView>()) {
					if (indicator.isShown() && indicator.getContentDescription() != null) {
						out.append(" (").append(indicator.getContentDescription()).append(")");
					}
				}
				out.append('\n');
			} else if (view instanceof EditText) {
				out.append("  field: ").append(((EditText) view).getText()).append('\n');
			}
		}
	}
}
