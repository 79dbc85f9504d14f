/*
 * A TextView with the two view constructors, so it can be made in code or from a layout file.
 */
package me.about.intro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class IntroBoldTextView extends TextView {

    public IntroBoldTextView(Context context) {
        super(context);
    }

    public IntroBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
