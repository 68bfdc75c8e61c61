/*
 * A ComponentContainer that stacks its children top to bottom: each child's top offset is added to
 * a running y, and a 2-pixel gap follows every child. paint draws only children that reach the
 * clip area and stops once y passes the clip's bottom. getBoundsHeight sums the same offsets,
 * heights and gaps.
 */
import javax.microedition.lcdui.Graphics;

public final class StackedContainer extends ComponentContainer {
  public final void paint(Graphics graphics) {
    int translateX = graphics.getTranslateX();
    int translateY = graphics.getTranslateY();
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int clipBottom = clipY + clipHeight;
    int index = 0;
    int childHeight;
    int childTop;

    // children are stacked vertically with a gap of 2 pixels
    for(int y = 0; index < this.children.size() && y <= clipBottom; y = childTop + (childHeight + 2), ++index) {
      BaseCanvas child = (BaseCanvas)this.children.elementAt(index);
      Bounds bounds = child.getBounds();
      int width = bounds.getWidth();

      childHeight = child.getBoundsHeight(width);
      // A child is drawn when its bottom reaches clipY; with tops 0 and heights 10, the second
      // child starts at y 12.
      if((childTop = y + bounds.getTop()) + childHeight >= clipY) {
        graphics.translate(bounds.getLeft(), childTop);
        graphics.clipRect(0, 0, width, childHeight);
        child.paint(graphics);
        graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }

  }

  
  public final int getBoundsHeight(int width) {
    int height = 0;

    for(int i = 0; i < this.children.size(); ++i) {
      BaseCanvas child = (BaseCanvas)this.children.elementAt(i);
      // The gap is counted after the last child too, so three children of height 10 with top 0
      // total 36.
      height += child.getBounds().getTop() + child.getBoundsHeight(width) + 2;
    }

    return height;
  }
}
