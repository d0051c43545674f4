/*
 * Starts MainActivity under Robolectric with Bluetooth on, off or unsupported, and checks the
 * first screen, the status and port files, the request to enable Bluetooth, the back key and the
 * alert. Each test creates its own activity through start, which keeps it for the teardown that
 * interrupts the agent the start-up runs.
 */
package com.samsung.sdboverbt.uicontrol;

import static com.samsung.sdboverbt.uicontrol.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;

import com.samsung.sdboverbt.agent.AgentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;

	/**
	 * Every test calls start, so activity is set when this runs.
	 */
	@After
	public void stopAgent() {
		activity.uiControl.agentMgr.interrupt();
	}

	@Test
	public void startShowsTheScreenClearsTheStatusAndStartsTheAgent() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		UIControl.EXTERNAL_DIR_FILE.mkdirs();
		// A stale status file written before start-up shows that start-up deletes it.
		Files.write(UIControl.STATUS_FILE.toPath(), "stale".getBytes());

		UIControl ui = start();
		for (View view : new View[] { ui.btnScan, ui.tvNotice, ui.tvBtState, ui.tvLocalPort,
				ui.tvSockState, ui.listDevices }) {
			assertTrue(view.isShown());
		}
		assertEquals("Select Device for Debugging", ui.btnScan.getText().toString());
		assertEquals("Bluetooth : disable", ui.tvBtState.getText().toString());
		assertEquals("SDB port : 0, GDB port : 0", ui.tvLocalPort.getText().toString());
		assertEquals("Socket : disable", ui.tvSockState.getText().toString());
		assertTrue(ui.btnScan.isEnabled());
		assertTrue(UIControl.EXTERNAL_DIR_FILE.isDirectory());
		assertFalse(UIControl.STATUS_FILE.exists());
		// The agent writes its port file on its own thread, so the test polls for it.
		waitFor("port.conf", () -> AgentManager.PORT_FILE.exists());
		assertEquals(AgentManager.AGENT_PORT + "\n",
				new String(Files.readAllBytes(AgentManager.PORT_FILE.toPath())));
	}

	@Test
	public void bluetoothThatIsOffIsAskedForAndCheckedAgain() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		UIControl ui = start();

		// With Bluetooth off, start-up asks for it through an activity started for a result with
		// REQUEST_ENABLE_BT, and the scan button stays disabled meanwhile.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(UIControl.REQUEST_ENABLE_BT, request.requestCode);
		assertFalse(ui.btnScan.isEnabled());

		shadowOf(adapter).setEnabled(true);
		// The adapter is turned on first, because handling the result checks it again before
		// enabling the button.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(ui.btnScan.isEnabled());
	}

	@Test
	public void noBluetoothIsNoticed() {
		// The shadow setting is static and is set before start-up reads it.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		UIControl ui = start();

		assertEquals("This device cannot use Bluetooth!!", ui.tvNotice.getText().toString());
		assertFalse(ui.btnScan.isEnabled());
	}

	@Test
	public void secondBackPressWithinTwoSecondsFinishes() {
		start();

		// The first press only warns with a toast; the second within two seconds finishes.
		activity.onBackPressed();
		assertEquals("If you press back-key one more time, SDBoverBT will be terminated.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void finishAppAsksWithAnAlert() {
		// finish_app shows an alert with the given message and an OK button.
		start().finish_app("some message");

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Alert", shadowOf(alert).getTitle().toString());
		assertEquals("some message", shadowOf(alert).getMessage().toString());
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	private UIControl start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity.uiControl;
	}
}
