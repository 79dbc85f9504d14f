/*
 * An EditText with the two view constructors, so it can be made in code or inflated from XML.
 */
package me.about.intro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class IntroEditText extends EditText {

    public IntroEditText(Context context) {
        super(context);
    }

    public IntroEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
