/*
 * Text constants of the loopback protocol that AgentServer speaks: requests, their ':okey'
 * replies, the disconnect notice, frame markers around status data, record codes and status line
 * labels.
 */
package com.samsung.sdboverbt.agent;

public class AgentMessage {
	/**
	 * Requests are matched with equals() against one whole read, so they carry no newline; replies
	 * get one appended.
	 */
	public static final String MSG_START = "sdb start";
	public static final String MSG_START_OKEY = MSG_START + ":okey";
	public static final String MSG_DATA_REQUEST = "sdb data request";
	public static final String MSG_DISCONNECT = "sdb disconnect";
	public static final String MSG_ISALIVE = "sdb isAlive";
	public static final String MSG_ISALIVE_OKEY = MSG_ISALIVE + ":okey";
	public static final String SDB_SEND_START = "sdb send:start";
	public static final String SDB_SEND_END = "sdb send::end";

	/**
	 * RECORD_GDB_SUCCESS has the bits of both SDB values: 0x01 | 0x02 = 0x03.
	 */
	public static final int RECORD_RESET = 0;
	public static final int RECORD_SDB_BT_SUCCESS = 0x01;
	public static final int RECORD_SDB_SOCKET_SUCCESS = 0x02;
	public static final int RECORD_GDB_SUCCESS = 0x03;

	public static final String STATUS_BT_CONNECTION = "BT connection : ";
	public static final String STATUS_SOCKET_CONNECTION = "SOCKET connection : ";
	public static final String STATUS_BT_NAME = "BT Name : ";
	public static final String STATUS_BT_ADDRESS = "BT Address : ";
	public static final String STATUS_SDB_PORT = "SDB Port : ";
	public static final String STATUS_GDB_PORT = "GDB Port : ";
}
