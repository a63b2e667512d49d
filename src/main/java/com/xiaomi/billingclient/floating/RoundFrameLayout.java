/*
 * FrameLayout that clips its drawing to a rectangle whose four corners can be rounded separately.
 * Radii come from XML attributes or from setCornerRadii. They are copied into an eight-value array
 * in the corner order Path.addRoundRect expects. onDraw builds the rounded path at the measured
 * size and clips the canvas before drawing.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.xiaomi.billingclient.R;

public class RoundFrameLayout extends FrameLayout {
    private float topLeftRadius = 0;
    private float topRightRadius = 0;
    private float bottomLeftRadius = 0;
    private float bottomRightRadius = 0;
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Pairs of x and y radii for top-left, top-right, bottom-right and bottom-left. Each corner
     * uses one value for both, so corners are circular arcs.
     */
    private final float[] radii = new float[8];

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // A missing attribute keeps its default of 0, which gives a square corner.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundFrameLayout);
            topLeftRadius = a.getDimension(R.styleable.RoundFrameLayout_custom_round_top_left, topLeftRadius);
            topRightRadius = a.getDimension(R.styleable.RoundFrameLayout_custom_round_top_right, topRightRadius);
            bottomLeftRadius = a.getDimension(R.styleable.RoundFrameLayout_custom_round_bottom_left, bottomLeftRadius);
            bottomRightRadius = a.getDimension(R.styleable.RoundFrameLayout_custom_round_bottom_right, bottomRightRadius);
            // recycle hands the TypedArray back for reuse, so it must not be read afterwards.
            a.recycle();
        }

        radii[0] = radii[1] = topLeftRadius;
        radii[2] = radii[3] = topRightRadius;
        radii[4] = radii[5] = bottomRightRadius;
        radii[6] = radii[7] = bottomLeftRadius;

        // ViewGroups skip onDraw by default; this flag makes onDraw run so the clip is applied.
        setWillNotDraw(false);
    }

    /**
     * 设置圆角半径
     */
    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Argument order differs from the field order: bottom-right comes before bottom-left,
        // matching the radii array.
        topLeftRadius = topLeft;
        topRightRadius = topRight;
        bottomRightRadius = bottomRight;
        bottomLeftRadius = bottomLeft;

        radii[0] = topLeft;
        radii[1] = topLeft;
        radii[2] = topRight;
        radii[3] = topRight;
        radii[4] = bottomRight;
        radii[5] = bottomRight;
        radii[6] = bottomLeft;
        radii[7] = bottomLeft;

        // Schedules a redraw so the new corners take effect.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With all radii at 0, no clip is set and the path work is skipped.
        if (topLeftRadius > 0 || topRightRadius > 0 || bottomLeftRadius > 0 || bottomRightRadius > 0) {
            path.reset();

            rect.left = 0;
            // The measured size is read on each draw, so the path follows size changes. A 300 by
            // 200 px view with 10 px radii clips to a 300 by 200 rect with 10 px arcs.
            rect.right = getMeasuredWidth();
            rect.top = 0;
            rect.bottom = getMeasuredHeight();

            path.addRoundRect(rect, radii, Path.Direction.CW);
            // The clip is not restored, so it also covers the children, which View.draw draws
            // after onDraw on the same canvas.
            canvas.clipPath(path);
        }

        super.onDraw(canvas);
    }
}
