package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, not the engine: a view group that takes the
 * Android side's views and logs the messages sent to the game's scripts.
 */
public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
    }

    public void removeViewFromPlayer(View view) {
        removeView(view);
    }

    // The engine would hand the key to the game; here it is logged and taken
    public boolean injectEvent(KeyEvent event) {
        Log.i("Unity", "injectEvent " + event.getKeyCode());
        return true;
    }

    public static void UnitySendMessage(String object, String method, String argument) {
        Log.i("Unity", "UnitySendMessage " + object + "." + method + "(" + argument + ")");
    }
}
