/*
 * A little-endian cursor over a fixed byte array. The native side fills getBuffer(), then callers
 * read the fields in order, and each read advances the position. Reading past capacity throws
 * BufferUnderflowException, and a reader that skips or misorders a field shifts every later field.
 */
package telvezo.usb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A cursor over a byte buffer that the native side fills or reads: little-endian, handles of 8
 * bytes, list indexes of 1 unsigned byte, booleans of 1 byte.
 */
final class StreamIo {
    private ByteBuffer buffer;

    StreamIo(int capacity) {
        buffer = ByteBuffer.wrap(new byte[capacity]).order(ByteOrder.LITTLE_ENDIAN);
    }

    byte[] getBuffer() { return buffer.array(); }

    int getPosition() { return buffer.position(); }

    byte readByte() { return buffer.get(); }

    short readShort() { return buffer.getShort(); }

    int readInt() { return buffer.getInt(); }

    long readLong() { return buffer.getLong(); }

    long readHandle() { return buffer.getLong(); }

    /**
     * Masked so that bytes 0x80 to 0xff read as 128 to 255 rather than as negative numbers.
     */
    int readIndex() { return buffer.get() & 0xff; }

    void readBytes(byte[] dst) { buffer.get(dst); }

    boolean readBoolean() { return buffer.get() != 0; }

    void writeBoolean(boolean b) { buffer.put((byte)(b ? 1 : 0)); }

    void writeInt(int n) { buffer.putInt(n); }
}
