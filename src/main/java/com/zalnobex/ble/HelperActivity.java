/*
 * Asks the user to turn Bluetooth on as soon as it is created, then finishes once the system
 * dialog returns, reporting a cancellation to Unity through the shared _receiver.
 */
package com.zalnobex.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

public class HelperActivity extends Activity
{
	public final static int START_BLUETOOTH_DIALOG = 114;
	/**
	 * Must be assigned before this activity starts, because a cancelled dialog calls
	 * UnitySendMessage on it.
	 */
	public static Ble_Device_Android _receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    	startActivityForResult(enableBtIntent,START_BLUETOOTH_DIALOG);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == START_BLUETOOTH_DIALOG && resultCode == RESULT_CANCELED)
		{			
			_receiver.UnitySendMessage("ReportactualBleState", "4");
		}
		
		finish();
	}
}
