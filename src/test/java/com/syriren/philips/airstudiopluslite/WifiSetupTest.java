/*
 * Robolectric tests that drive the speaker's Wi-Fi setup screen by screen through AppHost and
 * check which fragment WifiSetupActivity shows in R.id.fragment_container. Each test taps labels,
 * presses Back and Up, rotates and waits. Each test puts its own AppHost in the shared field,
 * every helper reads state through that field, and tearDown closes it. Joining networks and
 * finding the speaker finish only some time after a tap, so those checks poll a condition through
 * host.waitFor with a time limit. Intents the app sends outside are collected in host.outside, and
 * opened() takes the newest one off that list.
 */
package com.syriren.philips.airstudiopluslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Pair;

import com.syriren.philips.airstack.AirClingDMR;
import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupActivity;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupCompletedSpeakerNotConnectedFragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupCompletedStep1Fragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupDoneFragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupFailedToFindAPFragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupHelpFragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupIntroFragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupLEDLightCheckFragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupStart2Fragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupStep1_1Fragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupStep1_2Fragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupStep1_3_Standard_Fragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupStep1_3_WPS_1_Fragment;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupStep2_1_WPS_Fragment;

/** The speaker's Wi-Fi setup, reached from the app's start and gone through as a user does. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {

	/**
	 * The address the FAQ buttons must open; three tests compare it with the intent returned by
	 * opened().
	 */
	private static final String FAQ = "http://www.supportforum.example/faq";

	/**
	 * tearDown closes it only when it was set, so a test that fails before assigning it still
	 * reports its own failure.
	 */
	private AppHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	/** First run: accepts the privacy policy, then takes the gate's choice. */
	private void firstRun(String choice) throws Exception {
		// The privacy policy is accepted before the gate's button is tapped.
		host.acceptPrivacyPolicy();
		host.tap(choice);
	}

	private Fragment step() {
		// Null while setup is not the top activity; step() then gives null, and isInstance on null
		// is false, so the checks fail instead of throwing.
		WifiSetupActivity setup = host.top(WifiSetupActivity.class);
		return setup == null ? null : setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private boolean waitForStep(long millis, final Class<? extends Fragment> type) {
		// The callable calls step() again on each check, so a fragment that replaces the current
		// one later is still seen before the limit runs out.
		return host.waitFor(millis, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return type.isInstance(step());
			}
		});
	}

	private void assertStep(Class<? extends Fragment> type) {
		// The message names the fragment actually shown, or null, so a failure tells which step
		// the flow stopped on.
		assertTrue("shows " + type.getSimpleName() + ", not " + step(), type.isInstance(step()));
	}

	private String phoneNetwork() {
		// The raw SSID goes through CustomWifiManager.getSafeSSID before tests compare it with the
		// plain AppHost network names.
		return CustomWifiManager.getSafeSSID(host.wifi.getConnectionInfo().getSSID());
	}

	private boolean waitForPhoneOn(long millis, final String ssid) {
		return host.waitFor(millis, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ssid.equals(phoneNetwork());
			}
		});
	}

	private String dialogTitle() {
		// Null when no dialog is open; String.valueOf turns the CharSequence title into a String
		// that assertEquals can compare with a literal.
		AlertDialog dialog = (AlertDialog) host.openDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	private String opened() {
		// Removes the newest intent, so two checks in a row see two different intents. The result
		// is the action, then a space and the data URI when there is one: the FAQ button gives
		// Intent.ACTION_VIEW, a space and FAQ, while Wi-Fi settings gives only
		// Settings.ACTION_WIFI_SETTINGS.
		Intent intent = host.outside.isEmpty() ? null : host.outside.remove(host.outside.size() - 1);
		return intent == null ? null : intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
	}

	@Test
	public void standardSetup() throws Exception {
		host = AppHost.launch();
		firstRun("Use a speaker");
		host.menu("Wi-Fi setup");
		assertStep(WifiSetupIntroFragment.class);
		host.tap("Start");
		host.tap("Next");
		host.tap("Standard setup");
		host.tap("Next");
		// Up to 15 s, because the phone reaches Start2 only after it has moved to the speaker's
		// network.
		assertTrue("joins the speaker's network", waitForStep(15000, WifiSetupStart2Fragment.class));
		assertEquals(AppHost.INSTALL_SSID, phoneNetwork());
		host.tap("Next");
		String url = host.page().url;
		// The passphrase page URL carries HomeNet after 1=, digits after 19= and ENG after 21=;
		// the digits are checked against the speaker's install ID after OK.
		assertTrue(url, url.matches(".*/Passphrase\\.html\\$1=HomeNet;19=\\d+;21=ENG;"));
		host.type("secret");
		host.tap("OK");
		// After the passphrase is typed and OK is tapped, the speaker should report that it joined
		// the home network.
		assertEquals(AppHost.HOME_SSID, host.speaker.getJoinedNetwork());
		assertTrue(url, url.contains("19=" + host.speaker.getInstallId() + ";"));
		assertTrue("rejoins the home network", waitForPhoneOn(15000, AppHost.HOME_SSID));
		assertTrue("finds the new speaker", waitForStep(15000, WifiSetupDoneFragment.class));
		// More time runs after Done appears, to check that the Done step stays and is not
		// replaced.
		host.run(1500);
		assertStep(WifiSetupDoneFragment.class);
		host.tap("Done");
		MainActivity home = host.top(MainActivity.class);
		assertNotNull(home);
		// After Done, the home screen's current speaker is the new one, and its install ID is the
		// number from the page URL, written as a decimal string.
		assertEquals(AppHost.SPEAKER_UDN, home.getCurrentDMR().getUUID());
		assertEquals(String.valueOf(host.speaker.getInstallId()), home.getCurrentDMR().getInstallID());
	}

	/** Turning the phone on a later step keeps that step and the home network the speaker is to join. */
	@Test
	public void rotationKeepsTheStep() throws Exception {
		host = AppHost.launch();
		firstRun("Set up a new speaker");
		toSpeakerNetwork();
		// The rotation comes after the phone has joined the speaker's network, so the step and the
		// home network must survive the activity being rebuilt.
		host.rotate();
		assertStep(WifiSetupStart2Fragment.class);
		host.tap("Next");
		assertNotNull("the speaker's page opens", host.page());
		assertTrue(host.page().url, host.page().url.contains("1=HomeNet;"));
	}

	/** A known speaker whose install ID is no number is not the new speaker: setup goes on to find it. */
	@Test
	public void speakerWithAnInstallIdThatIsNoNumber() throws Exception {
		host = AppHost.launch();
		firstRun("Set up a new speaker");
		toSpeakerNetwork();
		host.tap("Next");
		host.type("secret");
		host.tap("OK");
		assertStep(WifiSetupCompletedStep1Fragment.class);
		((AirClingDMR) AirController.instance().getDMR(AppHost.SPEAKER_UDN)).setInstallID("");
		// The two broadcasts make the app look at the device list again while that speaker's
		// install ID is empty and cannot be read as a number; setup must still reach Done within
		// 15 s.
		AirIntents.broadcastAction(AirIntents.createDeviceAction(AppHost.SPEAKER_UDN, "DMR_ONLINE"), AppHost.SPEAKER_UDN);
		AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), AppHost.SPEAKER_UDN);
		assertTrue("finds the new speaker", waitForStep(15000, WifiSetupDoneFragment.class));
	}

	/**
	 * Shared path for the standard branch: it ends on Start2 once the phone has joined the
	 * speaker's network.
	 */
	private void toSpeakerNetwork() {
		host.tap("Start");
		host.tap("Next");
		host.tap("Standard setup");
		host.tap("Next");
		assertTrue("joins the speaker's network", waitForStep(15000, WifiSetupStart2Fragment.class));
	}

	@Test
	public void wpsSetup() throws Exception {
		host = AppHost.launch();
		firstRun("Set up a new speaker");
		// orange light: the speaker did not connect
		goToLightCheckByWps();
		// Orange leads to the 'not connected' step; from there Start over must return to the
		// intro, which goToLightCheckByWps checks first.
		host.tap("orange");
		assertStep(WifiSetupCompletedSpeakerNotConnectedFragment.class);
		host.tap("FAQ");
		assertEquals(Intent.ACTION_VIEW + " " + FAQ, opened());
		host.tap("Start over");
		// white light: done
		goToLightCheckByWps();
		host.tap("white");
		assertStep(WifiSetupDoneFragment.class);
		host.tap("Done");
		assertNotNull(host.top(MainActivity.class));
	}

	private void goToLightCheckByWps() {
		// The WPS path has no network join in it, so each step is checked at once, with no wait.
		assertStep(WifiSetupIntroFragment.class);
		host.tap("Start");
		host.tap("Next");
		host.tap("WPS setup");
		assertStep(WifiSetupStep1_3_WPS_1_Fragment.class);
		host.tap("Next");
		assertStep(WifiSetupStep2_1_WPS_Fragment.class);
		host.tap("Next");
		assertStep(WifiSetupLEDLightCheckFragment.class);
	}

	/** Slow: the app retries 31 times, 2 s apart, and cycles the radio 4 times (5 s off, 5 s on). */
	@Test
	public void installNetworkNotFound() throws Exception {
		// Built without launch, so the scan results can be set before SplashActivity starts.
		host = new AppHost(true);
		ArrayList<ScanResult> homeOnly = new ArrayList<ScanResult>();
		homeOnly.add(ShadowScanResult.newInstance(AppHost.HOME_SSID, "00:11:22:33:44:55", "[ESS]", -50, 2437));
		// Only the home network is visible to scans, so the speaker's network is never found.
		shadowOf(host.wifi).setScanResults(homeOnly);
		host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		firstRun("Set up a new speaker");
		host.tap("Start");
		host.tap("Next");
		host.tap("Standard setup");
		host.tap("Next");
		// The 150 s limit covers the slow path: 31 tries 2 s apart is about 62 s, plus 4 radio
		// cycles of 10 s each is 40 s, about 102 s in all.
		assertTrue("gives up", waitForStep(150000, WifiSetupFailedToFindAPFragment.class));
		Pair<Integer, Boolean> rejoined = shadowOf(host.wifi).getLastEnabledNetwork();
		// After giving up, the network enabled last must be the home one; saved configurations
		// keep their SSID inside quotes.
		assertEquals("\"" + AppHost.HOME_SSID + "\"", shadowOf(host.wifi).getWifiConfiguration(rejoined.first).SSID);
		host.tap("FAQ");
		assertEquals(Intent.ACTION_VIEW + " " + FAQ, opened());
		host.tap("Start over");
		assertStep(WifiSetupIntroFragment.class);
	}

	/** Saved networks all at priority 0, as newer phones keep them: a join that gives up stops the scan it started. */
	@Test
	public void aJoinThatGivesUpStopsItsScan() throws Exception {
		// No activity is started; this test calls CustomWifiManager directly.
		host = new AppHost(false);
		WifiConfiguration home = host.wifi.getConfiguredNetworks().get(0);
		// The saved home network is set to priority 0 before the join is tried.
		home.priority = 0;
		host.wifi.updateNetwork(home);
		CustomWifiManager manager = CustomWifiManager.getInstance(host.app);
		assertFalse(manager.connectToWifiNetworks(AppHost.HOME_SSID));
		assertFalse("no scan left running", manager.isScanningEnabled());
		// the speaker's network can't be saved, and falling back to the home network gives up too
		shadowOf(host.wifi).setAddNetworkFailure();
		assertFalse(manager.connectToWifiNetworks(AppHost.INSTALL_SSID));
		assertFalse("no scan left running after the fall-back", manager.isScanningEnabled());
	}

	@Test
	public void helpOnAStep() throws Exception {
		host = AppHost.launch();
		firstRun("Set up a new speaker");
		host.tap("Start");
		host.tap("Next");
		assertStep(WifiSetupStep1_2Fragment.class);
		// Help is opened from the menu on Step1_2; after Back, the same step and its title must
		// come back.
		host.menu("Help");
		assertStep(WifiSetupHelpFragment.class);
		String screen = host.screen();
		assertTrue(screen, screen.contains("title: Setup help") && screen.contains("WPS setup: press the WPS button"));
		host.tap("FAQ");
		assertEquals(Intent.ACTION_VIEW + " " + FAQ, opened());
		host.back();
		assertStep(WifiSetupStep1_2Fragment.class);
		assertTrue(host.screen().contains("title: Wi-Fi setup"));
		host.tap("Standard setup");
		assertStep(WifiSetupStep1_3_Standard_Fragment.class);
	}

	@Test
	public void backUpAndCancel() throws Exception {
		host = AppHost.launch();
		firstRun("Set up a new speaker");
		// Back on the intro and Up on a step leave setup for home
		host.back();
		assertNotNull(host.top(MainActivity.class));
		host.menu("Wi-Fi setup");
		host.tap("Start");
		assertStep(WifiSetupStep1_1Fragment.class);
		host.up();
		assertNotNull(host.top(MainActivity.class));
		// Cancel on the speaker's page returns to the step before it; Back skips the joining step
		host.menu("Wi-Fi setup");
		host.tap("Start");
		host.tap("Next");
		host.tap("Standard setup");
		host.tap("Next");
		assertTrue(waitForStep(15000, WifiSetupStart2Fragment.class));
		host.tap("Next");
		host.tap("Cancel");
		// Cancel on the passphrase page goes back to Start2, and the speaker has joined no
		// network.
		assertStep(WifiSetupStart2Fragment.class);
		assertNull(host.speaker.getJoinedNetwork());
		// Back from Start2 skips the step that joins the speaker's network and goes to the
		// standard instructions.
		host.back();
		assertStep(WifiSetupStep1_3_Standard_Fragment.class);
		host.back();
		assertStep(WifiSetupStep1_2Fragment.class);
		// Back is ignored on the light check; Cancel setup on 'not connected' leaves for home
		host.tap("WPS setup");
		host.tap("Next");
		host.tap("Next");
		host.back();
		assertStep(WifiSetupLEDLightCheckFragment.class);
		host.tap("orange");
		host.tap("Cancel setup");
		assertNotNull(host.top(MainActivity.class));
	}

	@Test
	public void preconditionWarnings() throws Exception {
		host = AppHost.launch();
		host.acceptPrivacyPolicy();
		// Wi-Fi is turned off before the gate, so the intro opens with the 'Wi-Fi is off' warning.
		host.setWifiOn(false);
		host.tap("Set up a new speaker");
		assertStep(WifiSetupIntroFragment.class);
		assertEquals("Wi-Fi is off", dialogTitle());
		host.tap("Wi-Fi settings");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, opened());

		host.wifi.setWifiEnabled(true);
		host.tap("Start");
		// With Wi-Fi on but no network joined, Start shows a warning and stays put; Back closes
		// the dialog.
		assertEquals("No Wi-Fi network", dialogTitle());
		host.back();
		host.connect(AppHost.INSTALL_SSID);
		host.tap("Start");
		// When the phone is on the speaker's own network, Start warns instead of moving on, and
		// the intro stays.
		assertEquals("Connected to the speaker", dialogTitle());
		host.tap("Wi-Fi settings");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, opened());
		assertStep(WifiSetupIntroFragment.class);
		host.connect(AppHost.HOME_SSID);
		host.tap("Start");
		// Only on the home network does Start move on to the first step.
		assertStep(WifiSetupStep1_1Fragment.class);
	}
}
