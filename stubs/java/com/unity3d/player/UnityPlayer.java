/* Stand-in for the Unity engine's player: no Unity scene runs here, a message is printed. */
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("Unity: " + gameObject + "." + method + "(" + message + ")");
	}
}
