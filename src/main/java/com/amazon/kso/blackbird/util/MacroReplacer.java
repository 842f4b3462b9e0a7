/*
 * Replaces macro placeholders in a string. CACHEBUSTER covers six literal patterns, and each one
 * is replaced with the current time in milliseconds. replaceAll applies every Macro, and Builder
 * only wraps a new instance.
 */
package com.amazon.kso.blackbird.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MacroReplacer {
    public enum Macro {
        CACHEBUSTER("__CACHEBUSTER__", "[CACHEBUSTER]",
                    "__TIMESTAMP__", "[timestamp]",
                    "%n", "{%random}");

        private List<String> macroPatterns;

        Macro(final String... macroPatterns) {
            this.macroPatterns = Arrays.asList(macroPatterns);
        }

        public final List<String> getMacroPatterns() {
            return Collections.unmodifiableList(this.macroPatterns);
        }
    }

    /**
     * A null or empty input returns "". An empty macros array returns the input unchanged.
     */
    public String replace(String str, final Macro... macros) {
        if(StringUtils.isEmpty(str)) {
            // if it is empty/null being passed in, then just return an empty string
            return "";
        }
        for (Macro macro : macros) {
            switch (macro) {
                case CACHEBUSTER:
                    // replace all of the patterns with the current time in milliseconds
                    for (String pattern : Macro.CACHEBUSTER.getMacroPatterns()) {
                        // String.replace swaps every occurrence of one pattern for the same value.
                        // The clock is read again for each pattern, though, so in
                        // "a=__CACHEBUSTER__&b=[timestamp]" the two numbers can differ if a
                        // millisecond passes between them.
                        str = str.replace(pattern, String.valueOf(System.currentTimeMillis()));
                    }
                    break;
                // CACHEBUSTER is the only constant, so every macro passed in takes the case above.
                default: // Do Nothing
            }
        }
        return str;
    }

    public String replaceAll(String str) {
        return replace(str, Macro.values());
    }

    public static class Builder {
        private MacroReplacer macroReplacer;

        public Builder() {
            macroReplacer = new MacroReplacer();
        }

        public MacroReplacer build() {
            return this.macroReplacer;
        }
    }
}
