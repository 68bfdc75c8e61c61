import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <code>fg</code> adds color and border extensions to a <code>Font</code> instance.
 * @see javax.microedition.lcdui.Font
 *
 */
public class fg implements Persistable {

    private Font font;
    /**
     * Default text color is black. The border defaults to white but is drawn only when hasBorder
     * is true.
     */
    private int color = 0x00000000;

    private int borderColor = 0x00FFFFFF;
    private boolean hasBorder = false;

    /**
     * Constructs an extended font.
     *
     * @param font font.
     * @param color text color.
     */
    public fg(Font font, int color) {
	this.font = font;
	this.color = color;
    }

    /**
     * Needed by ClassFactory. font stays null until read fills it.
     */
    public fg(){}
    
    /**
     * Constructs a border extended font.
     *
     * @param font font.
     * @param color text color.
     * @param borderColor text border color.
     * @param hasBorder whether the text has a border.
     */
    public fg(Font font, int color, int borderColor, boolean hasBorder) {
	this.font = font;
	this.color = color;

	this.borderColor = borderColor;
	this.hasBorder = hasBorder;
    }

    /**
     * Returns the font instance of this extended font.
     *
     * @return a font instance.
     */
    public final Font getFont() {
	return font;
    }

    /**
     * Returns line height for this font.
     *
     * @return line height.
     */
    public final int getLineHeight() {
	// Medium fonts add 1 pixel of line spacing and small fonts add 3. Large fonts add none. A
	// small font 12 pixels high gives 15.
	switch (font.getSize()) {
	case Font.SIZE_MEDIUM:
	    return font.getHeight() + 1;
	case Font.SIZE_SMALL:
	    return font.getHeight() + 3;
	default:
	    return font.getHeight();
	}
    }

    /**
     * Returns the color of extended font.
     *
     * @return color.
     */
    public final int getColor() {
	return color;
    }

    /**
     * Sets the color of the font.
     *
     * @param color color.
     */
    public final void setColor(int color) {
	this.color = color;
    }
    
    /**
     * Draws text according to the style information of this font instance.
     *
     * @param g drawing context.
     * @param text text to be rendered.
     * @param offsetX starting point x-coordinate.
     * @param offsetY starting point y-coordinate.
     */
    public final void drawText(Graphics g, String text, int offsetX, int offsetY, int anchor) {

	g.setFont(font);

	// Four copies offset one pixel up, down, right and left form the outline. The main text is
	// drawn last so it sits on top.
	if (hasBorder) {
	    g.setColor(borderColor);
	    g.drawString(text, offsetX, offsetY - 1, anchor);
	    g.drawString(text, offsetX, offsetY + 1, anchor);
	    g.drawString(text, offsetX + 1, offsetY, anchor);
	    g.drawString(text, offsetX - 1, offsetY, anchor);
	}

	g.setColor(color);
	g.drawString(text, offsetX, offsetY, anchor);
    }

    /**
     * Wraps text into a message according to this font.
     *
     * @param text message to be wrapped.
     * @param width maximum width available.
     * @param height maximum height available.
     */
    public final Vector wrapText(String text, int width, int height) {
	Vector lines = new Vector();

	// height counts lines, not pixels. A non-positive width or height returns an empty vector.
	if ((width <= 0) || (height <= 0)) return lines;

	// After this only '\n' splits lines. In "\r\n" the '\r' becomes a space that trim removes.
	text = text.replace('\r', ' ');
	text = text.replace('\t', ' ');

	int startpos = 0;

	// line-feed-loop
	while (true) {

	    int nextLineFeed;

	    String line;
	    if ((nextLineFeed = text.indexOf('\n', startpos)) != -1) {
		line = text.substring(startpos, nextLineFeed);
		startpos = nextLineFeed + 1;
	    } else {
		if (startpos != 0)
		    line = text.substring(startpos);
		else
		    line = text;
	    }

	    line = line.trim();

	    // word-wrap-loop
	    int startword = 0;
	    int wordpos = 0;
	    while (true) {

		int pos;
		// skip more than one spaces
		while ((pos = line.indexOf(' ', wordpos)) == wordpos) {
		    wordpos++;
		}

		int substringLength;

		if (pos != -1) {
		    substringLength = font.stringWidth(line.substring(startword, pos));
		} else {
		    substringLength = font.stringWidth(line.substring(startword));
		    if (substringLength < width)
			wordpos = line.length();
		}

		// Widths are compared with strict <, so text exactly width pixels wide does not fit.
		if ((substringLength < width) && (pos != -1)) {
		    wordpos = pos + 1;
		} else {

		    // A single word wider than width is cut at the longest prefix narrower than width,
		    // always keeping at least one character.
		    if (wordpos == startword) {
			while (wordpos + 1 < line.length()) {
			    if (font.stringWidth(line.substring(startword, wordpos + 1)) < width) {
				wordpos++;
			    } else {
				break;
			    }
			}
		    }

		    // The last allowed line takes all remaining text through Theme.breakLine. With height
		    // 3, two lines are wrapped and the third holds the rest.
		    if (lines.size() < height - 1) {
			String newline = line.substring(startword, wordpos).trim();
			lines.addElement(newline);

			startword = wordpos;
		    } else {
			lines.addElement(Theme.breakLine(line.substring(startword), font, width));
			break;
		    }

		    if (wordpos == line.length())
			break;
		}
	    }

	    // Moves on to the next '\n' segment only while fewer than height lines exist.
	    if ((nextLineFeed != -1) && (lines.size() < height))
		continue;
	    break;
	}
	return lines;
    }
    
    public final short getTypeId() {
	return 16393;
    }
    
    public final void write(OutputStream stream) {
	try{
	    DataOutputStream out = new DataOutputStream(stream);
	    // read must consume the fields in this exact order: color, borderColor, hasBorder, face,
	    // style, size.
	    out.writeInt(color);
	    out.writeInt(borderColor);
	    out.writeBoolean(hasBorder);
	    out.writeInt(font.getFace());
	    out.writeInt(font.getStyle());
	    out.writeInt(font.getSize());
	}catch (IOException ioe) {
	    // The IOException leaves unchanged even though write declares no checked exceptions.
	    throw fg.<RuntimeException>sneakyThrow(ioe);
	}
    }
    
    public final void read(InputStream stream){
	try{
	    DataInputStream in = new DataInputStream(stream);
	    color = in.readInt();
	    borderColor = in.readInt();
	    hasBorder = in.readBoolean();
	    // Java evaluates arguments left to right, so the three readInt calls return face, style
	    // and size in the order written.
	    font = Font.getFont(in.readInt(),in.readInt(),in.readInt());
	}catch (IOException ioe) {
	    throw fg.<RuntimeException>sneakyThrow(ioe);
	}
    }

    public String toString(){
	StringBuffer strBuf = new StringBuffer();
	strBuf.append("FontExt");
	strBuf.append("\n\tcolor: " + color);
	strBuf.append("\n\thasBorder: " + hasBorder);
	strBuf.append("\n\tborderColor: " + borderColor);

	// font must be set, so a default-constructed instance must be read before toString.
	strBuf.append("\n\tbold: " + font.isBold());
	strBuf.append("\n\titalic: " + font.isItalic());
	strBuf.append("\n\tplain: " + font.isPlain());
	strBuf.append("\n\tunderlined: " + font.isUnderlined());
	
	return strBuf.toString();
    }

    // Rethrows the I/O error unchanged to the caller.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast is erased at runtime, so the checked exception passes through while the caller sees
	// T as RuntimeException. The return type lets callers write throw, which is never reached.
	throw (T) thrown;
    }
}
