// Stand-in for the Unity engine's player view (com.unity3d.player, part of a Unity export, not served; a host
// program that is not rebuilt): it renders nothing; it keeps and logs each message the app sends to a Unity
// game object, so a run can see what the app handed over.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** One message: game object, method, argument. */
    public static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        RECEIVED.add(new String[] {gameObject, method, message});
        System.out.println("Unity player: " + gameObject + "." + method + "(" + message + ")");
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        if (currentActivity == getContext()) currentActivity = null;
    }
}
