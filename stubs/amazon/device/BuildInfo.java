// Stand-in for the device build information (amazon.device.BuildInfo), taken from android.os.Build.
package amazon.device;

import android.os.Build;

public final class BuildInfo {
    public static final String ID = Build.ID;
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
}
