/*
 * Converts dp to pixels using the screen density.
 */
package com.dalsabex.video.util;

import android.content.Context;

public class DisplayUtils {

    /** dp to pixels on this screen, rounded. */
    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds the result: 10 dp at density 2.75 gives 27.5 + 0.5,
        // so 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
