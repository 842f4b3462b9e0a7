/*
 * Keeps treatment assignments in a concurrent map keyed by weblab name, with the session info and
 * application version, and writes them all to one file per client identifier. The repository type
 * picks both the file ending and the format. save writes the whole map and restore replaces it
 * from the file. Both are synchronized, but the map accessors and setters are not, so reads,
 * pushAll and the stamping of keep-in-cache times may run during a save. Validity checks go
 * through the cache policy, which may ask its refresher to fetch an expired entry before reporting
 * it invalid.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.FlatBufferTreatmentAssignment;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.model.flatbuffer.Assignment;
import com.amazon.weblab.mobile.model.flatbuffer.Assignments;
import com.google.flatbuffers.FlatBufferBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the assignments in memory and saves them to one file in the configured directory: JSON
 * for FILE and LAZY (LAZY restores assignments that read their values when first asked for),
 * Assignments/Assignment tables for FLATBUFFERS.
 */
class FileRepository implements IRepository {

    /**
     * Keys of the top-level JSON object for FILE and LAZY. save writes each assignment with
     * LazyJSONKeys, the same keys the FILE branch of restore reads.
     */
    private static final String APPLICATION_VERSION = "applicationVersion";
    private static final String SESSION_ID = "sessionId";
    private static final String MARKETPLACE_ID = "marketplaceId";
    private static final String ASSIGNMENTS = "assignments";

    /**
     * Fixed at construction; it sets the file ending and which branch restore and save take.
     */
    private final RepositoryType mType;
    /**
     * Each save overwrites this one file whole; nothing appends to it.
     */
    private final File mFile;
    /**
     * Consulted only by containsValidatedWeblab; getTreatmentAssignment returns entries without
     * asking it.
     */
    private final ICachePolicy mCachePolicy;
    /**
     * Concurrent because the client reads it without its lock in getWeblab.
     */
    private final Map<String, TreatmentAssignment> mAssignments = new ConcurrentHashMap<String, TreatmentAssignment>();
    /**
     * Volatile because the unsynchronized setters and the synchronized restore and save all read
     * or replace these two values.
     */
    private volatile SessionInfo mSessionInfo;
    private volatile String mApplicationVersion;

    /**
     * Builds only the path; nothing is read or created until restore or save. For example,
     * identifier "app" under FLATBUFFERS gives directory/app.bin, and under FILE or LAZY gives
     * directory/app.json.
     */
    FileRepository(RepositoryType type, String directory, String identifier, ICachePolicy cachePolicy) {
        mType = type;
        mFile = new File(directory, identifier + (type == RepositoryType.FLATBUFFERS ? ".bin" : ".json"));
        mCachePolicy = cachePolicy;
    }

    @Override
    public void clear() {
        // Empties memory only. The file stays, so hasBackup still returns true and restore can
        // bring the entries back.
        mAssignments.clear();
    }

    @Override
    public boolean containsValidatedWeblab(String weblabName) {
        // A missing weblab gives false without asking the policy. Otherwise the policy decides,
        // and an expired entry stays in the map because this method removes nothing.
        TreatmentAssignment assignment = mAssignments.get(weblabName);
        return assignment != null && mCachePolicy.isValid(assignment);
    }

    @Override
    public IRepository getFailsafeRepository() {
        return null;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return mSessionInfo;
    }

    @Override
    public TreatmentAssignment getTreatmentAssignment(String weblabName) {
        return mAssignments.get(weblabName);
    }

    @Override
    public boolean hasBackup() {
        // Checks only that the file exists, not that restore could parse it.
        return mFile.exists();
    }

    @Override
    public void pushAll(Map<String, TreatmentAssignment> assignments, CustomerInfo customerInfo) {
        // Adds or replaces entries by key and leaves the others in place. customerInfo is not
        // used, and nothing reaches the file until save.
        mAssignments.putAll(assignments);
    }

    @Override
    public synchronized void restore() throws MobileWeblabException {
        try {
            // A missing file reads as length 0 here. The stream then throws FileNotFoundException,
            // which the catch below wraps. If the file shrinks during the read, readFully throws
            // EOFException instead.
            byte[] data = new byte[(int) mFile.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(mFile));
            try {
                in.readFully(data);
            } finally {
                // Closed in finally, so the file is released even when readFully throws.
                in.close();
            }
            // Cleared only after the bytes are read, so an unreadable file leaves the old entries
            // in place. A parse error further on, though, leaves the map empty or partly filled.
            mAssignments.clear();
            if (mType == RepositoryType.FLATBUFFERS) {
                // FlatBuffers reads fields straight from the wrapped bytes without a separate
                // parse step.
                Assignments saved = Assignments.getRootAsAssignments(ByteBuffer.wrap(data));
                mSessionInfo = new SessionInfo(saved.sessionId(), saved.marketplaceId());
                mApplicationVersion = saved.appVersion();
                for (int i = 0; i < saved.treatmentAssignmentsLength(); i++) {
                    Assignment assignment = saved.treatmentAssignments(i);
                    // If the vector holds a name twice, the later entry wins, since put replaces.
                    mAssignments.put(assignment.name(), new FlatBufferTreatmentAssignment(assignment));
                }
            } else {
                // Decoded as UTF-8, the charset save encodes with.
                JSONObject saved = new JSONObject(new String(data, "UTF-8"));
                mSessionInfo = new SessionInfo(saved.getString(SESSION_ID), saved.getString(MARKETPLACE_ID));
                mApplicationVersion = saved.getString(APPLICATION_VERSION);
                JSONObject assignments = saved.getJSONObject(ASSIGNMENTS);
                if (mType == RepositoryType.LAZY) {
                    // LAZY hands the whole assignments object to LazyParser and adds the map it
                    // returns.
                    mAssignments.putAll(LazyParser.parse(assignments));
                } else {
                    for (Iterator<String> it = assignments.keys(); it.hasNext(); ) {
                        String weblab = it.next();
                        JSONObject a = assignments.getJSONObject(weblab);
                        // getString, getLong and getBoolean throw JSONException on a missing key,
                        // so each saved assignment must carry every field or the whole restore
                        // fails.
                        TreatmentAssignment assignment = new TreatmentAssignment(weblab,
                                a.getString(LazyJSONKeys.TREATMENT), a.getString(LazyJSONKeys.VERSION),
                                a.getLong(LazyJSONKeys.DATE_MODIFIED), a.getLong(LazyJSONKeys.SUGGESTED_EXPIRATION),
                                a.getBoolean(LazyJSONKeys.CAN_TRIGGER), a.getLong(LazyJSONKeys.KEEP_IN_CACHE));
                        assignment.setLocked(a.getBoolean(LazyJSONKeys.IS_LOCKED));
                        // Keyed by the JSON key, which save writes from the map key.
                        mAssignments.put(weblab, assignment);
                    }
                }
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // A missing, short or malformed file, or one without session ids.
            throw new MobileWeblabException("Cannot restore " + mFile, e);
        }
    }

    @Override
    public synchronized void save() throws MobileWeblabException {
        try {
            byte[] data;
            // The whole file is built in memory first and written in one go below.
            if (mType == RepositoryType.FLATBUFFERS) {
                // 1024 is only the starting capacity; the builder grows as needed.
                FlatBufferBuilder builder = new FlatBufferBuilder(1024);
                // FlatBuffers needs child tables finished before the vector that lists them, so
                // their offsets are collected first.
                List<Integer> offsets = new ArrayList<Integer>();
                for (Map.Entry<String, TreatmentAssignment> entry : mAssignments.entrySet()) {
                    // The date division truncates. For example, 1700000000999 ms is stored as
                    // 1700000000, so sub-second parts are lost on this path.
                    TreatmentAssignment a = entry.getValue();
                    // The tables keep whole seconds.
                    offsets.add(Assignment.createAssignment(builder, builder.createString(entry.getKey()),
                            builder.createString(a.getTreatment()), builder.createString(a.getVersion()),
                            a.getDateModified() / 1000, a.getSuggestedExpiration() / 1000, a.canTrigger(), false,
                            a.isLocked()));
                }
                // The vector helper takes the offsets as an int array.
                int[] vector = new int[offsets.size()];
                for (int i = 0; i < vector.length; i++) {
                    vector[i] = offsets.get(i);
                }
                // Java evaluates the string and vector arguments before createAssignments starts
                // the root table, which keeps FlatBuffers' rule that no other object is built
                // while a table is open.
                int root = Assignments.createAssignments(builder, builder.createString(mApplicationVersion),
                        builder.createString(mSessionInfo.getSessionId()),
                        builder.createString(mSessionInfo.getMarketplaceId()),
                        Assignments.createTreatmentAssignmentsVector(builder, vector));
                Assignments.finishAssignmentsBuffer(builder, root);
                // Copies out only the bytes the builder used, not its whole backing buffer.
                data = builder.sizedByteArray();
            } else {
                JSONObject assignments = new JSONObject();
                for (Map.Entry<String, TreatmentAssignment> entry : mAssignments.entrySet()) {
                    TreatmentAssignment a = entry.getValue();
                    // Each assignment becomes an object under its map key, with all seven fields,
                    // including the keep-in-cache time and the lock.
                    assignments.put(entry.getKey(), new JSONObject()
                            .put(LazyJSONKeys.TREATMENT, a.getTreatment())
                            .put(LazyJSONKeys.VERSION, a.getVersion())
                            .put(LazyJSONKeys.DATE_MODIFIED, a.getDateModified())
                            .put(LazyJSONKeys.SUGGESTED_EXPIRATION, a.getSuggestedExpiration())
                            .put(LazyJSONKeys.CAN_TRIGGER, a.canTrigger())
                            .put(LazyJSONKeys.KEEP_IN_CACHE, a.getKeepInCacheDateInMillis())
                            .put(LazyJSONKeys.IS_LOCKED, a.isLocked()));
                }
                // mSessionInfo must already be set, by setSessionInfo or restore. Otherwise this
                // throws a NullPointerException, which the catch below does not handle.
                data = new JSONObject()
                        .put(APPLICATION_VERSION, mApplicationVersion)
                        .put(SESSION_ID, mSessionInfo.getSessionId())
                        .put(MARKETPLACE_ID, mSessionInfo.getMarketplaceId())
                        .put(ASSIGNMENTS, assignments)
                        .toString().getBytes("UTF-8");
            }
            // Opening the stream truncates the old file at once, so a failure during write leaves
            // it short or empty and the next restore fails.
            FileOutputStream out = new FileOutputStream(mFile);
            try {
                out.write(data);
            } finally {
                // Closed in finally, so the file is released even if write throws.
                out.close();
            }
        } catch (IOException | JSONException e) {
            throw new MobileWeblabException("Cannot save " + mFile, e);
        }
    }

    @Override
    public void setApplicationVersion(String applicationVersion) {
        // Reaches the file only at the next save, and a later restore replaces it with the saved
        // value.
        mApplicationVersion = applicationVersion;
    }

    @Override
    public void setSessionInfo(SessionInfo sessionInfo) {
        mSessionInfo = sessionInfo;
    }

    @Override
    public void updateKeepInCacheDateInMillis(String weblabName) {
        // Stamps the entry with the current time by putting a new object in its place. A name not
        // in the map is ignored.
        TreatmentAssignment a = mAssignments.get(weblabName);
        if (a != null) {
            // A plain copy, since restored assignments read their values from the saved form.
            TreatmentAssignment touched = new TreatmentAssignment(weblabName, a.getTreatment(), a.getVersion(),
                    a.getDateModified(), a.getSuggestedExpiration(), a.canTrigger(), System.currentTimeMillis());
            // The constructor does not take the lock, so it is copied across here.
            touched.setLocked(a.isLocked());
            // The new time is only in memory until the next save.
            mAssignments.put(weblabName, touched);
        }
    }
}
