/*
 * Turns a marked-up string into a Vector of TextLine runs, each with its own FontExt. The markers
 * toggle bold, italic or underline, set or reset the colour, and control spacing, line breaks and
 * escapes. When a '|' appears, the text becomes a list of options instead: parse returns null and
 * getResult returns a TableLayout. One shared instance keeps the working state in fields, and
 * parse is synchronized and resets that state on every call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class RichTextParser {
	private final FontExt defaultFont;
	private FontExt currentFont;
	private StringBuffer sb;
	private static RichTextParser instance;
	private TableLayout parsedResult = null;
	private Vector options = null;
	private short defaultOption = -1;
	
	private RichTextParser() {
		defaultFont = SkinManager.getInstance().getActiveSkin().getFontSpec((short) 400);
	}
	public static RichTextParser getInstance() {
		if(instance == null) {
			instance = new RichTextParser();
		}
		return instance;
	}
	
	/**
	 * Parses the input String
	 * @param input the string to parse
	 */
	public final synchronized  Vector parse(String input) {
		parsedResult = null;
		options = null;
		sb = new StringBuffer();
		currentFont = defaultFont;
		int style = defaultFont.getFont().getStyle();
		Vector lines = new Vector();
		char c;
		for(int i = 0; i < input.length(); i++) {
			switch(c = input.charAt(i)) {
				case '_': // italic
					// The style bits are toggled with XOR, so "*a*" turns bold on before 'a' and
					// off after it; each change closes the current run.
					style ^= Font.STYLE_ITALIC;
					changeStyle(style, lines);
					break;
				case '{': // change color
					// Needs at least seven more characters. For "{#RRGGBB", adding 7 plus the
					// loop's increment steps past the last hex digit, and invalid hex gives colour
					// 0. Otherwise only the '{' is dropped.
					if(input.length() - i > 7) {
						int color;
						String hex = input.substring(i+2, i+8);
						if(input.charAt(i+1) == '#') {
							i += 7;
							try {
								color = Integer.parseInt(hex, 16);
							}
							catch(NumberFormatException e) {
								color = 0;
							}
							flushBuffer(lines);
							Font prev = currentFont.getFont();
							currentFont = new FontExt(prev, color);
						}
					}
					break;
				case '|':// new option or start parse table
					if(options == null) {
						options = new Vector();
					}
					else {
						// The first '|' only starts the option list, and each later '|' closes the
						// text before it as an option. For "|a|b||c|" the options are a, b and c,
						// and the doubled bar sets the default option to 2.
						options.addElement(sb.toString());
						sb.delete(0, sb.length());
					}
					
					if(defaultOption == -1 && i < input.length() - 1 && input.charAt(i+1) == '|'){
						defaultOption = (short) options.size();
						i++;
					}
					
					break;
				case '+': // underlined
					style ^= Font.STYLE_UNDERLINED;
					changeStyle(style, lines);
					break;
				case '}': // change back
					flushBuffer(lines);
					Font prev = currentFont.getFont();
					// Puts back the default colour but keeps the current style.
					currentFont = new FontExt(prev, defaultFont.getColor());
					break;
				case '*': // bold
					style ^= Font.STYLE_BOLD;
					changeStyle(style, lines);
					break;
				case ' ':
					if(options != null) {
						sb.append(c);
					}
					else {
						// Outside options, a space starts a new run unless the buffer already ends
						// in a space, so "ab cd" gives the runs "ab" and " cd".
						boolean space = endsWithSpace();
						if(!space) {
							flushBuffer(lines);
						}
						sb.append(c);
					}
					break;
				case '\t':  // multiple spaces
					if(options != null) {
						sb.append("   ");
					}
					else {
						boolean space = endsWithSpace();
						if(!space) {
							flushBuffer(lines);
						}
						sb.append("   ");
					}
					break;
				case '\n': // force new line
					if(options != null) {
						sb.append(c);
					}
					else {
						flushBuffer(lines);
						TextLine tl = new TextLine("\n", currentFont);
						lines.addElement(tl);
					}
					break;
				case '\\': // literal character
					// The character after a backslash is kept literally; a backslash at the very
					// end is kept itself.
					if(i + 1 < input.length()) {
						i++;
					}
					sb.append(input.charAt(i));
					break;
				default:
					sb.append(c);
			}
		}
		
		if(options == null) {
			flushBuffer(lines);
		}
		else {
			parsedResult = new TableLayout(options, defaultOption);
			options = null;
			defaultOption = -1;
			// In option mode the line list is thrown away and null is returned.
			lines = null;
		}
		sb = null; currentFont = null;
		return lines;
	}
	public final TableLayout getResult() {
		return parsedResult;
	}
	
	/**
	 * Checks if the buffer ends with space
	 * @return boolean the flag
	 */
	private final boolean endsWithSpace() {
		boolean result = false;
		if(sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
			result = true;
		}
		return result;
	}
	/**
	 * Flushes the buffer & appends the text
	 * @param v the vector to add text to
	 */
	private final void flushBuffer(Vector v) {
		// Nothing is flushed in option mode, so style and colour markers do not split the option
		// text.
		if(sb != null && sb.length() > 0 && options == null) {
			TextLine tl = new TextLine(sb.toString(),  currentFont);
			v.addElement(tl);
			sb.delete(0, sb.length());
		}
	}
	
	/**
	 * Updates the font style
	 * @param style the new style
	 * @param v the vector to update
	 */
	private void changeStyle(int style, Vector v) {
		flushBuffer(v);
		Font prev = currentFont.getFont();
		// Keeps the face and size and applies the new style, and the colour carries over.
		Font f = Font.getFont(prev.getFace(), style, prev.getSize());
		currentFont = new FontExt(f, currentFont.getColor());
	}
}
