/*
 * A tappable row built in code that toggles between a selected and a deselected look. It holds a
 * horizontal container with an icon, centered text and an accept icon. Resource ids and colors for
 * both states come from XML attributes read once in init. Pressing shrinks the row to 90% and
 * previews the opposite state; cancelling restores the current state's look; releasing flips the
 * selection. The row starts selected, and the text accessors pass through to the inner text view.
 */
package me.about.intro.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.about.intro.R;
import me.about.intro.util.AndroidUtil;

public class ContactButton extends FrameLayout implements View.OnClickListener {

    /**
     * Sizes are in dp, or sp for text, and are converted to pixels when the views are built: 16 dp
     * side margins, 16 sp text and a 48 dp row height.
     */
    public static final int MARGIN_DP = 16;
    public static final int TEXT_SIZE_SP = 16;
    public static final int HEIGHT_DP = 48;

    private ImageView iconView;
    private TextView textView;
    private ImageView acceptView;
    private LinearLayout container;

    /**
     * Per-state resources read in init. Resource ids default to 0 when the attribute is absent.
     */
    private int contactIconSelected;
    private int contactIconDeselected;
    private int acceptIcon;
    private int backgroundSelected;
    private int backgroundDeselected;
    private int backgroundPressed;
    private int textColorSelected;
    private int textColorDeselected;

    /**
     * Every constructor ends in init, so rows built in code and rows inflated from XML get the
     * same child views.
     */
    public ContactButton(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ContactButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ContactButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * The four-argument superclass constructor exists only from Lollipop on, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ContactButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setText(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Returns 0 while the inner text view is absent, just as getText and getTrimmedTextString
     * return null in that case.
     */
    public int getTextLength() {
        return textView != null ? textView.length() : 0;
    }

    public CharSequence getText() {
        return textView != null ? textView.getText() : null;
    }

    /**
     * Returns the text with leading and trailing whitespace removed, as a String.
     */
    public String getTrimmedTextString() {
        return textView != null ? textView.getText().toString().trim() : null;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        //attrs
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ContactButton);
        // The finally block recycles the typed array even if reading an attribute throws.
        try {
            // Resource ids default to 0 when absent; colors default to red and blue.
            contactIconSelected = attributes.getResourceId(R.styleable.ContactButton_contactIconSelected, 0);
            contactIconDeselected = attributes.getResourceId(R.styleable.ContactButton_contactIconDeselected, 0);
            acceptIcon = attributes.getResourceId(R.styleable.ContactButton_acceptIcon, 0);
            backgroundSelected  = attributes.getResourceId(R.styleable.ContactButton_backgroundSelected, 0);
            backgroundDeselected = attributes.getResourceId(R.styleable.ContactButton_backgroundDeselected, 0);
            backgroundPressed = attributes.getResourceId(R.styleable.ContactButton_backgroundPressed, 0);
            textColorSelected = attributes.getColor(R.styleable.ContactButton_textColorSelected, Color.RED);
            textColorDeselected = attributes.getColor(R.styleable.ContactButton_textColorDeselected, Color.BLUE);
        }
        finally {
            attributes.recycle();
        }

        /**
         ContactButton
         -----Contact Container
         ------Icon
         ------Text
         ------Accept
         */

        //set container
        container = new LinearLayout(context);
        // The container fills the width and has a fixed height of 48 dp in pixels.
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                AndroidUtil.toPixels(context, HEIGHT_DP));
        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);

        //icon
        iconView = new ImageView(context);
        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.leftMargin = AndroidUtil.toPixels(context, MARGIN_DP);
        iconView.setImageResource(R.drawable.email_white);
        iconView.setLayoutParams(iconParams);

        container.addView(iconView);

        //textField
        textView = new AppCompatTextView(context);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // With weight 1, the text takes whatever width the icon and the accept image leave, and
        // centers itself in that space.
        textParams.weight = 1;
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        textView.setText("1 555 555 0100");

        container.addView(textView);

        //accept
        acceptView = new ImageView(context);
        LinearLayout.LayoutParams acceptParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        acceptParams.rightMargin = AndroidUtil.toPixels(context, MARGIN_DP);
        acceptView.setImageResource(acceptIcon);
        acceptView.setLayoutParams(acceptParams);

        container.addView(acceptView);

        //container
        container.setBackgroundResource(backgroundPressed);

        //background and last elements
        setBackgroundResource(backgroundSelected);
        // The starting look uses the fixed email icon and white text rather than the
        // selected-state icon and color attributes, which take effect only after the first touch.
        // Clickable lets the superclass touch handling track presses.
        setClickable(true);
        setSelected(true);
        addView(container);
        setOnClickListener(this);
    }

    /**
     * DOWN shows the look the row will have after the toggle, CANCEL puts back the current look,
     * and UP commits the toggle. Other actions keep the superclass result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        switch (event.getAction()) {
            // Each ternary picks the opposite of the current state. Example: a selected row shows
            // the deselected background, icon and text color and hides the accept image while the
            // finger is down.
            case MotionEvent.ACTION_DOWN:
                //background
                shrink(this);
                setBackgroundResource(isSelected() ? backgroundDeselected : backgroundSelected);
                //icon
                iconView.setImageResource(isSelected() ? contactIconDeselected : contactIconSelected);
                //text
                textView.setTextColor(isSelected() ? textColorDeselected : textColorSelected);
                //accept
                acceptView.setVisibility(isSelected() ? INVISIBLE : VISIBLE);

                // Returning true for DOWN keeps the rest of the gesture coming to this view.
                result = true;
                break;
            // isSelected is unchanged here, so every element returns to the look of the current
            // state.
            case MotionEvent.ACTION_CANCEL:
                unshrink(this);
                //background
                setBackgroundResource(isSelected() ? backgroundSelected : backgroundDeselected);
                //icon
                iconView.setImageResource(isSelected() ? contactIconSelected : contactIconDeselected);
                //text
                textView.setTextColor(isSelected() ? textColorSelected : textColorDeselected);
                //accept
                acceptView.setVisibility(isSelected() ? VISIBLE : INVISIBLE);

                result = true;
                break;
            // Only the flag flips, because DOWN already drew the new state. A selected row shows
            // the deselected look on DOWN and becomes deselected here, so look and state match.
            case MotionEvent.ACTION_UP:
                unshrink(this);
                //toggle selection
                setSelected(!isSelected());

                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Animates back to full scale over 100 ms, undoing shrink.
     */
    private void unshrink(View view) {
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(100)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Scales the view to 90% over 100 ms with deceleration, as press feedback.
     */
    private void shrink(View view) {
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(100)
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }
}
