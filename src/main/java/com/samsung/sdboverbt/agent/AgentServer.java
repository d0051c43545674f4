package com.samsung.sdboverbt.agent;

import android.os.FileObserver;

import com.samsung.sdboverbt.uicontrol.UIControl;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves one loopback client per run: handshake first, then keep-alive and data requests, each
 * answered by streaming the status file.
 */
public class AgentServer extends Thread {
	ServerSocket server = null;
	Thread tCurrent;
	boolean externalInterrupt = false;
	int port;
	Socket client;
	DataInputStream input = null;
	DataOutputStream output = null;

	public AgentServer(int port) {
		this.port = port;
	}

	@Override
	public void run() {
		externalInterrupt = false;
		tCurrent = Thread.currentThread();
		try {
			server = new ServerSocket(port, 500,
					InetAddress.getByName("127.0.0.1"));
			client = server.accept();

			InputStream in = client.getInputStream();
			OutputStream out_sock = client.getOutputStream();

			input = new DataInputStream(in);
			output = new DataOutputStream(out_sock);

			byte[] buffer_in = new byte[1000];
			int bytes;

			// A single read must hold exactly MSG_START and nothing else. Otherwise the connection
			// is closed without a reply. The handshake uses the socket's own streams, which
			// interrupt() closes but cannot clear.
			bytes = in.read(buffer_in);
			if (bytes == -1) {
				closeSocket();
				return;
			}
			// Keeps only the bytes actually read; the rest of the buffer is zeros.
			String msg = new String(buffer_in).substring(0, bytes);

			if (!msg.equals(AgentMessage.MSG_START)) {
				closeSocket();
				return;
			}
			msg = AgentMessage.MSG_START_OKEY;
			msg += '\n';
			out_sock.write(msg.getBytes(), 0, msg.getBytes().length);
			out_sock.flush();
		} catch (IOException e) {
			e.printStackTrace();
			closeSocket();
			return;
		}

		// The observer is created only after the handshake succeeds, so status pushes go only to a
		// client that has started.
		String dirpath = UIControl.EXTERNAL_DIR_FILE.getPath();
		// push the status file to the client whenever it is rewritten
		FileObserver fileObserver = new FileObserver(dirpath) {
			@Override
			public void onEvent(int event, String path) {
				// CLOSE_WRITE fires once a writer closes the file, not on every partial write.
				if ((event & FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE) {
					if (path.equals(UIControl.STATUS_FILENAME)) {
						// closeSocket() clears tCurrent, so events that arrive after disconnect
						// send nothing.
						if (tCurrent != null
								&& !tCurrent.isInterrupted()
								&& !externalInterrupt)
							sendMessage();
					}
				}
			}
		};

		fileObserver.startWatching();

		// Leaves on interrupt, on end of stream, on a read error, or once sendMessage() has failed
		// and set externalInterrupt.
		while (true) {
			if (Thread.currentThread().isInterrupted() || externalInterrupt) {
				closeSocket();
				break;
			}
			try {

				byte[] buffer_in = new byte[100];
				int bytes;

				// interrupt() clears input from the manager's thread, so the read keeps its own
				// reference; a cleared one counts as end of stream.
				DataInputStream in = input;
				bytes = in == null ? -1 : in.read(buffer_in);
				if (bytes == -1) {
					closeSocket();
					break;
				}

				String msg = new String(buffer_in).substring(0, bytes);

				// A keep-alive reply is always followed by a full status frame.
				if (msg.equals(AgentMessage.MSG_ISALIVE)) {
					// Holds the lock of sendMessage() and closeSocket(), so that no pushed frame
					// comes between the reply and its frame, and output is not cleared meanwhile.
					synchronized (this) {
						if (output == null)
							continue;
						String msg1 = AgentMessage.MSG_ISALIVE_OKEY;
						msg1 += '\n';
						output.write(msg1.getBytes(), 0, msg1.getBytes().length);
						output.flush();
						sendMessage();
					}
				} else if (msg.equals(AgentMessage.MSG_DATA_REQUEST)) {
					sendMessage();
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeSocket();
				break;
			}
		}
		fileObserver.stopWatching();
	}

	/**
	 * Frame layout: the SDB_SEND_START line, each status line ending in a newline, then the
	 * SDB_SEND_END line. A missing file gives an empty frame. Called from both the observer and
	 * the server thread, so it is synchronized with closeSocket(), which clears output.
	 */
	public synchronized void sendMessage() {
		if (output == null)
			return;
		try {
			String msg = AgentMessage.SDB_SEND_START;
			msg += '\n';
			output.write(msg.getBytes(), 0, msg.getBytes().length);
			output.flush();
			if (UIControl.STATUS_FILE.exists()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(UIControl.STATUS_FILE)));
				String line;
				try {
					while ((line = br.readLine()) != null) {
						line += '\n';
						output.write(line.getBytes(), 0, line.getBytes().length);
						output.flush();
					}
				} finally {
					br.close();
				}
			}
			String msg1 = AgentMessage.SDB_SEND_END;
			msg1 += '\n';
			output.write(msg1.getBytes(), 0, msg1.getBytes().length);
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// The read loop sees this flag on its next pass and closes the socket.
			externalInterrupt = true;
		}
	}

	@Override
	public void interrupt() {
		externalInterrupt = true;
		closeSocket();
		super.interrupt();
	}

	/**
	 * MSG_DISCONNECT goes out without a newline. The fields are nulled only if every close
	 * succeeds, and a second call then skips the closes.
	 */
	public synchronized void closeSocket() {
		tCurrent = null;
		try {
			String msg = AgentMessage.MSG_DISCONNECT;
			if (output != null) {
				// A peer that has gone fails this write; the closes below still run.
				try {
					output.write(msg.getBytes(), 0, msg.getBytes().length);
					output.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				output.close();
			}
			if (input != null)
				input.close();
			if (server != null)
				server.close();
			if (client != null)
				client.close();

			server = null;
			client = null;
			input = null;
			output = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
