package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Класс отображения многострочного сообщения с возможностью прокрутки вверх и вниз
 *
 * Позиция прокрутки устанавливается так, что она всегда отображает фиксированное количество
 * строк, начиная с самой первой (когда сообщение короткое, по 0 строке)
 *
 * При добавлении строк с помощью appendAndFollow модели выставляется признак следования
 * за последней строкой
 */
public class MessageList extends Canvas implements ScrollModel {
	private int backColor;		// цвет фона
	private TextLine first;		// первая строка списка
	private TextLine last;		// последняя строка списка
	public int height;		// высота экрана
	public int width;			// ширина экрана
    private int markSize;
    private int markX;
    private int markY;
	private int topIndex;		// индекс первой строки текущей страницы (последней - topIndex+visibleRows)
	public int lineHeight;	// высота строки, устанавливается в конструкторе
	private boolean shown;		// true, если список показывается
	public boolean followTail;	// признак следования за последней строкой
	private int maxLines;	// максимальное количество строк
	private int lineCount;
	private int visibleRows;	// максимальное количество отображаемых строк
	private Font font;		// шрифт
	private boolean marked;
	private String title;		// заголовок
	private ScrollModel model;	// модель, для которой перерисовывается
    private KeyHandler keyListener = null;

	/**
	 * @param t заголовок списка
	 * @param fnt шрифт
	 * @param backColor цвет фона
	 * @param rc максимальное количество экранов
     * @param customModel модель прокрутки; если null, моделью служит сам список
     */
	public MessageList(String t, Font fnt, int backColor, int rc, ScrollModel customModel) {
		font      = fnt;
		this.backColor = backColor;
        // With a custom model, the lines and scroll position live in the model and this object's
        // own fields are unused.
        model = customModel == null ? this : customModel;

		// расчитываем высоту строки в зависимости от шрифта
		lineHeight = font.getHeight();
		clearLines();

		shown = false;
		width  = getWidth();
		height = getHeight();

		// One row is taken by the title bar. For example, a height of 320 and a line height of 16
		// give 19 rows.
		visibleRows = height/lineHeight - 1;		// 1 строка на титульную надпись
		// Older lines are dropped beyond rc screens. For example, rc = 10 with 19 rows keeps up to
		// 190 lines.
		maxLines = rc * visibleRows;

        marked = false;
        // The mark is a circle at the right of the title bar, one line height wide minus 2.
        markX = width-lineHeight-4;
        markY = 1;
        markSize = lineHeight-2;

		title = t;
	}

    /**
     * Добавляет строки в конец списка
     * @param model модель, в которую добавляются строки
     * @param newLines строки текста
     * @param follow включить ли following to tail
     */
    public void appendLines(ScrollModel model, String newLines, boolean follow) {
        if (newLines == null || newLines.length() <= 0) return;

        // Text that already fits is added as a single line without splitting.
        if (font.stringWidth(newLines) <= width) {
            // вся строка влезет одной строкой
            if (insertLine(model, newLines, follow)) {
                repaint();
            }

            return;
        }

        // разбиваем на формальные строки, поместящие по ширине
        int start = 0;
        int length = newLines.length();
        int chars = length;
        String lastPart;

        boolean needRepaint = false;
        // Shrinks the remaining text one character at a time until it fits the width, adds that
        // piece as a line, then goes on with the rest.
        while (true) {
            int realWidth = font.substringWidth(newLines, start, chars);
            if (realWidth <= width) {
                if (start + chars >= length) {
                    lastPart = newLines.substring(start);
                } else {
                    lastPart = newLines.substring(start, start + chars);
                }
                // A piece of zero width is not added.
                if (realWidth > 0) {
                    needRepaint = needRepaint | insertLine(model, lastPart, follow);
                }

                if (chars <= 1) {
                    break;
                }
                start += chars;
                chars = length - start;
                if (start >= length) {
                    break;
                }
            } else {
                chars--;
            }
        }

        // Only appends to the model this list shows repaint the screen.
        if (this.model == model && needRepaint) {
            repaint();
        }
    }

    public void appendAndFollow(String newLines) {
        appendLines(model, newLines, true);
    }

    /**
     * Adds one line to the model's tail and returns true if the view was at the bottom, so the new
     * line shows.
     */
    private boolean insertLine(ScrollModel model, String str, boolean follow) {
        int lc = model.getLineCount();
        int ti = model.getTopIndex();
        TextLine firstLine = model.getFirst();
        TextLine last = model.getLast();
        TextLine line;

		// создаем строку с текстом
		if (lc >= maxLines) {
			// удаляем первую строку - используем ее объект
			line = firstLine;
			firstLine.text = str;
			firstLine = firstLine.next;
			// The reused line becomes the tail, so it must end the list.
			line.next = null;
			lc--;
			ti--;
			if (ti < 0) {
                ti = 0;
            }
		} else {
			line = new TextLine(str, 0);
		}

		if (last == null) {
			firstLine = line;
		} else {
			last.next = line;
		}
		last = line;

        // True when the view already showed the last page. For example, lc = 25, rows = 19 and ti
        // = 6 give true; after the add, ti becomes 7.
        boolean repaintNow = ti >= lc - visibleRows;
		lc++;
		if (repaintNow && lc >= visibleRows) {
            // следуем за сообщением
            ti = lc - visibleRows;
        }

		model.setLineCount(lc);
		model.setTopIndex(ti);
		model.setFirst(firstLine);
		model.setLast(last);

        if (follow) {
            model.setFollowTail(true);
        }

        return repaintNow;
	}

	public void append2(String newLines) {
		appendLines(model, newLines, false);
	}

	/**
	 * Очищает список
	 */
	public void clearLines() {
		first = null;
		last = null;
		topIndex = 0;
		lineCount = 0;
	}

	/**
	 * Опускает список вниз (прокручивает вверх)
	 */
	public void scrollDown() {
		// The top index never goes past lineCount - visibleRows.
		int ti = model.getTopIndex();
		if (ti < model.getLineCount() - visibleRows) {
			model.setTopIndex(ti + 1);
			if (shown) {
                repaint();
            }
		}
	}

	/**
	 * Опускает список вверх (прокручивает на первую страницу)
	 */
	public void scrollToTop () {
		int ti = model.getTopIndex();
		if (ti > 0) {
			model.setTopIndex(0);
			if (shown) {
                repaint();
            }
		}
	}

	public TextLine getFirst() {
		return this.first;
	}

	public TextLine getLast() {
		return this.last;
	}

	public int getLineCount() {
		return this.lineCount;
	}

	public int getTopIndex() {
		return this.topIndex;
	}

	/**
	 * On leaving the screen, follow-tail is cleared and the view is set to the last page.
	 */
	protected void hideNotify() {
		shown = false;
        clampScroll();
	}

	protected void keyPressed(int keycode) {
        if (keyListener != null) {
            keyListener.onKey(keycode, getGameAction(keycode));
        } else {
            switch (getGameAction(keycode)) {
                case UP:
                    scrollUp();
                    break;
                case DOWN:
                    scrollDown();
                    break;
            }
        }
	}

	protected void keyRepeated(int keycode) {
		// как будто каждый раз нажимается кнопка
		keyPressed(keycode);
	}

	/**
	 * Опускает список вниз (прокручивает в самый низ)
	 */
	public void scrollToBottom() {
		// For a list shorter than one page, max is negative and nothing changes.
		int ti = model.getTopIndex();
		int max = model.getLineCount() - visibleRows;
		if (ti < max) {
            model.setTopIndex(max);
            if (shown) {
                repaint();
            }
        }
	}

	public void pageDown () {
		int ti = model.getTopIndex();
		int max = model.getLineCount() - visibleRows;
		if (ti < max) {
			ti += visibleRows;
			if (ti > max) {
                ti = max;
            }
			model.setTopIndex(ti);
			if (shown) {
                repaint();
            }
		}
	}

	public void pageUp () {
		int ti = model.getTopIndex();
		if (ti > 0) {
			ti -= visibleRows;
			if (ti < 0) {
                ti = 0;
            }
			model.setTopIndex(ti);
			if (shown) {
                repaint();
            }
		}
	}

	public void paint(Graphics g) {
		g.setFont(font);
		g.setColor(backColor);
		g.fillRect(0, 0, width, height);

		// заголовок
		g.setColor(255);
		g.fillRect(0, 0, width, lineHeight);

        g.setColor(0xffffff);
        String text = title;
        int ti = model.getTopIndex();
        if (text == null) {
            text = "";
        }
        if (ti > 0) {
            // The markers show that there are lines above ("<<") or below (">>") the current page.
            text += "  <<";
        }
        if (ti < model.getLineCount() - visibleRows) {
            text += "  >>";
        }
        g.drawString(text, 0, 0, Graphics.LEFT|Graphics.TOP);

        if (marked) {
            g.setColor(0x00ff00);
            g.fillArc(markX, markY, markSize, markSize, 0, 360);
        }

		int index = 0;
		int row = 0;
		int y = lineHeight;
		TextLine currentLine = model.getFirst();
		while (currentLine != null) {
			// Skips the first ti lines, then draws at most visibleRows lines below the title.
			if (index++ < ti) {
				currentLine = currentLine.next;
				continue;
			}
			currentLine.draw(g, y);
			y += lineHeight;
			row++;

			if (row >= visibleRows) {
				break;
			}

			currentLine = currentLine.next;
		}
	}

	public void scrollUp() {
		int ti = model.getTopIndex();
		if (ti > 0) {
			model.setTopIndex(ti - 1);
			if (shown) {
                repaint();
            }
		}
	}

	/**
	 * Clears follow-tail and puts the view on the last page, or on the top if the list fits on one
	 * page.
	 */
	public void clampScroll() {
		model.setFollowTail(false);
		int ti = model.getLineCount() - visibleRows;
		if (ti < 0) {
            ti = 0;
        }
		model.setTopIndex(ti);
	}

    public void setMarked(boolean marked) {
        if (this.marked == marked) return;
        this.marked = marked;
        repaint(markX, markY, markSize, markSize);
    }

    public void setKeyListener(KeyHandler lst) {
        keyListener = lst;
    }

    public void setFirst(TextLine first) {
        this.first = first;
    }

    public void setLast(TextLine last) {
        this.last = last;
    }

    public void setFollowTail(boolean followTail) {
        this.followTail = followTail;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopIndex(int topIndex) {
        this.topIndex = topIndex;
    }

    protected void showNotify() {
		shown = true;
	}
}
