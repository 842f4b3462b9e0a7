package com.amazon.kso.blackbird.metrics;

/**
 * Class containing all the Blackbird metrics.
 */
public class BlackbirdMetrics {
    public static class Blackbird {
        /**
         * getName of a nested class gives
         * "com.amazon.kso.blackbird.metrics.BlackbirdMetrics$Blackbird". Every definition below
         * shares this source name.
         */
        public static final String SOURCE_NAME = Blackbird.class.getName();
        public static final MetricDef Startup = new MetricDef(SOURCE_NAME, "Startup");
        public static final MetricDef Destroy = new MetricDef(SOURCE_NAME, "Destroy");
        public static final MetricDef DefaultAdReturned = new MetricDef(SOURCE_NAME, "DefaultAdReturned");
        public static final MetricDef ReportImpression = new MetricDef(SOURCE_NAME, "ReportImpression");
        public static final MetricDef ReportClick = new MetricDef(SOURCE_NAME, "ReportClick");        
        public static final MetricDef BlackbirdOnCreate = new MetricDef(SOURCE_NAME, "BlackbirdOnCreateTime");
        public static final MetricDef GetAd = new MetricDef(SOURCE_NAME, "GetAdTime");
        public static final MetricDef PreloadAds = new MetricDef(SOURCE_NAME, "PreloadAdsTime");
        public static final MetricDef DatabaseCleanUpTask = new MetricDef(SOURCE_NAME, "DatabaseCleanUpTaskTime");
        public static final MetricDef WebviewClickToRender = new MetricDef(SOURCE_NAME, "WebviewClickToRenderTime");
    }
}
