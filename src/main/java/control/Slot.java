package control;

// Простейший Slot с полями данных
public class Slot {
	public String label;
	public int index;
	public int id;
	public int size;
	public int start;
	public int end;
	public boolean enabled;
	public boolean selected = false;
	public boolean loaded;
	
	public boolean checked = false;
	public int score;
	protected Slot parent = null;
	
	/**
	 * Only id is set here, and the other fields keep their defaults.
	 */
	public Slot(int id) {
		this.id = id;
	}
}
