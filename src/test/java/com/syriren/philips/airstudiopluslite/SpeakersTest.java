package com.syriren.philips.airstudiopluslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.WebViewSource;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupActivity;
import com.syriren.philips.speaker.StandInSpeaker;

/** Issue 8: find the speakers, see a speaker's services, open them. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

	private static final String[] SERVICES = { "Internet Radio", "Music Service", "Bluetooth", "AUX", "Standby" };

	private AppHost host;
	private StandInSpeaker kitchen;
	private Relay relay;

	@After
	public void tearDown() {
		if (relay != null) {
			System.setProperty("cling.search.address", "127.0.0.1:" + System.getProperty("speaker.ssdp.port"));
			relay.socket.close();
		}
		if (kitchen != null) {
			kitchen.stop();
		}
		if (host != null) {
			host.close();
		}
	}

	// ---- jobs ------------------------------------------------------------------------------

	/** Job 1: the selector lists the speakers found with name and icon; the last used one is chosen again next start. */
	@Test
	public void speakersAreListedAndTheLastUsedIsSelectedOnTheNextStart() throws Exception {
		kitchen = new StandInSpeaker("Kitchen", "uuid:0c4e9d2a-1b7f-4e11-9a3c-2f6d8b1e7a55", 0, 0);
		kitchen.start();
		host = new AppHost(true);
		relay = new Relay(host.speaker.getSsdpPort(), kitchen.getSsdpPort());
		System.setProperty("cling.search.address", "127.0.0.1:" + relay.socket.getLocalPort());
		host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		firstRunHome();
		assertTrue(host.waitFor(8000, new Callable<Boolean>() {
			public Boolean call() {
				return spinner().getAdapter().getCount() == 2 && speakerIcon(0) && speakerIcon(1);
			}
		}));
		assertEquals("[Kitchen, Living Room]", new TreeSet<String>(Arrays.asList(listed(0), listed(1))).toString());
		host.tap("Kitchen");
		assertTrue(host.waitFor(3000, selected("Kitchen")));

		// Next start: Living Room answers at once, Kitchen only after a while; Kitchen is chosen again.
		host.close();
		relay.delay = 5000;
		host = new AppHost(true);
		host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		final boolean[] other = new boolean[1];
		assertTrue(host.waitFor(18000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				other[0] |= selected("Living Room").call();
				return selected("Kitchen").call();
			}
		}));
		assertFalse("the other speaker was selected first", other[0]);
		assertEquals(2, spinner().getAdapter().getCount());
	}

	/** Job 2: a speaker's services come from its JSON; polling moves the play indicator to what the speaker plays. */
	@Test
	public void servicesAreListedAndThePlayingOneIsMarked() throws Exception {
		firstRunHome();
		ListView list = sources();
		assertEquals(SERVICES.length, list.getChildCount());
		for (int i = 0; i < SERVICES.length; i++) {
			assertEquals(SERVICES[i], ((TextView) list.getChildAt(i).findViewById(R.id.listitem_sources_tv)).getText().toString());
			assertFalse(playing(SERVICES[i]));
		}
		play("/music");
		assertTrue(host.waitFor(8000, new Callable<Boolean>() {
			public Boolean call() {
				return playing("Music Service");
			}
		}));
		assertFalse(playing("Internet Radio"));
	}

	/** Job 3: a service opens its page; Up or the page's quit link returns home. */
	@Test
	public void serviceOpensItsPageAndUpOrQuitLinkReturnsHome() throws Exception {
		firstRunHome();
		host.tap("Internet Radio");
		assertTrue(host.waitFor(5000, pageShown("/radio")));
		assertEquals("Internet Radio", main().getTitle().toString());
		assertEquals("radio", host.speaker.getPlayingServiceId());
		host.up();
		assertTrue(host.waitFor(3000, home()));

		host.tap("Bluetooth");
		assertTrue(host.waitFor(5000, pageShown("/bluetooth")));
		host.tap("Quit");
		assertTrue(host.waitFor(3000, home()));

		// The fallback service of a speaker without a page (no presentation URL) opens none; home stays.
		main().showDMRWebViewLayout(new WebViewSource(null, "Services", null, null, false, false, true));
		host.run(300);
		assertTrue(home().call());
		host.back();
		assertTrue(host.waitFor(3000, home()));
	}

	/** Job 4: the standby service sends standby to the speaker, opens no page, and the list refreshes. */
	@Test
	public void standbyServiceSendsStandbyInsteadOfOpeningAPage() throws Exception {
		firstRunHome();
		play("/aux");
		assertTrue(host.waitFor(8000, new Callable<Boolean>() {
			public Boolean call() {
				return playing("AUX");
			}
		}));
		host.tap("Standby");
		assertTrue(host.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return host.speaker.isStandby() && !playing("AUX");
			}
		}));
		assertNull(host.page());
		assertTrue(home().call());
	}

	/** Job 5: Now Playing opens the speaker's /nowplay page while a service plays. */
	@Test
	public void nowPlayingButtonOpensTheNowPlayPage() throws Exception {
		firstRunHome();
		final View button = main().findViewById(R.id.btn_dmrselect_nowplay);
		assertFalse(button.isEnabled());
		play("/music");
		assertTrue(host.waitFor(8000, new Callable<Boolean>() {
			public Boolean call() {
				return button.isEnabled();
			}
		}));
		button.performClick();
		assertTrue(host.waitFor(5000, pageShown("/nowplay")));
		assertTrue(host.page().text, host.page().text.contains("Now playing: Music Service"));
		assertEquals("Music Service", main().getTitle().toString());
	}

	/** Job 6: new firmware: the dialog shows once; its upgrade button opens /firmware_start. */
	@Test
	public void firmwareDialogShowsOnceAndUpgradeOpensFirmwareStart() throws Exception {
		host = new AppHost(true);
		host.speaker.setFirmwareAvailable(true);
		host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		firstRunHome();
		assertTrue(host.waitFor(3000, dialog("Software update")));
		host.tap("Update now");
		assertTrue(host.waitFor(5000, pageShown("/firmware_start")));
		assertFalse(host.speaker.isFirmwareAvailable());
		host.up();
		assertTrue(host.waitFor(3000, home()));
		host.run(1000);
		assertFalse(dialog("Software update").call());
	}

	/** Job 7: byebye or lost Wi-Fi marks the speaker offline with a toast; when it answers again it is online. */
	@Test
	public void speakerGoesOfflineAndComesBack() throws Exception {
		firstRunHome();
		assertTrue(sources().getAdapter().isEnabled(0));
		int toasts = ShadowToast.shownToastCount();
		host.speaker.byebye();
		assertTrue(host.waitFor(3000, offline(toasts)));
		host.speaker.alive();
		assertTrue(host.waitFor(5000, online()));

		toasts = ShadowToast.shownToastCount();
		host.connect(null);
		assertTrue(host.waitFor(3000, offline(toasts)));
		host.connect(AppHost.HOME_SSID);
		host.speaker.alive();
		assertTrue(host.waitFor(5000, online()));
	}

	/** Job 8: with no speaker the placeholder shows; after the search times out its setup button opens Wi-Fi setup. */
	@Test
	public void noSpeakerShowsPlaceholderWithWifiSetup() throws Exception {
		host = new AppHost(false);
		host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.acceptPrivacyPolicy();
		host.tap("Use a speaker");
		assertNotNull(main());
		final TextView text = (TextView) main().findViewById(R.id.emptyview_dmrsources_tv);
		final View button = main().findViewById(R.id.emptyview_dmrsources_bn);
		assertTrue(text.isShown());
		assertEquals("Searching for speakers on your Wi-Fi network (HomeNet)", text.getText().toString());
		assertFalse(button.isShown());
		// The app's own 45 s discovery timeout runs on a java.util.Timer (wall clock, out of
		// Robolectric's reach): while it is pending it is run now instead.
		Fragment home = main().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		Fragment sources = home.getChildFragmentManager().findFragmentById(R.id.containerDMRSourcesFragment);
		TimerTask timeout = ReflectionHelpers.getField(sources, "mDiscoveryTimerTask");
		assertTrue("the timeout is pending", timeout.cancel());
		timeout.run();
		host.run(200);
		assertTrue(text.getText().toString().contains("No speaker was found."));
		assertTrue(button.isShown());
		host.tap("Wi-Fi setup");
		assertTrue(host.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return host.top(WifiSetupActivity.class) != null;
			}
		}));
	}

	/** Wi-Fi lost on a service page: the page closes with the offline toast; home offers Wi-Fi settings. */
	@Test
	public void wifiLostOnAServicePageClosesItAndHomeOffersWifiSettings() throws Exception {
		firstRunHome();
		host.tap("AUX");
		assertTrue(host.waitFor(5000, pageShown("/aux")));
		int toasts = ShadowToast.shownToastCount();
		host.connect(null);
		assertTrue(host.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return !webViewShown() && "Sources".equals(main().getTitle().toString());
			}
		}));
		assertTrue(ShadowToast.shownToastCount() > toasts);
		assertEquals("Living Room is offline", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog("No Wi-Fi network").call());
		host.back();
		TextView text = (TextView) main().findViewById(R.id.emptyview_dmrsources_tv);
		assertTrue(text.isShown());
		assertEquals("Turn on Wi-Fi and connect to your home network to find your speakers.", text.getText().toString());
		host.tap("Wi-Fi settings");
		assertEquals(1, host.outside.size());
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, host.outside.get(0).getAction());
	}

	/** A speaker whose sound settings address is malformed: a key released on a service page leaves the page as it is. */
	@Test
	public void keyOnAServicePageOfASpeakerWithAMalformedSoundSettingsAddress() throws Exception {
		host = new AppHost(true);
		host.speaker.setSoundSettingsTarget("soundsettings");
		host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		firstRunHome();
		host.tap("AUX");
		assertTrue(host.waitFor(5000, pageShown("/aux")));
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(pageShown("/aux").call());
	}

	/**
	 * The player (no screen opens it yet, so it is shown directly) follows the speaker: muted at
	 * load, one press unmutes; after the app is left within ten seconds of a volume key, the keys'
	 * worker has ended and the player takes the speaker's volume again; offline and back, it
	 * listens to the speaker once.
	 */
	@Test
	public void playerFollowsTheSpeakersMuteVolumeAndOnlineState() throws Exception {
		firstRunHome();
		final AirDMR dmr = main().getCurrentDMR();
		dmr.setMute(true);
		dmr.setVolume(40);
		main().getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, ContentFragment.newInstance(ContentFragment.TYPE_DMRPLAYER)).commit();
		host.run(300);
		main().findViewById(R.id.mute_ib).performClick();
		assertFalse("one press unmutes", dmr.isMute());

		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		final Thread worker = ReflectionHelpers.getStaticField(MainActivity.class, "mVolumeThread");
		host.menu("Help");
		assertTrue("the volume worker ended", host.waitFor(2000, new Callable<Boolean>() {
			public Boolean call() {
				return !worker.isAlive();
			}
		}));
		host.tap("Tap anywhere to close");
		assertEquals(42, dmr.getVolume());
		host.run(11000);
		dmr.setVolume(70);
		AirIntents.broadcastAction(AirIntents.createDeviceAction(dmr.getUUID(), "DMR_VOLUME_CHANGED"), dmr.getUUID());
		host.run(200);
		assertEquals(70, ((SeekBar) main().findViewById(R.id.volume_bar)).getProgress());

		final View mute = main().findViewById(R.id.mute_ib);
		host.speaker.byebye();
		assertTrue(host.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return !mute.isEnabled();
			}
		}));
		host.speaker.alive();
		assertTrue(host.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return mute.isEnabled();
			}
		}));
		int players = 0;
		for (BroadcastReceiver receiver : shadowOf(host.app).getReceiversForIntent(
				new Intent(AirIntents.createDeviceAction(dmr.getUUID(), "DMR_ONLINE")))) {
			players += receiver.getClass().getName().contains("DMRPlayerFragment") ? 1 : 0;
		}
		assertEquals(1, players);
	}

	/**
	 * Local browsing, which no service row opens today and MainActivity drops on every create, on
	 * a plain activity: the crumbs outlive a rotation and follow Back after it.
	 */
	@Test
	public void browseCrumbsOutliveARotation() throws Exception {
		host = new AppHost(false);
		ActivityController<SherlockFragmentActivity> phone = Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
		phone.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, BrowseFragment.newInstance(0)).commit();
		host.run(300);
		AppHost.views(phone.get().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 1, 1);
		host.run(300);
		assertEquals("[Music on this phone >, Artists >]", crumbs(phone.get()));
		phone.recreate();
		host.run(300);
		assertEquals("[Music on this phone >, Artists >]", crumbs(phone.get()));
		((BrowseFragment) phone.get().getSupportFragmentManager().findFragmentById(android.R.id.content)).handleBackNavigation();
		host.run(300);
		assertEquals("[Music on this phone >]", crumbs(phone.get()));
	}

	/** Wi-Fi lost while another screen covers a service page: back in the app the page closes once, with one toast. */
	@Test
	public void wifiLostBehindAnotherScreenClosesTheServicePageOnce() throws Exception {
		firstRunHome();
		host.tap("Internet Radio");
		assertTrue(host.waitFor(5000, pageShown("/radio")));
		host.menu("About");
		assertTrue(host.top() instanceof AboutPhilipsActivity);
		host.connect(null);
		int toasts = ShadowToast.shownToastCount();
		host.up();
		assertTrue(host.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return !webViewShown() && "Sources".equals(main().getTitle().toString());
			}
		}));
		host.run(500);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Living Room is offline", ShadowToast.getTextOfLatestToast());
	}

	/** The speaker leaves and comes back while its service page shows; once the page is left nothing of it still listens. */
	@Test
	public void speakerBackWhileOnAServicePageLeavesNoListenerBehind() throws Exception {
		firstRunHome();
		host.tap("Internet Radio");
		assertTrue(host.waitFor(5000, pageShown("/radio")));
		host.speaker.byebye();
		assertTrue(host.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return !main().getCurrentDMR().isOnline();
			}
		}));
		host.speaker.alive();
		assertTrue(host.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return main().getCurrentDMR().isOnline();
			}
		}));
		host.run(1000);
		host.up();
		assertTrue(host.waitFor(3000, home()));
		for (org.robolectric.shadows.ShadowApplication.Wrapper registered : shadowOf(host.app).getRegisteredReceivers()) {
			assertFalse(registered.getBroadcastReceiver().getClass().getEnclosingClass() == DMRWebViewFragment.class);
		}
	}

	/** A page's alert dismissed with Back still answers the page, on a service page and on the sound settings page. */
	@Test
	public void pageAlertDismissedWithBackAnswersThePage() throws Exception {
		firstRunHome();
		host.tap("Internet Radio");
		assertTrue(host.waitFor(5000, pageShown("/radio")));
		assertTrue(alertAnsweredOnBack());
		main().showEqualizerWebViewLayout(new WebViewSource(main().getCurrentDMR().getUUID(), main().getString(R.string.equalizer), null,
				new URL(main().getCurrentDMR().getSoundSettingsURL()), false, false, false));
		assertTrue(host.waitFor(5000, pageShown("/soundsettings")));
		assertTrue(alertAnsweredOnBack());
	}

	/** A service page made without address or title shows the speaker's own page and takes the Back key. */
	@Test
	public void servicePageWithoutAddressShowsTheSpeakersPageAndTakesBack() throws Exception {
		firstRunHome();
		main().getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, DMRWebViewFragment.newInstance(null, null, false)).addToBackStack(null).commit();
		assertTrue(host.waitFor(5000, pageShown("/index.html")));
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(pageShown("/index.html").call());
	}

	// ---- helpers ---------------------------------------------------------------------------

	/** The shown page puts up an alert; Back dismisses it; true when the page got its answer (cancel). */
	private boolean alertAnsweredOnBack() throws Exception {
		WebView view = null;
		for (WebView shown : AppHost.views(main().getWindow().getDecorView(), WebView.class)) {
			view = shown.isShown() ? shown : view;
		}
		JsResult result = new JsResult(null);
		shadowOf(view).getWebChromeClient().onJsAlert(view, host.page().url, "Saved", result);
		assertTrue(host.waitFor(1000, dialog("Saved")));
		host.back();
		assertFalse(dialog("Saved").call());
		return shadowOf(result).wasCancelled();
	}

	private String crumbs(Activity activity) {
		List<String> names = new ArrayList<String>();
		View bar = activity.findViewById(R.id.breadcrumbs_container_ll);
		for (TextView name : bar == null ? new ArrayList<TextView>() : AppHost.views(bar, TextView.class)) {
			names.add(name.getText().toString());
		}
		return names.toString();
	}

	/** A first run through the privacy gate to the home screen with the speaker's services. */
	private void firstRunHome() throws Exception {
		if (host == null) {
			host = AppHost.launch();
		}
		host.acceptPrivacyPolicy();
		host.tap("Use a speaker");
		assertTrue(host.waitFor(10000, new Callable<Boolean>() {
			public Boolean call() {
				return row("Internet Radio") != null;
			}
		}));
	}

	private String base() {
		return "http://127.0.0.1:" + host.speaker.getHttpPort();
	}

	private MainActivity main() {
		return host.top(MainActivity.class);
	}

	private IcsSpinner spinner() {
		return (IcsSpinner) main().findViewById(R.id.fragment_select_sp);
	}

	private ListView sources() {
		return (ListView) main().findViewById(android.R.id.list);
	}

	private String listed(int position) {
		return ((TextView) spinner().getAdapter().getView(position, null, spinner()).findViewById(R.id.spinneritem_dmr_tv)).getText().toString();
	}

	/** The row shows the icon the speaker serves (blue), not the default. */
	private boolean speakerIcon(int position) {
		ImageView icon = (ImageView) spinner().getAdapter().getView(position, null, spinner()).findViewById(R.id.spinneritem_dmr_iv);
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == Color.rgb(30, 90, 200);
	}

	/** The spinner shows that speaker and it is the app's current one. */
	private Callable<Boolean> selected(final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				TextView shown = main() == null ? null : (TextView) spinner().findViewById(R.id.spinneritem_dmr_tv);
				return shown != null && name.contentEquals(shown.getText()) && main().getCurrentDMR() != null
						&& name.equals(main().getCurrentDMR().getName());
			}
		};
	}

	/** The shown row of the service with that name, or null. */
	private View row(String name) {
		ListView list = main() == null ? null : sources();
		for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.listitem_sources_tv);
			if (tv != null && name.contentEquals(tv.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private boolean playing(String name) {
		View row = row(name);
		return row != null && row.findViewById(R.id.listitem_source_playindicator_iv).getVisibility() == View.VISIBLE;
	}

	private boolean webViewShown() {
		for (WebView view : AppHost.views(main().getWindow().getDecorView(), WebView.class)) {
			if (view.isShown()) {
				return true;
			}
		}
		return false;
	}

	/** Home: the services show, the title is Sources and no web view shows. */
	private Callable<Boolean> home() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !webViewShown() && row("Music Service") != null && "Sources".equals(main().getTitle().toString());
			}
		};
	}

	private Callable<Boolean> pageShown(final String path) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return host.page() != null && host.page().url.equals(base() + path) && !host.page().failed && webViewShown()
						&& row("Music Service") == null;
			}
		};
	}

	private Callable<Boolean> dialog(final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return host.openDialog() != null && host.screen().contains("dialog: " + title);
			}
		};
	}

	private Callable<Boolean> offline(final int toastsBefore) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toastsBefore && "Living Room is offline".equals(ShadowToast.getTextOfLatestToast())
						&& (sources().getAdapter().getCount() == 0 || !sources().getAdapter().isEnabled(0));
			}
		};
	}

	private Callable<Boolean> online() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return row("Music Service") != null && sources().getAdapter().isEnabled(0);
			}
		};
	}

	/** Another remote control starts a service on the speaker, as a real speaker's own page would. */
	private void play(String target) throws IOException {
		((HttpURLConnection) new URL(base() + target).openConnection()).getResponseCode();
	}

	/**
	 * The app's UPnP search address for two speakers: passes each search on to both (to the second
	 * one after delay ms) and every answer or notice of theirs back to the searcher.
	 */
	private static class Relay implements Runnable {
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final int first;
		final int second;
		volatile long delay;
		volatile SocketAddress searcher;
		final Timer timer = new Timer(true);

		Relay(int first, int second) throws IOException {
			this.first = first;
			this.second = second;
			Thread thread = new Thread(this, "relay");
			thread.setDaemon(true);
			thread.start();
		}

		public void run() {
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
				try {
					socket.receive(packet);
				} catch (IOException e) {
					return;
				}
				final byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				if (packet.getPort() == first || packet.getPort() == second) {
					send(data, searcher);
				} else {
					searcher = packet.getSocketAddress();
					send(data, new InetSocketAddress("127.0.0.1", first));
					timer.schedule(new TimerTask() {
						public void run() {
							send(data, new InetSocketAddress("127.0.0.1", second));
						}
					}, delay);
				}
			}
		}

		private void send(byte[] data, SocketAddress to) {
			try {
				socket.send(new DatagramPacket(data, data.length, to));
			} catch (Exception e) {
				// closed
			}
		}
	}
}
