/*
 * Checks three library paths the app relies on. Gson reads a bid response and writes a request
 * slot. RxJava zips errors with attempt numbers through ExceptionRecorder. FlatBuffers builds
 * weblab assignments and reads them back. The tests run under Robolectric so Android types such as
 * Bundle work on the JVM, and they share no state.
 */
package com.amazon.kindle.kso.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.aps.request.RequestSlot;
import com.amazon.kso.blackbird.aps.response.GetBidResponseData;
import com.amazon.kso.blackbird.json.BlackbirdGsonProcessor;
import com.amazon.weblab.mobile.model.flatbuffer.Assignment;
import com.amazon.weblab.mobile.model.flatbuffer.Assignments;
import com.google.flatbuffers.FlatBufferBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

/** The library calls mended from shrunk names (Gson, RxJava, FlatBuffers) give what the app expects. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPathsTest {

    /** A bid response is read by its @JsonAdapter deserializers; a slot is written under @SerializedName. */
    @Test
    public void gsonReadsBidResponseAndWritesRequestSlot() {
        // Besides the known fields, the response carries an unknown string cur and an unknown
        // object obj. The assertions expect only cur in the extras, and only the two string kvp
        // entries in the slot Bundle, without the nested object.
        String json = "{\"ads\":[{\"kvp\":{\"amzn_b\":\"b1\",\"amzn_h\":\"h1\",\"nested\":{\"x\":1}}}],"
                + "\"instrPixelURL\":\"http://127.0.0.1/pixel\",\"errorCode\":\"200\",\"status\":\"ok\","
                + "\"cur\":\"USD\",\"obj\":{\"a\":1}}";
        GetBidResponseData data = BlackbirdGsonProcessor.getGson().fromJson(json, GetBidResponseData.class);
        // errorCode is given, yet errorType is expected to stay null.
        assertNull(data.getErrorType());
        assertEquals("http://127.0.0.1/pixel", data.getInstrPixelURL());
        assertEquals("ok", data.getStatus());
        assertEquals(Collections.singletonMap("cur", "USD"), data.getExtras());
        Bundle slot = data.getKeyValuePairs().get(0);
        assertEquals(2, slot.size());
        assertEquals("b1", slot.getString("amzn_b"));
        // The expected text fixes both the serialized names and their order: the two constructor
        // arguments appear as slot and ps, followed by the sz and slotId values the slot supplies
        // itself.
        assertEquals("{\"slot\":\"u1\",\"ps\":\"p1\",\"sz\":\"640x390\",\"slotId\":1}",
                BlackbirdGsonProcessor.getGson().toJson(new RequestSlot("u1", "p1")));
    }

    /** Zipped as RetryWithAttempts does, each error is recorded and replaced by its attempt number. */
    @Test
    public void exceptionRecorderPairsErrorsWithAttempts() {
        final List<String> recorded = new ArrayList<>();
        MetricsRecorder recorder = new MetricsRecorder() {
            @Override public void record(String str) {}
            @Override public void recordCount(String str, long j) {}
            @Override public void recordException(Throwable th, String str) {
                recorded.add(str + ":" + th.getMessage());
            }
        };
        // zip pairs the i-th error with the i-th number of range(1, 5) and ends with the shorter
        // stream, the two errors. Each pair goes through ExceptionRecorder, which records the
        // error under the pmet label and emits the number, giving [1, 2].
        Object attempts = Observable.zip(Observable.just(new IOException("a"), new IOException("b")),
                Observable.range(1, 5), new ExceptionRecorder(recorder, "pmet"))
                .toList().toBlocking().single();
        assertEquals(Arrays.asList(1, 2), attempts);
        assertEquals(Arrays.asList("pmet:a", "pmet:b"), recorded);
    }

    /** Assignments built with FlatBufferBuilder (size prefix or not) read back; absent fields give defaults. */
    @Test
    public void assignmentsReadBackFromBuilder() {
        // The same build is run twice, once finished plainly and once with a 4-byte size prefix.
        for (boolean sizePrefixed : new boolean[]{false, true}) {
            FlatBufferBuilder builder = new FlatBufferBuilder(64);
            int first = Assignment.createAssignment(builder, builder.createString("W1"),
                    builder.createString("T1"), builder.createString("3"), 100L, 200L, true, false, true);
            // Passing 0 as the version offset leaves that string unset, so version() reads back
            // null, as the assertion below expects.
            int second = Assignment.createAssignment(builder, builder.createString("W2"),
                    builder.createString("C"), 0, 0L, 0L, false, true, false);
            int vector = Assignments.createTreatmentAssignmentsVector(builder, new int[]{first, second});
            int root = Assignments.createAssignments(builder, builder.createString("1.0"),
                    builder.createString("s1"), builder.createString("M1"), vector);
            if (sizePrefixed) {
                Assignments.finishSizePrefixedAssignmentsBuffer(builder, root);
            } else {
                Assignments.finishAssignmentsBuffer(builder, root);
            }
            ByteBuffer buffer = builder.dataBuffer();
            // With a size prefix, dataBuffer starts at the 4-byte length; skipping it puts the
            // position at the root offset that getRootAsAssignments expects.
            if (sizePrefixed) {
                buffer.position(buffer.position() + 4);
            }
            Assignments assignments = Assignments.getRootAsAssignments(buffer);
            assertEquals("1.0 s1 M1 2", assignments.appVersion() + " " + assignments.sessionId() + " "
                    + assignments.marketplaceId() + " " + assignments.treatmentAssignmentsLength());
            Assignment a = assignments.treatmentAssignments(0);
            assertEquals("W1 T1 3 100 200", a.name() + " " + a.treatment() + " " + a.version() + " "
                    + a.cacheInsertionSecs() + " " + a.expirationSecs());
            assertTrue(a.canTrigger() && !a.sampleTrigger() && a.isLocked());
            Assignment b = assignments.treatmentAssignments(1);
            assertEquals("W2 C null 0 0", b.name() + " " + b.treatment() + " " + b.version() + " "
                    + b.cacheInsertionSecs() + " " + b.expirationSecs());
            // The second record was built with canTrigger false, sampleTrigger true and isLocked
            // false, so this is false only when all three flags read back as built.
            assertFalse(b.canTrigger() || !b.sampleTrigger() || b.isLocked());
        }
    }
}
