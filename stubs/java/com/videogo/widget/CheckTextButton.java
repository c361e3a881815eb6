/* Stand-in for the camera cloud SDK's check button (not to be had here): a check box with a label. */
package com.videogo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CheckTextButton extends CheckBox {

    public CheckTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
