package control;

// Элемент очереди событий.
public class QueueEntry {
	public byte state = 0;
	public byte kind;
	public int retries = 0;
	public boolean failed = false;
	public boolean sent;
	public long delayMillis = 0;
	public long createdAt = 0;
	public long expiresAt = 0;
	/**
	 * Links entries into a singly linked list.
	 */
	public QueueEntry next = null;
	public Object data = null;
}
