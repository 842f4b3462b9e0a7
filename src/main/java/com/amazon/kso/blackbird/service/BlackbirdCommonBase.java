package com.amazon.kso.blackbird.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.amazon.kso.blackbird.service.utils.JacksonUtil;
import com.amazon.kso.log.Logger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Array;

import lombok.Data;

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public abstract class BlackbirdCommonBase implements Parcelable
{
   private static Logger mLogger = new Logger(BlackbirdCommonBase.class);
    public static final int BLACKBIRD_COMMON_VERSION = 1;

    private int bbcSenderVersion;
    private int bbcReceiverVersion;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serialize the content of the object into a Parcel object.
     * The BBC version is written first, followed by the length and bytes of the JSON form of the object.
     * @param out The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        ObjectMapper objectMapper = JacksonUtil.getObjectMapper();
        try {
            // The layout is version int, then length int, then bytes. BaseCreator.createFromParcel
            // reads in this same order, so the two must change together.
            out.writeInt(BLACKBIRD_COMMON_VERSION);    // Write the current BBC version as metadata to the parcel

            byte[] byteArray = objectMapper.writeValueAsBytes(this);

            // The length goes first so the reader can size its array before readByteArray, which
            // needs an array of the written length.
            out.writeInt(byteArray.length);
            out.writeByteArray(byteArray);
        } catch (JsonProcessingException e) {
            mLogger.error("writeToParcel", "Received JsonProcessingException while writeToParcelImpl : " + this.getClass().getName(), e);
        } catch (Exception e) {
            mLogger.error("writeToParcel", "Received Exception while writeToParcelImpl : " + this.getClass().getName(), e);
        }
    }

    /**
     * Rebuilds any subclass from its JSON through Jackson, using the class passed at construction.
     */
    static class BaseCreator<T> implements Creator<T>
    {
        private Class<T> clazz;

        public BaseCreator(Class<T> baseClass) {
            clazz = baseClass;
        }

        /**
         * Create a new instance of the Parcelable class from the given Parcel whose data had previously been written by writeToParcel().
         * @param source The Parcel to read the object's data from.
         * The version metadata is read and skipped; the remaining bytes are the JSON form of the object.
         */
        @Override
        public T createFromParcel(Parcel source) {
            try {
                // The value is unused, but it must be read to move past it to the length.
                source.readInt();       // Version number of the app that sent this data

                int byteArrLength = source.readInt();
                // A negative or corrupt length throws here and is caught below, so the result is
                // null.
                byte[] byteArr = new byte[byteArrLength];
                source.readByteArray(byteArr);

                return JacksonUtil.getObjectMapper().readValue(byteArr, clazz);
            } catch (IOException e) {
                mLogger.error("createFromParcel", "Received IOException while createFromParcelImpl : " + clazz.getName(), e);
                return null;
            } catch (Exception e) {
                mLogger.error("createFromParcel", "Received Exception while createFromParcelImpl : " + clazz.getName(), e);
                return null;
            }
        }

        /**
         * @param size The size of the array.
         * @return Returns an array of the Parcelable class, with every entry initialized to null.
         */
        @Override
        public T[] newArray(int size) {
            // The unchecked cast holds because the array is created with clazz as its runtime
            // component type.
            return (T[]) Array.newInstance(clazz, size);
        }
    }

    /**
     * Builds a Creator for the given class.
     *
     * @param c. Bounded type of any class that extends BlackbirdCommonBase
     *
     * @return Creator for a given class that implements the required methods
     */
    protected static <T> Creator<T> getCreator(Class<T> c) {
        // Each call returns a new creator bound to c.
        return new BaseCreator<T>(c);
    }
}
