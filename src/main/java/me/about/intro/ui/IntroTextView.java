/*
 * A TextView with the two view constructors, so it can be created in code or from XML.
 */
package me.about.intro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class IntroTextView extends TextView {

    public IntroTextView(Context context) {
        super(context);
    }

    public IntroTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
