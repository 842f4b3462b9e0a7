/*
 * Filters a string down to the characters allowed in a metric name, truncating it to 64 characters
 * first and compacting the kept characters in place in one shared buffer guarded by a lock.
 */
package com.amazon.kso.blackbird.metrics;

public class MetricsUtil {

    /**
     * Shared scratch buffer; its length caps how many input characters are ever examined.
     */
    private static final char[] sCleanMetricName = new char[64];
    /**
     * Cleans out any characters in a string that are not allowed in a metric name.
     * 
     * @param originalString The Strinc we wish to cleanup
     * @return A new String 
     */
    public static String cleanStringForMetricName(String originalString) {
        // The range '@' to 'Z' keeps '@' as well as the uppercase letters.
        final char up1 = '@';
        final char up2 = 'Z';
        final char low1 = 'a';
        final char low2 = 'z';
        // The range '-' to ':' covers '-', '.', '/', the digits and ':'.
        final char num1 = '-';
        final char num2 = ':';
        final char escape = '\\';
        final char under = '_';

        // Truncation happens before filtering, so a 70-character input yields at most 64
        // characters.
        int length = Math.min(originalString.length(), sCleanMetricName.length);
        synchronized (sCleanMetricName) {
            originalString.getChars(0, length, sCleanMetricName, 0);

            int destOffset = 0;
            // Writing in place works because destOffset never passes srcOffset; for example, "a
            // b.c" becomes "ab.c".
            for (int srcOffset = 0; srcOffset < length; srcOffset++) {
                char c = sCleanMetricName[srcOffset];
                if (c >= up1 && c <= up2) {
                    sCleanMetricName[destOffset++] = c;
                    continue;
                }
                if ((c >= low1 && c <= low2)) {
                    sCleanMetricName[destOffset++] = c;
                    continue;
                }
                if ((c >= num1 && c <= num2)){
                    sCleanMetricName[destOffset++] = c;
                    continue;
                }

                if (c == escape || c == under) {
                    sCleanMetricName[destOffset++] = c;
                    continue;
                }
                // Unhandled charcters are dropped.
            }
            return new String(sCleanMetricName, 0, destOffset);
        }
    }
}
