/*
 * Draws a full-width bar item: it fills its bounds with the background colour, centres its text on
 * the given baseline, and when checked fills a square at the right end in the foreground colour.
 * Changing the checked state repaints only that square through the owner, while changing the text
 * repaints the whole item, and only when it is visible.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends Item {
    public boolean checked;

    private String text;
    private int boxX;
    private int boxY;
    private int boxSize;
    private int background;
    private int foreground;

    public int anchor;
    public int textX;
    public int textY;

    public CheckBoxItem(String text, int x, int y, int w, int h, int baseline, int foreground, int background) {
        super(x, y, w, h);
        this.text = text;
        this.anchor = Graphics.BASELINE|Graphics.HCENTER;
        this.foreground = foreground;
        this.background = background;

        checked = false;

        // The square is h - 2 wide, with its right edge at x + w. For example, x = 0, w = 240 and
        // h = 20 give boxX = 222 and size 18.
        boxX = x + w - h + 2;
        boxY = y + 1;
        boxSize = h - 2;

        // The text is centred horizontally because the anchor includes HCENTER; textY is the
        // caller's baseline and is not derived from y.
        textX = x + (w/2);
        textY = baseline;
    }

    public int draw(Graphics g) {
        g.setColor(background);
        g.fillRect(x, y, width, height);

        if (text != null) {
            g.setColor(foreground);
            g.drawString(text, textX, textY, anchor);
        }

        if (checked) {
            g.setColor(foreground);
            g.fillRect(boxX, boxY, boxSize, boxSize);
        }

        return height;
    }

    public void setChecked(boolean checked) {
        // Returning early on an unchanged state avoids a needless repaint request.
        if (this.checked == checked) return;

        this.checked = checked;
        invalidate(boxX, boxY, boxSize, boxSize);
    }

    public void setText(String text) {
        this.text = text;
        if (visible) {
            repaint();
        }
    }
}
