// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: an activity that, as Unity's
// does, makes itself UnityPlayer.currentActivity when it is created. It draws nothing.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
