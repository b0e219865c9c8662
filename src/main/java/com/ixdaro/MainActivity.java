package com.ixdaro;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity; LocalNotification opens it from a notification.
 */
public class MainActivity extends UnityPlayerActivity {
}
