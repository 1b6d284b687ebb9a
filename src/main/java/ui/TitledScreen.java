/*
 * Item canvas with a full-width title bar at the top, drawn by a CheckBoxItem, and labels stacked
 * below it. Each layoutLabel call places a TextItem left aligned on the font baseline, one font
 * height plus one pixel below the previous label, and adds it to the canvas. For example, with
 * font height 16 the first label's anchor line is at 18 plus the baseline, and the next one is 17
 * pixels lower.
 */
package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TitledScreen extends ItemCanvas {

    private CheckBoxItem titleLabel;
    private int nextY;
    private int labelHeight;
    private int baseline;
    private int step;
    private int anchor;
    private int color;

    public TitledScreen(String title, Font font, int titleColor, int backColor, int titleBackColor) {
        super(font, backColor);
        this.color = titleColor;
        this.labelHeight = font.getHeight();
        this.baseline = font.getBaselinePosition();
        this.anchor = Graphics.BASELINE|Graphics.LEFT;
        this.nextY = 0;
        this.step = labelHeight + 1;

        titleLabel = new CheckBoxItem(title, 0, 0, width, labelHeight, baseline, titleColor, titleBackColor);
        addItem(titleLabel);

        nextY = step + 1;
    }

    public void layoutLabel(TextItem label) {
        label.setLayout(0, nextY + baseline, width, labelHeight, anchor, color);
        nextY += step;
        super.addItem(label);
    }

    public void setTitle(String title) {
        if (titleLabel != null) {
            titleLabel.setText(title);
        }
    }
}
