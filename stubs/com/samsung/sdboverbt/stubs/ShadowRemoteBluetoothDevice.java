// Stand-in for the remote Bluetooth device under Robolectric: like a real device, it gives a new
// RFCOMM socket for each createRfcommSocketToServiceRecord call (the stock shadow reuses one).
package com.samsung.sdboverbt.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowRemoteBluetoothDevice extends ShadowBluetoothDevice {
	private static final List<BluetoothSocket> sockets = new ArrayList<>();
	private static IOException nextConnectException;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		synchronized (sockets) {
			if (nextConnectException != null) {
				// The shadow socket throws its connect exception in place of "socket closed".
				shadowOf(socket).setConnectException(nextConnectException);
				socket.close();
				nextConnectException = null;
			}
			sockets.add(socket);
		}
		return socket;
	}

	/** The sockets given out so far, oldest first. */
	public static List<BluetoothSocket> sockets() {
		synchronized (sockets) {
			return new ArrayList<>(sockets);
		}
	}

	/** Makes the connect of the next socket given out throw e. */
	public static void failNextConnect(IOException e) {
		synchronized (sockets) {
			nextConnectException = e;
		}
	}

	/** Forgets the sockets given out; Robolectric calls no resetter of a shadow named in config. */
	public static void forgetSockets() {
		synchronized (sockets) {
			sockets.clear();
			nextConnectException = null;
		}
	}
}
