package control;

import board.GameScreen2;
import net.DatagramLink;

/**
 * Worker thread. Other threads queue events, and this thread handles them in order, with entries
 * whose urgent flag is set going ahead of the rest. Handled entries are pooled for reuse.
 */
public class EventThread
extends java.lang.Thread {
    private QueueEntry pool;
    private MainMenuScreen mainMenu;
    private QueueEntry head;
    public DatagramLink connection;
    private QueueEntry urgentHead;
    private QueueEntry urgentTail;
    private boolean stopped;
    private QueueEntry tail;
    private long tickStart;
    private GameScreen2 board;
    private MainMidlet midlet;

    public EventThread(MainMidlet mainMidlet) {
        this.midlet = mainMidlet;
        this.pool = null;
        this.head = null;
        this.tail = null;
        this.urgentHead = null;
        this.urgentTail = null;
        this.stopped = false;
    }

    // Returns a timer event once per second, otherwise the next queued event, urgent ones first.
    public synchronized QueueEntry nextEvent() {
        boolean timerTick = false;

		while (true) {
            // tickStart moves forward in fixed 1000 ms steps. After a stall, the missed ticks are
            // returned back to back.
            long timeToWait = 1000L - (System.currentTimeMillis() - this.tickStart);
            if (timeToWait <= 0L) {
				timerTick = true;
				this.tickStart += 1000L;
                break;
            }

			if (this.urgentHead != null || this.head != null) {
                break;
            }
			try {
				// enqueue's notifyAll ends the wait early. Exceptions are ignored and the wait is
				// recomputed.
				this.wait(timeToWait);
            }
            catch (java.lang.Exception ignore) {
            }

        }

		// The tick is built with route 5 and value 1, so dispatch passes 1000 ms to
		// midlet.tick.
		if (timerTick) {
			QueueEntry entry = this.obtainEvent();
			entry.state = 0x69;
			entry.route = 5;
			entry.urgent = true;
			entry.value = 1L;
			return entry;
		}
        else if (this.urgentHead != null) {
			QueueEntry entry = this.urgentHead;
			this.urgentHead = this.urgentHead.next;
			if (this.urgentHead == null) {
                this.urgentTail = null;
            }
			return entry;
		}
        else {
            QueueEntry entry = null;

			if (this.head != null) {
				entry = this.head;
				this.head = this.head.next;
                if (this.head == null) {
                    this.tail = null;
                }
			}

			return entry;
        }
    }

    /**
     * Reuses a pooled entry when there is one. recycle has already reset its other fields, so only
     * next is cleared here.
     */
    public synchronized QueueEntry obtainEvent() {
        QueueEntry entry;
		if (this.pool == null) {
			entry = new QueueEntry();
		} else {
			entry = this.pool;
			this.pool = this.pool.next;
			entry.next = null;
		}
		return entry;
    }

    public void initViews() {
		this.connection = this.midlet.connection;
		this.mainMenu = this.midlet.game;
		this.board = this.midlet.board;
    }

    /**
     * route selects the receivers: 0 goes to the midlet, main menu and board; 1 the board; 2 the
     * main menu; 4 is sent over the connection.
     */
    private void dispatch(QueueEntry eventState) {
        switch (eventState.route) {
            case 0:
			this.midlet.onConnectionResult(eventState.state);
			this.mainMenu.handleMessage(eventState);
			this.board.onNetMessage(eventState);
            break;

            case 1:
			this.board.onNetMessage(eventState);
            break;

            case 2:
			this.mainMenu.handleMessage(eventState);
            break;

            case 4:
			this.connection.send(eventState);
            break;

            case 5: 
				this.connection.tick();
				this.midlet.tick(eventState.value * 1000L);

            case 6: 
						this.mainMenu.handleMessage(eventState);
						this.board.onNetMessage(eventState);
        }
    }

    /**
     * Each queue is FIFO, and entries with urgent set go to the urgent queue. notifyAll wakes a
     * waiting nextEvent.
     */
    public synchronized void enqueue(QueueEntry eventState) {
        eventState.next = null;
		if (eventState.urgent) {
			if (this.urgentTail == null) {
				this.urgentHead = eventState;
            } else {
				this.urgentTail.next = eventState;
            }
			this.urgentTail = eventState;
		} else {
			if (this.tail == null) {
				this.head = eventState;
            } else {
				this.tail.next = eventState;
            }
			this.tail = eventState;
		}
		this.notifyAll();
    }

    public synchronized void postEvent(byte state, int route, boolean urgent, long param, Object data, int value) {
        QueueEntry entry = this.obtainEvent();
        entry.state = state;
		entry.route = route;
		entry.urgent = urgent;
		entry.param = param;
		entry.data = data;
		entry.value = value;

		this.enqueue(entry);
    }

    public synchronized void postSimpleEvent(byte state, int route, boolean urgent) {
        QueueEntry entry = this.obtainEvent();
        entry.state = state;
		entry.route = route;
		entry.urgent = urgent;

		this.enqueue(entry);
    }

    /**
     * Pushes the entry onto the pool. The caller must not use it afterwards.
     */
    public synchronized void recycle(QueueEntry et) {
        if (et == null) {
            return;
        }

		et.state = 0;
		et.route = 0;
		et.param = 0L;
		et.data = null;
		et.value = 0L;

		et.next = this.pool;
		this.pool = et;
    }

    public void run() {
        this.tickStart = System.currentTimeMillis();
		while (!this.stopped) {
            boolean handle = false;
			QueueEntry event = null;
			try {
				event = this.nextEvent();
				// Entries with route 4 go to the connection and are not returned to the pool.
				handle = event != null && event.route != 4;
				if (event != null) {
                    this.dispatch(event);
                }
			}
            catch (Exception e) {
				this.mainMenu.appendChat(new StringBuffer().append("ex=").append(e).append(" et=").append(event.state).toString());
				this.postEvent((byte) 0x51, 4, false, event.state, null, 0);
			}
			if (!handle) {
                continue;
            }
            this.recycle(event);
        }
    }

    /**
     * The flag is checked once per loop, so the thread ends after the event in hand is handled.
     */
    public void stopLoop() {
        this.stopped = true;
    }
}
