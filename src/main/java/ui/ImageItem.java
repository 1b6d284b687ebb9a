package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item sized to its image, drawn with its top-left corner at (x, y).
 */
public class ImageItem extends Item {
    private Image image;

    public ImageItem(Image img, int x, int y) {
        super(x, y, img.getWidth(), img.getHeight());
        image = img;
    }

    public int draw(Graphics g) {
        g.drawImage(image, x, y, 0);
        return height;
    }

    /**
     * Bounds, and the cached edges used for clipping, follow the new image's size; the old area
     * and the new one are repainted.
     */
    public void setImage(Image img, int x, int y) {
        repaint();
        image = img;
        setBounds(x, y, image.getWidth(), image.getHeight());
        repaint();
    }
}
