/*
 * Routes main-looper messages by their what code to callback lists kept in one static map.
 * register, unregister and the copy taken in dispatch all lock on the class, so the lists change
 * only under that lock.
 */
package com.fyber.fairbid;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The test suite's one message bus: a main-looper handler that hands every message to the
 * callbacks registered for its what, so receivers may update views.
 */
public class MessageDispatcher {

    public static final Map<Integer, List<Handler.Callback>> callbacks = new HashMap<>();

    public static final Handler handler = new Handler(Looper.getMainLooper(), MessageDispatcher::dispatch);

    public static synchronized void register(int what, Handler.Callback callback) {
        List<Handler.Callback> list = callbacks.get(what);
        if (list == null) {
            list = new ArrayList<>();
            callbacks.put(what, list);
        }
        // Registering the same callback twice makes it run twice per message, and unregister
        // removes one occurrence at a time.
        list.add(callback);
    }

    public static synchronized void unregister(int what, Handler.Callback callback) {
        List<Handler.Callback> list = callbacks.get(what);
        if (list != null) {
            list.remove(callback);
        }
    }

    private static boolean dispatch(Message msg) {
        List<Handler.Callback> receivers;
        synchronized (MessageDispatcher.class) {
            List<Handler.Callback> list = callbacks.get(msg.what);
            // A copy, so a receiver may unregister while the message is handed on.
            receivers = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (Handler.Callback callback : receivers) {
            callback.handleMessage(msg);
        }
        // Callback return values are ignored and true is always returned, so the handler treats
        // every message as handled.
        return true;
    }
}
