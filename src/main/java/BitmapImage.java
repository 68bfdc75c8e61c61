/*
 * Wraps a non-null MIDP Image so callers can read its size, draw it whole or in part, and make
 * nearest-neighbour scaled copies. Scaling reads every source pixel into an int array and samples
 * it with 16.16 fixed-point steps. It then builds a new RGB image with alpha from the samples, and
 * returns null instead if memory runs out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapImage {

    private Image image;

    public BitmapImage(Image imageParam) {
        if (imageParam == null) {
            throw new IllegalArgumentException("DefaultImage(null)");
        }
        this.image = imageParam;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final Image getImage() {
        return image;
    }

    public final BitmapImage scale(int width, int height) {
        if (width < 1 || height < 1) {
            String msg = "BitmapImage.scale() with invalid dimensions";
            throw new IllegalArgumentException(msg);
        }
        try {
            final int imageWidth = getWidth();
            final int imageHeight = getHeight();
            int[] out = new int[width * height];
            int[] in = new int[imageWidth * imageHeight];
            image.getRGB(in, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            // Source pixels per output pixel in 16.16 fixed point; scaling 100 pixels down to 40
            // gives (100<<16)/40 = 163840, which is 2.5 pixels.
            int xSpan = (imageWidth << 16) / width;
            int ySpan = (imageHeight << 16) / height;
            // Starting half a step in samples each output pixel's centre; with the 2.5 step the x
            // positions 81920, 245760, 409600 and 573440 pick source columns 1, 3, 6 and 8.
            int ySum = ySpan / 2;
            for (int y = 0; y < height; y++) {
                int xSum = xSpan / 2;
                for (int x = 0; x < width; x++) {
                    out[x + y * width] = in[(xSum >> 16) + (ySum >> 16) * imageWidth];
                    xSum += xSpan;
                }
                ySum += ySpan;
            }
            // The true flag keeps the alpha channel read by getRGB, so transparent pixels stay
            // transparent in the copy.
            return new BitmapImage(Image.createRGBImage(out, width, height, true));
        } catch (java.lang.OutOfMemoryError err) {
            // not enough memory for the scaled copy; fall through to null
        }
        return null;
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public final void drawRegion(Graphics g, int x, int y, int width, int height, int toX, int toY) {
        // Transform 0 copies the region untransformed, and the new position is its top-left
        // corner.
        g.drawRegion(image, x, y, width, height, 0, toX, toY, Graphics.LEFT | Graphics.TOP);
    }
}
