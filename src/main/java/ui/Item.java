/*
 * Base for drawable elements that an ItemCanvas keeps in a singly linked list through next. Each
 * item stores its bounds plus cached right and bottom edges, which the canvas uses for its clip
 * test, so bounds should change only through the constructor or setBounds to keep the edges in
 * step. State changes call the owner's repaintArea, which does nothing before the item is added to
 * a canvas or while that canvas is hidden.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public abstract class Item implements KeyHandler {
    public Object tag = null;
    public int x;
    public int y;
    public int width;
    public int height;
    public int color;
    public boolean visible;
    public Item next = null;
    protected ItemCanvas owner = null;
    public int right;
    public int bottom;

    /** Для сортировки и удаления из Canvas */
    public int priority = 0;

    public Item(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width  = w;
        height = h;
        right  = x + width;
        bottom = y + height;
        color   = -1;
        visible = true;
    }

    public void onKey(int keyCode, int gameAction) {

    }

    public abstract int draw(Graphics g);

    public void invalidate(int x, int y, int w, int h) {
        if (owner != null) {
            owner.repaintArea(x, y, w, h);
        }
    }

    public void repaint() {
        if (owner != null) {
            owner.repaintArea(x, y, width, height);
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width  = w;
        height = h;
        right  = x + width;
        bottom = y + height;
    }

    public void setColor(int c) {
        // An unchanged colour returns early so no repaint is requested.
        if (color == c) return;
        color = c;
        if (owner != null) {
            owner.repaintArea(x, y, width, height);
        }
    }

    public void setVisible(boolean v) {
        if (v == visible) return;
        // The area is repainted both when showing and when hiding: the canvas paints its
        // background first, so a hidden item's area is cleared.
        visible = v;
        if (owner != null) {
            owner.repaintArea(x, y, width, height);
        }
    }
}
