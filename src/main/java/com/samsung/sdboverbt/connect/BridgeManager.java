/*
 * Supervises one channel, SDB or GDB, for a Bluetooth device. The constructor takes the channel's
 * default port and UUID, finds a free loopback port and creates the MessageHandler that carries
 * status codes. run() starts a BTCommunicationBridge, waits until it ends or the manager is
 * interrupted, then reports a disconnect; for SDB it first briefly connects to an init service and
 * pauses. An SDB manager also creates, starts and disposes a companion GDB manager and forwards
 * the device and listener to it.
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
import java.util.UUID;

public class BridgeManager extends Thread {
	public static final int SDB = 1;
	public static final int GDB = 2;

	private int attribute;
	private UUID COMM_UUID;
	private UUID SDB_INIT_UUID = UUID
			.fromString("39E9AE15-62E4-4529-9019-8A2C07A27051");
	private UUID SDB_UUID = UUID.fromString("b6a09fda-886e-45ad-9c36-5050db58c8ff");
	private UUID GDB_UUID = UUID.fromString("f183b6cd-a012-4585-aaaf-e8edd1575b80");
	/**
	 * Defaults only: PORT starts from one of them and setLocalPort() raises PORT, never the
	 * statics.
	 */
	public static int SDB_PORT = 7135;
	public static int GDB_PORT = 26102;
	public int PORT;
	private IBridgeListener bridgeListener;
	private BluetoothSocket btsockInit = null;
	private BluetoothDevice btDevice = null;
	private boolean externalInterrupt = false;
	/**
	 * Set only on an SDB manager, which owns a companion GDB manager.
	 */
	BridgeManager gdbMgr;
	Message msg;
	MessageHandler msgHandler;
	BTCommunicationBridge bridge;

	public BridgeManager(int attribute) {
		this.attribute = attribute;
		if (attribute == SDB) {
			PORT = SDB_PORT;
			COMM_UUID = SDB_UUID;
		} else {
			PORT = GDB_PORT;
			COMM_UUID = GDB_UUID;
		}
		// Created before setLocalPort(), which sends SET_LOCAL_PORT through it.
		msgHandler = new MessageHandler();
		setLocalPort();
	}

	public void setLocalPort() {
		ServerSocket temp = null;
		// Probes upward, e.g. 7135 busy gives 7136; the probe is closed so the bridge can bind it
		// later.
		while (temp == null) {
			try {
				temp = new ServerSocket(PORT, 500,
						InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				PORT++;
				e.printStackTrace();
			}
		}
		try {
			temp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// free local port found
		sendMessage(MessageHandler.SET_LOCAL_PORT);
	}

	public int getSDBLocalPort() {
		return PORT;
	}

	public int getGDBLocalPort() {
		int port = 0;
		// 0 when no GDB manager exists yet or it was disposed.
		if (gdbMgr != null)
			port = gdbMgr.PORT;
		return port;
	}

	/**
	 * Must be set before start(), since run() reads btDevice.
	 */
	public void setBluetoothDevice(BluetoothDevice device) {
		btDevice = device;

		if (attribute == SDB)
			if (gdbMgr != null)
				gdbMgr.setBluetoothDevice(btDevice);
	}

	public void setBridgeListener(IBridgeListener listener) {
		bridgeListener = listener;
		msgHandler.setListener(bridgeListener, hashCode());
		if (attribute == SDB)
			if (gdbMgr != null)
				gdbMgr.setBridgeListener(bridgeListener);
	}

	public void runGdbThread() {
		if (attribute == SDB) {
			// A GDB manager whose run has ended cannot be started again, so it is replaced.
			if (gdbMgr == null || gdbMgr.getState() == Thread.State.TERMINATED) {
				gdbMgr = new BridgeManager(GDB);
				gdbMgr.setBridgeListener(bridgeListener);
				gdbMgr.setBluetoothDevice(btDevice);
			}
			// Skipped when the GDB manager is already running, so repeated calls start at most
			// one.
			if (!gdbMgr.isAlive())
				gdbMgr.start();
		}
	}

	/**
	 * Synchronized, as interrupt() and the end of run() may dispose at the same time.
	 */
	public synchronized void disposeGdbThread() {
		if (attribute == SDB) {
			if (gdbMgr != null) {
				gdbMgr.interrupt();
				// Dropped so the next runGdbThread() builds a fresh manager.
				gdbMgr = null;
			}
		}
	}

	public BridgeManager getGdbManager() {
		if(attribute == SDB) 
			return gdbMgr;
		else
			return null;	
	}

	@Override
	public void run() {
		externalInterrupt = false;

		if (attribute == SDB) {
			// briefly connect to the init service before opening the SDB channel
			try { 
				btsockInit = btDevice
						.createRfcommSocketToServiceRecord(SDB_INIT_UUID);
				Log.d(getClass().getName(),
						"hash value of btsockInit is " + btsockInit.hashCode());
				// Connected and closed at once; the one-second pause follows before the SDB bridge
				// connects.
				btsockInit.connect();
				btsockInit.close();
				btsockInit = null;
				try {
					Thread.sleep(1000, 0);
				} catch (InterruptedException e) {
					// An interrupt during the pause ends the run with no message and no bridge.
					if (btsockInit != null) {
						btsockInit.close();
					}
					btsockInit = null;
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();

				// The same code the bridge uses for a failed SDB Bluetooth connect.
				sendMessage(MessageHandler.BT_FAIL);

				try { 
					if (btsockInit != null) {
						btsockInit.close();
					} 
					btsockInit = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return;
			}
		}

		// Shares this manager's handler, so the bridge's codes carry the same SDB or GDB tag.
		bridge = new BTCommunicationBridge(btDevice, COMM_UUID, PORT, msgHandler, attribute);
		bridge.start();

		while (true) {
			if (Thread.currentThread().isInterrupted() || !bridge.isAlive() || externalInterrupt) {
				break;
			}
		}

		if (bridge.isAlive()) 
			bridge.interrupt();
		else 
			bridge.clearHandle();
		// Stopping the SDB manager also stops its GDB manager. DISCONNECT_URGENT is sent even if
		// the bridge already reported an error.
		disposeGdbThread();

		if (attribute == SDB) {
			sendMessage(MessageHandler.DISCONNECT_URGENT);
		} else {
			sendMessage(MessageHandler.GDB_DISCONNECT_URGENT);
		}
	}

	@Override
	public void interrupt() {
		// Closing btsockInit ends a pending connect(), which run() then reports as BT_FAIL.
		externalInterrupt = true;
		disposeGdbThread();

		try {
			if (btsockInit != null) {
				btsockInit.close();
			}
			btsockInit = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.interrupt();
	}

	public void sendMessage(int arg1) {
		msg = msgHandler.obtainMessage();
		if (attribute == SDB)
			msg.what = MessageHandler.SDB_MESSAGE;
		else
			msg.what = MessageHandler.GDB_MESSAGE;
		msg.arg1 = arg1;
		msgHandler.sendMessage(msg);
	}
}
