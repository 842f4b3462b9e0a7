package com.amazon.kso.blackbird.service;

import android.os.Parcel;

/**
 * Legacy parcel layout: the concrete class name string, then the common version, length and JSON.
 */
public abstract class BlackbirdCommonLegacyBase extends BlackbirdCommonBase
{
    public static <T> Creator<T> getCreator(final Class<T> clazz) {
        return new BaseCreator<T>(clazz) {
            @Override
            public final T createFromParcel(Parcel source) {
                // The name must be consumed to reach the common data. The type built is still the
                // clazz given to getCreator, not this name.
                source.readString();    // Legacy class name, read and ignored
                return super.createFromParcel(source);
            }
        };
    }

    /**
     * Writes the class name of the concrete subclass before the common parcel data.
     * @param out
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Write the class name of the subclass being used for serialization.
        out.writeString(getClass().getName());

        // Runs after the name is written so the order matches the legacy creator's reads.
        super.writeToParcel(out, flags);
    }
}
