/*
 * Hosts the single screen and hands its behaviour to UIControl, which is built after the layout is
 * inflated so its view lookups resolve. The activity registers UIControl's Bluetooth disconnect
 * receiver, forwards the enable-Bluetooth result back to it, and routes back presses through
 * BackKeyCloseHandler.
 */
package com.samsung.sdboverbt.uicontrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.samsung.sdboverbt.R;

/**
 * Main Activity
 *
 */
public class MainActivity extends AppCompatActivity
{
	UIControl uiControl;
	private BackKeyCloseHandler backkeyHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		uiControl = new UIControl(this);
		// One receiver is registered twice, once per ACL action, so both disconnect-requested and
		// disconnected broadcasts reach UIControl.
		registerReceiver(uiControl.btReceiver, uiControl.disconnectRequestedFilter);
		registerReceiver(uiControl.btReceiver, uiControl.disconnectedFilter);
		
		backkeyHandler = new BackKeyCloseHandler(this);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		unregisterReceiver(uiControl.btReceiver);
		// Ends the whole process rather than just this activity.
		System.exit(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Runs after the system enable-Bluetooth prompt that CheckBlueToothState starts, whatever
		// the user chose, so the adapter state is read again.
		case UIControl.REQUEST_ENABLE_BT:
			uiControl.CheckBlueToothState();
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
	    backkeyHandler.onBackPressed();
	}
}
