/*
 * Tests start-up, the privacy-policy gate and the main menu by driving the app's own screens
 * through an AppHost. Each test launches a host, taps texts, menus and keys, then waits through
 * waitForTop until an expected activity is on top. If it is not, the test fails with the current
 * screen. passGate, toHome and relaunch build on one another to reach the new-or-existing screen,
 * home, or a later run. Intents the app sends outside itself are checked by scanning host.outside.
 */
package com.syriren.philips.airstudiopluslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.Button;
import android.widget.ListView;

import com.syriren.philips.airstudiopluslite.ews.WifiSetupActivity;
import com.syriren.philips.airstudiopluslite.intro.IntroActivity;
import com.syriren.philips.airstudiopluslite.intro.IntroNewOrExistingActivity;

/**
 * Issue 7: start-up, the privacy-policy gate, and the main menu's screens, through the app's own
 * screens under the host.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupAndMenuTest {

	/**
	 * Holds the current host. relaunch replaces it, so tearDown closes whichever host the test
	 * ended with, if one was launched.
	 */
	private AppHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	/**
	 * Polls the top activity for up to 8000 ms. On timeout it fails, and the message includes the
	 * screen dump to show where the app actually stopped.
	 */
	private void waitForTop(final Class<? extends Activity> type) {
		if (!host.waitFor(8000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.top(type) != null;
			}
		})) {
			fail("expected " + type.getSimpleName() + " on top:\n" + host.screen());
		}
	}

	/** First run: Splash, the intro, tick the box, Get Started: the New-or-Existing screen. */
	private void passGate() throws Exception {
		host = AppHost.launch();
		host.acceptPrivacyPolicy();
		waitForTop(IntroNewOrExistingActivity.class);
	}

	/** Through the gate to home, by the 'existing speaker' button. */
	private void toHome() throws Exception {
		passGate();
		host.tap("Use a speaker that is already set up");
		waitForTop(MainActivity.class);
	}

	/** A later run: the process ends and the app starts again from its launcher. */
	private void relaunch() throws Exception {
		host.close();
		host = AppHost.launch();
	}

	private Button getStarted() {
		return (Button) host.top().findViewById(R.id.btnGetStarted);
	}

	/** Scrolls the settings list to the preference with that title and taps it. */
	private void tapPreference(String title) {
		// Each item is cast to Preference. On a title match, setSelection scrolls that row into
		// view and run(100) lets it lay out, so that the tap by text below can find it.
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
				list.setSelection(i);
				host.run(100);
			}
		}
		host.tap(title);
	}

	private boolean sentOutside(String action, String data) {
		for (Intent intent : host.outside) {
			// A null data matches any data. Otherwise String.valueOf is compared, so an intent
			// with no data reads as "null" and matches no link.
			if (action.equals(intent.getAction()) && (data == null || data.equals(String.valueOf(intent.getData())))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstRunGateLeadsToHomeForAnExistingSpeaker() throws Exception {
		host = AppHost.launch();
		waitForTop(IntroActivity.class);
		assertNull("no new-or-existing screen yet", IntroNewOrExistingActivity.instance());
		assertFalse(getStarted().isEnabled());
		// host.tap throws IllegalArgumentException on the disabled button. That exception is the
		// expected outcome, and the checks after it show the screen did not change.
		try {
			host.tap("Get started");
			fail("a disabled Get started took the tap");
		} catch (IllegalArgumentException disabled) {
			// as on a phone: nothing happens
		}
		host.run(300);
		assertNotNull(host.top(IntroActivity.class));
		assertFalse(IntroActivity.didUserAcceptPPolicy(host.app));
		// Each check toggles the box: tick enables Get started, untick disables it, and the third
		// check leaves it ticked before tapping.
		host.check("accept");
		assertTrue(getStarted().isEnabled());
		host.check("accept");
		assertFalse("unticking disables Get Started again", getStarted().isEnabled());
		host.check("accept");
		host.tap("Get started");
		waitForTop(IntroNewOrExistingActivity.class);
		host.tap("Use a speaker that is already set up");
		waitForTop(MainActivity.class);
		assertNull("the closed new-or-existing screen is let go", IntroNewOrExistingActivity.instance());
	}

	@Test
	public void newSpeakerOpensWifiSetup() throws Exception {
		passGate();
		host.tap("Set up a new speaker");
		waitForTop(WifiSetupActivity.class);
	}

	@Test
	public void backOnIntroLeavesWithoutAccepting() throws Exception {
		host = AppHost.launch();
		waitForTop(IntroActivity.class);
		// Back on the intro must end the app. After the relaunch, Get started is still disabled,
		// showing that leaving does not count as accepting.
		host.back();
		assertTrue(host.waitFor(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.hasExited();
			}
		}));
		relaunch();
		waitForTop(IntroActivity.class);
		assertFalse(getStarted().isEnabled());
	}

	@Test
	public void laterRunGoesStraightToHome() throws Exception {
		toHome();
		relaunch();
		waitForTop(MainActivity.class);
	}

	@Test
	public void menuOpensHelpWifiSetupAndSupport() throws Exception {
		toHome();
		host.menu("Help");
		waitForTop(AirHelpActivity.class);
		// The -1 default makes a missing extra fail rather than pass.
		assertEquals(AirHelpActivity.HOME_HELP, host.top().getIntent().getIntExtra(AirHelpActivity.WHICH_HELP, -1));
		assertTrue(host.screen().contains(host.app.getString(R.string.help_speaker_text)));
		host.tap("Tap anywhere to close");
		waitForTop(MainActivity.class);

		host.menu("Support");
		assertTrue(sentOutside(Intent.ACTION_VIEW, "http://www.supportforum.example"));

		host.menu("Wi-Fi setup");
		waitForTop(WifiSetupActivity.class);
	}

	@Test
	public void aboutOpensEachLegalPageAndUpClosesTheChain() throws Exception {
		toHome();
		String[][] pages = { { "Terms and conditions", "file:///android_asset/terms.html" },
				{ "Privacy policy", "file:///android_asset/privacy_general.html" },
				{ "Open source licences", "file:///android_asset/open_source_licenses.html" } };
		for (final String[] page : pages) {
			host.menu("About");
			waitForTop(AboutPhilipsActivity.class);
			host.tap(page[0]);
			// Success requires four things: the About screen has left the top, the page shows the
			// expected asset URL, the load did not fail, and it has text.
			assertTrue(page[0] + " shows " + page[1], host.waitFor(5000, new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !(host.top() instanceof AboutPhilipsActivity) && host.page() != null
							&& page[1].equals(host.page().url) && !host.page().failed && host.page().text.length() > 0;
				}
			}));
			host.up();
			waitForTop(MainActivity.class);
		}
	}

	@Test
	public void exitFromTheMenuStopsTheApp() throws Exception {
		toHome();
		host.menu("Exit");
		assertTrue(host.waitFor(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.hasExited();
			}
		}));
	}

	@Test
	public void backOnHomeWarnsFirstThenExits() throws Exception {
		toHome();
		host.back();
		// The first back only shows the double-back toast, keeping home on top and the service
		// running. The second back exits.
		assertEquals(host.app.getString(R.string.toast_exitapp_doubleback), ShadowToast.getTextOfLatestToast());
		assertNotNull(host.top(MainActivity.class));
		assertFalse(host.isServiceStopped());
		host.back();
		assertTrue(host.waitFor(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.hasExited();
			}
		}));
	}

	@Test
	public void settingsShowsItsPreferencesAndOpensTheirLinks() throws Exception {
		passGate();
		host.start(SettingsActivity.class, new Intent());
		waitForTop(SettingsActivity.class);
		String screen = host.screen();
		assertTrue(screen, screen.contains("AirStudio-"));
		String[][] links = { { "Support", "http://www.supportforum.example" },
				{ "Cling", "https://github.com/4thline/cling" },
				{ "ActionBarSherlock", "https://github.com/JakeWharton/ActionBarSherlock" },
				{ "LazyList", "https://github.com/thest1/LazyList" },
				{ "ViewPagerIndicator", "https://github.com/JakeWharton/ViewPagerIndicator" } };
		for (String[] link : links) {
			tapPreference(link[0]);
			assertTrue(link[0] + " opens " + link[1], sentOutside(Intent.ACTION_VIEW, link[1]));
			// Clearing after each link makes the next check depend only on the intent from its own
			// tap.
			host.outside.clear();
		}
	}

	@Test
	public void homeWarnsOfEachWifiProblemAndOpensWifiSettings() throws Exception {
		passGate();
		// Three cases, each on a fresh launch: Wi-Fi off, Wi-Fi on but unconnected, and connected
		// to INSTALL_SSID. Each must show its own dialog title on home.
		host.setWifiOn(false);
		host.tap("Use a speaker that is already set up");
		waitForTop(MainActivity.class);
		assertWifiDialog(R.string.wifi_disabled_title);

		relaunch();
		host.setWifiOn(true);
		host.connect(null);
		waitForTop(MainActivity.class);
		assertWifiDialog(R.string.wifi_not_connected_title);

		relaunch();
		host.connect(AppHost.INSTALL_SSID);
		waitForTop(MainActivity.class);
		assertWifiDialog(R.string.connected_to_philips_install_title);
	}

	private void assertWifiDialog(int title) {
		// Runs the host 300 ms so the dialog can appear. Tapping its open-settings button must
		// send ACTION_WIFI_SETTINGS and leave no dialog open.
		host.run(300);
		String screen = host.screen();
		assertTrue(screen, screen.contains("dialog: " + host.app.getString(title)));
		host.tap(host.app.getString(R.string.open_wifi_settings));
		assertTrue(sentOutside(android.provider.Settings.ACTION_WIFI_SETTINGS, null));
		assertNull(host.openDialog());
	}
}
