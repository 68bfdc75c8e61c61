/*
 * Shows content in a vertically scrolling stack of components under a titled main screen. The base
 * constructor wraps a stacked container in a scroll pane with a scroll indicator. It also picks
 * the default or the shared backdrop as overlay, depending on the flag. The other two constructors
 * add a separator and then either a caption with optional text, or a list of caption and value
 * pairs. The text helpers mirror the horizontal start and end of each label between the paid and
 * free versions. Every component is placed with a grid layout before it is added to the container.
 */
import java.util.Vector;

/**
 * Screen whose content sits in a scrollable container.
 */
public class ScrollableScreen extends MainCanvas {

    private ComponentContainer container = new StackedContainer();
    protected ScrollPane scrollPane;

    public ScrollableScreen(String title, boolean scrollBarOnRight) {
        ScrollIndicator scrollBar = new ScrollIndicator(true, "main_scroll");
        scrollPane = new ScrollPane(container, scrollBar, AppHelper.isPaidVersion());
        setMainScreen(scrollPane);
        if (scrollBarOnRight) {
            setOverlay(Backdrop.DEFAULT);
        } else {
            setOverlay(Backdrop.shared);
        }
        setTitle(title);
    }

    public ScrollableScreen(String selectedTitle, String title, String text) {
        this(selectedTitle, true);
        SkinLoader skin = SkinManager.getInstance().getActiveSkin();
        // The separator goes onto the scroll pane itself, while the caption and text go into the
        // inner container.
        addSeparator(scrollPane, Backdrop.DEFAULT, true);
        addCaption(container, title, skin);
        if (text != null) {
            addText(container, text, skin.getFontSpec((short) 406), Integer.MAX_VALUE, AppHelper.getTextAnchor() | 0x10);
        }
    }

    public ScrollableScreen(String selectedTitle, Vector titles, Vector texts) {
        this(selectedTitle, true);
        SkinLoader skin = SkinManager.getInstance().getActiveSkin();
        addSeparator(scrollPane, Backdrop.DEFAULT, true);
        // Pairs are read only up to the shorter of the two vectors, so extra titles or texts are
        // ignored.
        for (int i = 0; i < titles.size() && i < texts.size(); i++) {
            String caption = (String) titles.elementAt(i);
            String info = (String) texts.elementAt(i);
            // A pair is shown only if both the caption and the value are non-empty; otherwise the
            // whole pair is skipped.
            if (!TextUtil.isEmpty(caption) && !TextUtil.isEmpty(info)) {
                // caption line followed by its value
                String title = caption.trim();
                String text = info.trim();
                FontExt valueFont = skin.getFontSpec((short) 406);
                FontExt labelFont = skin.getFontSpec((short) 407);
                TextLabel label = new TextLabel();
                // The caption uses font 407 with display mode 3 and anchor 17, while the value
                // uses font 406 with unlimited mode and the app's text anchor.
                label.setContent(title, labelFont, 3, 17);
                GridLayout labelLayout = new GridLayout();
                labelLayout.setHorizontalStartEnd(2, 2);
                labelLayout.setVerticalStartEnd(5, 5);
                label.setLayout(labelLayout);
                container.addChild(label, false);
                TextLabel value = new TextLabel();
                value.setContent(text, valueFont, Integer.MAX_VALUE, AppHelper.getTextAnchor() | 0x10);
                GridLayout valueLayout = new GridLayout();
                valueLayout.setHorizontalStartEnd(2, 2);
                value.setLayout(valueLayout);
                container.addChild(value, false);
            }
        }
    }

    public final ComponentContainer getContainer() {
        return container;
    }

    static void addCaption(ComponentContainer container, String text, SkinLoader skin) {
        if (text != null) {
            addText(container, text, skin.getFontSpec((short) 407), 2, 17);
        }
    }

    private static void addText(ComponentContainer container, String info, FontExt font, int displayMode, int anchor) {
        // The paid version uses start -1 and end 1, and the free version swaps them to 1 and -1.
        if (AppHelper.isPaidVersion()) {
            addTextItem(container, info, font, displayMode, anchor, -1, 1);
            return;
        }
        addTextItem(container, info, font, displayMode, anchor, 1, -1);
    }

    static void addTextItem(ComponentContainer container, String info, FontExt font, int displayMode, int anchor, int xStart, int xEnd) {
        TextLabel component = new TextLabel();
        component.setContent(info, font, displayMode, anchor);
        component.resetOffset(10);
        GridLayout layout = new GridLayout();
        // The height is fixed up front from the label's bounds at width 128, after the offset of
        // 10 has been set.
        layout.setVerticalStartSize(0, component.getBoundsHeight(128));
        layout.setHorizontalStartEnd(xStart, xEnd);
        component.setLayout(layout);
        container.addChild(component, false);
    }

    private static void addSeparator(ComponentContainer container, Backdrop separator, boolean disabled) {
        GridLayout layout = new GridLayout();
        // The separator row's height comes from the display manager.
        layout.setVerticalStartSize(0, DisplayManager.getInstance().getSeparatorHeight());
        separator.setLayout(layout);
        container.addChild(separator, true);
    }
}
