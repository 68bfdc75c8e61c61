/*
 * Reads values of up to 16 bits from an InputStream through a 1024-byte buffer, taking bits from
 * the low end of each byte first. readBits calls the recursive readBitsRaw, which refills the
 * buffer when it runs short and stitches parts together, then masks the result to the requested
 * width. alignToByte drops the rest of a partly read byte.
 */
import java.io.IOException;
import java.io.InputStream;

final class BitInputStream {

	private InputStream input;
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Filled only by the refill step of readBitsRaw; bytesInBuffer starts at 0, so the first read
	 * always refills.
	 */
	private byte buffer[];
	private int bytesInBuffer;
	/**
	 * Index of the next unread bit within buffer[bytePos], kept in 0..7.
	 */
	private int bitPos;
	private int bytePos;

	public BitInputStream(InputStream input) {
		buffer = new byte[BUFFER_SIZE];
		this.input = input;
	}

	public final void alignToByte() {
		if (bitPos != 0) {
			bitPos = 0;
			bytePos++;
		}
	}

	/**
	 * The mask keeps only the low numBits bits, because readBitsRaw can return extra higher bits
	 * of the last byte it touched. Example: numBits 5 gives mask 0x1F; numBits 0 gives 0.
	 */
	public final int readBits(int numBits) throws IOException {
		int bitsRead = readBitsRaw(numBits);
		int result;
		int mask = 0;
		if (numBits > 0) {
			mask = 1;
			for (int i = 1; i < numBits; i++) {
				mask = mask << 1 | 1;
			}

		}
		result = bitsRead & mask;
		return result;
	}

	private int readBitsRaw(int numBits) throws IOException {
		if (numBits > 16 || numBits < 0) {
			throw new IllegalArgumentException();
		}
		int result = 0;
		if (numBits > 0) {
			int numBitsInBuffer;
			// Bits still unread are (bytesInBuffer - bytePos) * 8 - bitPos. The part read before
			// the refill becomes the low bits of the result.
			if ((numBitsInBuffer = (bytesInBuffer - bytePos << 3) - bitPos) < numBits) {
				// Take what is left in the buffer, refill it, then read the rest
				int remainingBits = numBits - numBitsInBuffer;
				int mask = numBitsInBuffer <= 8 ? 255 : 65535;
				mask >>>= bitPos;
				int prefix = readBitsRaw(numBitsInBuffer) & mask;
				bytesInBuffer = input.read(buffer, 0, BUFFER_SIZE);
				bytePos = 0;
				bitPos = 0;
				// A refill that returns no bytes (end of stream gives -1) fails the whole read.
				if (!(bytesInBuffer > 0)) {
					throw new IOException("Invalid bit stream");
				}
				int suffix = readBitsRaw(remainingBits);
				result = prefix | suffix << numBitsInBuffer;
			} else if (8 - bitPos < numBits) {
				// Value spans several bytes: rest of the current byte, whole bytes, then the tail bits
				int firstPartLength = 8 - bitPos;
				int prefix = readBitsRaw(firstPartLength);
				int fullBytes;
				int secondBits;
				// Example: bitPos 5 and numBits 6 give 3 top bits of this byte, no whole bytes and
				// 3 low bits of the next byte, shifted left by 3.
				fullBytes = (numBits - firstPartLength) >> 3;
				secondBits = (numBits - firstPartLength & 7) >> 0;
				for (int i = 0; i < fullBytes; i++) {
					int part = readBitsRaw(8);
					int offset = i << 3;
					prefix |= part << offset + firstPartLength;
				}

				int suffix = readBitsRaw(secondBits);
				result = prefix | suffix << (fullBytes << 3) + firstPartLength;
			} else {
				int mask = 255 >>> bitPos;
				byte val = buffer[bytePos];
				result = val >>> bitPos & mask;
				bitPos += numBits;
				if (bitPos == 8) {
					bitPos = 0;
					bytePos++;
				}
			}
		}
		return result;
	}
}
