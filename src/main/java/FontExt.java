/*
 * Pairs an LCDUI Font with a text color and an optional border color, draws strings with a
 * one-pixel outline, and splits text into rows that fit a width and row count. Serialization
 * writes the colors, the border flag and the font's face, style and size as ints, and readFrom
 * rebuilds the Font from those three values. The no-argument constructor leaves the font null, so
 * readFrom must run before any drawing, measuring or toString.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Styled text surface.
 * 
 */
public class FontExt implements Persistable {

    /**
     * Null after the no-argument constructor until readFrom; getLineHeight, drawText, wrapText,
     * writeTo and toString all dereference it.
     */
    private Font font;
    
    /**
     * Text color.
     */
    private int color = 0x000000; //BLACK_COLOR
    /**
     * Only drawn when hasBorder is true, but it is persisted either way.
     */
    private int borderColor = 0xFFFFFF; //WHITE_COLOR    
    private boolean hasBorder = false;     
    
    public FontExt(Font font, int color) {
        this.font = font;
        this.color = color;
    }
    
    public FontExt() {
        // for generic loading
    }
    
    public FontExt(Font font, int color, int borderColor, boolean hasBorder) {
        this.font = font;
        this.color = color;
        this.borderColor = borderColor;
        this.hasBorder = hasBorder;  
    }
    
    public final Font getFont() {
        return font;
    }
    
    /**
     * Adds padding by size: for example, a small font 12 px high gives 15, a medium font gives
     * height + 1, and any other size gives height unchanged.
     */
    public final int getLineHeight() {
        switch (font.getSize()) {
            case Font.SIZE_MEDIUM: return font.getHeight() + 1;
            case Font.SIZE_SMALL: return font.getHeight() + 3;
            default: return font.getHeight();             
        }
    }
    
    public final int getColor() { 
    	return color; 
    }
    
    public final void setColor(int color) { 
    	this.color = color; 
    }
    
    /**
     * Draws a string, surrounded by a one-pixel border 
     * of border color when border is enabled.
     */
    public final void drawText(Graphics g, String str, int x, int y, int anchor) 
    {
    	// The four outline copies go first, shifted one pixel up, down, right and left (no
    	// diagonals), so the main text is drawn over them.
    	g.setFont(font);
    	if (hasBorder) {
    		g.setColor(borderColor);
    		g.drawString(str, x, y - 1, anchor);
    		g.drawString(str, x, y + 1, anchor);
    		g.drawString(str, x + 1, y, anchor);
    		g.drawString(str, x - 1, y, anchor);
    	}
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Creates string list, representing wrapped multi-word string.
     * 
     * Note: carriage returns and tabulations are replaced by spaces.
     * Note: the last allowed row is fitted with TextUtil.fitText. 
     */
    public final Vector wrapText(String text, int memWidth, int memHeight) {
        // Non-positive width or height returns an empty vector; otherwise a null text throws
        // NullPointerException at the first replace.
        Vector result = new Vector();
        if ((memWidth > 0)
            && (memHeight > 0))
        { 
            String symbolicContent = text.replace('\r', ' ');
            symbolicContent = symbolicContent.replace('\t', ' ');

            // Each outer pass takes the next '\n'-separated segment; startIndex is where that
            // segment begins.
            int startIndex = 0;
            while (true) {
                int linebreakIndex;
                String line;
                if ((linebreakIndex = symbolicContent.indexOf('\n', startIndex)) 
                    != -1) 
                {
                    line = symbolicContent.substring(startIndex, linebreakIndex);
                    startIndex = linebreakIndex + 1;
                } else if (startIndex != 0) {
                    // rest of the text after the last line break
                    line = symbolicContent.substring(startIndex);
                } else {
                    // one-line message
                    line = symbolicContent;
                }

                line = line.trim();
                
                /* start of the current row */
                int wordEndIndex = 0; 
                
                /* scan position */
                int ellipsisIndex = 0;
                // wordEndIndex marks where the current row starts and ellipsisIndex is the scan
                // position; each pass either extends the row by one word or emits a row.
                while (true) 
                {                
                    int wordIndex;
                    // A space exactly at the scan position means repeated spaces, which are
                    // skipped one at a time without emitting anything.
                    if ((wordIndex = line.indexOf(' ', ellipsisIndex)) 
                        == ellipsisIndex) 
                    { // two or more spaces joined
                        ellipsisIndex++;
                        continue;
                    }
                    
                    int width;
                    // The width covers everything from the row start to the next space, that is,
                    // the row so far plus the next word.
                    if (wordIndex != -1) { // white space found
                        width = font.stringWidth(line
                            .substring(wordEndIndex, wordIndex));
                    } else if ((width = font.stringWidth(line.substring(wordEndIndex)))
                        < memWidth) 
                    { // rest of the line fits
                        // When no space remains and the rest fits, the scan jumps to the end; that
                        // piece is emitted by the else branch below because wordIndex is -1.
                        ellipsisIndex = line.length();
                    }

                    rows: {
                        // Example with every character 10 px wide and memWidth 50: "aa bb cc"
                        // extends to "aa", then "aa bb" measures 50, not under 50, so "aa" is
                        // emitted; the same happens for "bb", then "cc", giving three rows.
                        if (width < memWidth && wordIndex != -1) {
                            ellipsisIndex = wordIndex + 1;
                        } else {
                            // a single word wider than the row is split by characters
                            if (ellipsisIndex == wordEndIndex) {
                                // Extends the row one character at a time while the prefix still
                                // fits, so an oversized word is cut at the last fitting character.
                                for (; ellipsisIndex + 1 < line.length()
                                    && font.stringWidth(line.substring(wordEndIndex, ellipsisIndex + 1)) 
                                        < memWidth
                                ; ellipsisIndex++);
                            }
                            
                            // Once memHeight - 1 rows exist, everything left of this segment goes
                            // into one final truncated row, and break rows skips the
                            // end-of-segment check.
                            if (result.size() >= (memHeight - 1)) {
                                // this is the last row
                                result.addElement(TextUtil.truncate(
                                    line.substring(wordEndIndex), 
                                    font, memWidth));
                                break rows;
                            }
                            result.addElement(line.substring(wordEndIndex,
                                ellipsisIndex).trim());                    
                            // The next row starts where the emitted one ended; the leading space
                            // is removed by the trim when that row is emitted.
                            wordEndIndex = ellipsisIndex;
                        }
                        
                        // check, if all line chars are read 
                        if (ellipsisIndex != line.length()) {
                            continue;
                        }
                    }

                    // continue with the next line while rows are left
                    if ((linebreakIndex != -1) 
                        && (result.size() < memHeight)) 
                    {
                        break;
                    }
                    return result;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Fixed type id reported through the Persistable interface.
     */
    public final short getTypeId() {
    	return 0x4009;
    }
    
    /**
     * Packs font meta-data.  
     */
    public final void writeTo(OutputStream out) {
    	// Field order here must match readFrom exactly: color, borderColor, hasBorder, face,
    	// style, size.
    	try {
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(color);
            dos.writeInt(borderColor);
            dos.writeBoolean(hasBorder);
            
            /* font specific attributes */
            dos.writeInt(font.getFace());
            dos.writeInt(font.getStyle());
            dos.writeInt(font.getSize());
    	} catch (Throwable t) {
    		// Any failure, checked or not, leaves unchanged through sneakyThrow, even though the
    		// method declares no exceptions.
    		throw sneakyThrow(t);
    	}
    }     
    
    public final void readFrom(InputStream in) {
        try {
            DataInputStream dis = new DataInputStream(in);
            
            color = dis.readInt();
            borderColor = dis.readInt();
            hasBorder = dis.readBoolean();
            
            /* font specific attributes */
            int face = dis.readInt();
            int style = dis.readInt();
            int size = dis.readInt();
            
            // Only the three attributes are stored, so the Font object is requested again from
            // them.
            font = Font.getFont(face, style, size);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /*-----------------------------------------------------------------*/
    
    public String toString() {
    	// Colors are appended as decimal ints; the font flags need a non-null font.
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("FontExt");
    	
    	buffer.append("\n\tcolor: ");
    	buffer.append(color);
    	
    	buffer.append("\n\thasBorder: ");
    	buffer.append(hasBorder);
    	
    	buffer.append("\n\tborderColor: ");
    	buffer.append(borderColor);    	
    	
    	buffer.append("\n\tbold: ");
    	buffer.append(font.isBold());
    	    	
    	buffer.append("\n\titalic: ");
    	buffer.append(font.isItalic());
    	
    	buffer.append("\n\tplain: ");
    	buffer.append(font.isPlain());
    	
    	buffer.append("\n\tunderlined: ");
    	buffer.append(font.isUnderlined());    	
    	
    	return buffer.toString();
    }    
    
    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass through as if it were unchecked; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t) so the
        // compiler treats the call as ending the method.
        throw (T) thrown;
    }
}
