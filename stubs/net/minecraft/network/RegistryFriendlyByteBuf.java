// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer with var-ints.
package net.minecraft.network;

import java.util.Arrays;

/**
 * Unlike Minecraft's class, which wraps a Netty ByteBuf and carries registry access, this stub has
 * neither.
 */
public class RegistryFriendlyByteBuf {
    private byte[] bytes;
    private int writerIndex;
    private int readerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[64], 0);
    }

    public RegistryFriendlyByteBuf(byte[] data, int length) {
        this.bytes = data;
        this.writerIndex = length;
    }

    public void writeByte(int value) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) value;
    }

    public void writeBytes(byte[] data) {
        for (byte value : data) writeByte(value);
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("Read past the end of the buffer");
        return bytes[readerIndex++];
    }

    public byte[] readBytes(int length) {
        if (length < 0 || readerIndex + length > writerIndex) throw new IndexOutOfBoundsException("Bad length " + length);
        byte[] data = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return data;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public byte[] toByteArray() { return Arrays.copyOf(bytes, writerIndex); }
}
