/*
 * Mutable node of the event queue, linked through next, holding plain fields with no behavior of
 * its own.
 */
package control;

// Элемент очереди событий.
public class QueueEntry {
	public byte state = 0;
	public byte seq;
	public int route = 0;
	public boolean transmitted = false;
	public boolean urgent;
	public long param = 0;
	public long value = 0;
	public long sentAt = 0;
	public QueueEntry next = null;
	public Object data = null;
}
