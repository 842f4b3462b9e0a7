package com.amazon.weblab.mobile.model.flatbuffer;

import com.google.a.a_2;
import com.google.a.b_2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Root table of a FlatBuffers buffer holding session details and a vector of Assignment tables.
 */
public final class Assignments extends b_2 {
  public static Assignments getRootAsAssignments(ByteBuffer _bb) { return getRootAsAssignments(_bb, new Assignments()); }
  /**
   * This changes the caller's buffer to little-endian. The root offset is read at the current
   * position, so no size prefix is skipped.
   */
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
   * Each vector element is a 4-byte offset to an Assignment table, and j must lie in 0 to
   * treatmentAssignmentsLength() - 1. Passing obj reuses it instead of allocating a new one.
   */
  public final Assignment treatmentAssignments(Assignment obj, int j) { int o = __offset(10); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * This returns 0 when the vector is absent; in that case treatmentAssignments returns null.
   */
  public final int treatmentAssignmentsLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }

  public static int createAssignments(a_2 builder,
      int appVersionOffset,
      int sessionIdOffset,
      int marketplaceIdOffset,
      int treatmentAssignmentsOffset) {
    builder.b(4);
    Assignments.addTreatmentAssignments(builder, treatmentAssignmentsOffset);
    Assignments.addMarketplaceId(builder, marketplaceIdOffset);
    Assignments.addSessionId(builder, sessionIdOffset);
    Assignments.addAppVersion(builder, appVersionOffset);
    return Assignments.endAssignments(builder);
  }

  public static void startAssignments(a_2 builder) { builder.b(4); }
  public static void addAppVersion(a_2 builder, int appVersionOffset) { builder.a(0, appVersionOffset); }
  public static void addSessionId(a_2 builder, int sessionIdOffset) { builder.a(1, sessionIdOffset); }
  public static void addMarketplaceId(a_2 builder, int marketplaceIdOffset) { builder.a(2, marketplaceIdOffset); }
  public static void addTreatmentAssignments(a_2 builder, int treatmentAssignmentsOffset) { builder.a(3, treatmentAssignmentsOffset); }
  /**
   * Elements are added last to first so that they read back in array order.
   */
  public static int createTreatmentAssignmentsVector(a_2 builder, int[] data) { builder.a(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.a(data[i]); return builder.a(); }
  public static void startTreatmentAssignmentsVector(a_2 builder, int numElems) { builder.a(4, numElems, 4); }
  public static int endAssignments(a_2 builder) {
    int o = builder.b();
    return o;
  }
  /**
   * A size-prefixed buffer must be positioned past its prefix before getRootAsAssignments is used.
   */
  public static void finishAssignmentsBuffer(a_2 builder, int offset) { builder.b(offset, false); }
  public static void finishSizePrefixedAssignmentsBuffer(a_2 builder, int offset) { builder.b(offset, true); }
}
