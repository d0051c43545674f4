/*
 * Joins one Bluetooth RFCOMM connection to one loopback TCP client for a single session. run()
 * sets up both ends in an order chosen by attribute, reporting each outcome to the handler, and
 * stops at the first failure. With both ends up, a BTSendCommandThread and a
 * BTRespondCommandThread copy data in each direction while run() waits for either to end or for
 * interrupt(); it then stops both and closes the sockets through clearHandle().
 */
package com.samsung.sdboverbt.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import com.samsung.sdboverbt.uicontrol.MessageHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public class BTCommunicationBridge extends Thread {
	private UUID COMM_UUID;
	private BluetoothDevice btDevice = null;
	private BluetoothSocket btsock = null;
	private boolean externalInterrupt = false;
	Socket sockRecv;

	public int port;

	Message msg;
	MessageHandler msgHandler;

	BTSendCommandThread sendThread;
	BTRespondCommandThread respondThread;
	/**
	 * BridgeManager.SDB picks the SDB order and codes; any other value takes the GDB path.
	 */
	private int attribute;
	ServerSocket server;

	public BTCommunicationBridge(BluetoothDevice device, UUID uuid, int port,
			MessageHandler msgHandler, int attribute) {
		this.btDevice = device;
		this.COMM_UUID = uuid;
		this.port = port;
		this.msgHandler = msgHandler;
		this.attribute = attribute;
	}

	@Override
	public void run() {
		externalInterrupt = false;
		// SDB opens Bluetooth before the local server exists, so a local client can connect only
		// after the link is up; GDB waits for a local client first and only then connects
		// Bluetooth.
		if (attribute == BridgeManager.SDB) {
			try {
				btsock = btDevice
						.createRfcommSocketToServiceRecord(COMM_UUID);
				Log.d(getClass().getName(),
						"hash value of btsock is " + btsock.hashCode()
								+ "thread id: "
								+ String.valueOf(Thread.currentThread().getId()));

				btsock.connect();

				// Bluetooth connected
				sendMessage(MessageHandler.BT_SUCCESS);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (btsock != null)
						btsock.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Bluetooth connection failed
				sendMessage(MessageHandler.BT_FAIL);
				return;
			}

			try {
				// Listens on loopback only and accepts a single client per bridge; interrupt()
				// closes the server to end a blocked accept().
				server = new ServerSocket(port, 500,
						InetAddress.getByName("127.0.0.1"));
				sockRecv = server.accept();
				// local socket accepted
				sendMessage(MessageHandler.SOCK_SERVER_SUCCESS);
			} catch (IOException e) {
				e.printStackTrace();

				// Closes the Bluetooth socket connected above.
				clearHandle();

				// local socket binding failed
				sendMessage(MessageHandler.SOCK_SERVER_FAIL);
				return;
			}
		} else {
			try {
				server = new ServerSocket(port, 500,
						InetAddress.getByName("127.0.0.1"));
				sockRecv = server.accept();
				// local socket accepted
				sendMessage(MessageHandler.GDB_SOCK_SERVER_SUCCESS);
			} catch (IOException e) {
				e.printStackTrace();

				clearHandle();

				// local socket binding failed
				sendMessage(MessageHandler.GDB_SOCK_SERVER_FAIL);
				return;
			}

			try {
				btsock = btDevice
						.createRfcommSocketToServiceRecord(COMM_UUID);
				Log.d(getClass().getName(),
						"hash value of btsock is " + btsock.hashCode()
								+ "thread id: "
								+ String.valueOf(Thread.currentThread().getId()));

				btsock.connect();

				// Bluetooth connected
				sendMessage(MessageHandler.GDB_BT_SUCCESS);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (btsock != null)
						btsock.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Bluetooth connection failed
				sendMessage(MessageHandler.GDB_BT_FAIL);
				return;
			}
		}

		// Both relays share the two sockets, one per direction.
		sendThread = new BTSendCommandThread(sockRecv, btsock, msgHandler, attribute);
		respondThread = new BTRespondCommandThread(sockRecv, btsock, msgHandler, attribute);
		sendThread.start();
		respondThread.start();

		while (true) {
			// Leaves as soon as either relay ends, so a failure in one direction tears down the
			// other.
			if (Thread.currentThread().isInterrupted() || !sendThread.isAlive() || !respondThread.isAlive() || externalInterrupt) {
				break;
			}
		}
		if (sendThread.isAlive())
			sendThread.interrupt();
		else
			sendThread.clearHandle();
		if (respondThread.isAlive())
			respondThread.interrupt();
		else
			respondThread.clearHandle();
		clearHandle();
	}


	@Override
	public void interrupt() {
		// Closing the sockets ends a blocked accept() or connect() in run(), which then reports a
		// failure and returns.
		externalInterrupt = true;
		clearHandle();
		super.interrupt();
	}

	/**
	 * Tags each code with SDB_MESSAGE or GDB_MESSAGE by attribute, as BridgeManager does.
	 */
	public void sendMessage(int arg1) {
		msg = msgHandler.obtainMessage();
		if (attribute == BridgeManager.SDB)
			msg.what = MessageHandler.SDB_MESSAGE;
		else
			msg.what = MessageHandler.GDB_MESSAGE;
		msg.arg1 = arg1;
		msgHandler.sendMessage(msg);
	}


	public void clearHandle() {
		try {
			if (sockRecv != null && !sockRecv.isClosed())
				sockRecv.close();
			if (btsock != null)
				btsock.close();
			if (server != null && !server.isClosed())
				server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
