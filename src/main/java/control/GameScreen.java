/*
 * Keeps one ShapeItem marker per Slot in the canvas item list and keeps a single selection among
 * those markers. addEntry creates markers and applyResult updates them; both place a marker
 * through placeMarker, and addEntry colours it by checking isValid against ownStats. setData has
 * to supply ownStats and userId first, otherwise every slot counts as unacceptable. The four
 * select methods move the selection to the nearest visible marker in one direction. select writes
 * the chosen slot's summary into the bottom line and shows slotMarker in that marker's colour.
 * setRating changes the player's own rating and recolours any marker whose acceptability flips.
 */
package control;

import javax.microedition.lcdui.Image;
import ui.CheckBoxItem;
import ui.Item;
import ui.ImageItem;
import ui.ItemCanvas;
import ui.LineItem;
import ui.ShapeItem;
import ui.TextItem;

/**
 * Canvas that plots slots as 6-pixel markers on a grid. The y position follows the slot rating, and
 * x follows a time value on a piecewise linear scale. Only visible markers with priority above 0
 * can be selected.
 */
public class GameScreen
extends ItemCanvas {
    public long serverTime= 0L;
    
    protected CheckBoxItem progressBar;
    /**
     * Small marker in the bottom row that copies the selected marker's colour and is hidden while
     * nothing is selected.
     */
    protected ShapeItem slotMarker;
    private TextItem infoLabel;
    protected GameInfoScreen infoScreen;
    public AppStorage storage;
    /**
     * Height of the plot area between the top progress row and the bottom info row.
     */
    private int boardHeight;
    /**
     * minY, maxY and maxX bound a marker's top-left corner, so a 6-pixel marker stays inside the
     * plot area with a 2-pixel margin.
     */
    private int minY;
    private int maxY;
    private int maxX;
    protected ShapeItem selectedMarker;
    public int guestId;
    /**
     * -1 until setData copies the player's id. isValid rejects any slot with this id.
     */
    public short userId;
    protected StringBuffer textBuffer;
    protected ImageItem busyIndicator;
    private int rowHeight;
    private int levelCount;
    /**
     * Paired breakpoints. TIME_STEPS holds time values computed as in placeMarker, and
     * SCORE_VALUES holds horizontal positions on a 0 to 32000 scale, which placeMarker scales to
     * the screen width.
     */
    private static final int[] TIME_STEPS;
    public PlayerStats ownStats;
    private static final int[] SCORE_VALUES;

    static {
        TIME_STEPS = new int[]{60, 120, 300, 330, 400, 500, 600, 750, 900, 2700};
        SCORE_VALUES = new int[]{0, 2409, 15757, 17265, 18884, 20636, 21992, 23586, 24852, 32000};
    }

    public GameScreen(AppStorage storage, StringBuffer textBuffer) {
        super(storage.fontPlain, storage.colorMuted);
        userId = -1;
        busyIndicator = null;
        levelCount = TIME_STEPS.length;
        selectedMarker = null;
        slotMarker = null;
        guestId = 0;
        this.storage = storage;
        this.textBuffer = textBuffer;
        rowHeight = storage.fontPlain.getHeight();

        int baselinePosition = storage.fontPlain.getBaselinePosition();
        // Screen height minus the two text rows and 3 pixels. For example, height 320 and
        // rowHeight 14 give 320 - 28 - 3 = 289.
        boardHeight = height - 2 * rowHeight - 3;

		// Horizontal lines sit at each fifth of the board. Under placeMarker's y formula, one
		// fifth spans 200 rating points, so the lines fall close to ratings 2100, 1900, 1700, 1500
		// and 1300.
		this.addItem(new LineItem(0, 1 * this.rowHeight + 1 * this.boardHeight / 5, this.width, 0, 0, 2));
		this.addItem(new LineItem(0, 1 * this.rowHeight + 2 * this.boardHeight / 5, this.width, 0, 0, 2));
		this.addItem(new LineItem(0, 1 * this.rowHeight + 3 * this.boardHeight / 5, this.width, 0, 0, 2));
		this.addItem(new LineItem(0, 1 * this.rowHeight + 4 * this.boardHeight / 5, this.width, 0, 0, 2));
		this.addItem(new LineItem(0, 1 * this.rowHeight + 1 * this.boardHeight, this.width, 0, 0, 2));

		// Vertical lines at each quarter of the width correspond to 8000, 16000 and 24000 on the 0
		// to 32000 time scale.
		this.addItem(new LineItem(1 * this.width / 4, this.rowHeight, 0, this.boardHeight, 0, 2));
		this.addItem(new LineItem(1 * this.width / 2, this.rowHeight, 0, this.boardHeight, 0, 2));
		this.addItem(new LineItem(3 * width / 4, this.rowHeight, 0, this.boardHeight, 0, 2));
        this.progressBar = new CheckBoxItem(null, 0, 0, this.width, this.rowHeight, baselinePosition, 0xFFFFFF, 0xFF0000);
        
		this.progressBar.anchor = 68;
		// The progress text starts 4 pixels in and moves further right by the busy image's width
		// when that image exists.
		this.progressBar.textX = 4;

		// The busy indicator is created only if this image is present, which is why setBusy checks
		// for null.
		Image loadingImage = storage.pieceImages.images[4][0][0];
		if (loadingImage != null) {
			this.busyIndicator = new ImageItem(loadingImage, 1, 1);
			this.busyIndicator.setVisible(false);
			this.addItem(this.busyIndicator);
			this.progressBar.textX += this.busyIndicator.width;
        }

		this.addItem(this.progressBar);
		// Sits near the left edge of the bottom row and stays hidden until select shows it.
		this.slotMarker = new ShapeItem(2, this.height - this.rowHeight / 2 - 3 - 1, 6, 0, 2);
		this.slotMarker.visible = false;
        this.addItem(this.slotMarker);
		this.infoLabel = new TextItem(null, null, 0x0b, this.height - 1, this.width, this.rowHeight, 0, 36);
		this.addItem(this.infoLabel);
		this.minY = 2 + this.rowHeight;
		this.maxX = -6 + this.width - 2;
		this.maxY = -6 + this.height - 2 - this.rowHeight;
    }

    /**
     * Priority carries the slot id, which findItem and removeEntry use for lookup. Colour 0xFF
     * marks a slot whose rating range fits, 0xFF0000 one that does not. An open slot gets shape 2
     * and is selected at once; the marker of a slot that is not open stays hidden.
     */
    protected void addEntry(Slot slot) {
        if (slot == null) {
            return;
        }

        int shape;
        if (slot.open) {
            shape = 2;
        } else {
            shape = 4;
        }
        // acceptable is stored on the slot so that setRating can tell which markers changed state.
        slot.acceptable = isValid(slot);
        int color;
        if (slot.acceptable) {
            color = 0xFF;
        }
        else {
            color = 0xFF0000;
        }

        ShapeItem shapeItem = new ShapeItem(60, 60, 6, color, shape);
        // A slot id of 0 or less yields a marker that the find methods and placeMarker's collision
        // scan skip, so it can never be selected.
        shapeItem.priority = slot.id;
        shapeItem.tag = slot;
        shapeItem.visible = slot.open;
        placeMarker(shapeItem, slot);
        addItem(shapeItem);
        if (slot.open) {
            select(shapeItem);
        }
    }

    public void setProgress(boolean bl) {
        this.progressBar.setChecked(bl);
    }

    /**
     * Valid when the player's rating lies in [slot.minRating, slot.maxRating], with negative ratings
     * counted as 0. The rating is the super-blitz one for super-blitz slots, the club one for club
     * slots, otherwise the plain one. Never valid without data or when the slot id equals userId.
     */
    private boolean isValid(Slot slot) {
        if (ownStats == null) {
            return false;
        }
        if (userId == slot.id) {
            return false;
        }
		
        int rating;
        if (slot.superBlitz) {
            rating = ownStats.superBlitzRating;
        } else if (slot.club) {
			rating = ownStats.clubRating;
		} else {
            rating = ownStats.rating;
        }
		
        if (rating < 0) {
            rating = 0;
        }
		
        if (rating < slot.minRating) {
            return false;
        }
        if (rating > slot.maxRating) {
            return false;
        }
        return true;
    }

    /**
     * Screen y grows downward, so findByRow with true looks for larger y, which means downward.
     * With no selection the search starts at (-1, -1) and picks the topmost marker, breaking ties
     * by the leftmost.
     */
    protected void selectDown() {
        int currentX;
        int currentY;
        if (this.selectedMarker == null) {
            currentX = -1;
            currentY = -1;
        } else {
            currentX = this.selectedMarker.x;
            currentY = this.selectedMarker.y;
        }
        ShapeItem shapeItem = findByRow(currentX, currentY, true);
        if (shapeItem != null) {
            select(shapeItem);
        }
    }

    /**
     * Returns the first ShapeItem in list order whose priority equals id, or null if there is
     * none.
     */
    private ShapeItem findItem(int id) {
		for (Item item = this.head; item != null; item = item.next) {
			if (!(item instanceof ShapeItem) || item.priority != id) {
                continue;
            }

			return (ShapeItem) item;
        }
		
        return null;
    }

    /**
     * With no selection the start point lies beyond every marker, so the rightmost marker is
     * chosen, breaking ties by largest y.
     */
    protected void selectLeft() {
        int currentX;
        int currentY;
        if (this.selectedMarker == null) {
            currentX = 10 * this.width;
            currentY = 10 * this.width;
        } else {
            currentX = this.selectedMarker.x;
            currentY = this.selectedMarker.y;
        }
        ShapeItem shapeItem = findByColumn(currentX, currentY, false);
        if (shapeItem != null) {
            select(shapeItem);
        }
    }

    /**
     * With the flag set, returns the marker with the smallest x strictly greater than x. Without
     * it, returns the one with the largest x strictly less than x. In both cases a tie on x goes
     * to the marker with the smallest vertical distance from y.
     */
    private ShapeItem findByColumn(int x, int y, boolean below) {
        int minDelta = 10000;
        ShapeItem bestItem = null;
		
        for (Item item = this.head; item != null; item = item.next) {
			if (!(item instanceof ShapeItem)) {
                continue;
            }
            if (item.priority <= 0) {
                continue;
            }
            if (!item.visible) {
                continue;
            }
			
            ShapeItem shapeItem = (ShapeItem) item;
            int dy = Math.abs(shapeItem.y - y);
			
            if (below) {
                if (shapeItem.x > x
					&& (bestItem == null || shapeItem.x < bestItem.x || shapeItem.x == bestItem.x && dy < minDelta)) 
                {
                    bestItem = shapeItem;
					minDelta = dy;
                }
                continue;
            }
			
            // Skips markers that are not strictly left of x, and skips those that are no further
            // right than the current best unless they share its x and are closer in y.
            if (shapeItem.x >= x
				|| bestItem != null && shapeItem.x <= bestItem.x && (shapeItem.x != bestItem.x || dy >= minDelta)) 
            {
                continue;
            }
			
			bestItem = shapeItem;
			minDelta = dy;
        }
		
        return bestItem;
    }

    /**
     * Same search as findByColumn with the axes swapped. The flag picks the smallest y above the
     * given y, otherwise the largest y below it, and ties go to the marker nearest in x.
     */
    private ShapeItem findByRow(int x, int y, boolean above) {
        int minDelta = 3000;
        ShapeItem bestItem = null;
		
        for (Item item = this.head; item != null; item = item.next) {
			if (!(item instanceof ShapeItem)) {
                continue;
            }
			if (item.priority <= 0) {
                continue;
            }
			if (!item.visible) {
                continue;
            }
			
			ShapeItem shapeItem = (ShapeItem) item;
            int dx = Math.abs(shapeItem.x - x);
			
            if (above) {
                if (shapeItem.y > y
					&& (bestItem == null || shapeItem.y < bestItem.y || shapeItem.y == bestItem.y && dx < minDelta)) 
                {
                    bestItem = shapeItem;
					minDelta = dx;
                }
                continue;
            }
			
            if (shapeItem.y >= y
				|| bestItem != null && shapeItem.y <= bestItem.y && (shapeItem.y != bestItem.y || dx >= minDelta)) 
            {
                continue;
            }
			bestItem = shapeItem;
			minDelta = dx;
        }
		
        return bestItem;
    }

    /**
     * Clears the selection when it pointed at the removed marker, so selectedMarker never refers
     * to an item that has left the list.
     */
    protected void removeEntry(int id) {
		removeByPriority(id);
		if (selectedMarker != null && selectedMarker.priority == id) {
            select(null);
        }
    }

    /**
     * With no selection the search starts at (-1, -1), so the leftmost marker is picked, breaking
     * ties by the topmost.
     */
    protected void selectRight() {
        int currentX;
        int currentY;
        if (this.selectedMarker == null) {
            currentX = -1;
            currentY = -1;
        } else {
            currentX = this.selectedMarker.x;
            currentY = this.selectedMarker.y;
        }
        ShapeItem shapeItem = findByColumn(currentX, currentY, true);
        if (shapeItem != null) {
            select(shapeItem);
        }
    }

    /**
     * Does nothing when no busy image was available at construction.
     */
    protected void setBusy(boolean bl) {
        if (busyIndicator != null) {
            busyIndicator.setVisible(bl);
        }
    }

    /**
     * A null value is ignored and the previous data is kept. Existing markers are not recoloured
     * here, since only setRating does that.
     */
    public void setData(PlayerStats playerStats) {
        if (playerStats == null) {
            return;
        }

		this.userId = playerStats.userId;
		this.ownStats = playerStats;
		this.progressBar.setText(playerStats.playerName);
		this.guestId = playerStats.guestId;
        return;
    }

    /**
     * Flag order matches isValid: the first flag writes the super-blitz rating, the second the club
     * one, otherwise the plain rating. Values of zero or less, or missing data, are ignored. Only markers whose validity
     * flips are recoloured and repainted.
     */
    protected void setRating(boolean superBlitz, boolean club, int newRating) {
        if (ownStats == null || newRating <= 0) {
            return;
        }

        if (superBlitz) {
			ownStats.superBlitzRating = newRating;
		} else if (club) {
			ownStats.clubRating = newRating;
		} else {
			ownStats.rating = newRating;
		}

		for (Item item = this.head; item != null; item = item.next) {
			if (!(item instanceof ShapeItem) || item.tag == null) {
                continue;
            }

			Slot slot = (Slot) item.tag;
			boolean valid = this.isValid(slot);
			if (slot.acceptable == valid) {
                continue;
            }

			// Reaching this point means valid differs from acceptable, so inverting the flag
			// stores the new result.
			slot.acceptable = !slot.acceptable;
			item.color = slot.acceptable ? 0xFF : 0xFF0000;
			item.repaint();

			// Keeps the bottom-row marker the same colour as the selected marker.
			if (selectedMarker != null && selectedMarker.priority == item.priority) {
                slotMarker.setColor(item.color);
            }
		}
    }

    // Vertical position follows the slot's rating, horizontal position the time
    // control mapped onto a piecewise linear scale; on overlap the marker is shifted
    // right, then left, to a free spot.
    private void placeMarker(Item item, Slot slot) {
        if (item == null || slot == null) {
            return;
        }
        // A higher rating moves the marker up. For example, rating 1800 with boardHeight 200 and
        // rowHeight 12 gives 200 * 500 / 1000 + 12 - 3 = 109, which is then clamped to [minY,
        // maxY].
        int y = boardHeight * (2300 - slot.rating) / 1000 + rowHeight - 3;
        if (y < minY) {
            y = minY;
        }
        if (y > maxY) {
            y = maxY;
        }
        // For example, minutes 5 and increment 3 give 300 + 150 = 450.
        int i = slot.minutes * 60 + slot.increment * 50;
        long l;
		// Values below the first step map to 0 and values at or beyond the last step map to 32000;
		// values in between are interpolated within their step. For example, 450 lies between 400
		// and 500: (450 - 400) * (20636 - 18884) / 100 + 18884 = 19760.
		if (i < TIME_STEPS[0]) {
			l = SCORE_VALUES[0];
        } else if (i < TIME_STEPS[levelCount - 1]) {
			l = SCORE_VALUES[0];
			for (int j = 1; j < levelCount; ++j) {
				if (i < TIME_STEPS[j]) {
					l = (long) (i - TIME_STEPS[j - 1]) * (long) (SCORE_VALUES[j] - SCORE_VALUES[j - 1])
						/ (long) (TIME_STEPS[j] - TIME_STEPS[j - 1]) + (long) SCORE_VALUES[j - 1];
					break;
				}
			}
		} else {
			l = SCORE_VALUES[levelCount - 1];
        }
		
        // Scales to pixels. For example, 19760 with width 240 gives 19760 * 240 / 32000 = 148.
        int x = (int) (l * (long) width / 32000L);
        if (x < 2) {
            x = 2;
        }
        if (x > maxX) {
            x = maxX;
        }
        int startX = x;
        boolean found = false;
		
        // First pass, moving right: a visible, selectable marker of another slot whose corner lies
        // within 6 pixels on both axes counts as a collision, and x jumps 7 pixels past that
        // marker before the test repeats.
        while (x <= maxX) {
            boolean colliding = false;
            int nextX = -1;
			for (Item o = head; o != null;) {
				Item other = o;
				o = o.next;
				if (other.priority <= 0) {
					continue;
				}
				if (!other.visible) {
					continue;
				}
				if (other.priority == item.priority) {
					continue;
				}
				if (other.tag == null) {
					continue;
				}
				// The test is inclusive, so markers exactly 6 pixels apart still count as
				// overlapping.
				if ((x < other.x - 6) || (x > other.x + 6) || (y < other.y - 6) || (y > other.y + 6)) {
					continue;
				}
				colliding = true;
				nextX = other.x + 6 + 1;
				break;
			}
			if (colliding) {
				x = nextX; continue;
			}
			found = true;
			break;
        }
        if (found) {
            item.setBounds(x, y, 6, 6);
            return;
        }
		
        // Second pass, moving left from the original position. It stops once x falls to 2 or
        // below.
        x = startX;
        found = false;
        while (x > 2) {
            boolean colliding = false;
            int nextX = -1;
			for (Item o = head; o != null;) {
				Item other = o;
				o = o.next;
				if (other.priority <= 0) {
					continue;
				}
				if (!other.visible) {
					continue;
				}
				if (other.priority == item.priority) {
					continue;
				}
				if (other.tag == null) {
					continue;
				}
				if ((x < other.x - 6) || (x > other.x + 6) || (y < other.y - 6) || (y > other.y + 6)) {
					continue;
				}
				colliding = true;
				nextX = other.x - 6 - 1;
				break;
			}
			if (colliding) {
				x = nextX; continue;
			}
			found = true; 
            break;
        }
        
        if (found) {
            item.setBounds(x, y, 6, 6);
        }
		else {
           // With no free place in either direction, the marker is drawn overlapping others at its
           // computed position.
           item.setBounds(startX, y, 6, 6);
		}
    }

    /**
     * findByRow with false looks for smaller y, which means upward. With no selection the start
     * lies below and right of every marker, so the bottommost marker is chosen, breaking ties by
     * the rightmost.
     */
    protected void selectUp() {
        int currentX;
        int currentY;
        if (this.selectedMarker == null) {
            currentX = 10 * this.height;
            currentY = 10 * this.height;
        } else {
            currentX = this.selectedMarker.x;
            currentY = this.selectedMarker.y;
        }
        ShapeItem shapeItem = findByRow(currentX, currentY, false);
        if (shapeItem != null) {
            select(shapeItem);
        }
    }

    /**
     * Shows or hides the slot's marker to match open, repositioning it when open. A positive
     * newRating replaces the slot rating.
     */
    protected void applyResult(int id, boolean open, int newRating) {
        ShapeItem shapeItem = findItem(id);
        if (shapeItem == null) {
            return;
        }
        Slot slot = (Slot) shapeItem.tag;
        slot.open = open;
        if (newRating > 0 && slot != null) {
            slot.rating = newRating;
        }
        // Only an opening slot is repositioned. A closing marker is just hidden and keeps its old
        // place.
        if (open) {
            placeMarker(shapeItem, (Slot) shapeItem.tag);
        }
        shapeItem.setVisible(open);

		// With nothing selected, this marker becomes the selection. Closing the selected marker's slot
		// clears the selection.
		if (selectedMarker == null) {
			select(shapeItem);
        } else if (shapeItem.priority == selectedMarker.priority && !open) {
            select(null);
        }
    }

    /**
     * The old selection returns to shape 4 and the new one gets shape 2. The bottom row shows
     * "minutes+increment,rating,label". Null, or a marker without a slot, hides slotMarker and clears the
     * text.
     */
    protected void select(ShapeItem shapeItem) {
        if (selectedMarker != null) {
            selectedMarker.setShape(4);
        }

		selectedMarker = shapeItem;
		if (shapeItem == null || shapeItem.tag == null) {
			this.slotMarker.setVisible(false);
			this.infoLabel.setText("");
			return;
        }
		
		this.selectedMarker.setShape(2);
		Slot slot = (Slot) shapeItem.tag;
		this.textBuffer.setLength(0);
		// For example, minutes 5, increment 3, rating 1800 and label "A" produce "5+3,1800,A".
		this.textBuffer.append(slot.minutes).append("+").append(slot.increment).append(",");
		this.textBuffer.append(slot.rating).append(",").append(slot.label);
		this.infoLabel.setText(this.textBuffer.toString());
        
		// setColor is skipped when the colour already matches.
		if (this.slotMarker.color != shapeItem.color) {
            this.slotMarker.setColor(shapeItem.color);
        }

        this.slotMarker.setVisible(true);
    }
}
