/*
 * Relays messages to a single IBridgeListener. Each message's what field says which channel sent
 * it (SDB or GDB), arg1 carries one of the result codes below, and the hash set in setListener is
 * passed along so the listener can tell which sender the message belongs to. setListener has to be
 * called before any message arrives, since handleMessage calls the listener directly.
 */
package com.samsung.sdboverbt.uicontrol;

import android.os.Handler;
import android.os.Message;

import com.samsung.sdboverbt.connect.IBridgeListener;

public class MessageHandler extends Handler {

	/**
	 * Channel codes, delivered in Message.what.
	 */
	public static final int SDB_MESSAGE = 0;
	public static final int GDB_MESSAGE = 1;
	
	/**
	 * Result codes, delivered in Message.arg1. Most come in pairs: the plain code for the SDB path
	 * and a GDB_ twin for the GDB path.
	 */
	public static final int BT_SUCCESS = 0;	
	public static final int BT_FAIL = 1;
	public static final int SOCK_SERVER_SUCCESS = 2;	
	public static final int SOCK_SERVER_FAIL = 3;
	public static final int GDB_SOCK_SERVER_SUCCESS = 4;
	public static final int GDB_SOCK_SERVER_FAIL = 5;
	public static final int GDB_BT_SUCCESS = 6;
	public static final int GDB_BT_FAIL = 7;
	
	public static final int DISCONNECT_URGENT = 8;
	public static final int GDB_DISCONNECT_URGENT = 9;

	public static final int SOCK_WRITE_FAIL = 10;
	public static final int GDB_SOCK_WRITE_FAIL = 11;
	public static final int SOCK_READ_FAIL = 12;
	public static final int GDB_SOCK_READ_FAIL = 13;
	public static final int BT_WRITE_FAIL = 14;
	public static final int GDB_BT_WRITE_FAIL = 15;
	public static final int BT_READ_FAIL = 16;
	public static final int GDB_BT_READ_FAIL = 17;
	public static final int READ_WRITE_INTERNAL_FAIL = 18;
	public static final int GDB_READ_WRITE_INTERNAL_FAIL = 19;
	
	/**
	 * Reports that local ports were assigned, not a success or a failure.
	 */
	public static final int SET_LOCAL_PORT = 20;
	
	private IBridgeListener bridgeListener;
	/**
	 * Identity of the sender, which UIControl compares against the hashCode of its current bridge
	 * or GDB manager.
	 */
	int hashcode;
	
	public void setListener(IBridgeListener listener, int hash) {
		bridgeListener = listener;
		hashcode = hash;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		bridgeListener.onBridgeListener(msg.what, msg.arg1, hashcode);
	}
	
}
