/*
 * A Button with the two view constructors, so it can be built in code or inflated from XML.
 */
package me.about.intro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class IntroBoldButton extends Button {

    public IntroBoldButton(Context context) {
        super(context);
    }

    public IntroBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
