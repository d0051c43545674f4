/*
 * Keeps a local status agent reachable: each round picks a free loopback port, publishes it in a
 * port file, runs one AgentServer session on it and then deletes the file. run() repeats rounds
 * until interrupt() sets externalInterrupt, and the file is deleted again on the way out.
 */
package com.samsung.sdboverbt.agent;

import com.samsung.sdboverbt.uicontrol.UIControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class AgentManager extends Thread {
	/**
	 * Starting point of the port search; being static, each raise by setLocalPort() carries over
	 * to later rounds.
	 */
	public static int AGENT_PORT = 1319;
	public static String PORT_FILENAME = "port.conf";
	public static File PORT_FILE = new File(UIControl.EXTERNAL_DIR_FILE,
			PORT_FILENAME);

	AgentServer serverThread = null;

	boolean externalInterrupt = false;

	void init() {
		setLocalPort();
		recordFile();
	};

	@Override
	public void run() {
		// working() always returns false, so each ended client session starts a fresh server. Only
		// interrupt() ends the loop, by setting externalInterrupt.
		while (true) {
			if (working() || externalInterrupt)
				break;
		}
		clearRecord();
	}

	@Override
	public void interrupt() {
		externalInterrupt = true;
		clearRecord();
		super.interrupt();
	}

	public boolean working() {
		init();
		serverThread = new AgentServer(AGENT_PORT);
		serverThread.start();
		while (!Thread.currentThread().isInterrupted()
				&& serverThread.isAlive()) {
			if (externalInterrupt)
				break;
		}
		// interrupt() stops a live server and closes its sockets; an ended one only needs its
		// sockets closed.
		if (serverThread.isAlive())
			serverThread.interrupt();
		else
			serverThread.closeSocket();
		clearRecord();
		return false;
	}

	public void setLocalPort() {
		ServerSocket temp = null;
		// Probes upward, e.g. 1319 busy gives 1320; the probe is closed so AgentServer can bind
		// the port.
		while (temp == null) {
			try {
				temp = new ServerSocket(AGENT_PORT, 500,
						InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				AGENT_PORT++;
				e.printStackTrace();
			}
		}
		try {
			temp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void recordFile() {
		FileOutputStream fos = null;
		try {
			clearRecord();

			fos = new FileOutputStream(PORT_FILE);
			String portText = AGENT_PORT + "\n";
			fos.write(portText.getBytes());
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
			// A failed write still releases the file.
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void clearRecord() {
		if (PORT_FILE.exists())
			PORT_FILE.delete();
	}
}
