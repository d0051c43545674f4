package com.samsung.sdboverbt.uicontrol;

import static com.samsung.sdboverbt.uicontrol.AppTestSupport.read;
import static com.samsung.sdboverbt.uicontrol.AppTestSupport.sleep;
import static com.samsung.sdboverbt.uicontrol.AppTestSupport.status;
import static com.samsung.sdboverbt.uicontrol.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.samsung.sdboverbt.agent.AgentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;

/** Job 8: the loopback agent as UIControl starts it, and the status file it serves. */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {
	private static final String BOTH_SUCCESS = "BT connection : SUCCESS\nSOCKET connection : SUCCESS\n"
			+ "BT Name : NONE\nBT Address : NONE\nSDB Port : 0\nGDB Port : 0\n";

	private UIControl ui;

	@Before
	public void startApp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ui = Robolectric.buildActivity(MainActivity.class).setup().get().uiControl;
	}

	@After
	public void stopAgent() {
		ui.agentMgr.interrupt();
	}

	@Test
	public void agentAnswersAndPushesStatusFramesThenServesTheNextClient() throws Exception {
		try (Socket client = startedClient("sdb start", "sdb start:okey\n")) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			client.getOutputStream().write("sdb isAlive".getBytes());
			assertEquals("sdb isAlive:okey", in.readLine());
			assertEquals("", frame(in));

			ui.recordFile(MessageHandler.SOCK_SERVER_SUCCESS);
			assertEquals(BOTH_SUCCESS, frame(in));

			client.getOutputStream().write("sdb data request".getBytes());
			assertEquals(BOTH_SUCCESS, frame(in));
		}

		try (Socket stranger = startedClient("hello", "sdb disconnect")) {
			assertEquals(-1, stranger.getInputStream().read());
		}
		startedClient("sdb start", "sdb start:okey\n").close();

		// A client that resets its connection leaves the agent's port to the next server.
		Socket reset = startedClient("sdb start", "sdb start:okey\n");
		reset.setSoLinger(true, 0);
		reset.close();
		try (Socket next = startedClient("sdb start", "sdb start:okey\n")) {
			assertEquals(reset.getPort(), next.getPort());
		}
	}

	@Test
	public void agentPortMovesUpFromATakenPortAndPortFileFollows() throws Exception {
		// The first agent's server holds its port while its client stays, so a second agent moves up.
		try (Socket holder = startedClient("sdb start", "sdb start:okey\n")) {
			int first = holder.getPort();
			AgentManager second = new AgentManager();
			second.start();
			try {
				waitFor("the second port", () -> port() > first);
				assertEquals(AgentManager.AGENT_PORT, port());
				startedClient("sdb start", "sdb start:okey\n").close();
			} finally {
				second.interrupt();
			}
		}
	}

	@Test
	public void statusFileIsWrittenOnlyWhenTheStateCodeChanges() throws Exception {
		ui.recordFile(MessageHandler.BT_FAIL);
		assertTrue(status().startsWith("BT connection : SUCCESS\nSOCKET connection : FAIL\n"));
		UIControl.STATUS_FILE.delete();

		ui.recordFile(MessageHandler.BT_FAIL);
		assertFalse(UIControl.STATUS_FILE.exists());

		ui.recordFile(MessageHandler.SOCK_SERVER_SUCCESS);
		assertEquals(BOTH_SUCCESS, status());
	}

	/**
	 * Connects at the port in port.conf and sends the first message until the agent's own server
	 * answers: a try that meets the agent between two servers is refused or ends with no answer.
	 */
	private static Socket startedClient(String first, String answer) throws IOException {
		for (int i = 0; i < 400; i++) {
			waitFor("port.conf", () -> port() > 0);
			Socket client = null;
			try {
				client = new Socket("127.0.0.1", port());
				client.setSoTimeout(20000);
				client.getOutputStream().write(first.getBytes());
				if (read(client.getInputStream(), answer.length()).equals(answer)) {
					return client;
				}
			} catch (IOException | IllegalArgumentException e) {
				// Met the agent between two servers, or its port file between two writes.
			}
			if (client != null) {
				client.close();
			}
			sleep(50);
		}
		fail("the agent never answered " + first);
		return null;
	}

	private static int port() {
		try {
			return Integer.parseInt(new String(Files.readAllBytes(AgentManager.PORT_FILE.toPath())).trim());
		} catch (IOException | NumberFormatException e) {
			return -1;
		}
	}

	/** The status lines between the frame's start and end lines. */
	private static String frame(BufferedReader in) throws IOException {
		assertEquals("sdb send:start", in.readLine());
		StringBuilder lines = new StringBuilder();
		for (String line = in.readLine(); !"sdb send::end".equals(line); line = in.readLine()) {
			if (line == null) {
				fail("the frame did not end");
			}
			lines.append(line).append('\n');
		}
		return lines.toString();
	}
}
