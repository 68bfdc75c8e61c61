/*
 * A BaseCanvas that keeps child canvases in a Vector and passes layout clearing, invalidation,
 * painting and key presses to each child in list order, so later children paint over earlier ones.
 * addChild and removeAllChildren change the list under BaseCanvas.getLock(), while the other
 * methods walk it without the lock.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ComponentContainer
  extends BaseCanvas {
  protected Vector children = new Vector();

  /**
   * Re-adding a child already present keeps its place, but it still gets the listener set and its
   * layout cleared.
   */
  public final void addChild(BaseCanvas child, boolean first) {
    if(child == null) {
      throw new IllegalArgumentException();
    } else {
      synchronized(BaseCanvas.getLock()) {
        child.setListener(this);
        if(!this.children.contains(child)) {
          if(first) {
            // Index 0 puts the child first in paint and key order, so it is drawn beneath the
            // others.
            this.children.insertElementAt(child, 0);
          } else {
            this.children.addElement(child);
          }
        }

        child.getBounds().clearLayout();
      }
    }
  }

  public final void removeAllChildren() {
    synchronized(BaseCanvas.getLock()) {
      Enumeration elements = this.children.elements();

      while(elements.hasMoreElements()) {
        ((BaseCanvas)elements.nextElement()).clearListener();
      }

      // A new Vector replaces the old one, so an enumeration already taken over the old list keeps
      // its elements.
      this.children = new Vector();
    }
  }

  
  public final void clearLayout() {
    super.clearLayout();
    Enumeration elements = this.children.elements();

    while(elements.hasMoreElements()) {
      ((BaseCanvas)elements.nextElement()).clearLayout();
    }

  }

  
  public void invalidate(Bounds bounds) {
    super.invalidate(bounds);
    Enumeration elements = this.children.elements();

    while(elements.hasMoreElements()) {
      BaseCanvas child;
      child = (BaseCanvas)elements.nextElement(); 
      // Children are invalidated with the container's own bounds, not the bounds passed in.
      child.invalidate(this.getBounds());
    }

  }

  
  public void paint(Graphics graphics) {
    int translateX = graphics.getTranslateX();
    int translateY = graphics.getTranslateY();
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    Enumeration elements = this.children.elements();

    while(elements.hasMoreElements()) {
      BaseCanvas child;
      Bounds bounds = (child = (BaseCanvas)elements.nextElement()).getBounds();
      graphics.translate(bounds.getLeft(), bounds.getTop()); //draw component, set offset to its bounds
      // The clip becomes the overlap of the current clip and the child's area; a child wholly
      // outside it gets zero clip height and is skipped.
      graphics.clipRect(0, 0, bounds.getWidth(), bounds.getHeight());
      if(graphics.getClipHeight() > 0) {
        child.paint(graphics);
      }

      // Translating by the difference restores the saved origin, e.g. a child at (10,20) under
      // origin (0,0) is undone by translate(-10,-20), so each child starts from the container's
      // translation and clip.
      graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

  }

  
  public void keyPressed(int keyCode, int gameAction) {
    Enumeration elements = this.children.elements();

    while(elements.hasMoreElements()) {
      ((BaseCanvas)elements.nextElement()).keyPressed(keyCode, gameAction);
    }

  }
}
