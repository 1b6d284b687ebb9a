/*
 * Holds one message as public fields with no behavior. The constructor sets the code, both
 * endpoints, the creation and expiry times and the reliable and urgent flags. Every other field
 * starts empty, zero or false, except seq, which starts at -1.
 */
package net;

import board.TimeOfDay;

import java.util.Vector;

/**
 * Plain data holder for a message: its code, endpoints, timing,
 * numeric, string and object payload fields.
 */
public class Frame {
    // numeric group
    public short code;
    public int index;
    public int seq;
    public int depth;
    public short flags;
    public int count;
    public int phase;
    public int offset;
    public int length;
    public int slot;
    public int attempts;
    public int cursor;
    public int retries;

    // string group
    public String label;
    public String key;
    public String note;

    // object / vector group
    public Object payload;
    public Vector children;

    // time group
    public long createdAt;
    public long expiresAt;

    // endpoint group
    public TimeOfDay source;
    public TimeOfDay target;

    public int channel;
    public int stamp;
    public int priority;

    // boolean group
    public boolean reliable;
    public boolean urgent;
    public boolean done;
    public boolean sent;
    public boolean acked;
    public boolean queued;
    public boolean pending;

    /**
     * channel, stamp, priority and cursor are not assigned here, so they keep Java's default of 0.
     */
    public Frame(short code, TimeOfDay source, TimeOfDay target,
                 long createdAt, long expiresAt, boolean reliable, boolean urgent) {
        this.index = 0;
        this.retries = 0;
        this.seq = -1;
        this.depth = 0;
        this.attempts = 0;

        this.code = code;
        this.source = source;
        this.target = target;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.reliable = reliable;
        this.urgent = urgent;

        // Reset everything else
        this.acked = false;
        this.flags = 0;
        this.slot = 0;
        this.payload = null;
        this.queued = false;
        this.pending = false;
        this.children = null;
        this.key = null;
        this.label = null;
        this.offset = 0;
        this.count = 0;
        this.phase = 0;
        this.sent = false;
        this.length = 0;
        this.note = null;
        this.done = false;
    }
}
