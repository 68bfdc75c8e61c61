/*
 * These tests check the toolkit's layout, painting, selection and rich-text rules on a fresh
 * emulator display. Many of them paint into mutable off-screen images and read pixels back through
 * pixel. Others compare bounds through rect or read the runs and tables that RichTextParser
 * produces. SkinManager's active skin supplies fonts and sizes, so expected heights are worked out
 * from its font specs rather than written as fixed numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the toolkit's screens rest on: layout, list selection, text splitting, rich-text
 * markup and the shipped skin.
 */
public class ToolkitTest {

    @Before
    public void setUp() {
        TestEmulator.start();
        // Points DisplayManager at the display of the fresh MIDlet that TestEmulator just created.
        DisplayManager.setDisplay(TestEmulator.display());
    }

    /** A component that records where its parent painted it. */
    static final class Probe extends BaseCanvas {
        /**
         * Stays -1 until the component is painted. The parent's translate at paint time shows
         * where it placed the child.
         */
        int paintedAtY = -1;
        final int height;

        Probe(int height) {
            this.height = height;
        }

        public void paint(Graphics g) {
            paintedAtY = g.getTranslateY();
        }

        public int getBoundsHeight(int w) {
            return height;
        }
    }

    @Test
    public void gridLayoutPlacesByStartSizeAndEnd() {
        Bounds parent = new Bounds();
        parent.setBounds(0, 0, 100, 50);
        GridLayout startEnd = new GridLayout();
        startEnd.setHorizontalStartEnd(10, 5);
        startEnd.setVerticalStartSize(4, 20);
        startEnd.layOut(parent);
        // Start 10 and end inset 5 give a width of 100 - 10 - 5 = 85. Top 4 and size 20 set the
        // vertical span.
        assertArrayEquals(new int[] { 10, 4, 85, 20 }, rect(startEnd));
        GridLayout atEnd = new GridLayout();
        atEnd.setHorizontalSizeAtEnd(0, 6);
        atEnd.layOut(parent);
        // A width of 6 against the right edge gives left = 100 - 6 = 94. With no vertical setting,
        // the full 50 pixels are used.
        assertArrayEquals(new int[] { 94, 0, 6, 50 }, rect(atEnd));
        GridLayout filled = new GridLayout();
        filled.setHorizontalStartSize(0, 40);
        filled.setVerticalStartSize(0, 10);
        // Resetting every start and end to 0 replaces the sizes set above, so the layout fills the
        // whole parent.
        filled.resetStartEnds(0, 0, 0, 0);
        filled.layOut(parent);
        assertArrayEquals(new int[] { 0, 0, 100, 50 }, rect(filled));
    }

    @Test
    public void stackedContainerStacksChildrenWithTwoPixelGaps() {
        StackedContainer stack = new StackedContainer();
        Probe a = new Probe(10);
        Probe b = new Probe(7);
        stack.addChild(a, false);
        stack.addChild(b, false);
        Bounds area = new Bounds();
        area.setBounds(0, 0, 100, 100);
        stack.setBounds(area);
        stack.invalidate(area);
        // Every child is followed by a 2-pixel gap, so the height is 10 + 2 + 7 + 2 = 21. The
        // second child starts at 10 + 2 = 12.
        assertEquals(10 + 2 + 7 + 2, stack.getBoundsHeight(100));
        stack.paint(Image.createImage(100, 100).getGraphics());
        assertEquals(0, a.paintedAtY);
        assertEquals(12, b.paintedAtY);
    }

    @Test
    public void scrollListSelectionWrapsAround() {
        ScrollList list = new ScrollList() {
            public void paint(Graphics g, SkinLoader skin, int index, boolean focused, int w, int h) {
            }

            public int getTotalItems() {
                return 5;
            }

            public void onKey(int key) {
                navigate(key, true);
            }
        };
        list.setItemCount(3);
        assertEquals(0, list.getSelectedIndex());
        list.keyPressed(0, Canvas.UP);
        // Moving up from index 0 wraps to 4, the last index out of getTotalItems' 5, even though
        // setItemCount was given 3.
        assertEquals(4, list.getSelectedIndex());
        list.keyPressed(0, Canvas.DOWN);
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void textLineSplitsAtASpaceElseByCharacters() {
        FontExt font = new FontExt(Font.getDefaultFont(), 0);
        TextLine line = new TextLine("hello world foo", font);
        TextLine head = line.splitAt(Font.getDefaultFont().stringWidth("hello wor"));
        // The split happens at the last space before the width, so the head is "hello" and the
        // remainder keeps its leading space.
        assertEquals("hello", head.getText());
        assertEquals(" world foo", line.getText());
        line.trimLeadingSpace();
        // With zero width and no space that fits, the split still takes one character, so repeated
        // splits always move forward.
        assertEquals("w", line.splitAt(0).getText());
        assertEquals("orld foo", line.getText());
    }

    @Test
    public void richTextMarkupGivesStyledRuns() {
        Vector runs = RichTextParser.getInstance().parse("a *b* _c_ {#FF0000red} \\*");
        String[] texts = new String[runs.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextLine) runs.elementAt(i)).getText();
        }
        // The escaped asterisk becomes plain text and joins the space before it into the single
        // run " *".
        assertArrayEquals(new String[] { "a", " ", "b", " ", "c", " ", "red", " *" }, texts);
        assertTrue(((TextLine) runs.elementAt(2)).getFont().getFont().isBold());
        assertTrue(((TextLine) runs.elementAt(4)).getFont().getFont().isItalic());
        assertEquals(0xFF0000, ((TextLine) runs.elementAt(6)).getFont().getColor());
        // Once the color braces close, the following text goes back to color 0.
        assertEquals(0, ((TextLine) runs.elementAt(7)).getFont().getColor());
    }

    @Test
    public void richTextTableTakesItsColumnCountFromTheFirstDoubleBar() {
        RichTextParser parser = RichTextParser.getInstance();
        // parse returns null for table markup, and the table is read through getResult. The first
        // double bar ends row one, so this input has 2 columns and 2 rows.
        assertNull(parser.parse("|a|b||c|d|"));
        TableLayout table = parser.getResult();
        assertEquals("|a|b|c|d|", table.toString());
        int rowHeight = SkinManager.getInstance().getActiveSkin().getFontSpec((short) 406).getLineHeight() + 6;
        // Each of the 2 rows is the font's line height plus 6, and 5 is added on top.
        assertEquals(2 * rowHeight + 5, table.getBoundsHeight(0));
    }

    @Test
    public void richTextTableKeepsStyledOptionsAndFillsAShortRow() {
        RichTextParser parser = RichTextParser.getInstance();
        parser.parse("|a|*b*||c|{#FF0000d}|");
        // Markup inside cells is kept as styling, so the text form shows only the plain cell text.
        assertEquals("|a|b|c|d|", parser.getResult().toString());
        parser.parse("|a|b|c||d|");
        // Three columns leave "d" alone in row two, so the row is filled out with two empty cells.
        assertEquals("|a|b|c|d|||", parser.getResult().toString());
    }

    @Test
    public void componentsPaintWhatTheyAreGiven() {
        Image red = Image.createImage(2, 1);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 1, 1);
        Image canvas = Image.createImage(10, 30);
        new BitmapImage(red).drawRegion(canvas.getGraphics(), 1, 0, 1, 1, 0, 0);
        // Mutable images start white. Only the source's left pixel is red, so copying the region
        // at x = 1 leaves white at (0, 0).
        assertEquals(0xFFFFFF, pixel(canvas, 0, 0));
        Bounds area = new Bounds();
        area.setBounds(0, 0, 10, 10);
        Backdrop stretched = new Backdrop(new BitmapImage(red), (short) 1, 0);
        stretched.setBounds(area);
        stretched.paint(canvas.getGraphics());
        assertEquals(0xFF0000, pixel(canvas, 2, 9));
        Backdrop black = new Backdrop(0);
        black.setBounds(area);
        black.paint(canvas.getGraphics());
        // Backdrop(0) fills its whole area with color 0, down to the corner pixel (9, 9).
        assertEquals(0, pixel(canvas, 9, 9));
        ItemLayout unsized = new ItemLayout();
        unsized.setItems(RichTextParser.getInstance().parse("text"));
        // This layout has no bounds set, and painting it must still not throw.
        unsized.paint(canvas.getGraphics());
    }

    @Test
    public void bottomAlignedLabelShowsEveryLineAboveItsBottom() {
        FontExt font = SkinManager.getInstance().getActiveSkin().getFontSpec((short) 400);
        int lineHeight = font.getLineHeight();
        Bounds area = new Bounds();
        area.setBounds(0, 0, 60, 3 * lineHeight);
        TextLabel label = new TextLabel();
        label.setBounds(area);
        label.setContent("WW\nWW", font, 2, Graphics.BOTTOM | Graphics.LEFT);
        Image canvas = Image.createImage(60, 3 * lineHeight);
        label.paint(canvas.getGraphics());
        boolean inked = false;
        // Two lines aligned to the bottom of a three-line area put the first line in the middle
        // band. Ink above 2 × lineHeight therefore shows that the first line was drawn and not cut
        // off.
        for (int y = 0; y < 2 * lineHeight; y++) {
            for (int x = 0; x < 60; x++) {
                inked |= pixel(canvas, x, y) != 0xFFFFFF;
            }
        }
        assertTrue(inked);
    }

    @Test
    public void choiceWithValuesOnlyShowsTheValues() {
        ChoiceItem choice = new ChoiceItem("q", null);
        choice.setValues(new int[] { 7, 8 });
        ChoiceGroup group = (ChoiceGroup) choice.getItems()[0];
        // The group's strings are the given values as text, so index 1 reads "8".
        assertEquals("8", group.getString(1));
    }

    @Test
    public void shippedSkinLoads() {
        SkinLoader skin = SkinManager.getInstance().getActiveSkin();
        assertSame(skin, SkinManager.getInstance().getMainSkin());
        assertNotNull(skin.getFontSpec((short) 400));
        assertTrue(skin.getFontSpec((short) 407).getFont().isBold());
        assertArrayEquals(new int[] { 4, 10, 14, 20, 24, 30 }, (int[]) skin.getValue((short) 500));
        // The scroll indicator's width matches the shipped image's width of 6.
        assertEquals(6, new ScrollIndicator(true, "main_scroll").getTotalWidth());
        BitmapImage bar = skin.loadImage("main_scroll");
        assertEquals(6, bar.getWidth());
        assertEquals(30, bar.getHeight());
        assertNotNull(skin.getImageById((short) 200));
        // Image id 610 is not in the shipped skin, so looking it up gives null.
        assertNull(skin.getImageById((short) 610));
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte so the value compares against plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }

    private static int[] rect(Bounds b) {
        // The order is left, top, width, height, to match the arrays in the layout asserts.
        return new int[] { b.getLeft(), b.getTop(), b.getWidth(), b.getHeight() };
    }
}
