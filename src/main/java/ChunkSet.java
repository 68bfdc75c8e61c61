/*
 * Tracks the numbered chunks 1 to count of a named payload in a bit mask, where chunk n is bit
 * n-1, and serialises name, count and mask. The constructor sets a bit for every chunk, clearChunk
 * clears one, and countReceived counts the bits still set. Once at most one bit is set, assemble
 * joins the chunks, taking one from its argument and the rest from Storage under chunkKey.
 * discardChunks deletes the stored chunks whose bits are clear.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChunkSet {

    private String name = null;

    private byte count = -1;

    private int mask = -1;

    public ChunkSet() {
    }

    /**
     * Sets the low count bits: count 3 gives mask 7.
     */
    public ChunkSet(String name, int count) {
        this.name = name;
        this.count = (byte) count;
        this.mask = 0;
        for (int i = 0; i < count; i++) {
            this.mask |= 1 << i;
        }
    }

    public final void readFrom(InputStream aStream) throws IOException {
        DataInputStream in = new DataInputStream(aStream);
        name = in.readUTF();
        count = in.readByte();
        mask = in.readInt();
    }

    public final void writeTo(OutputStream aStream) throws IOException {
        DataOutputStream out = new DataOutputStream(aStream);
        out.writeUTF(name);
        out.writeByte(count);
        out.writeInt(mask);
    }

    /**
     * Counts the set bits among the first count: with 3 chunks and chunk 2 cleared, mask 5 gives
     * 2.
     */
    public final int countReceived() {
        int received = 0;
        for (int i = 0; i < count; i++) {
            received += (mask >>> i) & 1;
        }
        return received;
    }

    /**
     * Scans all 32 possible chunks regardless of count, giving a comma list such as "1,3".
     */
    private String listSetIndices() {
        StringBuffer indices = new StringBuffer();
        for (int i = 1; i <= 32; i++) {
            if (hasChunk(i)) {
                if (indices.length() > 0) {
                    indices.append(',');
                }
                indices.append(Integer.toString(i));
            }
        }
        return indices.toString();
    }

    public final void clearChunk(int number) {
        // Chunk numbers start at 1: clearChunk(2) turns mask 7 into 5.
        mask &= ~(1 << (number - 1));
    }

    public final boolean hasChunk(int num) {
        return (mask & (1 << (num - 1))) != 0;
    }

    /**
     * Produces the name, the count, then any set chunk numbers, as in "x,3,1,3".
     */
    public final String toString() {
        StringBuffer str = new StringBuffer(name);
        str.append(',').append(Integer.toString(count));
        String indices;
        if ((indices = listSetIndices()) != null && indices.length() > 0) {
            str.append(',').append(indices);
        }
        return str.toString();
    }

    /**
     * Storage key of a chunk, for example "x_2".
     */
    public final String chunkKey(int chunkNumber) {
        return new StringBuffer().append(name).append("_").append(chunkNumber).toString();
    }

    /**
     * Returns null while more than one bit is set or count is not positive. Sizes are summed first
     * so one array holds all parts in chunk order, and each part reference is dropped after it is
     * copied.
     */
    public final byte[] assemble(int number, byte[] data) {
        if (count > 0 && countReceived() <= 1) {
            int size = 0;
            byte[][] content = new byte[count][];
            for (int i = 0; i < count; i++) {
                if (i + 1 == number) {
                    content[i] = data;
                } else {
                    content[i] = Storage.getInstance().loadBytes(chunkKey(i + 1));
                }
                size += content[i].length;
            }
            byte[] complete = new byte[size];
            int pos = 0;
            for (int i = 0; i < count; i++) {
                System.arraycopy(content[i], 0, complete, pos, content[i].length);
                pos += content[i].length;
                content[i] = null;
            }
            return complete;
        }
        return null;
    }

    /**
     * Deletes only chunks whose bits are cleared, and ignores failures.
     */
    public final void discardChunks() {
        for (int num = 1; num <= count; num++) {
            if (!hasChunk(num)) {
                try {
                    Storage.getInstance().deleteStore(chunkKey(num));
                } catch (Exception ioe) {
                }
            }
        }
    }

    public final boolean equals(Object o) {
        boolean result = false;
        if (o == this) {
            return true;
        } else if (o == null || !(o instanceof ChunkSet)) {
            return false;
        } else {
            ChunkSet other = (ChunkSet) o;
            result = mask == other.mask && count == other.count;
            // The names compare null-safely when the other name is null.
            return (result && other.name == null) ? name == null : result && other.name.equals(name);
        }
    }

    public final String getName() {
        return name;
    }

    public final int getMask() {
        return mask;
    }
}
