package com.amazon.kso.blackbird.uilibrary.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.amazon.kso.blackbird.uilibrary.R;
import com.amazon.kso.blackbird.uilibrary.util.FontUtils;
import com.amazon.kso.blackbird.uilibrary.util.TextDelimiter;

/**
 * TextView that applies the customFont, textShadow, delimitedText and localeBasedOnPFM attributes
 * from XML or from a text appearance.
 */
public class FontableTextView extends TextView {
    protected static final String TAG = "fontable";

    protected static final boolean DEFAULT_SHADOW = false;

    private int mShadowColor = Color.TRANSPARENT;

    // Getter available via getLocaleBasedOnPfm().
    private boolean mLocaleBasedOnPfm = false;

    /**
     * Without attributes no typeface is applied, and the view keeps the system default until
     * setFont is called.
     */
    public FontableTextView(Context context) {
        super(context);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypefaceFromAttr(attrs);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypefaceFromAttr(attrs);
    }

    /**
     * Together with getLayoutDirection and resolveRtlPropertiesIfNeeded, this keeps the view
     * left-to-right whatever the locale.
     */
    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    @Override
    public int getLayoutDirection() {
        return LAYOUT_DIRECTION_LTR;
    }

    public boolean getLocaleBasedOnPfm() {
        return mLocaleBasedOnPfm;
    }

    /**
     * Apply the styling attributes to the current object.
     * 
     * @param ta
     *            An array of the custom attributes.
     */
    private void parseStyleAttrs(TypedArray ta) {
        // -1 when the attribute is absent, which FontUtils maps to HelveticaNeue, so views built
        // from attributes always get a custom typeface outside edit mode.
        int fontCode = ta.getInt(R.styleable.FontableTextView_customFont, -1);
        specifyTypeface(fontCode);
        boolean shadow = ta.getBoolean(R.styleable.FontableTextView_textShadow, DEFAULT_SHADOW);
        // The shadow color is read only when a shadow is enabled; otherwise mShadowColor keeps its
        // previous value.
        if (shadow) {
            int defaultValue = getResources().getColor(R.color.ux_shadow_color);
            mShadowColor = ta.getColor(R.styleable.FontableTextView_android_shadowColor,
                    defaultValue);
        }
        // Always applied, so a text appearance without textShadow removes a shadow set earlier.
        setTextShadow(shadow);
        final CharSequence delimitedText = ta
                .getText(R.styleable.FontableTextView_delimitedText);

        // delimitedText is used only when no plain text was set; explicit text takes precedence.
        if (TextUtils.isEmpty(getText()) && !TextUtils.isEmpty(delimitedText)) {
            setDelimitedText(delimitedText);
        }
        // A style without this attribute resets the flag to false.
        mLocaleBasedOnPfm = ta.getBoolean(R.styleable.FontableTextView_localeBasedOnPFM, false);
        // This method owns the TypedArray and recycles it, so callers must not use it afterwards.
        ta.recycle();
    }

    /**
     * Sets the TextView to include a drop shadow.
     * 
     * @param enabled
     *            True if drop shadow effect should be enabled.
     */
    private void setTextShadow(boolean enabled) {
        Resources r = getResources();
        if (enabled) {
            float dx = r.getDimension(R.dimen.ux_shadow_dx);
            float dy = r.getDimension(R.dimen.ux_shadow_dy);
            float radius = r.getDimension(R.dimen.ux_shadow_radius);
            setShadowLayer(radius, dx, dy, mShadowColor);
        } else {
            // A zero radius removes the shadow layer.
            setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }

    private void setTypefaceFromAttr(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FontableTextView);
        parseStyleAttrs(ta);
    }

    private void specifyTypeface(int style) {
        // Custom typefaces are not applied in the layout editor.
        if (!isInEditMode()) {
            FontUtils.setFont(this, style);
        }
    }

    @Override
    public boolean resolveRtlPropertiesIfNeeded() {
        return false;
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.getPaint().setColorFilter(colorFilter);
        invalidate();
    }

    /**
     * Sets the text value of a TextView after checking it for delimiters that
     * need to be updated.
     * 
     * @param text
     *            The text to display
     */
    public void setDelimitedText(CharSequence text) {
        setDelimitedText(text, null);
    }

    /**
     * Sets the text value of a TextView after checking it for delimiters that
     * need to be updated.
     * 
     * @param text
     *            The text to display
     * @param type
     *            The type of text buffer
     */
    public void setDelimitedText(CharSequence text, BufferType type) {
        // Null or empty text is passed through without replacement.
        if (!TextUtils.isEmpty(text)) {
            text = TextDelimiter.performReplacements(text);
        }

        if (type == null) {
            super.setText(text);
        } else {
            super.setText(text, type);
        }
    }

    // Re-applies the custom attributes from the text appearance style.
    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        // Re-parses the custom attributes so that font, shadow and delimited text from the
        // appearance style take effect.
        TypedArray ta = getContext().obtainStyledAttributes(resid, R.styleable.FontableTextView);
        parseStyleAttrs(ta);
    }
}
