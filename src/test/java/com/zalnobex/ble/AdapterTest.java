/*
 * Checks the plugin's answers about the Bluetooth LE feature and the adapter, the enable request
 * that goes through HelperActivity, and the messages sent to Unity when the adapter's state
 * changes. Each test drives the plugin set up by PluginTestBase and compares the messages queued
 * on UnityPlayer, which assertSent clears after each check.
 */
package com.zalnobex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AdapterTest extends PluginTestBase
{
	/**
	 * Sends ACTION_STATE_CHANGED with the given state, then runs the main looper without advancing
	 * time, so the plugin has handled it before the next assertion.
	 */
	private void broadcastState(int state)
	{
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle(0);
	}

	@Test
	public void checksAnswerForTheFeatureAndTheAdapter()
	{
		// The feature flag is switched both ways, so the answer is shown to follow the package
		// manager's current setting.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(plugin.IsBleFeatured());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertTrue(plugin.IsBleFeatured());

		assertTrue(plugin.IsBluetoothAvailable());
		assertTrue(plugin.IsBluetoothTurnedOn());
		// Only IsBluetoothTurnedOn is checked after disable; availability is not asked again.
		adapter.disable();
		assertFalse(plugin.IsBluetoothTurnedOn());
	}

	@Test
	public void enableBluetoothAsksThroughTheHelper()
	{
		plugin.EnableBluetooth();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// EnableBluetooth does not ask the system itself but starts HelperActivity, whose intent
		// is reused below for each result.
		assertEquals(HelperActivity.class.getName(), started.getComponent().getClassName());

		// an accepted request is not reported, a cancelled one is
		String[][] reports = { {}, { "ReportactualBleState(4)" } };
		// Paired by index with reports: RESULT_OK expects no message, RESULT_CANCELED expects
		// ReportactualBleState(4).
		int[] results = { Activity.RESULT_OK, Activity.RESULT_CANCELED };
		for (int i = 0; i < results.length; i++)
		{
			// A fresh helper is built for each result, because each one finishes once it receives
			// its result.
			HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, started).create().get();
			ShadowActivity.IntentForResult request = shadowOf(helper).getNextStartedActivityForResult();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
			shadowOf(helper).receiveResult(request.intent, results[i], null);
			assertTrue(helper.isFinishing());
			assertSent(reports[i]);
		}
	}

	@Test
	public void adapterStateIsReported()
	{
		// Three states are broadcast but only two reports are expected, in this order.
		broadcastState(BluetoothAdapter.STATE_OFF);
		broadcastState(BluetoothAdapter.STATE_TURNING_ON);
		broadcastState(BluetoothAdapter.STATE_ON);
		assertSent("ReportactualBleState(4)", "ReportactualBleState(5)");
	}

	@Test
	public void restartSwitchesOffThenOnAndReportsScan()
	{
		// a second restart works as the first
		for (int restart = 1; restart <= 2; restart++)
		{
			// RestartBluetooth turns the adapter off at once; STATE_OFF makes the plugin enable it
			// again without a message, and STATE_ON sends ReportScan(0) instead of a state report.
			plugin.RestartBluetooth();
			assertFalse(adapter.isEnabled());
			broadcastState(BluetoothAdapter.STATE_OFF);
			assertTrue(adapter.isEnabled());
			assertSent();
			broadcastState(BluetoothAdapter.STATE_ON);
			assertSent("ReportScan(0)");
		}
	}
}
