// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which no registry serves.
// It holds only the field that the plug-in reads; a Unity game supplies the real class, so the
// build leaves this one out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    /** The activity the game runs in; Unity sets it, and here the start example or a test does. */
    public static Activity currentActivity;
}
