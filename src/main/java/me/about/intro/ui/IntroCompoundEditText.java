package me.about.intro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that remembers whether its value was checked, e.g. a username found free.
 */
public class IntroCompoundEditText extends EditText {

    private boolean checked;

    public IntroCompoundEditText(Context context) {
        super(context);
    }

    public IntroCompoundEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
