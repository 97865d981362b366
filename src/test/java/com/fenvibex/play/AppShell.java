package com.fenvibex.play;

import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app under Robolectric, its host here, and reads commands on
 * standard input, one a line, until end of input. After each command it prints the screen. The
 * app runs with real time between commands too.
 * screen | tap ID (or the text of a button that has no id) | longtap ID | type ID TEXT | item ID N | longitem ID N | back | wait SECONDS | start
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {

	public static void main(String[] args) {
		// The exit code is 0 only when run passes.
		System.exit(JUnitCore.runClasses(AppShell.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver().start();
		System.out.print(app.screen());
		// Standard input is read on a thread of its own: while the next line is awaited, the
		// app goes on running here with real time, as on a device between a person's actions.
		BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String next = in.readLine(); next != null; next = in.readLine()) {
					lines.add(Optional.of(next));
				}
			} catch (IOException e) {
				System.out.println("error: " + e);
			}
			// An empty Optional marks the end of input or a read error; the queue cannot hold
			// null.
			lines.add(Optional.empty());
		}, "stdin");
		// A daemon, so a readLine still blocked does not keep the JVM alive at exit.
		reader.setDaemon(true);
		reader.start();
		while (true) {
			// poll never waits: with no line waiting, a step runs (about 20 ms), so the app keeps
			// running meanwhile.
			Optional<String> next = lines.poll();
			if (next == null) {
				try {
					app.step();
				} catch (Throwable e) {
					System.out.println("error: " + e);
				}
				continue;
			}
			if (!next.isPresent()) {
				break;
			}
			String line = next.get();
			// A limit of 3 keeps the spaces in type's TEXT: "type txtName Ann Lee" gives ["type",
			// "txtName", "Ann Lee"].
			String[] words = line.trim().split(" ", 3);
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + line.trim());
			try {
				switch (words[0]) {
				case "screen":
					break;
				case "tap":
					// Everything after "tap " is used, so a button text may hold spaces; an id of
					// that name is tried first.
					String rest = line.trim().substring(4).trim();
					if (app.hasId(rest)) {
						app.tap(rest);
					} else {
						app.tapText(rest);
					}
					break;
				case "longtap":
					app.longTap(words[1]);
					break;
				case "type":
					// For a SeekBar, TEXT is the progress, as an integer.
					if (app.find(words[1]) instanceof SeekBar) {
						((SeekBar) app.find(words[1])).setProgress(Integer.parseInt(words[2]));
						app.settle();
					} else {
						app.type(words[1], words.length > 2 ? words[2] : "");
					}
					break;
				case "item":
					app.item(words[1], Integer.parseInt(words[2]));
					break;
				case "longitem":
					app.longItem(words[1], Integer.parseInt(words[2]));
					break;
				case "back":
					// Sends the Back key event, so activities' onKeyDown runs.
					app.backKey();
					break;
				case "wait":
					app.waitSeconds(Double.parseDouble(words[1]));
					break;
				case "start":
					app.start();
					break;
				default:
					System.out.println("unknown command; use screen, tap ID, longtap ID, type ID TEXT, item ID N, longitem ID N, back, wait SECONDS, start");
				}
				app.catchUp(); // what the command posted runs before the screen is shown
			} catch (Throwable e) {
				System.out.println("error: " + e);
			}
			System.out.print(app.screen());
		}
		app.close();
	}
}
