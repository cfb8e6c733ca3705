// Stand-in for Unity's player class, which the Unity host supplies on a phone: test class path only.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/**
	 * Every call, as "<gameObject>.<method>(<value>)", oldest first.
	 */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String value)
	{
		String call = gameObject + "." + method + "(" + value + ")";
		System.out.println(call);
		messages.add(call);
	}
}
