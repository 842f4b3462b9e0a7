package com.amazon.kso.blackbird.uilibrary.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces ${name} placeholders with values registered per constant, for example ${productName}
 * with the value given to PRODUCT_NAME.
 */
public enum TextDelimiter {
    PAIRING_TIMEOUT("pairingTimeout"), PRODUCT_NAME("productName");

    private final String mDelimiter;

    /**
     * Only the application context is stored, so this static field does not hold an activity. init
     * must run before performReplacements(int).
     */
    private static Context sApp;

    /**
     * This map is shared by all callers. A later value replaces an earlier one, and names with no
     * value stay in the text literally.
     */
    private static final Map<String, CharSequence> DELIMITER_LIST = new HashMap<String, CharSequence>(
                                                                          TextDelimiter.values().length);

    TextDelimiter(String delimiter) {
        mDelimiter = delimiter;
    }

    /**
     * Returns the index of the first '}' at or after idx, or -1 if there is none.
     */
    private static int findDelimiterEnd(int idx, SpannableStringBuilder text) {
        while (idx < text.length()) {
            if (text.charAt(idx) == '}') {
                return idx;
            }
            idx++;
        }

        return -1;
    }

    public static void init(Context context) {
        sApp = context.getApplicationContext();
    }

    private static boolean isDelimiterStart(int idx, SpannableStringBuilder text) {
        // The bounds check stops a trailing '$' from reading past the end of the text.
        if (text.charAt(idx) == '$' && (idx + 1) < text.length() && text.charAt(idx + 1) == '{') {
            return true;
        }
        return false;
    }

    public static CharSequence performReplacements(int stringResId) {
        return performReplacements(sApp.getText(stringResId));
    }

    /**
     * Search the supplied text for delimiters and replace with values if the delimiter has a value.
     * 
     * @param text
     *            The CharSequence to check/replace
     * @return The CharSequence with delimiter replacements performed
     */
    public static CharSequence performReplacements(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        SpannableStringBuilder updatedText = new SpannableStringBuilder(text);

        // length follows the size of updatedText as replacements grow or shrink it; text itself is
        // never changed.
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (isDelimiterStart(i, updatedText)) {
                final int delimiterStart = i + 2;
                final int delimiterEnd = findDelimiterEnd(delimiterStart, updatedText);

                // An unclosed "${" is left as it is, and scanning continues.
                if (delimiterEnd != -1) {
                    char buffer[] = new char[delimiterEnd - delimiterStart];

                    updatedText.getChars(delimiterStart, delimiterEnd, buffer, 0);
                    String delimiter = new String(buffer);
                    CharSequence replacement = DELIMITER_LIST.get(delimiter);

                    if (replacement != null) {
                        // Replace the delimiter name together with its enclosing
                        // ${} (3 characters).
                        updatedText.replace(i, delimiterEnd + 1, replacement);

                        // Continue right after the replacement; the loop adds one.
                        i += replacement.length() - 1;
                        // Example: "${productName}" is 14 characters with an 11-character name.
                        // Replacing it with "Abc" changes the length by 3 - 14 = -11. Replacement
                        // text is skipped, so a value that contains ${...} is not expanded.
                        length += (replacement.length() - (buffer.length + 3));
                    }
                }
            }
        }
        return updatedText;
    }

    /**
     * Sets the replacement value that will be used when substituting for delimiter.
     *
     * @param value
     *            The text to replace the delimiter with
     */
    public final void setDelimiterReplacementValue(CharSequence value) {
        DELIMITER_LIST.put(mDelimiter, value);
    }

    public final String getDelimiter() {
        return mDelimiter;
    }
}
