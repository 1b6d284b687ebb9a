/*
 * Square item, w by w, that draws a numbered shape in its colour: 1 is a filled circle, 3 a circle
 * outline, 4 a square outline, and any other value a filled square.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class ShapeItem extends Item {
    private int shape;

    public ShapeItem(int x, int y, int w, int color, int shape) {
        super(x, y, w, w);
        this.color = color;
        this.shape = shape;
    }

    public int draw(Graphics g) {
        g.setColor(color);
        g.setStrokeStyle(Graphics.SOLID);
        switch (shape) {
            case 1:
                // закрашенный круг
                g.fillArc(x, y, width, height, 0, 360);
                break;
            case 3:
                // контур круга
                g.drawArc(x, y, width-1, height-1, 0, 360);
                break;
            case 4:
                // контур квадрата
                g.drawRect(x, y, width-1, height-1);
                break;
            default:
                g.fillRect(x, y, width, height);
                break;
        }
        return height;
    }

    public void setShape(int shape) {
        // An unchanged shape returns early so no repaint is requested.
        if (shape == this.shape) return;

        this.shape = shape;
        repaint();
    }
}
