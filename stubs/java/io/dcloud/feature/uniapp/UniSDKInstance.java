/*
 * Stand-in for the uni-app runtime's page instance (the host program, which can't be had here).
 * It holds the page's context, runs work on the main thread and keeps the events that the
 * components fire, in order, for the page.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UniSDKInstance {

    /** One event fired by a component: its type and params. */
    public static final class Event {
        public final String type;
        public final Map<String, Object> params;

        Event(String type, Map<String, Object> params) {
            this.type = type;
            this.params = params;
        }

        @Override
        public String toString() {
            return type + " " + params;
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Event> events = new ArrayList<>();
    private boolean destroyed;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void runOnUiThread(Runnable action) {
        mainHandler.post(action);
    }

    public boolean isDestroy() {
        return destroyed;
    }

    /** The page is gone. */
    public void destroy() {
        destroyed = true;
    }

    /**
     * The event is only stored here for getEvents; the uni-app runtime instead delivers it to the
     * page's JS listeners.
     */
    public void fireEvent(String type, Map<String, Object> params) {
        events.add(new Event(type, params));
    }

    /** The events fired so far, oldest first. */
    public List<Event> getEvents() {
        return events;
    }
}
