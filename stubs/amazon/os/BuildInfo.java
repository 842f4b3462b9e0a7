// Stand-in for the device OS build information (amazon.os.BuildInfo), taken from android.os.Build.
package amazon.os;

public final class BuildInfo {
    public static final class Version {
        public static final int SDK_INT = android.os.Build.VERSION.SDK_INT;
    }
}
