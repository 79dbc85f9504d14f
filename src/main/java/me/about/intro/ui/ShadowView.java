/*
 * Draws one filled rectangle with a blurred black shadow, placed according to XML attributes. init
 * reads the attributes and sets up the paint, and onMeasure turns either four insets or a fixed
 * size plus gravity into rect, using the size offered by the parent. onDraw then paints rect. If
 * no placement case matches, rect keeps its previous bounds, which start empty.
 */
package me.about.intro.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import me.about.intro.R;

public class ShadowView extends View
{
    /**
     * Default blur radius in dp; init multiplies it by the density, so 15 × 2.0 gives 30 px,
     * unless a non-zero shadowRadius attribute replaces it.
     */
    private static final int SHADOW_THICKNESS = 15; // Before density adjustments.
    private static final int SHADOW_COLOR = 0xff000000;

    //
    // View properties.
    //

    // Define the <shadow> position rectangle.
    private RectF rect;

    // The coordinates.
    private float shadowTop;
    private float shadowLeft;
    private float shadowRight;
    private float shadowBottom;

    // The <shadow> measurements. Use these measurements to automatically
    // generate the rect depending on the gravity property.
    private float shadowWidth;
    private float shadowHeight;

    /**
     * Values of the shadowGravity attribute; center is used when the attribute is absent.
     */
    private static final int SHADOW_GRAVITY_CENTER = 0;
    private static final int SHADOW_GRAVITY_CENTER_VERTICAL = 1;
    private int gravity;

    // Reusable paint.
    private Paint paint;

    //
    // Inflation.
    //

    public ShadowView(Context context)
    {
        super(context);

        init(context, null);
    }

    public ShadowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context, attrs);
    }

    /**
     * Every constructor ends here; with null attrs each dimension reads 0.
     */
    private void init(Context context, AttributeSet attrs)
    {
        // Draw in software so the shadow layer is rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        float shadowThickness = SHADOW_THICKNESS * getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffff0000);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(shadowThickness, 0f, 0f, SHADOW_COLOR);

        rect = new RectF();

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ShadowView);
        try
        {
            // A radius of zero means the attribute is unset, so the density-scaled default set
            // above stays.
            float shadowRadius = attributes.getDimensionPixelSize(R.styleable.ShadowView_shadowRadius, 0);
            if(shadowRadius != 0f)
                paint.setShadowLayer(shadowRadius, 0f, 0f, SHADOW_COLOR);

            // Shadow rectangle vertex coordinates.
            shadowTop = attributes.getDimensionPixelSize(R.styleable.ShadowView_shadowTop, 0);
            // getDimensionPixelSize rounds to whole pixels, and 0 marks a value as unset, so an
            // inset of exactly zero cannot be expressed.
            shadowLeft = attributes.getDimensionPixelSize(R.styleable.ShadowView_shadowLeft, 0);
            shadowRight = attributes.getDimensionPixelSize(R.styleable.ShadowView_shadowRight, 0);
            shadowBottom = attributes.getDimensionPixelSize(R.styleable.ShadowView_shadowBottom, 0);

            shadowWidth = attributes.getDimensionPixelSize(R.styleable.ShadowView_shadowWidth, 0);
            shadowHeight = attributes.getDimensionPixelSize(R.styleable.ShadowView_shadowHeight, 0);

            gravity = attributes.getInt(R.styleable.ShadowView_shadowGravity,
                    SHADOW_GRAVITY_CENTER);
        }
        finally
        {
            // Recycling in finally returns the TypedArray even if a read throws.
            attributes.recycle();
        }
    }

    //
    // Measuring.
    //

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // MeasureSpec.getSize is the parent's offered size rather than the measured size, so under
        // an AT_MOST spec it is the upper bound.
        final int WIDTH = MeasureSpec.getSize(widthMeasureSpec);
        final int HEIGHT = MeasureSpec.getSize(heightMeasureSpec);

        // Cases are tried in order and the first match wins. With all four insets set, the rect is
        // inset from each edge; for example, width 400 with left 20 and right 30 spans 20 to 370.
        if(shadowTop != 0f && shadowLeft != 0f && shadowRight != 0f && shadowBottom != 0f)
        {
            rect.left = shadowLeft;
            rect.right = WIDTH - shadowRight;

            rect.top = shadowTop;
            rect.bottom = HEIGHT - shadowBottom;
        }
        else if(shadowLeft != 0f && shadowRight != 0f && shadowHeight != 0f &&
                gravity == SHADOW_GRAVITY_CENTER_VERTICAL)
        {
            rect.left = shadowLeft;
            rect.right = WIDTH - shadowRight;

            // Centres vertically: a height of 200 with shadowHeight 50 puts top at 75 and bottom
            // at 125.
            rect.top = (HEIGHT / 2f) - (shadowHeight / 2f);
            rect.bottom = rect.top + shadowHeight;
        }
        else if(shadowWidth != 0f && shadowHeight != 0f && gravity == SHADOW_GRAVITY_CENTER)
        {
            // Centred box: a width of 400 with shadowWidth 100 gives left 150 and right 250.
            rect.left = (WIDTH / 2f) - (shadowWidth / 2f);
            rect.right = rect.left + shadowWidth;

            rect.top = (HEIGHT / 2f) - (shadowHeight / 2f);
            rect.bottom = rect.top + shadowHeight;
        }
    }

    //
    // Drawing.
    //

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The shadow layer blurs outward from rect, so the insets or a smaller box must leave room
        // for it inside the view bounds.
        canvas.drawRect(rect, paint);
    }
}
