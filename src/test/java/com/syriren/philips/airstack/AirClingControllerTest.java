/*
 * Tests the speaker list end to end under Robolectric. AppHost provides the phone, its Wi-Fi and a
 * speaker on loopback. Each test starts discovery through AirController, then polls the speaker's
 * DMR entry with waitFor until a condition holds or the time runs out.
 */
package com.syriren.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import android.content.Intent;

import com.syriren.philips.airstudiopluslite.AppHost;

/**
 * Discovery as the app starts it: AirController.start creates AirService, whose worker creates
 * AirClingController; the speaker on loopback is found, listed and marked offline again.
 */
@RunWith(RobolectricTestRunner.class)
public class AirClingControllerTest {

	private AppHost host;

	@After
	public void tearDown() {
		// Stops the speaker and the app's threads and sockets, so the next test starts from a
		// quiet process.
		if (host != null) {
			host.close();
		}
	}

	private AirDMR startAndFindSpeaker() throws Exception {
		host = new AppHost(true);
		AirController.instance().start(host.app, false, false, false);
		// Waiting for the icon as well as for online means the speaker's details have been loaded
		// before the tests read them.
		assertTrue("the speaker is found", host.waitFor(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AirDMR dmr = AirController.instance().getDMR(AppHost.SPEAKER_UDN);
				return dmr != null && dmr.isOnline() && dmr.getIconBitmap() != null;
			}
		}));
		return AirController.instance().getDMR(AppHost.SPEAKER_UDN);
	}

	private boolean offlineWithin(long millis) {
		return host.waitFor(millis, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any exception thrown here counts as not yet: waitFor catches it and polls again
				// after 20 ms.
				return !AirController.instance().getDMR(AppHost.SPEAKER_UDN).isOnline();
			}
		});
	}

	@Test
	public void findsTheSpeakerAndListsItOnline() throws Exception {
		AirDMR dmr = startAndFindSpeaker();
		assertTrue(AirController.instance().getOnlineDMRs().contains(dmr));
		assertEquals(AppHost.SPEAKER_NAME, dmr.getName());
		assertEquals("StandIn Speaker 1", dmr.getDeviceModel());
		assertNotNull(dmr.getIconBitmap());
		// The install ID reaches the app as the speaker's number turned into a string.
		assertEquals(String.valueOf(host.speaker.getInstallId()), dmr.getInstallID());
	}

	@Test
	public void goesOfflineOnByebyeAndIsFoundAgain() throws Exception {
		startAndFindSpeaker();
		host.speaker.byebye();
		assertTrue(offlineWithin(5000));
		host.speaker.alive();
		assertTrue(host.waitFor(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AirController.instance().getDMR(AppHost.SPEAKER_UDN).isOnline();
			}
		}));
	}

	@Test
	public void goesOfflineWhenWifiIsLost() throws Exception {
		startAndFindSpeaker();
		// A null SSID makes AppHost broadcast a disconnected Wi-Fi state, which must take the
		// speaker offline and off the online list.
		host.connect(null);
		assertTrue(offlineWithin(5000));
		assertFalse(AirController.instance().getOnlineDMRs().contains(AirController.instance().getDMR(AppHost.SPEAKER_UDN)));
	}

	@Test
	public void notificationTapsKeepOneStateReceiver() throws Exception {
		startAndFindSpeaker();
		// The system gives each broadcast a new receiver object.
		for (int i = 0; i < 3; i++) {
			new AirNotificationActionReceiver().onReceive(host.app,
					new Intent(AirService.NEXT_ACTION).putExtra(AirService.UUID, AppHost.SPEAKER_UDN));
		}
		// Receivers registered with the application are counted by their enclosing class; three
		// taps must leave exactly one, not one per tap.
		int stateReceivers = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver.getClass().getEnclosingClass() == AirNotificationActionReceiver.class) {
				stateReceivers++;
			}
		}
		assertEquals(1, stateReceivers);
	}
}
