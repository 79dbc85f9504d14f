/*
 * A Button with the two view constructors, for use both in code and in XML layouts.
 */
package me.about.intro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class IntroLightButton extends Button {

    public IntroLightButton(Context context) {
        super(context);
    }

    public IntroLightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
