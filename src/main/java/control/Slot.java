/*
 * Plain data holder in which only id is set by the constructor; acceptable and open start false,
 * and parent starts null.
 */
package control;

// Простейший Slot с полями данных
public class Slot {
	public String label;
	public int increment;
	public int id;
	public int minRating;
	public int rating;
	public int maxRating;
	public boolean superBlitz;
	public boolean acceptable = false;
	public boolean club;
	
	public boolean open = false;
	public int minutes;
	protected Slot parent = null;
	
	public Slot(int id) {
		this.id = id;
	}
}
