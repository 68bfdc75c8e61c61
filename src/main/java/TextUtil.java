import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Represents text utilities.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Parses date.
     * 
     * @param source
     *            Source string to parse (must be present in format
     *            yyyy-mm-ddThh:mm:ss.xxx)
     * @return Date or <code>null</code> if non-compatible format.
     */
    public static Date parseDate(String source) {
        // Expects yyyy-mm-ddThh:mm:ss with an optional fraction, which is dropped. Fields are set
        // in the device's default time zone. Null results when a field is not a number or a
        // separator is missing.
        Date date = null;

        try {
            int pos = 0;
            int start = pos;
            pos = source.indexOf('-', start);
            int year = Integer.parseInt(source.substring(start, pos));

            start = pos + 1;
            pos = source.indexOf('-', start);
            int month = Integer.parseInt(source.substring(start, pos));

            start = pos + 1;
            pos = source.indexOf('T', start);
            int day = Integer.parseInt(source.substring(start, pos));

            start = pos + 1;
            pos = source.indexOf(':', start);
            int hour = Integer.parseInt(source.substring(start, pos));

            start = pos + 1;
            pos = source.indexOf(':', start);
            int minute = Integer.parseInt(source.substring(start, pos));

            start = pos + 1;
            pos = source.indexOf('.', start);
            if (pos == -1) {
                // Without a fractional part the seconds take at most two characters, so a trailing
                // zone suffix such as "Z" is ignored.
                pos = Math.min(source.length(), start + 2);
            }
            int second = Integer.parseInt(source.substring(start, pos));

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so "03" becomes index 2.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            date = calendar.getTime();
        } catch (NumberFormatException ex) {} catch (IndexOutOfBoundsException ex) {}
        return date;
    }

    /**
     * Returns current device time.
     * 
     * @return Device time as UNIX time.
     */
    public static long currentTime() {
        long result;
        // A Long stored under setting 201 overrides the system clock. Any other value falls back
        // to the system clock.
        Object obj = Settings.get((short) 201);
        if (obj != null) {
            try {
                result = ((Long) obj).longValue();
                return result;
            } catch (Exception e) {}
        }
        result = System.currentTimeMillis();
        return result;
    }

    /**
     * Returns value of specified application property.
     * 
     * @param key
     *            Property key.
     * @return Property value or <code>null</code> if specified property
     *         doesn't exist.
     */
    public static String getAppProperty(String key) {
		MIDlet midlet = Settings.getMidlet();
		// Null when no MIDlet is registered or the property is absent.
		String result = null;
		if (midlet != null) {
		    result = midlet.getAppProperty(key);
		}
		return result;

	}

    /**
     * Gets the <code>SHA-1</code> digest function.
     * 
     * @param message
     *            Source data which should be used for digest calculation.
     * @return SHA-1 digest.
     */
    public static byte[] sha1(byte[] message) {
        int CHUNKS = 80;
        int[] H = new int[5];
        H[0] = 0x67452301;
        H[1] = 0xefcdab89;
        H[2] = 0x98badcfe;
        H[3] = 0x10325476;
        H[4] = 0xc3d2e1f0;

        int[] w = new int[CHUNKS];

        // Number of 32-bit words after padding, always a multiple of 16, leaving room for the 0x80
        // marker and the 64-bit length. Example: 55 bytes give 16 words (one 64-byte block), while
        // 56 bytes give 32.
        int countChunks = (((message.length + 8) >> 6) + 1) << 4;
        int[] wt = new int[countChunks];
        int pos = 0;

        for (pos = 0; pos < message.length; pos++) {
            // Packs bytes big-endian: byte 5 lands in word 1 at shift 16.
            wt[pos >> 2] |= (message[pos] & 0xFF) << (24 - (pos % 4) * 8);
        }

        // Marks the end of the message with a single 1 bit directly after the last byte.
        wt[pos >> 2] |= 0x80 << (24 - (pos % 4) * 8);
        // The bit count fills only the last word, and the word before it stays 0. This is exact
        // for messages under 2^29 bytes.
        wt[wt.length - 1] = message.length << 3;

        for (int index = 0; index < wt.length; index += 16) {
            int a = H[0];
            int b = H[1];
            int c = H[2];
            int d = H[3];
            int e = H[4];
            int f = 0;
            int k = 0;

            for (int i = 0; i < 16; ++i) {
                w[i] = wt[index + i];
            }
            for (int j = 16; j < 80; ++j) {
                w[j] = rotateLeft(w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16], 1);
            }
            for (int i = 0; i < 80; ++i) {
                if (i < 20) {
                    f = (b & c) | (~b & d);
                    k = 0x5a827999;
                } else if (i < 40) {
                    f = b ^ c ^ d;
                    k = 0x6ed9eba1;
                } else if (i < 60) {
                    f = (b & c) | (b & d) | (c & d);
                    k = 0x8f1bbcdc;
                } else {
                    f = b ^ c ^ d;
                    k = 0xca62c1d6;
                }
                int temp = rotateLeft(a, 5) + f + e + k + w[i];
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = temp;
            }

            H[0] = H[0] + a;
            H[1] = H[1] + b;
            H[2] = H[2] + c;
            H[3] = H[3] + d;
            H[4] = H[4] + e;
        }

        byte[] digest = new byte[20];

        for (int index = 0; index < digest.length; index += 4) {
            // Each state word is written big-endian, giving a 20-byte digest.
            digest[index] = (byte) (H[index / 4] >>> 24);
            digest[index + 1] = (byte) (H[index / 4] >> 16);
            digest[index + 2] = (byte) (H[index / 4] >> 8);
            digest[index + 3] = (byte) H[index / 4];
        }

        return digest;
    }

    /**
     * Performs cyclic shift of source bits.
     * 
     * @param x
     *            Source value.
     * @param n
     *            Number of bits to shift.
     * @return Shifted bits.
     */
    private static int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }

    /**
     * Base64 encodes specified data.
     * 
     * @param data
     *            Data which should be represented as base 64 string.
     * @return Base 64 encoded data (without MIME restrictions on maximum line
     *         length).
     */
    public static byte[] base64Encode(byte[] data) {
        // data must not be null. Empty input gives an empty array.
        int length = data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                ((length + 2) / 3) * 4);
        // Length rounded down to whole 3-byte groups. Example: 5 bytes give end 3, the last 2
        // bytes are padded below, and the output is 8 characters.
        int end = (length - length % 3);

        try {
            // Base64 alphabet.
            final byte[] encoded = {
                    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
                    'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                    'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
                    'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                    'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', '+', '/',
            };

            for (int i = 0; i < end; i += 3) {
                int b1 = data[i] & 0xff;
                int b2 = data[i + 1] & 0xff;
                int b3 = data[i + 2] & 0xff;

                out.write(encoded[(b1 >>> 2) & 0x3f]);
                out.write(encoded[((b1 << 4) | (b2 >>> 4)) & 0x3f]);
                out.write(encoded[((b2 << 2) | (b3 >>> 6)) & 0x3f]);
                out.write(encoded[b3 & 0x3f]);
            }

            // process remaining bytes with padding
            switch (length % 3) {
                case 2: // 2 bytes at the end
                    int byte1 = data[end] & 0xff;
                    int byte2 = data[end + 1] & 0xff;

                    out.write(encoded[(byte1 >>> 2) & 0x3f]);
                    out.write(encoded[((byte1 << 4) | (byte2 >>> 4)) & 0x3f]);
                    out.write(encoded[((byte2 << 2)) & 0x3f]);
                    out.write('=');
                    break;
                case 1: // 1 byte at the end
                    byte1 = data[end] & 0xff;

                    out.write(encoded[(byte1 >>> 2) & 0x3f]);
                    out.write(encoded[((byte1 << 4)) & 0x3f]);
                    out.write('=');
                    out.write('=');
                    break;
            }
            out.close();

            return out.toByteArray();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Base 64 encode string according by MIME specification (handling maximum
     * line length of 76 chars)
     * 
     * @param string
     *            Raw data to encode. Data will be automatically encoded as
     *            <code>UTF-8</code>.
     * @return Base 64 encoded data, MIME formatted. Returns empty string if
     *         empty string was passed. Returns <code>null</code> if error
     *         occurred while charset conversion.
     * @throws IllegalArgumentException
     *             if string is <code>null</code>.
     */
    public static String base64EncodeMime(String string) {
        if (string == null) {
            throw new IllegalArgumentException();
        } else if (string.equals("")) {
            return "";
        }
        try {
            byte[] bytes = string.getBytes("UTF-8");
            byte[] base64Byte = base64Encode(bytes);
            String base64 = new String(base64Byte);
            int POS = 76;

            StringBuffer modBase64 = new StringBuffer(base64);
            // Steps by 78 to skip the two characters just inserted. A 200-character result gets
            // breaks after characters 76 and 152, giving lines of 76, 76 and 48 with no trailing
            // CRLF.
            for (int i = POS; i < modBase64.length(); i += (POS + 2)) {
                modBase64.insert(i, "\r\n");
            }
            return modBase64.toString();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Base64 decodes specified data.
     * 
     * @param data
     *            Base 64 encoded data.
     * @return Raw data decoded from source base 64 data.
     */
    public static byte[] base64Decode(String data) {
        if (data == null) {
            return null;
        } else {

            StringBuffer s = new StringBuffer(data);
            stripWhitespace(s);

            int length = s.length();
            ByteArrayOutputStream out = null;
            try {

                out = new ByteArrayOutputStream((length * 3) / 4);

                // Decode data.
                int num = 0;
                int j = 0;
                // Groups of four are decoded. A '=' in the third or fourth slot ends decoding with
                // one or two bytes from that group, and anything after it is ignored. Running out
                // of characters mid-group, an invalid character or empty input all return null.
                while (true) {
                    int value = base64Value(s.charAt(j));
                    num = (value << 18) + (base64Value(s.charAt(j + 1)) << 12)
                            + (base64Value(s.charAt(j + 2)) << 6)
                            + (base64Value(s.charAt(j + 3)));
                    out.write((num >> 16) & 0xff);
                    if (s.charAt(j + 2) == '=')
                        break;
                    out.write((num >> 8) & 0xff);
                    if (s.charAt(j + 3) == '=')
                        break;
                    out.write(num & 0xff);

                    // Update position.
                    j += 4;

                    // Swith to loop exit.
                    if (j >= length)
                        break;
                }

                return out.toByteArray();
            } catch (Exception e) {
                try {
                    out.close();
                } catch (Exception e1) {
                }
            } catch (Error e) {
                try {
                    out.close();
                } catch (Exception e1) {
                }
            }
        }

        return null;
    }

    /**
     * Removes whitespaces.
     * 
     * @param s
     *            Source data which may contain non-simbols.
     */
    private static void stripWhitespace(StringBuffer s) {
        // Walks backwards so deleting a character does not shift the ones still to visit. Control
        // characters, space and everything from '{' up are dropped rather than rejected.
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if ((c <= ' ') || (c >= '{')) {
                s.delete(i, i + 1);
            }
        }
    }

    // Utility function for base 64 decoding of a character.
    // It throws an exception if the given character isn't represented as
    // a valid base 64 symbol.
    private static int base64Value(char ch) throws Exception {
        int r;
        if ((ch >= 'A') && (ch <= 'Z')) { // 'A' .. 'Z' ---> 0..25
            r = ch - 'A';
        } else if ((ch >= 'a') && (ch <= 'z')) { // 'a' .. 'z' ---> 26..51
            r = ch - 'G'; // 71 == 97-26
        } else if ((ch >= '0') && (ch <= '9')) { // '0' .. '9' ---> 52..61
            r = ch + 4; // 52 == 48+4
        } else if (ch == '+') { // '+' ---> 62
            r = 62;
        } else if (ch == '/') { // '/' ---> 63
            r = 63;
        } else if (ch == '=') { // '=' ---> 0 (pad char)
            r = 0;
        } else {
            throw new Exception();
        }
        return r;
    }

    /**
     * Truncates string for fitting specified width using specified font.
     * 
     * @param string
     *            String to truncate. If string is <code>null</code>, then
     *            returns null.
     * @param font
     *            Font for which string should be fit.
     * @param width
     *            Maximum string's width.
     * @return Truncated to specified width string.
     */
    public static String truncate(String string, Font font, int width) {
        if (string == null) {
            return null;
        }
        try {
            // Phase #1: truncating big string's which can be processed with
            // more effeciently way (than iterating over each character and its
            // width summing).
            int maxStringLength = 20;
            if (font.stringWidth(string) > width) {
                StringBuffer buffer = new StringBuffer();
                String ellipsisString = Strings.get(214);
                int ellipsisWidth = font.stringWidth(ellipsisString);

                // Find position to which string needs to be truncated.
                int offset;
                // Starts from at most 20 characters and shortens until prefix plus ellipsis fits,
                // so long strings are not measured from their full length.
                for (offset = Math
                        .min(string.length(), maxStringLength); font
                        .substringWidth(string, 0, offset)
                        + ellipsisWidth > width; offset--) {
                    ;
                }

                // Phase #2: grow the prefix until it no longer fits, then
                // step back to the largest match.
                do {
                    offset++;
                } while (font.substringWidth(string, 0, offset)
                        + ellipsisWidth <= width);
                // Steps back to the longest prefix whose width plus the ellipsis stays within
                // width.
                offset--;
                string = buffer.append(string.substring(0, offset)).append(
                        ellipsisString).toString();
            }
        } catch (IndexOutOfBoundsException ex) {
            // Reached when the ellipsis alone is wider than width, since the offset then drops
            // below zero.
            return "";
        }

        return string;
    }

    /**
     * Checks if string is empty.
     * 
     * @param string
     *            String to check.
     * @return <code>true</code> if string is empty or is null;
     *         <code>false</code> - otherwise.
     */
    public final static boolean isEmpty(String string) {
        return ((string == null) || (string.length() == 0));
    }

    
    /**
     * Tells whether a page command id names the select command, the one kept under
     * "Select_Command".
     */
    public static boolean isSelectCommand(String id) {
        return "Select_Command".equals(id);
    }

    /**
     * Checks if a string consists only of digits and exactly two dots.
     * 
     * @param str
     *            String to check
     * @return <code>true</code> if string has the form aaa.bbb.ccc;
     *         <code>false</code> - otherwise.
     */
    public static boolean isVersionNumber(String str) {
        // Any digits with exactly two dots anywhere pass, so "1.2.3" and ".." both return true.
        // Null input throws.
        char c;
        boolean allDigitsOrDots = true;
        int count = 0;
        // boolean checks if all chars are numbers
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if ((c < '0') || (c > '9')) {
                if (c != '.') {
                    allDigitsOrDots = false;
                    break;
                } else {
                    count++;
                }
            }            
        }
        // boolean checks the number (aaa.bbb.ccc) have only 2 dots
        if (allDigitsOrDots)
            return (count == 2);
        else
            return allDigitsOrDots;

    }

    
    
    /**
     * Parses long from string.
     * 
     * @param str
     *            Source string to parse
     * @return Wrapping <code>long</code> object or <code>null</code> if
     *         provided string has not numerical value.
     */
    public final static Long parseLong(String str) {
        // Accepts digits with an optional leading '-'. A '+', spaces or a lone '-' give null.
        // Values past the long range wrap around without an error.
        if (isEmpty(str)) {
            return null;
        }

        char[] chars = str.toCharArray();
        int beginIndex = 0;
        int sign = 1;
        if (chars[0] == '-') {
            if (chars.length == 1) {
                return null;
            }
            sign = -1;
            beginIndex = 1;
        }
        long r = 0;
        int v = beginIndex;
        for (; v < chars.length; v++) {
            int digit = chars[v] - '0';
            if ((digit > 9) || (digit < 0)) {
                return null;
            }
            r *= 10;
            r = r + digit;
        }
        return new Long(sign * r);
    }
}
