/*
 * Bridges plugin code to the Unity player through reflection, so it still runs when the Unity
 * classes cannot be found. The constructor caches UnityPlayer's currentActivity field and its
 * static UnitySendMessage method. getActivity and UnitySendMessage use those cached members,
 * falling back to the public _activity field or to a toast plus log entry. runSafelyOnUiThread
 * posts work to that activity's UI thread, and instance() lazily builds one shared
 * Ble_Device_Android.
 */
package com.zalnobex.ble;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginBase
{
	private static Ble_Device_Android _instance;
	
	public static Ble_Device_Android instance()
	{
		if (_instance == null)
			_instance = new Ble_Device_Android();
		
		return _instance;
	}
	
	public PluginBase()
	{
		// The lookups run in order, so a failure at any step leaves that member and every later
		// one null.
		try
		{
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			
			// set up Activity
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", new Class[]{String.class,String.class,String.class});
		}
		catch (ClassNotFoundException e)
		{
			Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
		}
		catch (NoSuchFieldException e)
		{
			Log.i(TAG, "could not find currentActiviy field: " + e.getMessage());
		}
		catch (Exception e)
		{
			Log.i(TAG, "unknow exception occured locating getActivity(): " + e.getMessage());
		}
	}
	
	protected Activity getActivity()
	{
		Activity act = null;
		
		if (_unityPlayerActivityField != null)
		{
			try
			{
				// The field is static, so the argument to get is ignored; a null result is
				// returned as is, without falling back to _activity.
				act = (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
				
				if (act == null)
					Log.e(TAG, "Unity Activity does not exist");
				
				return act;
			}
			catch (Exception e)
			{
				Log.i(TAG, "error getting current Activity: " + e.getMessage());
			}
		}
		
		return _activity;
	}
	
	protected void UnitySendMessage(String methodName, String parameter)
	{
		if (parameter == null)
			parameter = "";
		
		if (_unitySendMessageMethod != null)
		{
			try
			{
				// The receiver is null because UnitySendMessage is static; every call targets the
				// Unity object named BluetoothLEPlugin.
				_unitySendMessageMethod.invoke(null, "BluetoothLEPlugin", methodName, parameter);
			}
			catch (IllegalArgumentException e)
			{
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			}
			catch (IllegalAccessException e)
			{
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			}
			catch (InvocationTargetException e)
			{
				Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			}
		}
		else
		{
			// Reached when the constructor's method lookup failed, so the message is only shown
			// and logged.
			Toast.makeText(getActivity(), "UnitySendMessage:\n" + methodName + "\n" + parameter, Toast.LENGTH_LONG).show();
			Log.i(TAG, "UnitySendMessage: BluetoothLEPlugin, " + methodName + ", " + parameter);
		}
	}
	
	protected void runSafelyOnUiThread(Runnable runnable)
	{
		runSafelyOnUiThread(runnable, "");
	}
	
	protected void runSafelyOnUiThread(
			final Runnable runnable, final String exceptionMessage)
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			Log.e(TAG, "no Activity to run on " + exceptionMessage);
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Exceptions are logged with the caller's label instead of propagating on the UI
				// thread.
				try
				{
					runnable.run();
				}
				catch (Exception e)
				{
					Log.e(TAG, "exception on UI thread " + exceptionMessage, e);
				}
			}
		});
	}
	
	public Activity _activity;
	protected static final String TAG = "Ble_Device_Android";
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
}
