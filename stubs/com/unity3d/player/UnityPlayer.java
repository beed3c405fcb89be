// Stand-in for Unity's player (Unity's engine is not served): UnitySendMessage keeps and prints
// each message it is sent, where Unity would call the game object's script.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** Each message sent, as "gameObject.method(message)". */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String sent = gameObject + "." + methodName + "(" + message + ")";
        sentMessages.add(sent);
        System.out.println("UnitySendMessage " + sent);
    }
}
