public final class CodedText {
    private final byte code;
    private final String text;

    public CodedText(int code, String text) {
        // Stored as a byte, so codes outside -128..127 wrap; 300 is kept as 44.
        this.code = (byte) code;
        this.text = text;
    }

    public final byte getCode() {
        return code;
    }

    public final String getText() {
        return text;
    }

    /**
     * Returns text only when the stored code is targetCode, otherwise null.
     */
    public final String textIfCode(int targetCode) {
        if (targetCode != code) {
            return null;
        }
        return text;
    }
}
