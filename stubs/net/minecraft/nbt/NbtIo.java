// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    /**
     * The stream is left open here; Minecraft's readCompressed closes its decompressing wrapper,
     * and with it the stream passed in.
     */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return m_128928_(data);
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            m_128947_(tag, out);
        }
    }

    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        m_128941_(tag, data);
        data.close();
    }

    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        // A leading end byte gives an empty compound here; Minecraft reads it as an end tag and
        // throws the root-tag IOException below.
        if (type == 0) {
            return new CompoundTag();
        }
        in.readUTF();
        Tag tag = readPayload(type, in, 0);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        out.writeUTF("");
        tag.m_6434_(out);
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (type) {
            case 0:
                return EndTag.f_128534_;
            case 1:
                return ByteTag.m_128266_(in.readByte());
            case 2:
                return ShortTag.m_129258_(in.readShort());
            case 3:
                return IntTag.m_128679_(in.readInt());
            case 4:
                return LongTag.m_128882_(in.readLong());
            case 5:
                return FloatTag.m_128566_(in.readFloat());
            case 6:
                return DoubleTag.m_128500_(in.readDouble());
            case 7: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case 8:
                return StringTag.m_129297_(in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                int size = in.readInt();
                if (elementType == 0 && size > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                List<Tag> items = new ArrayList<>(Math.max(0, size));
                for (int i = 0; i < size; i++) {
                    items.add(readPayload(elementType, in, depth + 1));
                }
                return new ListTag(items, elementType);
            }
            case 10: {
                Map<String, Tag> map = new LinkedHashMap<>();
                byte childType;
                while ((childType = in.readByte()) != 0) {
                    String name = in.readUTF();
                    map.put(name, readPayload(childType, in, depth + 1));
                }
                return new CompoundTag(map);
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new LongArrayTag(a);
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
