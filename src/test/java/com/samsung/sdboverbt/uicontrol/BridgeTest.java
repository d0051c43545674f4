/*
 * Drives the app's Bluetooth bridges through a real MainActivity under Robolectric, with two
 * bonded fake devices and a shadow device that hands out a fresh RFCOMM socket per call. Tests
 * click the scan button, pick a device, then poll with waitFor, which idles the main looper, until
 * the screen shows what a bridge thread reported. They talk to a bridge through loopback sockets
 * on one side and the shadow sockets' feeder and sink streams on the other. Each local client
 * opened through connectLocal is kept so the teardown can close it after detaching and
 * interrupting the bridge and the agent.
 */
package com.samsung.sdboverbt.uicontrol;

import static com.samsung.sdboverbt.uicontrol.AppTestSupport.connect;
import static com.samsung.sdboverbt.uicontrol.AppTestSupport.read;
import static com.samsung.sdboverbt.uicontrol.AppTestSupport.sleep;
import static com.samsung.sdboverbt.uicontrol.AppTestSupport.status;
import static com.samsung.sdboverbt.uicontrol.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.samsung.sdboverbt.connect.BTRespondCommandThread;
import com.samsung.sdboverbt.connect.BTSendCommandThread;
import com.samsung.sdboverbt.connect.BridgeManager;
import com.samsung.sdboverbt.stubs.ShadowRemoteBluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** Jobs 3-7 and 9-11: the bridges as MainActivity and UIControl drive them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * Address of the first bonded device; the notice text and the status file are compared against
	 * it.
	 */
	private static final String ADDRESS_A = "00:11:22:33:44:55";

	private final List<Socket> clients = new ArrayList<>();
	private UIControl ui;
	private MainActivity activity;

	@Before
	public void startApp() {
		// The shadow keeps its socket list in a static field, so it is cleared first; indexes such
		// as sockets().get(1) then count only this test's sockets.
		ShadowRemoteBluetoothDevice.forgetSockets();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice a = adapter.getRemoteDevice(ADDRESS_A);
		BluetoothDevice b = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(a).setName("TargetA");
		shadowOf(b).setName("TargetB");
		// The LinkedHashSet keeps A before B, so the scan list shows TargetA at position 0, the
		// item selectTargetA clicks.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(a, b)));
		// Setup runs the activity's start-up, which also starts the agent that stopApp interrupts.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ui = activity.uiControl;
	}

	@After
	public void stopApp() throws IOException {
		// Threads that end after this test must not reach this screen while the next one starts.
		if (ui.bridgeMgr != null) {
			// The empty listener takes any report made while the interrupted threads wind down.
			ui.bridgeMgr.setBridgeListener((what, result, hash) -> { });
			ui.bridgeMgr.interrupt();
		}
		for (Socket client : clients) {
			client.close();
		}
		// The agent is started by every setup, so it is interrupted without a null check.
		ui.agentMgr.interrupt();
	}

	@Test
	public void scanListsBondedDeviceNames() {
		// On an unconnected screen the button lists the bonded devices' names.
		ui.btnScan.performClick();

		assertEquals(2, ui.listDevices.getCount());
		assertEquals("TargetA", ui.listDevices.getItemAtPosition(0));
		assertEquals("TargetB", ui.listDevices.getItemAtPosition(1));
	}

	@Test
	public void selectingADeviceConnectsBluetoothThenTheLocalClient() throws Exception {
		// Selecting a device empties the list and shows a waiting dialog that stays until the
		// Bluetooth connect is reported.
		selectTargetA();
		assertEquals("Selected device : TargetA", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ui.listDevices.getCount());
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());

		waitFor("BT connect", () -> text(ui.tvNotice).startsWith("BT is connected: "));
		assertEquals("Bluetooth : enable", text(ui.tvBtState));
		assertTrue(!waiting.isShowing());

		// A client on the SDB local port completes the bridge; until then the notice only reports
		// the Bluetooth link.
		connectLocal(ui.bridgeMgr.getSDBLocalPort());
		waitFor("bridge", () -> text(ui.tvNotice).startsWith("Bridge is connected: "));
		assertEquals("Bridge is connected: \nTargetA, " + ADDRESS_A, text(ui.tvNotice));
		assertEquals("Socket : enable", text(ui.tvSockState));
		assertEquals("SDB Disconnect", text(ui.btnScan));
		// The GDB manager binds its port later than the SDB one, so both the non-zero port and the
		// finished label are polled.
		waitFor("the GDB port", () -> ui.bridgeMgr.getGDBLocalPort() != 0
				&& text(ui.tvLocalPort).equals("SDB port : " + ui.bridgeMgr.getSDBLocalPort()
						+ ", GDB port : " + ui.bridgeMgr.getGDBLocalPort()));
	}

	@Test
	public void sdbBytesAreRelayedBothWays() throws Exception {
		Socket sdb = connectSdbClient();
		// Index 1 is the second RFCOMM socket given out since forgetSockets, the one that carries
		// the SDB relay here.
		BluetoothSocket rfcomm = ShadowRemoteBluetoothDevice.sockets().get(1);

		sdb.getOutputStream().write("host:version".getBytes());
		// 12 is the length of "host:version"; read blocks until that many bytes reach the sink.
		assertEquals("host:version", read(shadowOf(rfcomm).getOutputStreamSink(), 12));
		shadowOf(rfcomm).getInputStreamFeeder().write("OKAY0004".getBytes());
		assertEquals("OKAY0004", read(sdb.getInputStream(), 8));
	}

	@Test
	public void gdbIsRelayedAndAGdbFailureRestartsOnlyTheGdbChannel() throws Exception {
		Socket sdb = connectSdbClient();
		BridgeManager sdbMgr = ui.bridgeMgr;
		// The GDB channel has its own BridgeManager, whose PORT field is the loopback port a GDB
		// client connects to.
		BridgeManager gdbMgr = waitForGdbManager();
		Socket gdb = connectLocal(gdbMgr.PORT);
		// Connecting the GDB client makes a third RFCOMM socket, so the GDB relay's socket is
		// index 2.
		waitFor("gdb RFCOMM socket", () -> ShadowRemoteBluetoothDevice.sockets().size() == 3);
		BluetoothSocket rfcomm = ShadowRemoteBluetoothDevice.sockets().get(2);

		gdb.getOutputStream().write("$qSupported#37".getBytes());
		assertEquals("$qSupported#37", read(shadowOf(rfcomm).getOutputStreamSink(), 14));
		shadowOf(rfcomm).getInputStreamFeeder().write("+$OK#9a".getBytes());
		assertEquals("+$OK#9a", read(gdb.getInputStream(), 7));

		// Closing the GDB client must replace only the GDB manager: the SDB manager stays the
		// same, the socket label stays enabled and socket 1 still relays SDB bytes.
		gdb.close();
		waitFor("a new GDB manager", () -> ui.bridgeMgr.getGdbManager() != null
				&& ui.bridgeMgr.getGdbManager() != gdbMgr);
		assertSame(sdbMgr, ui.bridgeMgr);
		assertEquals("Socket : enable", text(ui.tvSockState));
		connectLocal(ui.bridgeMgr.getGdbManager().PORT);
		// The new GDB manager opens its own RFCOMM socket, the fourth since setup.
		waitFor("a new gdb RFCOMM socket", () -> ShadowRemoteBluetoothDevice.sockets().size() == 4);
		sdb.getOutputStream().write("still".getBytes());
		assertEquals("still", read(shadowOf(ShadowRemoteBluetoothDevice.sockets().get(1))
				.getOutputStreamSink(), 5));

		// A GDB manager that has ended is replaced when the channel is started again.
		BridgeManager ended = ui.bridgeMgr.getGdbManager();
		ended.interrupt();
		// The join lets the manager end so that runGdbThread meets a GDB manager that is no longer
		// alive.
		ended.join(20000);
		ui.bridgeMgr.runGdbThread();
		assertTrue(ui.bridgeMgr.getGdbManager() != ended && ui.bridgeMgr.getGdbManager().isAlive());
	}

	@Test
	public void statusFileFollowsConnectAndDisconnect() throws Exception {
		connectSdbClient();
		BridgeManager gdbMgr = waitForGdbManager();
		// Once connected, the status file holds the device's name and address and both local
		// ports.
		String connected = "BT connection : SUCCESS\nSOCKET connection : SUCCESS\nBT Name : TargetA\n"
				+ "BT Address : " + ADDRESS_A + "\nSDB Port : " + ui.bridgeMgr.getSDBLocalPort()
				+ "\nGDB Port : " + gdbMgr.PORT + "\n";
		assertEquals(connected, status());

		// On a connected screen the button reads "SDB Disconnect", so this click disconnects and
		// the file falls back to FAIL, NONE and 0.
		ui.btnScan.performClick();
		assertEquals("BT connection : FAIL\nSOCKET connection : FAIL\nBT Name : NONE\n"
				+ "BT Address : NONE\nSDB Port : 0\nGDB Port : 0\n", status());
	}

	@Test
	public void sdbDisconnectResetsTheScreenAndEndsTheLocalClient() throws Exception {
		Socket sdb = connectSdbClient();

		ui.btnScan.performClick();

		assertEquals("Notice : Disconnected (TargetA)", text(ui.tvNotice));
		assertEquals("Select Device for Debugging", text(ui.btnScan));
		assertEquals("Bluetooth : disable", text(ui.tvBtState));
		assertEquals("Socket : disable", text(ui.tvSockState));
		assertEquals("SDB port : 0, GDB port : 0", text(ui.tvLocalPort));
		assertNull(ui.bridgeMgr);
		// The timeout makes a client that is never ended fail the test instead of hanging it;
		// readOrEnd turns a reset into -1 too.
		sdb.setSoTimeout(20000);
		assertEquals(-1, readOrEnd(sdb.getInputStream()));
		assertTrue(status().startsWith("BT connection : FAIL\nSOCKET connection : FAIL\n"));
	}

	@Test
	public void failuresShowANoticeAndResetOrRestart() throws Exception {
		// A Bluetooth connect that fails resets.
		ShadowRemoteBluetoothDevice.failNextConnect(new IOException("no route"));
		// failNextConnect fails the next RFCOMM socket given out, which is the one this selection
		// connects.
		selectTargetA();
		waitFor("BT failure", () -> text(ui.tvNotice).startsWith("cannot connect BT: \nTargetA"));
		// The failure resets the selection, so the button asks for a device again.
		assertNull(ui.selectDevice);
		assertEquals("Select Device for Debugging", text(ui.btnScan));

		// Cancelling the waiting dialog resets.
		selectTargetA();
		// Cancelling the waiting dialog stands for the user giving up while Bluetooth connects.
		ShadowDialog.getLatestDialog().cancel();
		waitFor("cancel", () -> text(ui.tvNotice).equals("Notice : Please select device"));
		assertNull(ui.bridgeMgr);
		assertNull(ui.selectDevice);

		// A local client that leaves restarts the bridge to the same device.
		Socket sdb = connectSdbClient();
		BridgeManager first = ui.bridgeMgr;
		// The restart keeps selectDevice and makes a new manager, so the poll compares against the
		// first one.
		sdb.close();
		waitFor("restart", () -> ui.bridgeMgr != null && ui.bridgeMgr != first);
		assertEquals("Notice : Disconnected (TargetA)", text(ui.tvNotice));
		assertEquals(ADDRESS_A, ui.selectDevice.getAddress());
		waitFor("BT reconnect", () -> text(ui.tvNotice).startsWith("BT is connected: "));
	}

	@Test
	public void aclBroadcastsDisconnect() {
		// Both ACL actions must disconnect, so the loop connects again before each broadcast.
		for (String action : new String[] { BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED,
				BluetoothDevice.ACTION_ACL_DISCONNECTED }) {
			selectTargetA();
			waitFor("BT connect", () -> text(ui.tvNotice).startsWith("BT is connected: "));

			// The intent carries no device; the receiver reacts to the action alone.
			activity.sendBroadcast(new Intent(action));
			waitFor(action, () -> text(ui.tvNotice).equals("Notice : Disconnected !!"));
			assertNull(ui.bridgeMgr);
			assertEquals("Select Device for Debugging", text(ui.btnScan));
			assertEquals("Bluetooth : disable", text(ui.tvBtState));
		}
	}

	@Test
	public void messagesFromAReplacedManagerAreDropped() {
		selectTargetA();
		BridgeManager current = ui.bridgeMgr;

		// The third argument is the reporting manager's hash: a mismatch (hash + 1) is dropped,
		// and a GDB-channel failure with the right hash leaves the SDB manager in place.
		ui.bridgeStateControl(MessageHandler.SDB_MESSAGE, MessageHandler.BT_FAIL, current.hashCode() + 1);
		ui.bridgeStateControl(MessageHandler.GDB_MESSAGE, MessageHandler.BT_FAIL, current.hashCode());
		assertSame(current, ui.bridgeMgr);
		assertEquals("Socket : disable", text(ui.tvSockState));

		// Only an SDB failure from the current manager resets the screen and clears bridgeMgr.
		ui.bridgeStateControl(MessageHandler.SDB_MESSAGE, MessageHandler.BT_FAIL, current.hashCode());
		assertTrue(text(ui.tvNotice).startsWith("cannot connect BT: "));
		assertNull(ui.bridgeMgr);
	}

	@Test
	public void localPortMovesUpFromATakenPort() throws IOException {
		// The port a new SDB manager picks while nothing holds it; holding it with a ServerSocket
		// must push the next pick higher.
		int free = new BridgeManager(BridgeManager.SDB).getSDBLocalPort();
		try (ServerSocket taken = new ServerSocket(free, 1, InetAddress.getByName("127.0.0.1"))) {
			assertTrue(new BridgeManager(BridgeManager.SDB).getSDBLocalPort() > free);
		}
	}

	@Test
	public void relayThreadsReportHowTheyEnd() throws Exception {
		List<Integer> codes = new ArrayList<>();
		MessageHandler handler = new MessageHandler();
		// Each report is stored as what * 100 + code, so a GDB relay's report lands 100 above the
		// same code from an SDB relay, as the waits below expect.
		handler.setListener((what, code, hash) -> codes.add(what * 100 + code), 0);
		BluetoothSocket bt = Shadow.newInstanceOf(BluetoothSocket.class);
		// A loopback pair: local is the accepted end handed to both relays, client stands for the
		// debugger program.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket client = new Socket("127.0.0.1", server.getLocalPort());
				Socket local = server.accept()) {
			new BTSendCommandThread(local, bt, handler, BridgeManager.SDB).start();
			new BTRespondCommandThread(local, bt, handler, BridgeManager.GDB).start();

			// Ending the client's output gives the send relay end of stream on local.
			client.shutdownOutput();
			waitFor("local end of stream", () -> codes.contains(MessageHandler.SOCK_READ_FAIL));
			// Closing the feeder ends the Bluetooth stream the respond relay reads.
			shadowOf(bt).getInputStreamFeeder().close();
			waitFor("Bluetooth end of stream",
					() -> codes.contains(100 + MessageHandler.GDB_BT_READ_FAIL));

			// A relay stopped while it waits for the local client reports 8, not a failure.
			codes.clear();
			try (Socket waitingClient = new Socket("127.0.0.1", server.getLocalPort());
					Socket waiting = server.accept()) {
				BTSendCommandThread send = new BTSendCommandThread(waiting,
						Shadow.newInstanceOf(BluetoothSocket.class), handler, BridgeManager.SDB);
				send.start();
				// The pause lets the relay block on the local read before it is interrupted.
				sleep(300);
				send.interrupt();
				send.join(20000);
				waitFor("the stop", () -> codes.contains(MessageHandler.DISCONNECT_URGENT));
				// The stop must produce exactly one report.
				assertEquals(Arrays.asList(MessageHandler.DISCONNECT_URGENT), codes);
			}

			// A relay whose streams could not be set up reports 18 and ends.
			local.close();
			// run is called on this thread, so the setup failure happens before the wait below.
			new BTSendCommandThread(local, bt, handler, BridgeManager.SDB).run();
			BluetoothSocket fed = Shadow.newInstanceOf(BluetoothSocket.class);
			shadowOf(fed).getInputStreamFeeder().write(1);
			new BTRespondCommandThread(local, fed, handler, BridgeManager.SDB).run();
			waitFor("the setup failure", () -> codes.contains(MessageHandler.READ_WRITE_INTERNAL_FAIL));
		}
	}

	/**
	 * Position 0 is TargetA because of the bonded order set in startApp.
	 */
	private void selectTargetA() {
		ui.btnScan.performClick();
		ui.listDevices.performItemClick(null, 0, 0);
	}

	/**
	 * Takes the whole path to a working SDB bridge: select, Bluetooth connect, local client,
	 * bridge notice.
	 */
	private Socket connectSdbClient() throws IOException {
		selectTargetA();
		waitFor("BT connect", () -> text(ui.tvNotice).startsWith("BT is connected: "));
		Socket sdb = connectLocal(ui.bridgeMgr.getSDBLocalPort());
		waitFor("bridge", () -> text(ui.tvNotice).startsWith("Bridge is connected: "));
		return sdb;
	}

	/**
	 * The label is awaited too, since the port shows on screen only after the manager exists.
	 */
	private BridgeManager waitForGdbManager() {
		waitFor("GDB manager", () -> ui.bridgeMgr.getGdbManager() != null);
		BridgeManager gdbMgr = ui.bridgeMgr.getGdbManager();
		waitFor("GDB local port", () -> text(ui.tvLocalPort).endsWith("GDB port : " + gdbMgr.PORT));
		return gdbMgr;
	}

	private Socket connectLocal(int port) throws IOException {
		Socket socket = connect(port);
		clients.add(socket);
		return socket;
	}

	/**
	 * A reset connection throws on read instead of returning -1; both count as the client being
	 * ended.
	 */
	private static int readOrEnd(InputStream in) {
		try {
			return in.read();
		} catch (IOException e) {
			return -1;
		}
	}

	private static String text(android.widget.TextView view) {
		return view.getText().toString();
	}
}
