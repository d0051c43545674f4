// Stand-in for Android's FileObserver under Robolectric: the stock shadow reports CREATE, MODIFY
// and DELETE only, as Java's WatchService knows no close; this one also reports CLOSE_WRITE for
// a file that was written, once no more writes have come to it for a moment.
package com.samsung.sdboverbt.stubs;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Implements(FileObserver.class)
public class ShadowCloseWriteFileObserver extends ShadowFileObserver {
	private static final long QUIET_MILLIS = 100;

	@RealObject private FileObserver observer;
	private List<File> files;
	private int mask;
	private WatchService closeWatcher;

	@Implementation
	@Override
	protected void __constructor__(List<File> files, int mask) {
		super.__constructor__(files, mask);
		this.files = files;
		this.mask = mask;
	}

	@Implementation
	@Override
	protected synchronized void startWatching() throws IOException {
		super.startWatching();
		if (closeWatcher != null || (mask & FileObserver.CLOSE_WRITE) == 0) {
			return;
		}
		WatchService watcher = FileSystems.getDefault().newWatchService();
		for (File file : files) {
			Path dir = file.isDirectory() ? file.toPath() : file.getParentFile().toPath();
			dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
		}
		closeWatcher = watcher;
		Thread thread = new Thread(() -> reportClosedWrites(watcher), "close-write-observer");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	@Override
	protected synchronized void stopWatching() {
		super.stopWatching();
		if (closeWatcher != null) {
			try {
				closeWatcher.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			closeWatcher = null;
		}
	}

	private void reportClosedWrites(WatchService watcher) {
		try {
			while (true) {
				// Collects the files written until the folder has been quiet for QUIET_MILLIS.
				Set<String> written = new LinkedHashSet<>();
				WatchKey key = watcher.take();
				while (key != null) {
					for (WatchEvent<?> event : key.pollEvents()) {
						if (event.context() != null) {
							written.add(event.context().toString());
						}
					}
					key.reset();
					key = watcher.poll(QUIET_MILLIS, TimeUnit.MILLISECONDS);
				}
				for (String name : written) {
					observer.onEvent(FileObserver.CLOSE_WRITE, name);
				}
			}
		} catch (InterruptedException | RuntimeException e) {
			// stopWatching closed the watcher.
		}
	}
}
