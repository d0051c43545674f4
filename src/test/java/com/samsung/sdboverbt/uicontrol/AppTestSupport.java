package com.samsung.sdboverbt.uicontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Waits, with a bound, for what the app's threads report through the main looper, and talks to
 * the app's loopback ports.
 */
final class AppTestSupport {
	private AppTestSupport() {
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** The app binds its ports on its own threads, so the first tries may be refused. */
	static Socket connect(int port) throws IOException {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i == 200) {
					throw e;
				}
				sleep(50);
			}
		}
	}

	/** Reads up to length bytes, fewer only at end of stream. */
	static String read(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		int done = 0;
		while (done < length) {
			int n = in.read(bytes, done, length - done);
			if (n < 0) {
				break;
			}
			done += n;
		}
		return new String(bytes, 0, done);
	}

	/** What UIControl last wrote to status.conf. */
	static String status() throws IOException {
		return new String(Files.readAllBytes(UIControl.STATUS_FILE.toPath()));
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
