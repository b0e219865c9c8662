// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is not rebuilt here):
// only the activity that the game runs in, which the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
