/*
 * Replaces a container's fragment and commits with state loss allowed, so the call doesn't throw
 * after the activity has saved its state.
 */
package com.dalsabex.video.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {

    /** Shows the fragment in the container, in place of what it showed. */
    public static void showFragment(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        fragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }
}
