package com.amazon.kso.blackbird.uilibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.amazon.kso.blackbird.uilibrary.R;
import com.amazon.kso.blackbird.uilibrary.animation.Animation;
import com.amazon.kso.blackbird.uilibrary.animation.Coast;

/**
 * This is a {@link TextView} that animates the text color with a shimmering gradient. Set the text
 * like you would for a normal text view. A shimmering color gradient will be created based off of
 * the color of the text and the provided <code>dim color</code>. The {@link #startAnimation()}
 * and {@link #clearAnimation()} can be used to start/stop the animation.
 */
public class ShimmerTextView extends FontableTextView {

    private static final String TAG = "ShimmerTextView";

    /**
     * Width of the screen in pixels.
     */
    private static float sMaxTextLength = 0.0f;

    /** Matrix used to translate the shimmer shader on every frame. */
    private final Matrix mTextMatrix = new Matrix();

    /** Shader that contains the shimmer effect. */
    private Shader mShader;

    /** The animation that drives this. */
    private Animation mAnimation;

    private int mDimColor;

    private boolean mStartAnimation;

    /**
     * @param context
     *            App context this can reference.
     */
    public ShimmerTextView(Context context){
        this(context, null);
    }

    /**
     * @param context
     *            App context this can reference.
     * @param attrs
     *            Attribute include.
     */
    public ShimmerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * @param context
     *            App context this can reference.
     * @param attrs
     *            Attribute include.
     */
    public ShimmerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Defaults to starting the animation when no attribute array is available.
        mStartAnimation = true;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShimmerTextView);
        if (a != null) {
            mDimColor = a.getColor(R.styleable.ShimmerTextView_shimmerColor, context.getResources()
                    .getColor(R.color.text_shimmer_dim_color));
            mStartAnimation = a.getBoolean(R.styleable.ShimmerTextView_startAnimating, true);
        } else {
            mDimColor = context.getResources().getColor(R.color.text_shimmer_dim_color);
        }

        // The superclass constructor already called the overridden setText before the dim color
        // and start flag were assigned, so the shimmer is rebuilt here with the real values.
        setText(getText());

        // Shared by all instances and taken from the display width of the first instance; it only
        // scales the animation duration.
        if (sMaxTextLength == 0.0f) {
            sMaxTextLength = context.getResources().getDisplayMetrics().widthPixels;
        }
        a.recycle();
    }

    /**
     * Cleans up the shimmer animation.
     */
    private void clearShimmerAnimation() {
        if (mAnimation != null) {
            mAnimation.release();
            mAnimation = null;
        }
        getPaint().setShader(null);
    }

    @Override
    public void clearAnimation() {
        // Also releases the shimmer animation and detaches the shader; the next non-empty setText
        // builds a new one.
        super.clearAnimation();
        clearShimmerAnimation();
    }

    public void createAndStartShimmerAnimation() {
        // Any failure while building the shimmer leaves the text drawn plainly.
        try {
            CharSequence text = getText();

            Rect bounds = new Rect();
            getPaint().getTextBounds(text.toString(), 0, text.length(), bounds);

            final float width = bounds.width();

            // Zero width happens, for example, for whitespace-only text.
            if (width <= 0.0f) {
                Log.e(TAG, String.format("Bounds of non-empty text was %s. Skipping shimmer.",
                        width));
                return;
            }

            final int[] colors = { mDimColor, getCurrentTextColor() };
            final float radius = width * 0.4f;
            // Radial gradient from the dim color to the text color, centered at the text baseline
            // height. CLAMP keeps the text color beyond the radius.
            mShader = new RadialGradient(0.0f, bounds.height(), radius, colors, null,
                    Shader.TileMode.CLAMP);

            final float start = -1.0f * radius;
            // Example: width 200 gives radius 80, start -80 and end 200 + 160 = 360.
            final float end = width - 2.0f * start;

            // Lengthen the duration of the animation based on the travelled
            // distance relative to the screen width.
            float duration = 3.0f;

            if (sMaxTextLength > 0.0f) {
                // Example: end 360 on a 1080 px screen gives a duration of 3 + 360 / 1080 * 8 ≈
                // 5.67 and a delta of 360 / 5.67 ≈ 63.5.
                duration += end / sMaxTextLength * 8.0f;
            }

            final float delta = end / duration;
            // The previous animation is released before it is replaced.
            clearShimmerAnimation();
            mAnimation = Coast.coast(duration, delta, start, true);

            if (mStartAnimation) {
                startAnimation();
            }
        } catch (Throwable t) {
            // Unable to use shimmer.
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shader is attached only by startAnimation, so with startAnimating false the text
        // draws plainly until it is called.
        if ((mAnimation != null) && (getPaint().getShader() != null)) {
             // setTranslate overwrites the whole matrix, so the shader moves only horizontally by
             // the animation value.
             getPaint().getShader().getLocalMatrix(mTextMatrix);
            // Update the values of the matrix translation.
             mTextMatrix.setTranslate(mAnimation.update(),
             0.0f);
             getPaint().getShader().setLocalMatrix(mTextMatrix);

            // If the animation is done, reset it so it will continue.
            if (mAnimation.isComplete()) {
                mAnimation.reset();
            }
             // Redraws on every frame while the shimmer is active.
             invalidate();
        }
        super.onDraw(canvas);
    }

    /**
     * Takes effect the next time the shimmer is rebuilt by a non-empty setText.
     */
    public void setDimColor(int color) {
        mDimColor = color;
    }

    /**
     * Sets the text for the view. A shimmer animation is created for non-empty text.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if ((text != null) && (text.length() > 0)) {
            createAndStartShimmerAnimation();
        }
    }

    public void startAnimation() {
        if (mShader != null) {
            getPaint().setShader(mShader);
        }

        if (mAnimation != null) {
            mAnimation.reset();
        }
        invalidate();
    }
}
