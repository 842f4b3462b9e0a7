package com.amazon.kso.blackbird.uilibrary.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

/**
 * Maps integer font codes to bundled typefaces and applies them to TextViews.
 */
public class FontUtils {

    private static final String TAG = "FontUtils";

    /**
     * The ordinal of each constant is the int font code used by getTypeface(int), so reordering or
     * inserting constants changes which typeface every stored code selects.
     */
    public enum FontType {
        HelveticaNeue(Typeface.create("helvetica_lt_65_medium", Typeface.NORMAL)),
        HelveticaNeueMedium(Typeface.create("helvetica_lt_65_medium", Typeface.NORMAL)),
        HelveticaNeueBold(Typeface.create("helvetica_lt_75_bold", Typeface.NORMAL)),
        HelveticaNeueLight(Typeface.create("helvetica_ne_lt_45_lt", Typeface.NORMAL)),
        HelveticaNeueUltraLight(Typeface.create("helvetica_ne_lt_45_lt", Typeface.NORMAL)),
        HelveticaNeueLightItalic(Typeface.create("helvetica_lt_56_italic", Typeface.ITALIC)),
        HelveticaNeueBoldItalic(Typeface.create("helvetica_lt_76_bold_italic", Typeface.BOLD_ITALIC))
        ;

        private final Typeface mTypeface;

        private static FontType sFontTypes[] = null;

        FontType(Typeface tf) {
            mTypeface = tf;
        }

        /**
         * values() returns a new array on each call, so the array is cached once; callers share it
         * and must not modify it.
         */
        private static synchronized FontType[] getFontTypes() {
            if (sFontTypes == null) {
                sFontTypes = values();
            }
            return sFontTypes;
        }

        public final Typeface getTypeface() {
            return mTypeface;
        }
    }

    /**
     * Returns the font corresponding to the supplied font ordinal.
     * @param font
     *            The ordinal of the font type
     * @return The typeface, or the default typeface if the ordinal is invalid
     */
    public static Typeface getTypeface(int font) {
        FontType f;
        // Any out-of-range code, such as -1 or 7, falls back to HelveticaNeue with a warning
        // instead of throwing.
        if (font >= 0 && font < FontType.getFontTypes().length) {
            f = FontType.getFontTypes()[font];
        } else {
            f = null;
        }
        if (f == null) {
            Log.w(TAG, "Using default font. Valid font not supplied.");
            f = FontType.HelveticaNeue;
        }
        return f.getTypeface();
    }

    /**
     * Change font type of a supplied text view.
     *
     * @param tv
     *            The TextView to change
     * @param font
     *            The Font to put it in
     */
    public static void setFont(TextView tv, int font) {
        setFont(tv, getTypeface(font));
    }

    /**
     * Change font type of a supplied text view.
     *
     * @param tv
     *            The TextView to change
     * @param tf
     *            The Typeface to put it in
     */
    public static void setFont(TextView tv, Typeface tf) {
        // A null typeface leaves the view unchanged.
        if (tf != null) {
            tv.setTypeface(tf);
            // OR-ing the flag keeps the paint flags already set, such as underline or
            // strike-through.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * Change font type of a supplied text view.
     *
     * @param tv
     *            The TextView to change
     * @param font
     *            The Font to put it in
     */
    @Deprecated
    public static void setFont(TextView tv, String font) {
        if (font != null) {
            // An unknown name throws IllegalArgumentException from valueOf; a valid name goes
            // through the same ordinal lookup as the int overload.
            setFont(tv, FontType.valueOf(font).ordinal());
        } else {
            Log.w(TAG, "Fontable without font");
            setFont(tv, FontType.HelveticaNeue.getTypeface());
        }
    }
}
