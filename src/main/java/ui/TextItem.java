/*
 * Single-string label whose text is an optional prefix followed by a value, drawn at an anchor
 * point in the item's colour. The given y is the line the anchor refers to, and the item's bounds
 * span from y - h up to y, which is what the canvas clip test sees. The shorter constructors leave
 * zero bounds and no text position, so setLayout must place the label before it can draw in a
 * useful spot. truncateToWidth is a standalone helper that fits strings to a pixel width.
 */
package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Item {
    private String prefix;

    private String text = null;

    protected int anchor;
    protected int textX;
    protected int textY;

    public TextItem(String prefix, String text, int x, int y, int w, int h, int color, int anchor) {
        super(x, y-h, w, h);
        this.prefix = prefix;
        if (prefix != null) {
            this.text = this.prefix + (text == null ? "" : text);
        } else {
            this.text = text;
        }
        this.anchor = anchor;
        this.color = color;

        // Only HCENTER moves the anchor x to the middle of the width; any other anchor uses the
        // left edge x.
        if ((anchor & Graphics.HCENTER) != 0) {
            textX = x + (w/2);
        } else {
            textX = x;
        }
        textY = y;
    }

    public TextItem(String prefix, String text) {
        super(0, 0, 0, 0);
        this.prefix = prefix;
        if (prefix != null) {
            this.text = this.prefix + (text == null ? "" : text);
        } else {
            this.text = text;
        }
    }

    public TextItem(String prefix) {
        super(0, 0, 0, 0);
        // A null prefix becomes empty, so a later setText(null) sets the text to an empty string
        // rather than null.
        if (prefix == null) {
            this.prefix = "";
        } else {
            this.prefix = prefix;
        }
    }

    public int draw(Graphics g) {
        if (text != null) {
            g.setColor(color);
            g.drawString(text, textX, textY, anchor);
        }

        return height;
    }

    public void setLayout(int x, int y, int w, int h, int anchor, int color) {
        super.setBounds(x, y-h, w, h);
        this.color = color;
        this.anchor = anchor;

        if ((anchor & Graphics.HCENTER) != 0) {
            // width has just been set to w by setBounds, so this matches the constructor's
            // centring.
            textX = x + (width/2);
        } else {
            textX = x;
        }
        textY = y;
    }

    public void setNumber(int number) {
        setText(String.valueOf(number));
    }

    public void setText(String text) {
        // A null value leaves only the prefix; that prefix can itself be null when a longer
        // constructor got none, and then nothing is drawn.
        if (text == null) {
            this.text = prefix;
        } else if (prefix == null) {
            this.text = text;
        } else {
            this.text = this.prefix + text;
        }

        if (visible) {
            repaint();
        }
    }

    /**
     * Returns the longest leading part that fits maxWidth by removing one character at a time from
     * the end. For example, a 10-character string that is too wide is measured at 9, then 8
     * characters, and so on, until one fits.
     */
    public static String truncateToWidth(String text, Font f, int maxWidth) {
        if (text == null) return null;
        if (f.stringWidth(text) <= maxWidth) return text;

        int start = 0;
        int length = text.length();
        int chars = length-1;

        while (true) {
            int realWidth = f.substringWidth(text, start, chars);
            if (realWidth <= maxWidth) {
                break;
            }
            chars--;
        }

        String result = null;
        if (start + chars >= length) {
            result = text.substring(start);
        } else {
            result = text.substring(start, start + chars);
        }

        return result;
    }
}
