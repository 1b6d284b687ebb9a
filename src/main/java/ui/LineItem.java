/*
 * Draws a straight line from (x, y) to (x + width, y + height) in the item's colour; stroke style
 * 2 gives a dotted line and any other value a solid one.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public class LineItem extends Item {

    private int strokeStyle;

    public LineItem(int x, int y, int width, int height, int color, int strokeStyle) {
        super(x, y, width, height);
        this.color = color;
        this.strokeStyle = strokeStyle;
    }

    public int draw(Graphics g) {
        g.setColor(color);
        if (strokeStyle == 2) {
            g.setStrokeStyle(Graphics.DOTTED);
        } else {
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.drawLine(x, y, x + width, y + height);

        return height;
    }

}
