// Stand-in for the remote configuration service client (AWS mobile remote configuration).
// sync() reads the configuration of the app id from ${blackbird.stub.arcusDir}/<appId>.json
// (default stubs/arcus), with ${name} replaced by the system property name (StubServer.expand).
// It keeps the last synced configuration in the app's files dir, which openConfiguration() gives
// ("{}" before the first sync), and calls onConfigurationModified when the data differs from it,
// onConfigurationUnmodified when it is the same, onFailure when the file is missing or not JSON.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;
import android.util.Log;

import com.amazon.kso.blackbird.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigurationManager {
    private static final String TAG = "RemoteConfiguration";

    private final String mAppId;
    private final File mLastSynced;
    private final Attributes mAttributes = new Attributes();

    private RemoteConfigurationManager(Context context, String appId) {
        mAppId = appId;
        mLastSynced = new File(context.getApplicationContext().getFilesDir(), "remoteconfiguration/" + appId + ".json");
    }

    public static Builder forAppId(Context context, String appId) {
        return new Builder(context, appId);
    }

    public static class Builder {
        private final Context mContext;
        private final String mAppId;

        Builder(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        public RemoteConfigurationManager createOrGet() {
            return new RemoteConfigurationManager(mContext, mAppId);
        }
    }

    public Attributes openAttributes() {
        return mAttributes;
    }

    public Configuration openConfiguration() {
        try {
            return new Configuration(new String(Files.readAllBytes(mLastSynced.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new Configuration("{}");
        }
    }

    public void sync(ConfigurationSyncCallback callback) {
        File source = new File(System.getProperty("blackbird.stub.arcusDir", "stubs/arcus"), mAppId + ".json");
        Log.i(TAG, "sync " + mAppId + " from " + source + " with attributes " + mAttributes);
        Configuration synced;
        boolean modified;
        try {
            String json = StubServer.expand(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
            new JSONObject(json);
            synchronized (RemoteConfigurationManager.class) {
                modified = !json.equals(openConfiguration().getAsJsonString());
                if (modified) {
                    mLastSynced.getParentFile().mkdirs();
                    Files.write(mLastSynced.toPath(), json.getBytes(StandardCharsets.UTF_8));
                }
            }
            synced = new Configuration(json);
        } catch (IOException | JSONException e) {
            callback.onFailure(e);
            return;
        }
        if (modified) {
            callback.onConfigurationModified(synced);
        } else {
            callback.onConfigurationUnmodified(synced);
        }
    }
}
