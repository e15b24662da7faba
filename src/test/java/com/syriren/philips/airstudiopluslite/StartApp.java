/*
 * Runs the app by hand from a terminal: main starts this class through JUnit so that the session
 * test runs under Robolectric's runner. The session test launches an AppHost and prints its
 * screen. A daemon thread feeds standard-input lines into a queue. Each non-blank line is echoed,
 * handed to command, and followed by a fresh screen print. While no line is waiting, the host
 * keeps being run in 50 ms steps. The session ends on quit, end of input or app exit, and the host
 * is closed in every case.
 */
package com.syriren.philips.airstudiopluslite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.KeyEvent;
import android.view.MenuItem;

import org.robolectric.fakes.RoboMenu;

/**
 * The README's start: runs the app under Robolectric, its host, from the launcher with the
 * stand-in speaker, reads typed commands from standard input and prints the screen after each.
 * Commands: screen, tap TEXT, check TEXT, type TEXT, menu, menu TITLE, up, back,
 * key volume-up|volume-down, wait SECONDS, quit; and what the phone's user does outside the app:
 * wifi off|on|leave, wifi join NETWORK, speaker off|on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		// Robolectric reports every broadcast on standard error; the session keeps the rest.
		final java.io.PrintStream err = System.err;
		// Bytes are buffered until a newline. The whole line is forwarded to the saved stream only
		// when it lacks the "; Matching wrappers: " marker, so those lines are dropped and all
		// others pass through.
		System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
			private final StringBuilder line = new StringBuilder();

			@Override
			public void write(int b) {
				line.append((char) b);
				if (b == '\n') {
					if (line.indexOf("; Matching wrappers: ") < 0) {
						err.print(line);
					}
					line.setLength(0);
				}
			}
		}, true));
		// runClasses is what puts session under RobolectricTestRunner. Each failure's trace goes
		// to standard output, and the exit status is 0 only when every test passed.
		Result result = JUnitCore.runClasses(StartApp.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null) {
						lines.put(line);
					}
				} catch (Exception ignored) {
				}
				// Queuing "quit" after end of input or a read error lets the session loop stop
				// instead of polling forever.
				lines.add("quit");
			}
		});
		// As a daemon, a reader still blocked on System.in does not keep the JVM from exiting.
		reader.setDaemon(true);
		reader.start();
		AppHost host = AppHost.launch();
		try {
			System.out.println(host.screen());
			while (true) {
				// A timed poll rather than a blocking take lets the host keep running, 50 ms at a
				// time, while the user types nothing.
				String line = lines.poll(50, TimeUnit.MILLISECONDS);
				if (line == null) {
					host.run(50);
					continue;
				}
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				System.out.println("> " + line);
				if (line.equals("quit")) {
					break;
				}
				try {
					command(host, line);
				} catch (IllegalArgumentException e) {
					System.out.println(e.getMessage());
				}
				System.out.println(host.screen());
				if (host.hasExited()) {
					break;
				}
			}
		} finally {
			host.close();
		}
	}

	private static void command(AppHost host, String line) throws Exception {
		// word is the text before the first space, and rest is everything after it, trimmed. For
		// example, "tap  Get started" gives "tap" and "Get started", while "menu" alone gives an
		// empty rest.
		String word = line.split(" ", 2)[0];
		String rest = line.length() > word.length() ? line.substring(word.length() + 1).trim() : "";
		if (word.equals("screen")) {
			host.run(100);
		} else if (word.equals("tap")) {
			host.tap(rest);
		} else if (word.equals("check")) {
			host.check(rest);
		} else if (word.equals("type")) {
			host.type(rest);
		} else if (word.equals("menu") && rest.isEmpty()) {
			RoboMenu menu = host.menu();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.isVisible()) {
					System.out.println("  menu: " + item.getTitle());
				}
			}
		} else if (word.equals("menu")) {
			host.menu(rest);
		} else if (word.equals("up")) {
			host.up();
		} else if (word.equals("back")) {
			host.back();
		} else if (line.equals("key volume-up")) {
			host.key(KeyEvent.KEYCODE_VOLUME_UP);
		} else if (line.equals("key volume-down")) {
			host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		} else if (line.equals("wifi off") || line.equals("wifi on")) {
			host.setWifiOn(line.equals("wifi on"));
		} else if (line.equals("wifi leave")) {
			host.connect(null);
		} else if (line.startsWith("wifi join ")) {
			host.join(line.substring("wifi join ".length()).trim());
		} else if (line.equals("speaker off") || line.equals("speaker on")) {
			host.setSpeakerOn(line.equals("speaker on"));
		} else if (word.equals("wait")) {
			// Seconds may be fractional: "wait 1.5" runs the host for 1500 ms.
			// NumberFormatException is an IllegalArgumentException, so a bad number is only
			// printed.
			host.run((long) (Double.parseDouble(rest) * 1000));
		} else {
			throw new IllegalArgumentException("unknown command: " + line);
		}
	}
}
