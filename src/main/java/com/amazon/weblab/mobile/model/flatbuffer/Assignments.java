/*
 * Reads and writes the top-level record, which holds an app version, a session id, a marketplace
 * id and a vector of Assignment tables. A reader gets the root with getRootAsAssignments, checks
 * treatmentAssignmentsLength, and fetches entries by index. A writer builds the strings and each
 * Assignment, packs the Assignment offsets into a vector, creates this table from those offsets,
 * and then finishes the buffer.
 */
package com.amazon.weblab.mobile.model.flatbuffer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Assignments extends Table {
  public static Assignments getRootAsAssignments(ByteBuffer _bb) { return getRootAsAssignments(_bb, new Assignments()); }
  public static Assignments getRootAsAssignments(ByteBuffer _bb, Assignments obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public final void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public final Assignments __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public final String appVersion() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public final ByteBuffer appVersionAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public final ByteBuffer appVersionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public final String sessionId() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public final ByteBuffer sessionIdAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public final ByteBuffer sessionIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public final String marketplaceId() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public final ByteBuffer marketplaceIdAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public final ByteBuffer marketplaceIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  public final Assignment treatmentAssignments(int j) { return treatmentAssignments(new Assignment(), j); }
  /**
   * The vector holds four-byte relative offsets, so entry j sits at the vector start plus j*4, and
   * __indirect follows that offset to the Assignment table. There is no bounds check, so j must be
   * below treatmentAssignmentsLength(). Passing an existing obj lets a loop reuse one Assignment
   * instead of allocating one per entry.
   */
  public final Assignment treatmentAssignments(Assignment obj, int j) { int o = __offset(10); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * Returns 0 when no vector was written.
   */
  public final int treatmentAssignmentsLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }

  public static int createAssignments(FlatBufferBuilder builder,
      int appVersionOffset,
      int sessionIdOffset,
      int marketplaceIdOffset,
      int treatmentAssignmentsOffset) {
    // Every offset passed in must point to data built before this call, since the builder cannot
    // nest object construction.
    builder.startObject(4);
    Assignments.addTreatmentAssignments(builder, treatmentAssignmentsOffset);
    Assignments.addMarketplaceId(builder, marketplaceIdOffset);
    Assignments.addSessionId(builder, sessionIdOffset);
    Assignments.addAppVersion(builder, appVersionOffset);
    return Assignments.endAssignments(builder);
  }

  public static void startAssignments(FlatBufferBuilder builder) { builder.startObject(4); }
  public static void addAppVersion(FlatBufferBuilder builder, int appVersionOffset) { builder.addOffset(0, appVersionOffset, 0); }
  public static void addSessionId(FlatBufferBuilder builder, int sessionIdOffset) { builder.addOffset(1, sessionIdOffset, 0); }
  public static void addMarketplaceId(FlatBufferBuilder builder, int marketplaceIdOffset) { builder.addOffset(2, marketplaceIdOffset, 0); }
  public static void addTreatmentAssignments(FlatBufferBuilder builder, int treatmentAssignmentsOffset) { builder.addOffset(3, treatmentAssignmentsOffset, 0); }
  /**
   * The builder writes back to front, so offsets are added from the last element to the first,
   * which leaves data[0] at index 0; for three offsets, data[2] is added first.
   */
  public static int createTreatmentAssignmentsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * After this call, the caller adds each offset in reverse order and then calls
   * builder.endVector() itself.
   */
  public static void startTreatmentAssignmentsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endAssignments(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  /**
   * Writes the root offset that getRootAsAssignments later reads at the buffer start.
   */
  public static void finishAssignmentsBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * Prepends a four-byte size, so a reader must step past it before calling getRootAsAssignments,
   * which reads the int at the buffer position as the root offset.
   */
  public static void finishSizePrefixedAssignmentsBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }
}
