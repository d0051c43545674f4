package com.samsung.sdboverbt.connect;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import com.samsung.sdboverbt.uicontrol.MessageHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Copies bytes from Bluetooth input to the local socket until end of stream, an error, or
 * interrupt.
 */
public class BTRespondCommandThread extends Thread {
	private Socket sock;
	private BluetoothSocket btsock;
	private DataInputStream btInput;
	private DataOutputStream sockOutput;
	Message msg;
	MessageHandler msgHandler;
	private int attribute;


	public BTRespondCommandThread(Socket sock, BluetoothSocket btsock, MessageHandler msgHandler, int attribute) {
		this.btsock = btsock;
		this.sock = sock;
		this.msgHandler = msgHandler;
		this.attribute = attribute;
		InputStream in_bt;
		OutputStream out_sock;

		// If this fails, the streams stay null and the handler gets 18 (SDB) or 19 (GDB).
		try {
			in_bt = btsock.getInputStream();
			btInput = new DataInputStream(in_bt);
			out_sock = sock.getOutputStream();
			sockOutput = new DataOutputStream(out_sock);
		} catch (IOException e) {
			e.printStackTrace();

			// stream setup failed
			if (attribute == BridgeManager.SDB) {
				sendMessage(18);
			} else {
				sendMessage(19);
			}
		}
	}

	@Override
	public void run() {
		boolean isEndOfStream = false;
		// interrupt() clears the fields from another thread, so the loop reads and writes through
		// its own references; closing them still ends a blocked read.
		DataInputStream in = btInput;
		DataOutputStream out = sockOutput;
		// Without an interrupt, a null stream means the constructor's setup failed, which has
		// already been reported as 18/19.
		if ((in == null || out == null) && !Thread.currentThread().isInterrupted()) {
			clearHandle();
			return;
		}

		// relay Bluetooth input to the local socket
		while (true) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}

			try {
				byte[] buffer_in = new byte[10000];
				int bytes;

				// Blocks. interrupt() also closes the streams, because the interrupt flag alone
				// does not end a blocked read.
				bytes = in.read(buffer_in);

				if (bytes != -1) {
					out.write(buffer_in, 0, bytes);
					out.flush();
				} else {
					// End of stream from Bluetooth is reported as 16/17.
					isEndOfStream = true;
					break;
				}

			} catch (IOException e) {
				// A read or write error is reported as 10/11; one caused by interrupt() closing the
				// streams is reported as 8/9 below.
				if (Thread.currentThread().isInterrupted())
					break;
				e.printStackTrace();
				clearHandle();
				if (attribute == BridgeManager.SDB) {
					sendMessage(10);
					return;
				} else {
					sendMessage(11);
					return;
				}
			}
		}

		if (isEndOfStream) {
			if (attribute == BridgeManager.SDB) {
				sendMessage(16);
			} else {
				sendMessage(17);
			}
		} else {
			// Reached only when the loop was left by interrupt; reported as 8/9.
			if (attribute == BridgeManager.SDB) {
				sendMessage(8);
			} else {
				sendMessage(9);
			}
		}
		clearHandle();
	}



	@Override
	public void interrupt() {
		// The flag is set first, so that run() sees it once the closed streams end its read.
		super.interrupt();
		clearHandle();
	}

	public void sendMessage(int arg1) {
		msg = msgHandler.obtainMessage();
		// what: 0 for the SDB bridge, 1 for the GDB bridge
		if (attribute == BridgeManager.SDB)
			msg.what = 0;
		else
			msg.what = 1;
		msg.arg1 = arg1;
		msgHandler.sendMessage(msg);
	}

	// Synchronized, as interrupt() and the end of run() may clear at the same time.
	public synchronized void clearHandle() {
		try {
			if (sockOutput != null) {
				sockOutput.close();
				sockOutput = null;
			}
			if (btInput != null) {
				btInput.close();
				btInput = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
