/*
 * Runs a sequenced, acknowledged message link over a datagram connection on its own thread. run
 * opens the connection and sends a session request (state 39), then loops. In each pass
 * receiveFrame takes a datagram, checks its CRC and sequence header, and answers with an ack (83)
 * or a nack (84). The codec then decodes the messages in that datagram one by one and hands them
 * to the dispatcher. Outgoing messages enter through send, which numbers the ones the codec
 * accepts and keeps them queued from head to tail until acknowledge or dropUpTo removes them. tick
 * watches for receive silence, pings an idle link and resends a stale head; the queue methods
 * synchronize on this object because both the receive thread and outside callers use them.
 */
package net;

import control.EventThread;
import control.MainMenuScreen;
import control.MainMidlet;
import control.QueueEntry;
import util.Checksum;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class DatagramLink extends Thread {
    /**
     * Oldest unacknowledged outgoing entry; entries link through next to tail, and retransmitHead
     * only ever resends this one.
     */
    private QueueEntry head;
    private QueueEntry tail;
    private MainMenuScreen mainMenu;
    private MainMidlet midlet;
    /**
     * Window flag: when false, send queues sequenced entries without encoding them. enqueue clears
     * it once four are pending, and so does every retransmission; acknowledge and dropUpTo set it
     * again once fewer than two are pending or the queue empties.
     */
    public boolean sendAllowed;
    private EventThread dispatcher;
    private boolean stopped;
    private String host;
    private int port;
    private DatagramConnection connection;
    private byte[] buffer;
    private Datagram packet;
    /**
     * Bytes of the current datagram not yet used by codec.decode; run reads a new datagram only
     * when this is zero or less.
     */
    private int remaining = 0;
    private PacketCodec codec;
    /**
     * Set whenever a frame is decoded while a session id is held; while it is false, send recycles
     * every entry unsent.
     */
    public boolean sessionActive = false;
    public boolean closing;
    public long lastSendTime = 0L;
    public long lastReceiveTime = 0L;
    /**
     * Session id from the peer's 39 reply; 0 means none yet, and after a failure run reconnects
     * only while it is positive.
     */
    private int sessionId = 0;
    /**
     * Sequenced entries sent and still awaiting an ack; it drives the window and blocks pings
     * while above zero.
     */
    private int pendingCount = 0;
    /**
     * Number for the next queued outgoing entry, cycling 1..62.
     */
    private int sendSeq = 1;
    /**
     * Next sequence number expected on incoming frames whose header lacks bit 0x40, cycling 1..63.
     */
    private int nextSendSeq = 1;
    /**
     * Next number expected on incoming frames with bit 0x40 set, cycling 1..63.
     */
    private int nextSeqOut = 1;

    public DatagramLink(MainMidlet midlet, String host, int port) {
        this.connection = null;
        this.sendAllowed = true;
        this.closing = false;
        this.midlet = midlet;
        this.host = host;
        this.port = port;
        // openConnection wraps this buffer in packet, so receiveFrame can run the CRC over the raw
        // received bytes directly.
        this.buffer = new byte[1024];
    }

    /**
     * Handles an ack. Only an ack matching the head removes anything; an ack for any other number
     * leaves the queue as it is.
     */
    private synchronized void acknowledge(int seq) {
        if (this.head != null && this.head.seq == seq) {
            --this.pendingCount;
            QueueEntry next = this.head.next;
            this.dispatcher.recycle(this.head);
            this.head = next;
            if (this.head == null) {
                this.tail = null;
            } else {
                // transmitted marks an entry that has been encoded at least once. An unsent new head
                // reopens the window and restarts the count.
                if (!this.head.transmitted) {
                    this.sendAllowed = true;
                    this.pendingCount = 0;
                } else if (this.pendingCount < 2) {
                    this.sendAllowed = true;
                }

                // sentAt 0 is older than any retransmit cutoff, so a new head that was never sent,
                // or was sent over 5 seconds ago, goes out at the next retransmitHead.
                if (this.head.sentAt < System.currentTimeMillis() - 5000L || !this.head.transmitted) {
                    this.head.sentAt = 0L;
                }
            }
        }

        // An empty queue leaves nothing outstanding, so the window reopens fully whether or not
        // the ack matched.
        if (this.head == null) {
            this.sendAllowed = true;
            this.pendingCount = 0;
        }

    }

    /**
     * Takes no lock itself; its callers hold this object's lock, since reset is synchronized and
     * run calls it inside a synchronized block.
     */
    private void clearQueue() {
        QueueEntry next;
        for (QueueEntry entry = this.head; entry != null; entry = next) {
            next = entry.next;
            this.dispatcher.recycle(entry);
        }

        this.tail = null;
        this.head = null;
        this.pendingCount = 0;
    }

    /**
     * Pending entries are dropped before the close, so nothing from this queue is retransmitted on
     * a later connection.
     */
    private synchronized void reset() {
        this.clearQueue();
        this.closeConnection();
    }

    private void closeConnection() {
        this.sessionActive = false;
        // With lastSendTime 0, tick sends no ping and send recycles pings until some other message
        // goes out.
        this.lastSendTime = 0L;
        if (this.codec != null) {
            // Close errors are swallowed, so both references are still cleared below.
            try {
                this.codec.close();
            } catch (Exception e) {
                ;
            }
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception e) {
                ;
            }
        }

        this.codec = null;
        this.connection = null;
    }

    /**
     * stopped is set before reset, so the run loop sees it after its current step and exits
     * instead of reconnecting.
     */
    public void shutdown() {
        this.stopped = true;
        this.reset();
    }

    /**
     * Blocks until a datagram passes the length, CRC and order checks; rejected datagrams are
     * reported and skipped. Layout: a two-byte big-endian CRC, one header byte, then the messages.
     */
    private void receiveFrame() throws IOException {
        this.remaining = 0;

        while (true) {
            // reset zeroes the datagram's length, so setLength restores the full 1024 bytes before
            // receive fills it.
            this.packet.reset();
            this.packet.setLength(1024);
            this.connection.receive(this.packet);
            int length = this.packet.getLength();
            // Four bytes is the minimum a datagram can hold: two for the CRC, one for the header
            // and at least one message byte.
            if (length < 4) {
                this.midlet.showMessage("DATA ERR." + length);
                continue;
            }

            // The CRC covers every byte after its own two, that is length - 2 bytes starting at
            // offset 2.
            if (this.readCrc() != Checksum.compute(this.buffer, 2, length - 2)) {
                this.midlet.showMessage("CRC ERR");
                continue;
            }

            // header byte: bit 0x40 picks the sequence counter, the low six bits carry the sequence number
            short header = this.readUnsignedByte();
            boolean altCounter = (header & 64) != 0;
            int frameSeq = header & 63;
            // A frame numbered 0 is accepted without an ack. A sequenced frame is kept only if
            // handleFrame finds it in order; otherwise this loop drops it and waits for the next
            // datagram.
            if (frameSeq <= 0 || this.handleFrame(frameSeq, altCounter)) {
                // The CRC and header (3 bytes) are already read, so only the message bytes are
                // left for decode.
                this.remaining = length - 3;
                return;
            }
        }
    }

    /**
     * Returns 101 on success and 103 on any failure; run treats anything other than 101 as failed.
     */
    private int openConnection() {
        short result = 101;
        this.closeConnection();

        try {
            this.midlet.showMessage("соединение..");
            // Mode 3 is Connector.READ_WRITE.
            this.connection = (DatagramConnection)Connector.open("datagram://" + this.host + ":" + this.port, 3);
            this.packet = this.connection.newDatagram(this.buffer, 1024);
            // The codec receives the current session id, so a reconnect within a session keeps the
            // same id.
            this.codec = new PacketCodec(this.connection, this.sessionId);
            this.remaining = 0;
        } catch (Exception e) {
            this.midlet.showMessage("ошибка.NC3 " + e);
            result = 103;
        }

        return result;
    }

    /**
     * seq is the number the peer expects next. Entries ahead of it are dropped only if the entry
     * just before it (seq 1 looks for 62, as outgoing numbers cycle 1..62) is still queued.
     */
    private synchronized void dropUpTo(int seq) {
        // Example: with 5, 6 and 7 queued, a nack for 7 finds 6, so 5 and 6 are recycled and 7
        // becomes head. With 7 and 8 queued, a nack for 7 finds no 6, so nothing is dropped.
        if (this.head != null && seq > 0) {
            int previous = seq - 1;
            if (previous <= 0) {
                previous = 62;
            }

            boolean found = false;

            QueueEntry entry;
            for (entry = this.head; entry != null; entry = entry.next) {
                if (entry.seq == previous) {
                    found = true;
                    break;
                }
            }

            if (found) {
                for (entry = this.head; entry != null; entry = this.head) {
                    --this.pendingCount;
                    this.head = entry.next;
                    this.dispatcher.recycle(entry);
                    if (this.head == null || this.head.seq == seq) {
                        break;
                    }
                }
            }

            if (this.head != null) {
                // If the head is the entry the peer asked for and was sent over a second ago,
                // sentAt 0 makes retransmitHead resend it at once.
                if (this.head.seq == seq && this.head.sentAt < System.currentTimeMillis() - 1000L) {
                    this.head.sentAt = 0L;
                }
            } else {
                this.pendingCount = 0;
                this.tail = null;
            }

            if (this.pendingCount < 2) {
                this.sendAllowed = true;
            }

        }
    }

    /**
     * send drops this ping unless the link has been idle for 30 seconds with nothing pending.
     */
    private void sendPing() {
        QueueEntry ping = this.dispatcher.obtainEvent();
        ping.state = 21;
        ping.route = 4;
        ping.urgent = false;
        ping.param = 0L;
        ping.data = null;
        ping.value = 0L;
        this.send(ping);
    }

    /**
     * Must run before run, send or tick, because they use dispatcher.
     */
    public void init() {
        this.dispatcher = this.midlet.dispatcher;
        this.mainMenu = this.midlet.game;
    }

    /**
     * When four or more entries are pending, the window closes and the new entry waits with sentAt
     * 0 until retransmitHead reaches it as head.
     */
    private synchronized void enqueue(QueueEntry entry) {
        entry.next = null;
        if (this.head == null) {
            this.head = entry;
        } else {
            this.tail.next = entry;
        }

        this.tail = entry;
        entry.seq = (byte)this.sendSeq;
        ++this.sendSeq;
        // After number 62 the counter returns to 1.
        if (this.sendSeq >= 63) {
            this.sendSeq = 1;
        }

        if (this.pendingCount >= 4) {
            this.sendAllowed = false;
        }

        // While the window is open, the entry counts as pending at once, because send encodes it
        // right after this.
        if (this.sendAllowed) {
            entry.sentAt = System.currentTimeMillis();
            ++this.pendingCount;
        } else {
            entry.sentAt = 0L;
        }

    }

    private byte readSignedByte() throws IOException {
        int value = this.packet.readByte();
        if (value >= 128) {
            value -= 256;
        }

        return (byte)value;
    }

    /**
     * Resends the head only if its last send is over 20 seconds old, which sentAt 0 always is.
     * Encode errors are ignored, so the head still counts as sent, and the window closes until an
     * ack or nack reopens it.
     */
    private synchronized void retransmitHead() {
        if (this.head == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (this.head.sentAt < now - 20000L) {
            try {
                this.codec.encode(this.head);
            } catch (Exception e) {
                ;
            }

            this.head.sentAt = now;
            this.lastSendTime = now;
            this.sendAllowed = false;
            // The first transmission of an entry not sent before adds it to the pending count.
            if (!this.head.transmitted) {
                this.head.transmitted = true;
                ++this.pendingCount;
            }

        }
    }

    /**
     * Example: bytes 0xFF then 0x10 give 65280 + 16, which as a short is -240; readCrc then adds
     * 65536 to get 65296.
     */
    private short readShort() throws IOException {
        short result = 0;

        for(int i = 1; i >= 0; --i) {
            short part = (short)this.readSignedByte();
            if (part < 0) {
                part = (short)(256 + part);
            }

            result = (short)(result + (part << 8 * i));
        }

        return result;
    }

    /**
     * Maps the byte to 0..255 by adding 256 to negative values.
     */
    private short readUnsignedByte() throws IOException {
        short value = (short)this.readSignedByte();
        if (value < 0) {
            value = (short)(value + 256);
        }

        return value;
    }

    public void run() {
        this.stopped = false;
        // Without a first connection there is no session to resume, so the thread just stops.
        if (this.openConnection() != 101) {
            this.shutdown();
        } else {
            this.startSession();
            this.remaining = 0;

            // One entry is reused across passes. It is set to null only when handed to the
            // dispatcher, and a fresh one is then obtained.
            QueueEntry frame = null;
            while (!this.stopped) {
                boolean linkFailed = this.codec == null;
                if (!linkFailed) {
                    try {
                        if (this.remaining <= 0) {
                            this.receiveFrame();
                        }

                        if (frame == null) {
                            frame = this.dispatcher.obtainEvent();
                        }

                        // decode returns the bytes it used. A datagram can carry several messages,
                        // decoded one per pass while remaining stays positive.
                        int consumed = this.codec.decode(frame, this.packet);
                        if (consumed <= 0) {
                            this.midlet.showMessage("ошибка.NC1 " + frame.state);
                            linkFailed = true;
                        } else {
                            this.remaining -= consumed;
                            byte state = frame.state;
                            if (this.sessionId > 0) {
                                this.sessionActive = true;
                            }

                            this.lastReceiveTime = System.currentTimeMillis();
                            // A 41 naming the current session restarts it from scratch: the queue
                            // is emptied, the ids are cleared and a new 39 request is sent.
                            if (state == 41) {
                                if (this.sessionId == frame.param) {
                                    // Under the lock that send and tick hold for the queue.
                                    synchronized (this) {
                                        this.clearQueue();
                                        this.sessionId = 0;
                                        this.codec.senderId = 0;
                                        // State 0 marks the frame handled; it is not forwarded and
                                        // is refilled by the next decode.
                                        frame.state = 0;
                                        this.sessionActive = false;
                                        this.startSession();
                                    }
                                }
                            } else if (state == 39) {
                                // Only the first 39 reply sets the session; later ones are blanked
                                // and not forwarded.
                                if (this.sessionId <= 0) {
                                    this.sessionId = (int)frame.param;
                                    this.dispatcher.enqueue(frame);
                                    frame = null;
                                    // The session is marked active before 101 is posted, so the
                                    // login that 101 starts is not dropped by send.
                                    boolean announce = !this.sessionActive;
                                    this.sessionActive = true;
                                    if (announce) {
                                        this.dispatcher.postSimpleEvent((byte)101, 0, true);
                                    }

                                    this.midlet.showMessage("соединение установлено");
                                } else {
                                    frame.state = 0;
                                }
                            } else if (state == 83) {
                                // Acks and nacks carry the sequence number in param.
                                byte ackSeq = (byte)(int)frame.param;
                                frame.state = 0;
                                this.acknowledge(ackSeq);
                            } else if (state == 84) {
                                byte nackSeq = (byte)(int)frame.param;
                                frame.state = 0;
                                this.dropUpTo(nackSeq);
                            } else {
                                this.dispatcher.enqueue(frame);
                                frame = null;
                            }

                            // A 51 has already been forwarded to the dispatcher; disconnect then
                            // sends a 51 back, resets the link and the thread ends.
                            if (state == 51) {
                                this.disconnect();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        linkFailed = true;
                        this.midlet.showMessage("ошибка.NC2 " + e);
                    }
                }

                if (this.stopped) {
                    break;
                }

                // Reconnects only within an existing session; otherwise the link shuts down and
                // posts an urgent 102 to route 0.
                if (linkFailed) {
                    if (this.sessionId > 0 && this.openConnection() == 101) {
                        // With nothing queued, a ping (21) is built directly as the only entry so
                        // that something goes out on the new connection; its sentAt of 0 makes
                        // retransmitHead send it now.
                        if (this.head == null) {
                            if (frame == null) {
                                frame = this.dispatcher.obtainEvent();
                            }

                            frame.state = 21;
                            frame.route = 4;
                            frame.urgent = false;
                            frame.param = 0L;
                            frame.data = null;
                            frame.value = 0L;
                            frame.seq = (byte)this.sendSeq;
                            ++this.sendSeq;
                            if (this.sendSeq >= 63) {
                                this.sendSeq = 1;
                            }

                            frame.transmitted = false;
                            frame.sentAt = 0L;
                            frame.next = null;
                            this.head = frame;
                            this.tail = frame;
                            frame = null;
                        } else {
                            // sentAt 0 makes retransmitHead resend the current head right away on
                            // the new connection.
                            this.head.sentAt = 0L;
                        }

                        this.retransmitHead();
                        this.sessionActive = true;
                    } else {
                        this.shutdown();
                        if (frame == null) {
                            frame = this.dispatcher.obtainEvent();
                        }

                        frame.state = 102;
                        frame.route = 0;
                        frame.urgent = true;
                        this.dispatcher.enqueue(frame);
                        frame = null;
                        break;
                    }
                }
            }

        }
    }

    /**
     * Gives the CRC as 0..65535, so it can be compared with Checksum.compute.
     */
    private int readCrc() throws IOException {
        int crc = this.readShort();
        if (crc < 0) {
            crc += 65536;
        }

        return crc;
    }

    /**
     * Only entries with route 4 are sent, and only on a live session; all others are
     * recycled.
     */
    public synchronized void send(QueueEntry entry) {
        if (this.codec != null && !this.stopped && entry.route == 4 && this.sessionActive) {
            long now = System.currentTimeMillis();
            // Example: last send 10 seconds ago, so the ping is recycled; 31 seconds ago with
            // nothing pending, so the ping is sent.
            if (entry.state == 21 && (this.lastSendTime <= 0L || now - this.lastSendTime < 30000L || this.pendingCount > 0)) {
                this.dispatcher.recycle(entry);
            } else {
                boolean failed = false;

                try {
                    // Any stale head is resent first, so it goes out ahead of the new entry.
                    this.retransmitHead();
                    if (this.codec.acceptsType(entry.state)) {
                        this.enqueue(entry);
                    } else {
                        // Types the codec does not sequence get number 0. They are sent once
                        // and recycled without waiting for an ack.
                        entry.seq = 0;
                    }

                    // Acks and nacks bypass the window. With the window closed, a sequenced entry
                    // stays queued unsent until retransmitHead reaches it.
                    if (this.sendAllowed || entry.state == 83 || entry.state == 84) {
                        this.codec.encode(entry);
                        entry.sentAt = now;
                        entry.transmitted = true;
                        this.lastSendTime = now;
                    }

                    // Unsequenced entries are freed right away; sequenced ones stay queued until
                    // acknowledge or dropUpTo removes them.
                    if (entry.seq <= 0) {
                        this.dispatcher.recycle(entry);
                    }
                } catch (Exception e) {
                    failed = true;
                    this.midlet.showMessage("ошибка.NC4 " + e);
                }

                // After a send error, everything queued is dropped and the connection is closed;
                // notify wakes one thread waiting on this object, if there is one.
                if (failed) {
                    this.reset();
                    this.notify();
                }

            }
        } else {
            this.dispatcher.recycle(entry);
        }
    }

    /**
     * Example: the 0x40 counter expects 5 and frame 5 arrives, so an ack with 5|64 = 69 is posted
     * and 6 is expected next. If frame 7 arrives instead, a nack with 6|64 = 70 is posted and the
     * frame is rejected.
     */
    private boolean handleFrame(int seq, boolean altCounter) {
        boolean accepted;
        if (altCounter) {
            if (seq == this.nextSeqOut) {
                ++this.nextSeqOut;
                if (this.nextSeqOut >= 64) {
                    this.nextSeqOut = 1;
                }

                this.dispatcher.postEvent((byte)83, 4, true, seq | 64, (String)null, 0);
                accepted = true;
            } else {
                this.dispatcher.postEvent((byte)84, 4, true, this.nextSeqOut | 64, (String)null, 0);
                accepted = false;
            }
        } else if (seq == this.nextSendSeq) {
            ++this.nextSendSeq;
            if (this.nextSendSeq >= 64) {
                this.nextSendSeq = 1;
            }

            this.dispatcher.postEvent((byte)83, 4, true, seq, (String)null, 0);
            accepted = true;
        } else {
            this.dispatcher.postEvent((byte)84, 4, true, this.nextSendSeq, (String)null, 0);
            accepted = false;
        }

        return accepted;
    }

    /**
     * Resets all numbering. The 39 request takes number 1, counts as one pending entry and becomes
     * the only queue entry, marked as sent. If its encode fails, retransmitHead retries it after
     * 20 seconds.
     */
    private void startSession() {
        QueueEntry entry = this.dispatcher.obtainEvent();
        entry.state = 39;
        entry.route = 4;
        this.sendSeq = 1;
        this.pendingCount = 1;
        entry.seq = (byte)this.sendSeq;
        ++this.sendSeq;
        this.nextSendSeq = 1;
        this.nextSeqOut = 1;

        try {
            this.codec.encode(entry);
        } catch (Exception e) {
            ;
        }

        entry.sentAt = System.currentTimeMillis();
        entry.transmitted = true;
        entry.next = null;
        this.tail = entry;
        this.head = entry;
    }

    /**
     * The 51 is unsequenced and comes from a new object rather than the dispatcher pool; it is
     * encoded once, with no ack awaited, before reset closes the connection.
     */
    public void disconnect() {
        this.stopped = true;
        if (this.codec != null) {
            QueueEntry bye = new QueueEntry();
            bye.state = 51;
            bye.route = 4;
            bye.urgent = true;
            bye.seq = 0;

            try {
                this.codec.encode(bye);
            } catch (Exception e) {
                ;
            }

            this.reset();
        }
    }

    public synchronized void tick() {
        if (!this.stopped) {
            long now = System.currentTimeMillis();
            // Five minutes with no frame since the last one ends the link and posts an urgent 102.
            if (this.lastReceiveTime > 0L && now - this.lastReceiveTime > 300000L) {
                QueueEntry event = this.dispatcher.obtainEvent();
                event.state = 102;
                event.route = 0;
                event.urgent = true;
                this.dispatcher.enqueue(event);
                this.shutdown();
            } else {
                // Before the first frame, lastReceiveTime is 0, so the gap exceeds 90 seconds and
                // the overlay stays on until something arrives.
                if (now > 0L && now - this.lastReceiveTime > 90000L) {
                    this.midlet.setOverlay(true);
                } else {
                    this.midlet.setOverlay(false);
                }

                // A ping is sent only on a live session, after at least one send, 30 idle seconds
                // and nothing pending. Otherwise this tick may resend the stale head instead.
                if (this.sessionActive && this.lastSendTime > 0L && now - this.lastSendTime > 30000L && this.pendingCount <= 0) {
                    this.sendPing();
                } else {
                    this.retransmitHead();
                }
            }
        }
    }
}
