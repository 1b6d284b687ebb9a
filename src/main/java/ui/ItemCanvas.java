/*
 * Canvas that paints a linked list of Items starting at head: each paint fills the background,
 * then draws every visible item whose bounds overlap the clip rectangle. New items are pushed at
 * the head, so the most recently added is drawn first and the earliest added ends up on top. Items
 * with a positive priority can be removed one at a time by value, or all at once by compact.
 * Repaints are issued only while the canvas is shown, which showNotify and hideNotify track, and
 * key presses and repeats go to one optional KeyHandler.
 */
package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemCanvas extends Canvas {
    public Item head;
    protected int background;
    protected Font font;
    protected boolean shown;
    public int width;
    public int height;

    protected KeyHandler keyListener;

    /**
     * Создание Canvas со списком отрисовываемых элементов
     * @param f шрифт
     * @param background цвет фона
     */
    public ItemCanvas(Font f, int background) {
        font = f;
        this.background = background;
        head  = null;
        shown = false;
        keyListener = null;

        // The size is read once at construction, so width and height do not follow later size
        // changes.
        width  = getWidth();
        height = getHeight();
    }

    public synchronized void addItem(Item ni) {
        // Pushing at the head makes adding constant time; the item's previous next link is
        // overwritten.
        ni.next = head;
        head = ni;
        ni.owner = this;
        if (ni.visible && shown) {
            repaint(ni.x, ni.y, ni.width, ni.height);
        }
    }

    /**
     * Removes every item with a positive priority, first from the front of the list and then from
     * the rest, and then repaints the whole canvas.
     */
    public synchronized void compact() {
        if (head == null) return;
        // сначала удаляем фоновые крайние эелменты
        while (head != null && head.priority > 0) head = head.next;

        // потом ищем все фоновые эелементы
        Item prev = null, item = head;
        // After the first loop head is null or has a priority not above 0, so prev is set before
        // any removal and is non-null when it is used.
        while (item  != null) {
            if (item.priority > 0) {
                prev.next = item.next;
                item = prev.next;
            } else {
                prev = item;
                item = item.next;
            }
        }

        repaint();
    }

    public void repaintArea(int x, int y, int w, int h) {
        if (!shown) return;
        repaint(x, y, w, h);
    }

    protected void hideNotify() {
        shown = false;
    }

    protected void keyPressed(int keycode) {
        if (keyListener != null) {
            keyListener.onKey(keycode, getGameAction(keycode));
        }
    }

    protected void keyRepeated(int keycode) {
        if (keyListener != null) {
            keyListener.onKey(keycode, getGameAction(keycode));
        }
    }

    public void paint(Graphics g) {
        // определяем, какая область будет перерисована
        int clipx = g.getClipX();
        int clipr = clipx + g.getClipWidth();
        int clipy = g.getClipY();
        int clipb = clipy + g.getClipHeight();

        g.setFont(font);
        g.setColor(background);
        // The whole canvas is filled, but Graphics limits the drawing to the clip, so only the
        // requested area actually changes.
        g.fillRect(0, 0, width, height);

        // отрисовываем видимые элементы
        Item item = head;
        while (item != null) {
            // The product is negative only when the item's left edge lies left of the clip's right
            // edge and its right edge lies right of the clip's left edge. For an item spanning
            // 10..30 and a clip spanning 20..50, (10-50)*(30-20) = -400, so the item is drawn.
            // Items that only touch the clip give 0 and are skipped.
            boolean visible = (item.x - clipr) * (item.right - clipx) < 0;
            boolean visibleV = (item.y - clipb) * (item.bottom - clipy) < 0;

            if (item.visible && visible && visibleV) {
                item.draw(g);
            }

            item = item.next;
        }
    }

    public synchronized void removeByPriority(int priority) {
        // Only the first item whose priority equals the argument is unlinked; priorities of zero
        // or below cannot be removed this way.
        if (head == null || priority <= 0) return;

        Item prev = null;
        Item item = head;
        if (head.priority == priority) {
            // голову списка удаляем
            item = head;
            head = head.next;
        } else {
            prev = head;
            item = head.next;
            while (item != null) {
                if (item.priority == priority) {
                    prev.next = item.next;
                    break;
                }
                prev = item;
                item = item.next;
            }
        }

        // item is null when nothing matched, so nothing is repainted; otherwise the removed item's
        // area is repainted so the background covers it.
        if (item != null && item.visible && shown) {
            repaint(item.x, item.y, item.width, item.height);
        }
    }

    public void setKeyListener(KeyHandler lst) {
        keyListener = lst;
    }

    protected void showNotify() {
        shown = true;
    }
}
