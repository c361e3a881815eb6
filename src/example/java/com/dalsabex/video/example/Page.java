/*
 * Drives a component as the page and the user would under Robolectric. The constructor grants
 * permissions, builds the live or playback component, sets its props through their annotated
 * setters and fires the surface callbacks. step then parses one user action or method call, and
 * every path ends in settle, which pumps the main looper and appends new events and toasts to log
 * through two cursors. Views are looked up by resource id name in the component, then in the
 * latest popup or dialog that is showing.
 */
package com.dalsabex.video.example;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dalsabex.video.HikVideoPlaybackPlugin;
import com.dalsabex.video.HikVideoPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page's and the user's part: mounts a component in a FragmentActivity, sets its props,
 * brings its surface up, runs steps, and logs every event and toast in order.
 */
public class Page {

    public final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    public final UniSDKInstance instance = new UniSDKInstance(activity);
    public final UniComponent<View> component;
    /** "event type params" and "toast text" lines, in the order they came. */
    public final List<String> log = new ArrayList<>();
    /**
     * Cursors into instance.getEvents() and the application's shown toasts, so each entry is
     * logged once.
     */
    private int eventsSeen;
    private int toastsSeen;

    /** Mounts "live" or "playback" with these props, the permissions the user grants. */
    public Page(String kind, String data, String playMode, String... granted) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // Shown toasts are counted application-wide, so starting past those already shown keeps
        // earlier pages' toasts out of this log.
        toastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        component = kind.equals("playback") ? new HikVideoPlaybackPlugin(instance, null, null)
                : new HikVideoPlugin(instance, null, null);
        activity.setContentView(component.getHostView());
        setProp("data", data);
        if (playMode != null) {
            setProp("playMode", playMode);
        }
        // The surface comes up only after data and playMode are set, and the settle inside surface
        // logs what mounting produced.
        surface(true);
    }

    /**
     * Invokes every public method whose UniComponentProp name matches and passes the raw string; a
     * name with no such method is ignored.
     */
    private void setProp(String name, String value) throws Exception {
        for (Method method : component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(component, value);
            }
        }
    }

    /** The surface is created (true) or destroyed (false), as the window does it. */
    public void surface(boolean created) {
        SurfaceView surfaceView = find(component.getHostView(), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks that add or remove holder callbacks while they run
        // don't disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        settle();
    }

    /** Runs one step: name, name=arg, click:id, type:id=text, row:n, pick:yyyy-MM-dd or pick:HH:mm. */
    public void step(String step) throws Exception {
        // The kind is whatever comes before the first colon. An unknown kind falls to call with
        // the whole step, so "changeChannel={"deviceSn":...}" still reaches changeChannel despite
        // the colons in its JSON. A step with no colon gives kind "" and a rest equal to the whole
        // step.
        int colon = step.indexOf(':');
        String kind = colon < 0 ? "" : step.substring(0, colon);
        String rest = step.substring(colon + 1);
        switch (kind) {
            case "click":
                view(rest).performClick();
                break;
            case "type":
                ((EditText) view(rest.substring(0, rest.indexOf('=')))).setText(rest.substring(rest.indexOf('=') + 1));
                break;
            case "row":
                ListView list = find(component.getHostView(), ListView.class);
                int row = Integer.parseInt(rest);
                // Builds the row's view from the adapter and passes the row as both position and
                // id, matching an ArrayAdapter's ids.
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                break;
            case "pick":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Splits on dashes and colons. "pick:13:05" gives 13 and 5 for a time dialog. A
                // date gives year, month and day, with the month lowered by one because Calendar
                // months start at 0. The positive button is then pressed so the dialog's listener
                // runs.
                String[] parts = rest.split("[-:]");
                if (dialog instanceof DatePickerDialog) {
                    ((DatePickerDialog) dialog).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                            Integer.parseInt(parts[2]));
                } else {
                    ((TimePickerDialog) dialog).updateTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                }
                ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            default:
                call(step);
        }
        settle();
    }

    /**
     * Calls the first public method of that name that takes no argument, or one String argument
     * when the step has "=value"; the value is everything after the first "=". Throws when no
     * method matches.
     */
    private void call(String step) throws Exception {
        String name = step.contains("=") ? step.substring(0, step.indexOf('=')) : step;
        String[] args = step.contains("=") ? new String[]{step.substring(step.indexOf('=') + 1)} : new String[0];
        for (Method method : component.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[0] == String.class)) {
                method.invoke(component, (Object[]) args);
                return;
            }
        }
        throw new IllegalArgumentException("no method " + step);
    }

    /** The view of that id in the component, else in the popup or dialog that is showing. */
    public View view(String idName) {
        // Looks the name up first among the component's resource ids, then among the framework's
        // "android" ids; getIdentifier returns 0 for an unknown name.
        int id = activity.getResources().getIdentifier(idName, "id", "com.dobay.com.hik.video");
        if (id == 0) {
            id = activity.getResources().getIdentifier(idName, "id", "android");
        }
        View view = component.getHostView().findViewById(id);
        // The popup and dialog are the latest ones created. Each is searched only while still
        // showing, and only when the component itself has no such view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (view == null && popup != null && popup.isShowing()) {
            view = popup.getContentView().findViewById(id);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    /** Runs the main thread until it and the io threads are quiet, logging as it goes. */
    public void settle() {
        // Finishes only after five idle checks in a row, 10 ms apart, so results that io threads
        // post to the main looper in the meantime still run; running any task resets the count. An
        // interrupt restores the flag and returns early.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        record();
        for (int quiet = 0; quiet < 5; ) {
            if (main.isIdle()) {
                quiet++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                quiet = 0;
                main.runOneTask();
                record();
            }
        }
    }

    /**
     * Appends only entries past the cursors; a toast's text is read by reflection from its
     * shadow's "text" field.
     */
    private void record() {
        List<UniSDKInstance.Event> events = instance.getEvents();
        for (; eventsSeen < events.size(); eventsSeen++) {
            log.add("event " + events.get(eventsSeen));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            log.add("toast " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
    }

    /**
     * Searches depth-first, the root before its children and children in order; returns the first
     * match, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
