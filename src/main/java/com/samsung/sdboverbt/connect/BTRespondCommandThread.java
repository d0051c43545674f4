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

		// If this fails, the streams stay null.
		try {
			in_bt = btsock.getInputStream();
			btInput = new DataInputStream(in_bt);
			out_sock = sock.getOutputStream();
			sockOutput = new DataOutputStream(out_sock);
		} catch (IOException e) {
			e.printStackTrace();

			// stream setup failed
			if (attribute == BridgeManager.SDB) {
				sendMessage(MessageHandler.READ_WRITE_INTERNAL_FAIL);
			} else {
				sendMessage(MessageHandler.GDB_READ_WRITE_INTERNAL_FAIL);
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
		// already been reported as READ_WRITE_INTERNAL_FAIL.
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
					isEndOfStream = true;
					break;
				}

			} catch (IOException e) {
				// A read or write error caused by interrupt() closing the streams is reported as
				// DISCONNECT_URGENT below.
				if (Thread.currentThread().isInterrupted())
					break;
				e.printStackTrace();
				clearHandle();
				if (attribute == BridgeManager.SDB) {
					sendMessage(MessageHandler.SOCK_WRITE_FAIL);
					return;
				} else {
					sendMessage(MessageHandler.GDB_SOCK_WRITE_FAIL);
					return;
				}
			}
		}

		if (isEndOfStream) {
			if (attribute == BridgeManager.SDB) {
				sendMessage(MessageHandler.BT_READ_FAIL);
			} else {
				sendMessage(MessageHandler.GDB_BT_READ_FAIL);
			}
		} else {
			// Reached only when the loop was left by interrupt.
			if (attribute == BridgeManager.SDB) {
				sendMessage(MessageHandler.DISCONNECT_URGENT);
			} else {
				sendMessage(MessageHandler.GDB_DISCONNECT_URGENT);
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
		if (attribute == BridgeManager.SDB)
			msg.what = MessageHandler.SDB_MESSAGE;
		else
			msg.what = MessageHandler.GDB_MESSAGE;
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
