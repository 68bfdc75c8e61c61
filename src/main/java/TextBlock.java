/*
 * Cuts one display row from the front of a queue of text fragments. Fragments that fit are removed
 * from the queue, and neighbouring fragments in the same font are merged. Whatever stops the row,
 * a newline fragment or lack of room, ends the call, and a fragment that does not fit stays at the
 * head of the queue for the next call. The block also records the largest line height it has seen.
 */
import java.util.Vector;

public final class TextBlock {

    private int maxWidth = 0;
    private TextLine[] lines = null;

    public final TextLine[] getLines() {
        return lines;
    }

    public final int getWidth() {
        return maxWidth;
    }

    public static TextBlock split(final Vector textLines, final int width) {
        TextLine line;
        if (textLines == null || textLines.size() == 0) {
            // Null or empty input yields null, while input that contributes nothing still yields a
            // block with null lines.
            return null;
        }
        TextBlock block = new TextBlock();
        Vector v = new Vector();
        int widthSoFar = 0;
        while (textLines.size() > 0) {
            line = (TextLine) textLines.firstElement();
            // Null or empty fragments are dropped and scanning continues.
            if (line == null || line.getText() == null || line.getText().length() == 0) {
                textLines.removeElementAt(0);
                continue;
            }
            if (line.getText().charAt(0) == '\n') {
                textLines.removeElementAt(0);
                block.updateMaxWidth(line.getLineHeight());
                break;
            } else if (widthSoFar + 20 > width) {
                line.trimLeadingSpace();
                break;
            } else {
                int remainingWidth = line.getTextWidth();
                // With width 100 and 70 already used, a 25-wide fragment fits (95), but a 40-wide
                // one does not.
                if (widthSoFar + remainingWidth <= width) {
                    textLines.removeElementAt(0);
                    block.appendLine(line, v);
                    widthSoFar += remainingWidth;
                    continue;
                } else if (remainingWidth > width) {
                    // Split at width
                    TextLine fragment = line.splitAt(width - widthSoFar);
                    block.appendLine(fragment, v);
                    fragment.getTextWidth();
                } else {
                    // A fragment that would fit on an empty row is left whole for the next row.
                    line.trimLeadingSpace();
                }
                break;
            }
        }
        if (v.size() > 0) {
            block.lines = new TextLine[v.size()];
            v.copyInto(block.lines);
        }
        return block;
    }

    private final void updateMaxWidth(int lineWidth) {
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }
    }

    private final void appendLine(final TextLine line, final Vector v) {
        updateMaxWidth(line.getLineHeight());
        if (v.size() == 0) {
            v.addElement(line);
            return;
        }
        TextLine previous = (TextLine) v.lastElement();
        // Merging assumes equal fonts render the joined text the same as the separate parts.
        if (previous.getFont().equals(line.getFont())) {
            previous.append(line.getText());
        } else {
            v.addElement(line);
        }
    }
}
