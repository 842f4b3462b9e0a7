/*
 * Reads and writes one assignment record in FlatBuffers binary form. Accessors read fields
 * straight from a shared ByteBuffer at the position set by __init, and the static builder methods
 * append the same eight fields to a FlatBufferBuilder. Reading copies no data, and an absent field
 * yields null, 0 or false.
 */
package com.amazon.weblab.mobile.model.flatbuffer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Assignment extends Table {
  public static Assignment getRootAsAssignment(ByteBuffer _bb) { return getRootAsAssignment(_bb, new Assignment()); }
  /**
   * Switches the caller's buffer to little-endian, then reads the int at its current position as
   * an offset from that position to the root table; for example, an int of 12 at position 0 puts
   * the table at 12.
   */
  public static Assignment getRootAsAssignment(ByteBuffer _bb, Assignment obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public final void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public final Assignment __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * __offset looks the field up in the table's vtable, where each slot is 4 plus twice the field
   * index: name (index 0) is 4, isLocked (index 7) is 18, and a result of 0 means the field was
   * not written.
   */
  public final String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns the string's bytes as a view over the same buffer, one byte per element, without
   * building a String.
   */
  public final ByteBuffer nameAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public final ByteBuffer nameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public final String treatment() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public final ByteBuffer treatmentAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public final ByteBuffer treatmentInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public final String version() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public final ByteBuffer versionAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public final ByteBuffer versionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  /**
   * The eight-byte value is read at the field's offset relative to the table start, bb_pos.
   */
  public final long cacheInsertionSecs() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0; }
  public final long expirationSecs() { int o = __offset(12); return o != 0 ? bb.getLong(o + bb_pos) : 0; }
  public final boolean canTrigger() { int o = __offset(14); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public final boolean sampleTrigger() { int o = __offset(16); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public final boolean isLocked() { int o = __offset(18); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }

  public static int createAssignment(FlatBufferBuilder builder,
      int nameOffset,
      int treatmentOffset,
      int versionOffset,
      long cacheInsertionSecs,
      long expirationSecs,
      boolean canTrigger,
      boolean sampleTrigger,
      boolean isLocked) {
    // Adds the eight-byte fields first, then the four-byte offsets, then the one-byte booleans, so
    // larger values need less alignment padding. The string offsets must already be built, because
    // the builder cannot create a string while a table is open.
    builder.startObject(8);
    Assignment.addExpirationSecs(builder, expirationSecs);
    Assignment.addCacheInsertionSecs(builder, cacheInsertionSecs);
    Assignment.addVersion(builder, versionOffset);
    Assignment.addTreatment(builder, treatmentOffset);
    Assignment.addName(builder, nameOffset);
    Assignment.addIsLocked(builder, isLocked);
    Assignment.addSampleTrigger(builder, sampleTrigger);
    Assignment.addCanTrigger(builder, canTrigger);
    return Assignment.endAssignment(builder);
  }

  public static void startAssignment(FlatBufferBuilder builder) { builder.startObject(8); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(0, nameOffset, 0); }
  public static void addTreatment(FlatBufferBuilder builder, int treatmentOffset) { builder.addOffset(1, treatmentOffset, 0); }
  public static void addVersion(FlatBufferBuilder builder, int versionOffset) { builder.addOffset(2, versionOffset, 0); }
  /**
   * The last argument is the default: a value equal to it is not written unless the builder forces
   * defaults, and the reader returns that same default.
   */
  public static void addCacheInsertionSecs(FlatBufferBuilder builder, long cacheInsertionSecs) { builder.addLong(3, cacheInsertionSecs, 0L); }
  public static void addExpirationSecs(FlatBufferBuilder builder, long expirationSecs) { builder.addLong(4, expirationSecs, 0L); }
  public static void addCanTrigger(FlatBufferBuilder builder, boolean canTrigger) { builder.addBoolean(5, canTrigger, false); }
  public static void addSampleTrigger(FlatBufferBuilder builder, boolean sampleTrigger) { builder.addBoolean(6, sampleTrigger, false); }
  public static void addIsLocked(FlatBufferBuilder builder, boolean isLocked) { builder.addBoolean(7, isLocked, false); }
  public static int endAssignment(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
