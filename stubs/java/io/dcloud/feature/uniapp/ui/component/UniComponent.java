/*
 * Stand-in for the uni-app runtime's native component base class (the host program, which can't
 * be had here). It makes the host view once, gives the page's context, hands fired events to the
 * instance, and receives the page's lifecycle calls.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {

    private final UniSDKInstance instance;
    private T hostView;

    /**
     * This stub ignores parent and componentData, unlike uni-app's base class, which keeps them
     * for the component.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(getContext());
        }
        return hostView;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public UniSDKInstance getInstance() {
        return instance;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(type, params);
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
