package com.amazon.kso.blackbird.uilibrary;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int customFont = 2130771968;
        public static final int delimitedText = 2130771969;
        public static final int localeBasedOnPFM = 2130771979;
        public static final int shimmerColor = 2130771980;
        public static final int startAnimating = 2130771981;
        public static final int textShadow = 2130771982;
    }

    public static final class color {
        private color() {}

        public static final int ux_shadow_color = 2130903050;
        public static final int text_shimmer_dim_color = 2130903047;
    }

    public static final class dimen {
        private dimen() {}

        public static final int ux_shadow_dy = 2130968597;
        public static final int ux_shadow_dx = 2130968596;
        public static final int ux_shadow_radius = 2130968598;
    }

    public static final class id {
        private id() {}

        public static final int HelveticaNeueMedium = 2131099653;
        public static final int HelveticaNeue = 2131099648;
        public static final int HelveticaNeueUltraLight = 2131099654;
        public static final int HelveticaNeueBold = 2131099649;
        public static final int HelveticaNeueLightItalic = 2131099652;
        public static final int HelveticaNeueBoldItalic = 2131099650;
        public static final int HelveticaNeueLight = 2131099651;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] FontableTextView = 
            new int[]{
                   android.R.attr.shadowColor,
                   R.attr.customFont,
                   R.attr.delimitedText,
                   R.attr.localeBasedOnPFM,
                   R.attr.textShadow
                };
        public static final int[] ShimmerTextView = {
                 R.attr.shimmerColor,
                 R.attr.startAnimating
        };

        public static final int FontableTextView_customFont = 1; 
        public static final int FontableTextView_delimitedText = 2; 
        public static final int FontableTextView_localeBasedOnPFM = 3; 
        public static final int FontableTextView_textShadow = 4;
        public static final int FontableTextView_android_shadowColor = 0;
        public static final int ShimmerTextView_shimmerColor = 0;
        public static final int ShimmerTextView_startAnimating = 1;
    }
}
