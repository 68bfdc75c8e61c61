/*
 * Draws one line of text as a ticker canvas, at a horizontal offset that refresh moves by the
 * configured scroll step on each scheduler tick, wrapping once the text leaves the screen.
 * register hands it to the scheduler with the configured interval. When highlighted, it draws a
 * background scaled once to the clip width and to the ticker height less the skin's top and bottom
 * margins; otherwise it can draw top and bottom lines in lineColor. reset restarts the scroll and
 * drops the scaled background.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText
    extends BaseCanvas
    implements Refreshable {

  private String text;
  private boolean highlighted = false;
  private int scrollOffset = 0;
  private int textWidth = 0;
  private BitmapImage background = null;
  private BitmapImage scaledBackground = null;
  /**
   * -1 means no lines are drawn.
   */
  private int lineColor = -1;

  public ScrollingText(final String text) {
    super();
    this.setText(text);
  }

  
  public final void setLineColor(final int lineColor) {
    this.lineColor = lineColor;
  }

  public final void setBackground(final BitmapImage background) {
    // The scaled copy is not cleared here, so a new background shows only after reset.
    this.background = background;
  }

  public final void setText(final String text) {
    this.text = text;
    // Null text keeps the previous width, which refresh still uses for wrapping.
    if (text != null) {
      this.textWidth = ConfigValues.getInstance().getStyledFont().getFont()
          .stringWidth(text);
    }
  }

  public final String getText() {
    return this.text;
  }

  public final void setHighlighted(final boolean highlighted) {
    this.highlighted = highlighted;
  }

  public final boolean isHighlighted() {
    return this.highlighted;
  }

  
  public final void register() {
    Scheduler.getInstance().schedule(this,
                                          ConfigValues.getInstance().getScrollInterval());
  }

  public final void paint(final Graphics g) {
    // Drawing runs in ticker-local coordinates, and the same offset is undone at the end of paint.
    g.translate(0, ConfigValues.getInstance().getTickerTop());
    if (this.highlighted) {
      final int topMargin = SkinManager.getInstance().getActiveSkin()
          .getInt((short) 705, 0);
      final int bottomMargin = SkinManager.getInstance().getActiveSkin()
          .getInt((short) 706, 0);
      final int imageHeight = ConfigValues.getInstance().getTickerHeight() - topMargin -
          bottomMargin;
      // Scaled once, at the first highlighted paint, to that paint's clip width; later clip
      // changes keep the first copy.
      if (this.scaledBackground == null) {
        this.scaledBackground = this.background;
        if (this.scaledBackground != null) {
          this.scaledBackground = this.scaledBackground.scale(g.getClipWidth(),
              imageHeight);
        }
      }
      if (this.scaledBackground != null) {
        g.drawImage(this.scaledBackground.getImage(), 0, topMargin, 0);
      }
    }
    else if (this.lineColor != -1) {
      g.setColor(this.lineColor);
      g.drawLine(0, 0, g.getClipWidth(), 0);
      g.drawLine(0, ConfigValues.getInstance().getTickerHeight() - 1,
                 g.getClipWidth(),
                 ConfigValues.getInstance().getTickerHeight() - 1);
    }
    if (this.text != null) {
      final FontExt styledFont = ConfigValues.getInstance()
          .getStyledFont();
      // Text is centred vertically; for example, ticker height 20 and line height 14 place it at y
      // 3.
      styledFont.drawText(g, this.text, this.scrollOffset,
                          (ConfigValues.getInstance().getTickerHeight() -
                           styledFont.getLineHeight()) / 2, 0);
    }
    g.translate(0, -ConfigValues.getInstance().getTickerTop());
  }

  /** Starts the text again from the left edge and drops the scaled background. */
  public final void reset() {
    this.scaledBackground = null;
    this.scrollOffset = 0;
    this.clearLayout();
  }

  /** Detaches the ticker from its host and takes the highlight off. */
  public final void stop() {
    this.clearListener();
    this.highlighted = false;
  }

  // Wraps the text around once it has scrolled off either edge.
  public final void refresh() {
    final int signedLimit = ConfigValues.getInstance()
        .getScrollStep();
    this.scrollOffset += signedLimit;
    // With step -2 and text width 100, once the offset passes -100 it jumps to the screen width,
    // so the text enters again from the right; a positive step wraps in the other direction to
    // -textWidth.
    if (signedLimit < 0 && this.scrollOffset < -this.textWidth) {
      this.scrollOffset = DisplayManager.getInstance().getScreenWidth();
    }
    else if (signedLimit > 0 &&
             this.scrollOffset > DisplayManager.getInstance().getScreenWidth()) {
      this.scrollOffset = -this.textWidth;
    }
    this.onRefresh();
  }
}
