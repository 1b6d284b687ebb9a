/*
 * A singly linked list node for a message. It carries the id, time, target, flags, text and code
 * given to its constructor; next starts null, and sent and acked start false.
 */
package net;

import board.TimeOfDay;

public class Node {
    public int id;
    public long time;
    public TimeOfDay target;
    public boolean urgent;
    public boolean reliable;
    public String text;
    public int code;
    public boolean sent;
    public boolean acked;
    public Node next;

    public Node(int id, long time, TimeOfDay target, boolean urgent, boolean reliable, String text, int code) {
        this.next = null;
        this.id = id;
        this.time = time;
        this.target = target;
        this.urgent = urgent;
        this.reliable = reliable;
        this.text = text;
        this.code = code;
        this.sent = false;
        this.acked = false;
    }
}
