import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a gzip file decompressor with a
 * similar API as <code>java.util.zip.GZIPInputStream</code>.<br>
 * 表示一个类似<code>java.util.zip.GZIPInputStream</code>的API使用的gzip文件解压器
 */
public final class InflaterStream extends InputStream
{
    /**
     * DEFLATE reads code length code lengths in this fixed permuted order. Entries left unread
     * stay 0.
     */
    private static final int[] codeLengthOrder = { 16, 17, 18, 0, 8, 7, 9,
            6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
    private static final int[] lengthExtraBits = { 0, 0, 0, 0, 0, 0, 0, 0, 1,
            1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Length symbols 257 to 285 map to index 0 to 28. For example, symbol 266 is index 9, with
     * base 13 and 1 extra bit, giving a length of 13 or 14.
     */
    private static final int[] lengthBase = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13,
            15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131,
            163, 195, 227, 258 };
    private static final int[] distanceExtraBits = { 0, 0, 0, 0, 1, 1, 2, 2, 3,
            3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13,
            13 };
    /**
     * The largest distance is 24577 plus 13 extra bits (8191), which is 32768. That fits the
     * 0x8000 byte window.
     */
    private static final int[] distanceBase = { 1, 2, 3, 4, 5, 7, 9, 13, 17,
            25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537,
            2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };

    private InputStream source;
    private BitInputStream bitReader;
    /**
     * The window holds both pending output and the history that back-references copy from.
     */
    private RingBuffer window = new RingBuffer(0x8000);
    private boolean lastBlock = false;
    private int storedLeft = 0;

    private int[] literalTree = null;
    private byte[] literalLengths = null;
    private int[] distanceTree = null;

    /**
     * True between a compressed block header and its end-of-block symbol. While it is set, the
     * next call decodes symbols instead of a header.
     */
    private boolean blockInProgress = false;

    /**
     * Constructor.<br>
     * 构造函数
     * 
     * Creates a stream that decompresses the gzip data read from the
     * given input stream.<br>
     * 创建一个从给定输入流读取gzip数据并解压的数据流。
     * 
     * @param source input source<br>
     *              输入源
     */
    public InflaterStream(InputStream source)
    {
        super();
        this.source = source;
    }

    /**
     * Decodes a canonical Huffman tree from a
     * list of code lengths.<br>
     * 从一个代码长度列表中解析一个哈夫曼树。
     * 
     * @param lengths the code length list<br>
     *              代码长度列表
     *              
     * @param maxSymbol the maximum code value<br>
     *              最大代码值
     */
    private static int[] buildTable(byte[] lengths, int maxSymbol)
    {
        // Counts how many codes have each bit length from 0 to 16.
        int[] t = new int[17];

        for (int i = 0; i < lengths.length; i++) {
            t[lengths[i]]++;
        }

        int b = 0;

        int[] n = new int[17];
        // Zero-length symbols get no code, so their count must not shift the first codes.
        t[0] = 0;

        for (int i = 1; i <= 16; i++) {
            // Parses as (b + t[i-1]) << 1 and gives the first canonical code of each length. For
            // example, lengths {2,1,3,3} give n[1]=0, n[2]=2 and n[3]=6, so the codes are 10, 0,
            // 110 and 111.
            b = b + t[i - 1] << 1;
            n[i] = b;
        }

        // index of the next free tree node
        int nextNode = 1;
        // Each node packs the child for bit 0 in its high 16 bits and the child for bit 1 in its
        // low 16 bits. Node 0 is the root, and nextNode hands out new indices from 1.
        int[] table = new int[(maxSymbol << 1) + 16];

        for (int i = 0; i <= maxSymbol; i++) {
            if ((b = lengths[i]) == 0) {
                continue;
            }
            int code = n[b]++;
            int k = 0;
            int j = b - 1;
            // Walks the code from its most significant bit, creating inner nodes on the way down.
            while (j >= 0) {
                int c = (code >>> j) & 1;
                if (c == 0) {
                    int d = table[k] >>> 16;
                    if (d == 0) {
                        table[k] |= nextNode << 16;
                        k = nextNode++;
                    } else {
                        k = d;
                    }
                } else {
                    int d = table[k] & 0xffff;
                    if (d == 0) {
                        table[k] |= nextNode;
                        k = nextNode++;
                    } else {
                        k = d;
                    }
                }
                j--;
            }
            // The sign bit marks a leaf, and the low bits hold the symbol.
            table[k] = 0x80000000 | i;
        }
        return table;
    }

    /**
     * Reads a symbol from a Huffman tree.<br>
     * 从哈夫曼树中读取一个符号。
     * 
     * @param p the Huffman tree<br>
     *              哈夫曼树
     * 
     * @return the symbol<br>
     *              符号
     * 
     * @throws IOException if an I/O error occurs <br>
     *              当输入输出错误时抛出此异常
     */
    private int decodeSymbol(int[] p) throws IOException
    {
        int n = p[0];

        // Inner nodes are non-negative, so the walk stops at the first leaf, which has its sign
        // bit set.
        while (n >= 0) {
            if (bitReader.readBits(1) == 0) {
                n = p[n >> 16];
            } else {
                n = p[n & 0xffff];
            }
        }

        return n & 0xffff;
    }

    /**
     * Reads a list of code lengths from the bit stream.<br>
     * 从中读取代码长度列表。
     * 
     * @param currentTree the current tree used for decoding<br>
     *              用来解码的的当前树
     * 
     * @param nLengths the number of lengths to read<br>
     *              要读取的代码长度数目
     * 
     * @return the code lengths<br>
     *              代码长度列表
     * 
     * @throws IOException if an I/O error occurs<br>
     *              输入输出错误时抛出此异常
     */
    private byte[] readLengths(int[] currentTree, int nLengths)
            throws IOException
    {
        byte[] lengths = new byte[nLengths];
        int lastLength = 0;
        int i = 0;

        while (i < nLengths) {
            int code = decodeSymbol(currentTree);
            int length;

            // Symbol 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18
            // writes 11 to 138 zeros.
            if (code >= 16) {
                int n;

                if (code == 16) {
                    n = 3 + bitReader.readBits(2);
                    length = lastLength;
                } else if (code == 17) {
                    n = 3 + bitReader.readBits(3);
                    length = 0;
                } else {
                    n = 11 + bitReader.readBits(7);
                    length = 0;
                }

                // A run that would pass the requested count is rejected instead of overrunning the
                // array.
                if (n > nLengths - i) {
                    throw new IOException("invalid code lengths");
                }

                while (n-- > 0) {
                    lengths[i++] = (byte) length;
                }
            } else {
                lengths[i++] = (byte) code;
                length = code;
            }

            lastLength = length;
        }

        return lengths;
    }

    /**
     * Decodes a block of data.<br>
     * 解码数据的一个块。
     * 
     * @return <code>false</code> if the end of the stream has been reached<br>
     *              数据流的末尾已经达到时返回<code>false</code>
     * 
     * @throws IOException <br>
     *              on I/O error
     */
    private boolean decodeBlock() throws IOException
    {
        if (storedLeft > 0) {
            storedLeft--;
            window.write((byte) bitReader.readBits(8));
            return true;
        }
        while (!blockInProgress) {
            int state;

            // After the final block has ended, no further header is read and the stream reports
            // its end.
            if (lastBlock) {
                state = 2;
            } else {
                int nlb = 257;
                int ndl = 1;
                int blockType;
                boolean finalBlock;

                finalBlock = bitReader.readBits(1) == 1;
                blockType = bitReader.readBits(2);

                if (finalBlock) {
                    lastBlock = true;
                }

                // Stored block

                if (blockType == 0) {
                    // A stored block's length fields start on a byte boundary, so leftover bits
                    // are dropped first.
                    bitReader.alignToByte();

                    int storedBlockLength;
                    int storedBlockLengthComplement;

                    storedBlockLength = bitReader.readBits(16);
                    storedBlockLengthComplement = bitReader.readBits(16);

                    storedLeft = storedBlockLength;

                    // State 0 returns at once; the stored bytes are then copied one per call, so
                    // a block longer than the window loses none.
                    state = 0;
                } else {
                    // If the block type is not stored then it is either
                    // static or dynamically compressed

                    if (blockType == 1) {
                        int j;

                        nlb = 288;
                        ndl = 32;
                        literalLengths = new byte[nlb];

                        // Fixed Huffman code lengths: 8 bits for 0 to 143, 9 for 144 to 255, 7 for
                        // 256 to 279 and 8 for 280 to 287.
                        for (j = 0; j <= 143; j++) {
                            literalLengths[j] = 8;
                        }

                        for (j = 144; j <= 255; j++) {
                            literalLengths[j] = 9;
                        }

                        for (j = 256; j <= 279; j++) {
                            literalLengths[j] = 7;
                        }

                        for (j = 280; j <= 287; j++) {
                            literalLengths[j] = 8;
                        }

                        literalTree = buildTable(literalLengths, 287);

                        // All the distances are 5 bits long

                        byte[] d = new byte[32];
                        for (j = 0; j < d.length; j++) {
                            d[j] = 5;
                        }
                        distanceTree = buildTable(d, 31);
                    } else {
                        // The counts are 257 to 288 literal/length codes, 1 to 32 distance codes
                        // and 4 to 19 code length codes.
                        nlb = 257 + bitReader.readBits(5);
                        ndl = 1 + bitReader.readBits(5);

                        // the number of length codes to read
                        int nlc = 4 + bitReader.readBits(4);
                        byte[] codeLengths = new byte[19];

                        // Read the length bits for the code length symbols

                        for (int i = 0; i < nlc; i++) {
                            codeLengths[codeLengthOrder[i]] = (byte) bitReader
                                    .readBits(3);
                        }

                        // The code length tree is needed first, because both later length lists
                        // are coded with it.
                        int[] codeTree = buildTable(codeLengths, 18);

                        // Both length lists are one sequence, so a run may pass from one into
                        // the other.
                        byte[] lengths = readLengths(codeTree, nlb + ndl);
                        literalLengths = new byte[nlb];
                        System.arraycopy(lengths, 0, literalLengths, 0, nlb);
                        literalTree = buildTable(literalLengths, nlb - 1);

                        // Huffman trees for distance codes

                        byte[] d = new byte[ndl];
                        System.arraycopy(lengths, nlb, d, 0, ndl);
                        distanceTree = buildTable(d, ndl - 1);
                    }

                    blockInProgress = true;
                    state = 1;
                }
            }

            if (state == 0) {
                return true;
            }

            if (state == 2) {
                return false;
            }
        }

        int code = decodeSymbol(literalTree);

        // Symbols above 256 are length/distance pairs, symbols below 256 are literal bytes, and
        // 256 ends the block.
        if (code > 256) {
            code -= 257;

            if (code >= lengthBase.length) {
                throw new IOException("invalid length code");
            }

            int length = lengthBase[code];

            if (lengthExtraBits[code] > 0) {
                length += bitReader.readBits(lengthExtraBits[code]);
            }

            code = decodeSymbol(distanceTree);

            if (code >= distanceBase.length) {
                throw new IOException("invalid distance code");
            }

            int distance = distanceBase[code];

            if (distanceExtraBits[code] > 0) {
                distance += bitReader.readBits(distanceExtraBits[code]);
            }

            window.copyLast(distance, length);
        } else if (code < 256) {
            window.write(code);
        } else {
            // The end of block writes nothing and still returns true, so read() loops and reads
            // the next header.
            blockInProgress = false;
        }

        return true;
    }

    /**
     * Reads an uncompressed octet.<br>
     * 从数据流中读取一个无压缩的八位字节。
     * 
     * @return the octet read, or <code>-1</code>
     *              if the end of the input stream has been reached <br>
     *              读取的字节，如果数据流末尾时则返回<code>-1</code>
     * 
     * @throws IOException if an I/O error occurs <br>
     *              输入输出错误时抛出此异常
     */
    public final int read() throws IOException
    {
        // The gzip header is parsed lazily on the first read. The stream must begin with magic
        // 0x1F8B and method 8 (deflate).
        if (bitReader == null) {
            DataInputStream din = new DataInputStream(source);
            short headerMagic = din.readShort();
            byte compressionMethod = din.readByte();
            final short fGZIP = 0x1F8B;

            if (headerMagic != fGZIP || compressionMethod != 8) {
                throw new IOException("invalid member header");
            }

            byte flags = din.readByte();

            // ignore modification time (32 bits)
            din.readInt();

            // ignore extra flags
            din.readByte();

            // ignore operating system
            din.readByte();

            final int fEXTRA = 0x04;
            final int fNAME = 0x08;
            final int fCOMMENT = 0x10;
            final int fHCRC = 0x02;

            // The optional header parts come in a fixed order: extra field, zero-terminated name,
            // zero-terminated comment, then header CRC. Each one is present only if its flag bit
            // is set.
            if ((flags & fEXTRA) != 0) {
                int xlen = din.readUnsignedByte() | (din.readUnsignedByte() << 8);
                din.skip(xlen);
            }

            if ((flags & fNAME) != 0) {
                while (din.read() != 0)
                    ;
            }

            if ((flags & fCOMMENT) != 0) {
                while (din.read() != 0)
                    ;
            }
            if ((flags & fHCRC) != 0) {

                din.readShort();
            }

            // DataInputStream does not buffer, so the bit reader starts right after the header on
            // the same source.
            bitReader = new BitInputStream(source);
        }

        while (!window.hasData()) {
            if (!decodeBlock()) {
                return -1;
            }
        }

        // Masking gives 0 to 255, so a data byte can never be taken for the -1 end marker.
        return window.read() & 0xff;
    }

    /**
     * Closes the stream.<br>
     * 关闭这一数据流。
     * 
     * @throws IOException if an I/O error occurs <br>
     *              输入输出错误时抛出此异常
     */
    public final void close() throws IOException
    {
        source.close();
    }
}
