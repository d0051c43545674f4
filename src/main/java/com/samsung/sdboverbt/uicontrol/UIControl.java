/*
 * Runs the main screen's Bluetooth bridge workflow. The scan button lists the names of bonded
 * devices, and tapping a name picks that device, starts a BridgeManager for it and shows a
 * progress dialog. Bridge callbacks then arrive in bridgeStateControl, which updates the labels,
 * restarts the GDB side or tears everything down, and writes a status file on external storage.
 * ACL disconnect broadcasts and the disconnect button both lead to setChangeState. The fields
 * bridgeMgr, selectDevice, dialog, isConnected and lastStatus are shared by all of these paths and
 * carry the connection state between them.
 */
package com.samsung.sdboverbt.uicontrol;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.sdboverbt.R;
import com.samsung.sdboverbt.agent.AgentManager;
import com.samsung.sdboverbt.agent.AgentMessage;
import com.samsung.sdboverbt.connect.BridgeManager;
import com.samsung.sdboverbt.connect.IBridgeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class UIControl {

	public static final String DIR_NAME = "sdboverbt";
	public static final String STATUS_FILENAME = "status.conf";
	public static String EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * STATUS_FILE below is the file actually read and written by this class.
	 */
	public static final String STATUS_FILEPATH = EXTERNAL_PATH+File.pathSeparator+DIR_NAME+File.pathSeparator+STATUS_FILENAME;
	
	public static final File EXTERNAL_DIR_FILE = new File(EXTERNAL_PATH, DIR_NAME); 
	public static final File STATUS_FILE = new File(EXTERNAL_DIR_FILE, STATUS_FILENAME); 

	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Argument values for setChangeState: tear down fully, or tear down and reconnect to the same
	 * device.
	 */
	public static final int CHANGE_DISABLE = 1;
	public static final int CHANGE_DISABLE_RESTART_BT = 2;

	BluetoothAdapter btAdapter;
	
	/**
	 * The code passed to the last recordFile call that wrote. It starts at -1, which matches no
	 * code, so the first call always writes.
	 */
	int lastStatus=-1;

	Button btnScan;
	TextView tvNotice;
	TextView tvBtState;
	TextView tvLocalPort;
	TextView tvSockState;
	ListView listDevices;
	ArrayAdapter<String> strArrayBtAdapter;

	boolean isConnected = false;
	BridgeManager bridgeMgr = null;
	public MainActivity mainActivity = null;
	BluetoothDevice selectDevice = null;
	/**
	 * The "Waiting" dialog. It is non-null only while a connection attempt is pending, which lets
	 * bridgeStateControl dismiss it on the first real result.
	 */
	ProgressDialog dialog = null;

	IntentFilter disconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
	IntentFilter disconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	
	AgentManager agentMgr = null;
	IBridgeListener bridgeListener;
	View.OnClickListener clickListener;
	public BroadcastReceiver btReceiver;

	boolean isChannelConnected = false;
	
	/**
	 * Must be given an activity whose content view is already set, because every widget is looked
	 * up here.
	 */
	public UIControl(MainActivity activity) {
		mainActivity = activity;

		btnScan = mainActivity.findViewById(R.id.scandevice);
		tvNotice = mainActivity.findViewById(R.id.devicename);
		tvBtState = mainActivity.findViewById(R.id.bluetooth);
		tvLocalPort = mainActivity.findViewById(R.id.localport);
		tvSockState = mainActivity.findViewById(R.id.socket);
		listDevices = mainActivity.findViewById(R.id.devicesfound);
		strArrayBtAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1);
		listDevices.setAdapter(strArrayBtAdapter);
		// Runs before the listeners exist, so at this point it can only enable the button or ask
		// the user to turn Bluetooth on.
		CheckBlueToothState();

		bridgeListener = new IBridgeListener() {

			@Override
			public void onBridgeListener(int what, int result, int hash) {
				bridgeStateControl(what, result, hash);
			}	
		};
			
		listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View ClickedView, int position, long id) {
				ItemClickControl(parentView, ClickedView, position, id);
			}
		});

		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonClickControl(v);
			}
		};
		
		mainActivity.findViewById(R.id.scandevice).setOnClickListener(clickListener);

		// Built here but registered and unregistered by MainActivity.
		btReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcastReceiveControl(context, intent);
			}
		};
		
		
		// Creates the status directory if needed and deletes any status file left over from an
		// earlier run.
		EXTERNAL_DIR_FILE.mkdirs();
		resetStatusFile();
		
		agentMgr = new AgentManager();
		agentMgr.start();
	}

	void resetStatusFile()
	{
		if(STATUS_FILE.exists())
		{
			STATUS_FILE.delete();
		}
	}
	
	/**
	 * Rewrites the status file from scratch. The argument works as a status level, not as the
	 * event itself: BT_SUCCESS writes Bluetooth FAIL and socket FAIL, BT_FAIL writes Bluetooth
	 * SUCCESS and socket FAIL, and either SOCK_SERVER code writes both as SUCCESS. Any other code
	 * writes only the name, address and port lines.
	 */
	void recordFile(int result)
	{
		// Repeated calls with the same code are skipped, so a device or port change that comes
		// with an unchanged code is not written.
		if(result == lastStatus)
			return;

		lastStatus = result;
		
		FileOutputStream fos = null;
		try {
			// print bt status to file.
			resetStatusFile();
					
			fos = new FileOutputStream(STATUS_FILE);

			String btStatus = AgentMessage.STATUS_BT_CONNECTION;
			String socketStatus = AgentMessage.STATUS_SOCKET_CONNECTION;
			String btName = AgentMessage.STATUS_BT_NAME;
			String btAddress = AgentMessage.STATUS_BT_ADDRESS;
			String sdbPort = AgentMessage.STATUS_SDB_PORT;
			String gdbPort = AgentMessage.STATUS_GDB_PORT;
			
			switch(result)
			{
			case MessageHandler.BT_SUCCESS:
				btStatus += "FAIL\n";
				socketStatus += "FAIL\n";
				
				fos.write(btStatus.getBytes());
				fos.write(socketStatus.getBytes());
				break;
			case MessageHandler.BT_FAIL:
				btStatus += "SUCCESS\n";
				socketStatus += "FAIL\n";
				
				fos.write(btStatus.getBytes());
				fos.write(socketStatus.getBytes());
				break;
			case MessageHandler.SOCK_SERVER_FAIL:
			case MessageHandler.SOCK_SERVER_SUCCESS:
				btStatus += "SUCCESS\n";
				socketStatus += "SUCCESS\n";
				
				fos.write(btStatus.getBytes());
				fos.write(socketStatus.getBytes());
				break;
			default:
				break;
			}

			// With no selected device, the name and address lines are written as NONE. With no
			// bridge, both ports are written as 0.
			if(selectDevice != null)
			{			
				btName += selectDevice.getName()+"\n";
				btAddress += selectDevice.getAddress()+"\n";
			}
			else
			{
				btName += "NONE\n";
				btAddress += "NONE\n";
			}

			fos.write(btName.getBytes());
			fos.write(btAddress.getBytes());
			
			if(bridgeMgr != null)
			{
				sdbPort += bridgeMgr.getSDBLocalPort()+"\n";
				gdbPort += bridgeMgr.getGDBLocalPort()+"\n";
			}
			else
			{
				sdbPort += "0\n";
				gdbPort += "0\n";
			}

			fos.write(sdbPort.getBytes());
			fos.write(gdbPort.getBytes());

			fos.close();
		}
		catch(Exception ae)
		{
			ae.printStackTrace();
			// A failed write still releases the file.
			try {
				if(fos != null)
					fos.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles every bridge callback. The what argument says which channel (SDB or GDB) sent it,
	 * result is a MessageHandler result code, and hash identifies the sender.
	 */
	void bridgeStateControl(int what, int result, int hash) {
		// Without a bridge or a device there is nothing to show, so only the reset status is
		// written.
		if(bridgeMgr == null || selectDevice == null)
		{
			recordFile(MessageHandler.BT_SUCCESS);
			return;
		}

		// Drops messages from a bridge or GDB manager that has since been replaced. A what value
		// other than SDB or GDB skips both checks.
		if(what == MessageHandler.SDB_MESSAGE)
		{
			if(hash != bridgeMgr.hashCode()) return;
		}
		else if(what == MessageHandler.GDB_MESSAGE)
		{
			if(!(bridgeMgr.getGdbManager() != null && hash == bridgeMgr.getGdbManager().hashCode())) return;
		}
		
		// The first outcome of an attempt closes the progress dialog. A port report does not
		// count, so the dialog stays up until a real success or failure arrives.
		if (dialog != null &&
			result != MessageHandler.SET_LOCAL_PORT) {
			recordFile(MessageHandler.BT_SUCCESS);
			dialog.dismiss();
			dialog = null;
		}

		switch (result)
		{
			// The GDB thread is started only once the SDB socket is up; bridgeMgr is non-null here
			// because of the early return.
			case MessageHandler.SOCK_SERVER_SUCCESS:
				tvNotice.setText("Bridge is connected: \n" + selectDevice.getName() + ", " + selectDevice.getAddress());
				tvSockState.setText("Socket : enable");
				tvSockState.setTextColor(0xFFFA505E);
				isConnected = true;
				btnScan.setText("SDB Disconnect");

				// [warning] bridgeMgr should exist
				bridgeMgr.runGdbThread();

				isChannelConnected = true;

				recordFile(MessageHandler.SOCK_SERVER_SUCCESS);
				break;
			// Bluetooth is up but the socket is not yet, so status level BT_FAIL is recorded
			// (Bluetooth SUCCESS, socket FAIL).
			case MessageHandler.BT_SUCCESS:
				tvNotice.setText("BT is connected: \n" + selectDevice.getName() + ", " + selectDevice.getAddress());
				tvBtState.setText("Bluetooth : enable");
				tvBtState.setTextColor(0xFFFA505E);

				isConnected = true;
				btnScan.setText("SDB Disconnect");

				recordFile(MessageHandler.BT_FAIL);
				break;
			// A Bluetooth-level failure drops the device entirely.
			case MessageHandler.BT_FAIL:
				tvNotice.setText("cannot connect BT: " + "\n" + selectDevice.getName() + ", please check SPP connection or BT paring");
				setChangeState(CHANGE_DISABLE);

				break;
			// A socket failure keeps the device and reconnects at once.
			case MessageHandler.SOCK_SERVER_FAIL:
				tvNotice.setText("Notice : Socket is fail (" + selectDevice.getName() + ")");
				setChangeState(CHANGE_DISABLE_RESTART_BT);
				break;
			// Records level SOCK_SERVER_FAIL. It writes the same text as SOCK_SERVER_SUCCESS but
			// is a different code, so it gets past the repeat check in recordFile and the file is
			// rewritten.
			case MessageHandler.GDB_SOCK_SERVER_SUCCESS:
			case MessageHandler.GDB_BT_SUCCESS:
				recordFile(MessageHandler.SOCK_SERVER_FAIL);
				break;
			// Any GDB-side failure restarts only the GDB thread and leaves the SDB bridge running.
			case MessageHandler.GDB_SOCK_WRITE_FAIL:
			case MessageHandler.GDB_SOCK_READ_FAIL:
			case MessageHandler.GDB_SOCK_SERVER_FAIL:
			case MessageHandler.GDB_BT_WRITE_FAIL:
			case MessageHandler.GDB_READ_WRITE_INTERNAL_FAIL:
			case MessageHandler.GDB_DISCONNECT_URGENT:
			case MessageHandler.GDB_BT_FAIL:
			case MessageHandler.GDB_BT_READ_FAIL: {

				// [warning] bridgeMgr should exist
				bridgeMgr.disposeGdbThread();
				bridgeMgr.runGdbThread();
			}
			break;
			case MessageHandler.DISCONNECT_URGENT:
				tvNotice.setText("Notice : Disconnected (" + selectDevice.getName() + ")");
				setChangeState(CHANGE_DISABLE);
				break;
			// Socket read/write failures reconnect to the same device. The Bluetooth read/write
			// failures below drop it instead.
			case MessageHandler.SOCK_WRITE_FAIL:
			case MessageHandler.SOCK_READ_FAIL:
			case MessageHandler.READ_WRITE_INTERNAL_FAIL:
				tvNotice.setText("Notice : Disconnected (" + selectDevice.getName() + ")");
				setChangeState(CHANGE_DISABLE_RESTART_BT);
				break;
			case MessageHandler.BT_WRITE_FAIL:
			case MessageHandler.BT_READ_FAIL:
				tvNotice.setText("Notice : Disconnected (" + selectDevice.getName() + ")");
				setChangeState(CHANGE_DISABLE);
				break;
			case MessageHandler.SET_LOCAL_PORT:
				// Reads both ports from the current bridge, which the hash filter above has
				// matched.
				tvLocalPort.setText("SDB port : " + bridgeMgr.getSDBLocalPort() + ", GDB port : " + bridgeMgr.getGDBLocalPort());
				tvLocalPort.setTextColor(0xFFFA505E);
				break;
			default:
				break;
		}
	}

	void buttonClickControl(View v) {
		switch (v.getId()) {
		case R.id.scandevice:
			// While disconnected, the button refreshes the Bluetooth state and fills the list with
			// bonded device names. While connected, it works as a disconnect.
			if (!isConnected) {
				CheckBlueToothState();
				strArrayBtAdapter.clear();
				Set<BluetoothDevice> pairedDevices = btAdapter
						.getBondedDevices();
				Log.d(this.getClass().getName(), "list devices up!!");
				
				for (BluetoothDevice mdevices : pairedDevices) {
					strArrayBtAdapter.add(mdevices.getName());
					strArrayBtAdapter.notifyDataSetChanged();
				}
			}else{
				tvNotice.setText("Notice : Disconnected (" + selectDevice.getName() + ")");
				setChangeState(CHANGE_DISABLE);
			}
			break;		
		default:
			break;
		}
	}

	/**
	 * Both registered actions lead to the same full teardown. The extracted device is not used to
	 * decide anything.
	 */
	void broadcastReceiveControl(Context context, final Intent intent) 
	{
		String action = intent.getAction();
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)
				|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			tvNotice.setText("Notice : Disconnected !!");
			setChangeState(CHANGE_DISABLE);
		}
	}

	/**
	 * Resolves the tapped name to a bonded device and starts a bridge to it.
	 */
	void ItemClickControl(AdapterView<?> parentView, View ClickedView,
			int position, long id) {

		Toast.makeText(mainActivity.getApplicationContext(),
				"Selected device : " + parentView.getItemAtPosition(position),
				Toast.LENGTH_SHORT).show();

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

		// The first bonded device whose name equals the tapped string is taken, so two devices
		// with the same name resolve to whichever the set returns first. If a device is already
		// selected, it is kept and the tap only shows it.
		if (selectDevice == null) {
			for (BluetoothDevice mdevices : pairedDevices) {
				if (0 == mdevices.getName().
						compareTo(
								(String) parentView.getItemAtPosition(position))) {
					selectDevice = mdevices;
					break;
				}
			}
		} else {
			tvNotice.setText("Device: " + selectDevice.getName() + ", "
					+ selectDevice.getAddress());
		}

		// The list is cleared on every tap. If no name matched, no bridge is started.
		strArrayBtAdapter.clear();

		if (selectDevice != null)
		{
			// A live bridge from an earlier attempt is interrupted first, so only the new one's
			// hash passes the filter in bridgeStateControl.
			if (bridgeMgr != null && bridgeMgr.isAlive()) {
				bridgeMgr.interrupt();
				bridgeMgr = null;
			}

			bridgeMgr = new BridgeManager(BridgeManager.SDB);
			bridgeMgr.setBridgeListener(bridgeListener);
			bridgeMgr.setBluetoothDevice(selectDevice);
			bridgeMgr.start();

			// Cancelling the dialog (it is cancellable) counts as giving up, and runs the full
			// teardown.
			if (dialog == null) {
				dialog = ProgressDialog
						.show(parentView.getContext(),
								"",
								"Waiting... : try to connect to "
										+ selectDevice.getName(), true, true,
								new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dl)
							{
								dialog.dismiss();
								dialog = null;
								tvNotice.setText("Notice : Please select device");
								setChangeState(CHANGE_DISABLE);
							}
						});
			}
		}
	}

	/*
	 * Checks that Bluetooth is available and enabled, asking the user to enable it otherwise.
	 */
	public void CheckBlueToothState()
	{
		// Looks the adapter up again on each call. A null adapter means the hardware has no
		// Bluetooth.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (btAdapter == null)
		{
			tvNotice.setText("This device cannot use Bluetooth!!");
		} 
		else 
		{
			if (btAdapter.isEnabled()) 
			{
				// The scan button is enabled only when Bluetooth is on and not discovering.
				if (!btAdapter.isDiscovering())
					btnScan.setEnabled(true);
			} 
			else
			{
				// The user's answer returns through MainActivity.onActivityResult, which calls
				// this method again.
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mainActivity.startActivityForResult(enableBtIntent,
						REQUEST_ENABLE_BT);
			}
		}
	}
	
	/**
	 * Shows a modal alert. Pressing OK relaunches the app and ends the current process.
	 */
	public void finish_app(String msg)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(mainActivity);
		alt_bld.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

								// The activity's own launch intent is scheduled through
								// AlarmManager for 1 ms later and also started directly. After
								// that the agent is interrupted and the status file deleted, both
								// before System.exit.
								Intent i = new Intent(mainActivity.getIntent());
								PendingIntent intent = PendingIntent
										.getActivity(mainActivity
												.getBaseContext(), 0, i,
												1);
								AlarmManager manager = (AlarmManager) mainActivity
										.getSystemService(Context.ALARM_SERVICE);
								manager.set(AlarmManager.RTC,
										System.currentTimeMillis() + 1,
										intent);
								
								mainActivity.startActivity(i);
								agentMgr.interrupt();
								resetStatusFile();
								System.exit(0);
							}
						});
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Alert");
		alert.show();
	}

	/**
	 * Resets every label to its disabled text and near-black colour. It stops a live bridge
	 * together with its GDB thread and writes the reset status. A bridge that is no longer alive
	 * keeps its reference.
	 */
	public void setChangeState(int state)
	{
		switch(state)
		{
		case CHANGE_DISABLE:
			tvBtState.setText("Bluetooth : disable");
			tvSockState.setText("Socket : disable");
			tvLocalPort.setText("SDB port : 0, GDB port : 0");
			tvBtState.setTextColor(0xFF010101);
			tvSockState.setTextColor(0xFF010101);
			tvLocalPort.setTextColor(0xFF010101);
			
			if(bridgeMgr != null && bridgeMgr.isAlive())
			{
				bridgeMgr.disposeGdbThread();
				bridgeMgr.interrupt();
				
				bridgeMgr = null;
			}
			// Forgetting the device makes the next list tap pick a new one.
			selectDevice = null;
			isConnected = false;
			btnScan.setText("Select Device for Debugging");
			
			recordFile(MessageHandler.BT_SUCCESS);
			break;
		// Does the same reset but keeps selectDevice, then starts a fresh bridge and progress
		// dialog for it right away. This relies on a device still being selected.
		case CHANGE_DISABLE_RESTART_BT:
			tvBtState.setText("Bluetooth : disable");
			tvSockState.setText("Socket : disable");
			tvLocalPort.setText("SDB port : 0, GDB port : 0");
			tvBtState.setTextColor(0xFF010101);
			tvSockState.setTextColor(0xFF010101);
			tvLocalPort.setTextColor(0xFF010101);
			
			if(bridgeMgr != null && bridgeMgr.isAlive())
			{
				bridgeMgr.disposeGdbThread();
				bridgeMgr.interrupt();
				
				bridgeMgr = null;
			}
			isConnected = false;
			
			recordFile(MessageHandler.BT_SUCCESS);

			bridgeMgr = new BridgeManager(BridgeManager.SDB);
			bridgeMgr.setBridgeListener(bridgeListener);
			bridgeMgr.setBluetoothDevice(selectDevice);
			bridgeMgr.start();

			// The dialog is created only if none is showing, and cancelling it falls back to a
			// full CHANGE_DISABLE.
			if (dialog == null) {
				dialog = ProgressDialog
						.show(mainActivity,
								"",
								"Waiting... : try to connect to "
										+ selectDevice.getName(), true, true,
								new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dl) {
								dialog.dismiss();
								dialog = null;
								tvNotice.setText("Notice : Please select device");
								setChangeState(CHANGE_DISABLE);
							}
						});
			}
			break;
		default:
			break;
		}
	}
}
