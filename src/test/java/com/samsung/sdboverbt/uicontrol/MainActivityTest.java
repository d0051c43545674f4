package com.samsung.sdboverbt.uicontrol;

import static com.samsung.sdboverbt.uicontrol.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.samsung.sdboverbt.agent.AgentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheScreenClearsTheStatusAndStartsTheAgent() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		UIControl.EXTERNAL_DIR_FILE.mkdirs();
		Files.write(UIControl.STATUS_FILE.toPath(), "stale".getBytes());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		UIControl ui = activity.uiControl;
		try {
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
			waitFor("port.conf", () -> AgentManager.PORT_FILE.exists());
			assertEquals(AgentManager.AGENT_PORT + "\n",
					new String(Files.readAllBytes(AgentManager.PORT_FILE.toPath())));
		} finally {
			ui.agentMgr.interrupt();
		}
	}
}
