/**
 * A run of text in one font: a piece of a rich-text row.
 */
public final class TextLine {

	private String text;
	private final FontExt font;

	public TextLine(String text, FontExt font) {
		this.text = text;
		this.font = font;
	}

	public final String getText() {
		return text;
	}

	public final FontExt getFont() {
		return font;
	}

	public final int getTextWidth() {
		return font.getFont().stringWidth(text);
	}

	public final int getLineHeight() {
		return font.getLineHeight();
	}

	public final void append(String s) {
		text = text + s;
	}

	public final void trimLeadingSpace() {
		int i = 0;
		while (i < text.length() && text.charAt(i) == ' ') {
			i++;
		}
		text = text.substring(i);
	}

	/**
	 * Cuts off and returns the longest head that fits in px: up to a space where there is one,
	 * else by characters, at least one character. This line keeps the rest.
	 */
	public final TextLine splitAt(int px) {
		int fit = 1;
		while (fit < text.length() && font.getFont().substringWidth(text, 0, fit + 1) <= px) {
			fit++;
		}
		int cut = fit;
		if (fit < text.length()) {
			int space = text.lastIndexOf(' ', fit);
			if (space > 0) {
				cut = space;
			}
		}
		TextLine head = new TextLine(text.substring(0, cut), font);
		text = text.substring(cut);
		return head;
	}
}
