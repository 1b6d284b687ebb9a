package ui;

import javax.microedition.lcdui.Graphics;

/**
 * Класс строки списка
 */
public class TextLine {
	private int color;			// цвет строки
	protected String text;	// текст строки
	public boolean visible;			// признак отображаемости строки
	public TextLine next;		// следующая строка списка

    /**
     * @param text текст строки
     * @param color цвет строки
     */
    public TextLine(String text, int color) {
        this.text = text;
        this.color = color;
        this.next = null;
        this.visible = true;
    }

	/**
	 * Отрисовывает строку
	 * @param g контекст графики
	 * @param y вертикальное смещение
	 */
	public void draw(Graphics g, int y) {
        // A line with null text is skipped and draws nothing.
        if (text == null) {
            return;
        }

        g.setColor(color);
        // The text is drawn from x = 0 with its top at y.
        g.drawString(text, 0, y, Graphics.TOP|Graphics.LEFT);
	}
}
