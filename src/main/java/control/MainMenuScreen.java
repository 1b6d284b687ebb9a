/*
 * Drives the club main menu. Keys and commands switch to the info, chat, banner, help, settings
 * and registration screens, start or stop seeking a game, and answer incoming challenges.
 * handleMessage consumes QueueEntry events and dispatches on route and state: it logs in on
 * connect, stores stats and saves the account after a successful login, and also handles clock and
 * player counts, game results, the challenge queue, chat, seek slots and banner chunks. Accounts
 * persist in the "registration" RecordStore as one index record (leading byte 0) holding four
 * record ids, plus one record per account (leading byte 1). netSender is set only by bindSender,
 * so that call must come before any key or message that posts through it.
 */
package control;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import net.Node;
import net.StringPair;
import ui.ConfirmDialog;
import ui.KeyHandler;

public final class MainMenuScreen extends GameScreen implements CommandListener, Guarded, KeyHandler {
	private Command prevCommand;
	private MainMidlet app;
	private Command nextCommand;
	private Command settingsCommand;
	private Command exitCommand;
    private Command openGameCommand;
	private Command playCommand;
    private Command registerCommand;
    private boolean active = false;
	public String login;
	public String password;
    /**
     * The seek slot posted with event 63. Its open flag says whether seeking is currently on, and
     * syncProfile only reposts it while open.
     */
    public Slot profile;
	private Command helpCommand;
	private Command backCommand;
    protected ImageScreen bannerScreen;
    /**
     * Four slots ordered most recent first. Each entry's code holds its RecordStore record id, or
     * 0 before it has been written.
     */
    protected Option[] accounts;
    /**
     * Record id of the index record. 0 means none has been written yet, because RecordStore ids
     * start at 1.
     */
    private int recordId;
	public MenuScreen chatScreen;
    private Command notDisturbCommand;
    public int remaining;
    /**
     * Set at the start of loadAccounts so the store is read at most once, even when opening it
     * fails.
     */
    private boolean storeLoaded = false;
    /**
     * Set by markPaused and cleared nowhere in this class; while true, isWindowSwitchBlocked
     * reports true.
     */
    private boolean paused = false;

    public boolean ready;
    public boolean canChat = false;
    /**
     * Singly linked list of pending challenges. Case 17 prepends, so the newest is at the head.
     */
    private Node requestQueue = null;
    private ConfirmDialog callAlert;
	private EventThread netSender;
	public MainMenuScreen(MainMidlet app, AppStorage storage, StringBuffer buffer) {
		super(storage, buffer);
		this.app = app;
        this.ready = false;
        userId = -1;
        chatScreen = null;
        this.accounts = null;

		            // Created but not added here. startSeeking and stopSeeking swap it with
		            // playCommand.
		            notDisturbCommand = new Command("не бесп.", Command.SCREEN, 1);
		this.playCommand = new Command("играть", Command.SCREEN, 1);
		this.addCommand(playCommand);
		
		this.nextCommand = new Command("след.окно >> (9)", Command.SCREEN, 2);
		this.addCommand(nextCommand);
		
		this.prevCommand = new Command("пред.окно << (7)", Command.SCREEN, 3);
		this.addCommand(prevCommand);
		
        this.openGameCommand = new Command("открытая игра (0)", Command.SCREEN, 4);
        this.addCommand(openGameCommand);
        
		this.settingsCommand = new Command("настройка", Command.SCREEN, 5);
		this.addCommand(settingsCommand);
		
		this.registerCommand = new Command("регистрация", Command.SCREEN, 6);
		this.addCommand(registerCommand);

		this.helpCommand = new Command("помощь", Command.SCREEN, 7);
		this.addCommand(helpCommand);

		this.backCommand = new Command("назад", Command.SCREEN, 7);
		this.addCommand(backCommand);

		exitCommand = new Command("выход", Command.EXIT, 9);
		this.addCommand(exitCommand);
		this.setCommandListener(this);
		
		setKeyListener(this);

        // One dialog is reused for every challenge. showIncoming refreshes its text and tag before
        // each display.
        callAlert = new ConfirmDialog(null, "принять", "отклонить", storage.fontPlain,
                0xffffff, app, 2, 0);
		chatScreen = new MenuScreen(app, "клубный чат", null, true);
	}

    public void appendChat(String text) {
        this.chatScreen.appendAndFollow(text);
    }

	public void commandAction(Command c, Displayable s) {
		if (c == this.exitCommand) {
			MainMidlet.exit();
		} else if (c == this.prevCommand) {
			showInfoScreen();
		} else if (c == this.nextCommand) {
			showChat();
        } else if (c == this.openGameCommand) {
            app.navigate(2);
		} else if (c == settingsCommand) {
			SettingsForm form = new SettingsForm(this.app, this.storage);
			this.app.switchScreen(form);
		} else if (c == this.playCommand) {
			startSeeking();
        } else if (c == this.notDisturbCommand) {
            stopSeeking();
        } else if (c == this.registerCommand) {
            showRegistration();
		} else if (c == this.helpCommand) {
            HelpScreen.show(this.app, 1);
		}
	}

    /**
     * While seeking is open and the stored time control differs from the slot, the slot is updated
     * and reposted as 64 then 63, the same events stopSeeking and startSeeking send. Event 53 with
     * the storage is posted in every case.
     */
    public void syncProfile() {
        if (profile != null && profile.open) {
            if (profile.minutes != storage.seekMinutes
                || profile.increment != storage.seekIncrement) {
                profile.minutes = storage.seekMinutes;
                profile.increment = storage.seekIncrement;
                app.dispatcher.postSimpleEvent((byte) 64, 4, true);
                app.dispatcher.postEvent((byte) 63, 4, true, 0, profile, 0);
            }
        }
        app.dispatcher.postEvent((byte) 53, 4, true, 0, storage, 0);
    }

    /**
     * Index layout is 17 bytes: tag byte 0, then four little-endian ints holding each slot's
     * record id, with an empty slot written as 0. For example, code 258 becomes 02 01 00 00. With
     * no accounts loaded, the tag is followed by zeros.
     */
    private byte[] buildAccountBytes() {
        byte[] mem = new byte[17];
        int pos = 0;
        mem[pos++] = 0;
        if (accounts == null) return mem;
        for (int n = 0; n < 4; n++) {
            Option a = accounts[n];
            int v = (a == null)
                ? 0
                : a.code;
            mem[pos++] = (byte)(v & 0xff);
            mem[pos++] = (byte)((v >> 8) & 0xff);
            mem[pos++] = (byte)((v >> 16) & 0xff);
            mem[pos++] = (byte)((v >> 24) & 0xff);
        }
        return mem;
    }

    public void reset() {
        this.active = false;
    }

    /**
     * The store is opened without creating it, so a missing store throws, the method returns, and
     * accounts stays null.
     */
    private void loadAccounts() {
        this.recordId = 0;
        RecordStore store = null;
        this.storeLoaded = true;
        try {
            store = RecordStore.openRecordStore("registration", false);
        } catch (Exception ex) {
        }
        if (store == null) return;
        int[] ids = null;
        this.accounts = new Option[4];
        RecordEnumeration e = null;
        try {
            e = store.enumerateRecords(null, null, false);
            if (e != null) {
                // read all ids
                int cnt = e.numRecords();
                int[] rids = new int[cnt];
                int at = 0;
                // Stops at cnt so the array cannot overflow if the enumeration yields more ids
                // than numRecords reported.
                while (e.hasNextElement()) {
                    rids[at++] = e.nextRecordId();
                    if (at >= cnt) {
                        break;
                    }
                }
                e.destroy();
                e = null;
                // search account storage
                Option[] allAccounts = new Option[cnt];
                // A record whose first byte is 0 is the index; if several exist, the last one read
                // wins. Every other record is parsed as an account and stamped with its record id
                // so it can be matched against the index.
                for (int n = 0; n < cnt; n++) {
                    byte[] rec = store.getRecord(rids[n]);
                    if (rec[0] == 0) {
                        this.recordId = rids[n];
                        ids = parseIds(rec);
                    } else {
                        allAccounts[n] = parseAccount(rec);
                        if (allAccounts[n] != null) {
                            allAccounts[n].code = rids[n];
                        }
                    }
                }
                int n = 0;
                int cntAcc = 0;
                if (ids == null) {
                    n = 0;
                } else {
                    n = ids.length;
                }
                // Rebuilds accounts in index order, so ids[i] lands in slot i. Index entries of 0
                // match nothing, because account codes are record ids. Each matched id is set to
                // -1 in rids to mark it as kept.
                for (int i = 0; i < n; i++) {
                    int v = ids[i];
                    for (int u = 0; u < cnt; u++) {
                        Option acc = allAccounts[u];
                        if (acc == null) {
                            if (cntAcc >= 4) break;
                            continue;
                        }
                        if (acc.code == v) {
                            this.accounts[i] = acc;
                            for (int j = 0; j < cnt; j++) {
                                if (rids[j] == v) {
                                    rids[j] = -1;
                                    break;
                                }
                            }
                            cntAcc++;
                            break;
                        }
                        if (cntAcc >= 4) break;
                    }
                }
                // remove unknown account
                for (int n2 = 0; n2 < cnt; n2++) {
                    int id = rids[n2];
                    if (id != this.recordId && id >= 0) {
                        store.deleteRecord(id);
                    }
                }
            }
        } catch (Exception ex) {
        }
        // The enumeration is still open here only if an exception skipped the destroy call inside
        // the try.
        if (e != null) {
            try {
                e.destroy();
            } catch (Exception ex) {
            }
        }
        try {
            store.closeRecordStore();
        } catch (Exception e2) {
        }
    }
	public void onKey(int e, int code) {
		switch (e) {
            // The key-event argument is checked first for the 0, 7 and 9 shortcuts. All other keys
            // fall through to the game-action code.
            case KEY_NUM0:
                app.navigate(2);
                return;
		case KEY_NUM7:
			showInfoScreen();
			return;
		case KEY_NUM9:
			showChat();
			return;
		}
		switch (code) {
		case UP:
			selectUp();
			break;
		case LEFT:
			selectLeft();
			break;
		case RIGHT:
			selectRight();
			break;
		case DOWN:
			selectDown();
			break;
		case FIRE:
            // Event 65 carries the selected marker's priority, and is posted only when the
            // marker's tag is a Slot marked acceptable.
            if (selectedMarker != null
                && selectedMarker.tag != null
                && selectedMarker.tag instanceof Slot)
            {
                Slot s = (Slot) selectedMarker.tag;
                if (s.acceptable) {
                    netSender.postEvent((byte) 65, 4, true, selectedMarker.priority, null, 0);
                }
            }
			break;
		}
	}

	public void bindSender() {
		netSender = app.dispatcher;
	}

	/**
	 * Always allows leaving. It records activity and sets the progress indicator from whether the
	 * chat is following its tail.
	 */
	public boolean canLeave() {
        this.active = true;
        boolean comp = (this.chatScreen != null && this.chatScreen.followTail);
        this.setProgress(comp);
        return true;
	}

    public void handleMessage(QueueEntry e) {
        if (e.state == 101) {
            this.compact();
            this.ownStats = null;
			if (!this.storeLoaded) {
				this.loadAccounts();
				if (this.accounts != null
						&& this.accounts[0] != null
						&& this.accounts[0].name != null
						&& this.accounts[0].name.length() > 0)
				{
					login = accounts[0].name;
					password = accounts[0].description;
				}
			}
            // login and password may still hold values from an earlier session. Only when either
            // is null does it fall back to event 47.
            if (login != null && password != null) {
                netSender.postEvent((byte) 1, 4, true, 0, new StringPair(login, password), 0);
            } else {
                netSender.postSimpleEvent((byte) 47, 4, true);
            }
        } else if (e.state == 102) {
            app.showError("разорвано соединение с сервером"); // "server disconnected"
            this.compact();
            this.ownStats = null;
        } else if (e.route != 2 && e.route != 6) {
            // Other routes handle only state 105. It advances a known server time by value
            // seconds, so value 30 adds 30000 ms.
            if (e.state == 105 && this.serverTime > 0) {
                this.serverTime += e.value * 1000L;
                if (infoScreen != null && infoScreen.ready) {
                    infoScreen.updateTime(this.serverTime);
                }
            }
        } else {
			switch (e.state) {
			case 2:
                // The low five bits of value are an error code. Nonzero clears the credentials and
                // opens the registration form prefilled with them; zero stores the stats, enables
                // chat, posts 78 and 49, and saves the account as most recent.
                int errCode = (int)(e.value & 0x1f);
                if (errCode != 0) {
                    String lt = this.login;
                    String pw = this.password;
                    this.login = null;
                    this.password = null;
			        RegistrationForm form = new RegistrationForm(this.app, lt, pw, true);
			        this.app.switchScreen(form);
                } else {
				    setData((PlayerStats)e.data);
				    this.canChat = true;
                    netSender.postEvent((byte) 78, 4, false, 1, storage.platform, 0);
                    netSender.postEvent((byte) 49, 4, false, 1, null, 0);
                    saveAccount(this.login, this.password);
                }
				break;
			case 60:
				// value is the server time; a positive param also updates the player count.
				this.serverTime = e.value;
                if (e.param > 0) {
					this.remaining = (int) e.param;
                    if (infoScreen != null && infoScreen.ready) {
                        infoScreen.updatePlayers(this.remaining);
                    }
                }
				break;
			case 26: {
                // Bit 0 clear means black. If bits 1 to 3 are all zero the end code is 0,
                // otherwise it is bits 8 to 23. Example: value 0x0302 gives black, win (bit 1) and
                // end code 3.
                boolean isBlack = (e.value & 1) == 0;
                int endCode = ((e.value & 0x0e) == 0)
                    ? 0
                    : (int)(e.value & 0xffff00) >> 8;
                // The rating is changed only for the user's own result when stats are known, but
                // applyResult runs for every result.
                if (e.param == this.userId && endCode > 0 && this.ownStats != null) {
                    boolean win = false;
                    boolean draw = false;
                    if ((e.value & 2) != 0) {
                        win = true;
                    } else if ((e.value & 4) != 0) {
                        draw = true;
                    }
                    this.setRating(win, draw, endCode);
                    if (infoScreen != null && infoScreen.ready) {
                        infoScreen.updateStats(this.ownStats);
                    }
                }
                this.applyResult((int)(e.param), isBlack, endCode);
				break;
            }
			case 17:
                // The new challenge is pushed onto the head and shown at once unless
                // callAlert.isConfirmed() returns true.
                Node first = (Node)e.data;
                first.next = this.requestQueue;
                this.requestQueue = first;
                if (!this.callAlert.isConfirmed()) {
                    this.showIncoming(first);
                }
				break;
			case 51: {
                String msg = "разорвано соединение с сервером"; // "server disconnected"
                if (e.value == 1) {
                    msg = "Старая версия. Обновите программу";
                }
                app.showError(msg);
                break;
            }
            case 43: {
                String s = (String) e.data;
                if (s != null && s.length() > 0) {
                    this.setProgress(true);
                    this.appendChat(s);
                }
                break;
			}
			case 63:
				addEntry((Slot) e.data);
				break;
			case 64:
				removeEntry((int) e.param);
				break;
			case 5:
                // State 5 drops every pending challenge; state 6 unlinks the one whose time equals
                // param, whether at the head or further in.
                this.requestQueue = null;
				break;
			case 6: {
                if (this.requestQueue == null) {
                    break;
                }
                if (this.requestQueue.time == e.param) {
                    this.requestQueue = this.requestQueue.next;
                    break;
                }
                // unlink the cancelled request
                Node prev = this.requestQueue;
                for (Node cur = this.requestQueue.next; cur != null; cur = cur.next) {
                    if (cur.time == e.param) {
                        prev.next = cur.next;
                        break;
                    }
                    prev = cur;
                }
                break;
            }
            case 107: {
                    // The 0x10000 mark is the one showIncoming ORs into the challenge time it
                    // hands callAlert, and the low 16 bits recover that time. Example: time 0x42
                    // is tagged 0x10042, so c = 0x42. value 1 posts event 3 and anything else
                    // posts 7.
                    long c = e.param & 0xffff;
                    if ((e.param & 0xff0000) == 0x10000) {
                        int cat;
                        if (e.value == 1) {
                            cat = 3;
                        } else {
                            cat = 7;
                        }
                        this.app.dispatcher.postEvent((byte) cat, 4, true, c, null, 0);
                        if (this.requestQueue != null && this.requestQueue.time == c) {
                            this.requestQueue = this.requestQueue.next;
                            if (this.requestQueue != null) {
                                // show next request
                                this.showIncoming(this.requestQueue);
                            }
                            break;
                        } else {
                            // If the match is deeper in the list, n ends on the node before the
                            // removed one and that node is shown next. If nothing matched, n is
                            // null and the head is shown if any remain.
                            Node n = this.requestQueue;
                            while (n != null) {
                                if (n.next != null && n.next.time == c) {
                                    n.next = n.next.next;
                                    break;
                                }
                                n = n.next;
                            }
                            if (n != null) {
                                // show the request before the removed one
                                this.showIncoming(n);
                            }
                            else if (this.requestQueue != null) {
                                // show the first query
                                this.showIncoming(this.requestQueue);
                            }
                        }
                    }
                }
				break;
            case 82:
                // value packs three 16-bit fields: offset in bits 0 to 15, position in 16 to 31
                // and length in 32 to 47. These go to storeBannerChunk together with param and
                // data.
                int bannerOffs = (int) (e.value & 0xffff);
                int bannerAt = (int) ((e.value >> 16) & 0xffff);
                int bannerLen = (int) ((e.value >> 32) & 0xffff);
                storage.storeBannerChunk((int)e.param, bannerOffs, bannerAt, bannerLen, (byte[]) e.data);
                break;
			}
		}
	}
    private void saveAccount(String login, String pw) {
        // A null login, or a current login that starts with "guest", is saved under an empty name,
        // and a null password is saved as empty.
        if (login == null || this.login.startsWith("guest")) login = "";
            if (pw == null) pw = "";
            int foundPos = -1;
            Option foundAcc = null;
            Option oldAcc = null;
            if (this.accounts != null) {
                for (int n = 0; n < 4; n++) {
                    Option acc = this.accounts[n];
                    if (acc != null) {
                        // On a name match with a non-empty login and a changed password, the
                        // stored password is replaced and the record is marked for rewriting.
                        if (acc.name.equals(login)) {
                            if (login.length() > 0
                                && !acc.description.equals(pw))
                            {
                                // update password
                                foundAcc = acc;
                                foundAcc.description = pw;
                            }
                            foundPos = n;
                            break;
                        }
                    }
                }
            } else {
                this.accounts = new Option[4];
            }
            // If the account is already first and nothing changed, nothing is written at all.
            if (foundPos == 0 && foundAcc == null) return;
            // Moves the match to the front and keeps the others in order. Example: [A,B,C,D] with
            // C found gives [C,A,B,D].
            if (foundPos > 0) {
                // already in list, move on the top
                Option[] newAccounts = new Option[4];
                newAccounts[0] = this.accounts[foundPos];
                int at = 1;
                for (int n = 0; n < 4; n++) {
                    if (n != foundPos) {
                        newAccounts[at++] = this.accounts[n];
                    }
                }
                newAccounts[0] = this.accounts[foundPos];
                this.accounts = newAccounts;
            } else if (foundPos < 0) {
                // new account, shift down
                oldAcc = this.accounts[3];
                for (int n = 3; n > 0; n--) {
                    this.accounts[n] = this.accounts[n - 1];
                }
                foundAcc = new Option(0, login, pw);
                this.accounts[0] = foundAcc;
            }
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("registration", true);
                if (foundAcc != null) {
                    // write store
                    int lLen = foundAcc.name.length();
                    byte[] lB = new byte[lLen * 2];
                    char[] lC = foundAcc.name.toCharArray();
                    for (int n = 0; n < lLen; n++) {
                        final char ch = lC[n];
                        lB[n * 2] = (byte)(ch & 0xff);
                        lB[n * 2 + 1] = (byte)((ch >> 8) & 0xff);
                    }
                    int pwLen = foundAcc.description.length();
                    byte[] pB = new byte[pwLen * 2];
                    char[] pC = foundAcc.description.toCharArray();
                    for (int n = 0; n < pwLen; n++) {
                        final char ch = pC[n];
                        pB[n * 2] = (byte)(ch & 0xff);
                        pB[n * 2 + 1] = (byte)((ch >> 8) & 0xff);
                    }
                    byte[] mem = new byte[lLen * 2 + pwLen * 2 + 3];
                    mem[0] = 1;
                    mem[1] = (byte) lLen;
                    for (int n = 0; n < lLen * 2; n++) {
                        mem[n + 2] = lB[n];
                    }
                    mem[2 + lLen * 2] = (byte) pwLen;
                    for (int n = 0; n < pwLen * 2; n++) {
                        mem[n + 3 + lLen * 2] = pB[n];
                    }
                    // A positive code means the record already exists and is overwritten.
                    // Otherwise a new record is added and its id is kept in code for the index.
                    if (foundAcc.code > 0) {
                        store.setRecord(foundAcc.code, mem, 0, mem.length);
                    } else {
                        foundAcc.code = store.addRecord(mem, 0, mem.length);
                    }
                }
                if (oldAcc != null) {
                    // remove storage
                    if (oldAcc.code > 0) {
                        store.deleteRecord(oldAcc.code);
                    }
                }
                // The index is rewritten whenever this point is reached, so the saved order
                // matches accounts.
                byte[] mem = this.buildAccountBytes();
                if (this.recordId > 0) {
                    store.setRecord(this.recordId, mem, 0, mem.length);
                } else {
                    // add new
                    this.recordId = store.addRecord(mem, 0, mem.length);
                }
            } catch (Exception ex) {
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
    }

    /**
     * Undoes startSeeking: posts 49 with 1 and then 64, swaps the commands back, clears busy and
     * closes the slot.
     */
    public void stopSeeking() {
        this.netSender.postEvent((byte) 49, 4, true, 1, null, 0);
        this.netSender.postSimpleEvent((byte) 64, 4, true);
        this.removeCommand(this.notDisturbCommand);
        this.addCommand(this.playCommand);
        this.setBusy(false);
        if (this.profile != null) {
    		this.profile.open = false;
        }
        this.app.board.showPlayCommand();
    }

	/**
	 * Refreshes the slot's time control from storage before posting it with 63, so a later
	 * syncProfile only reposts when storage changes.
	 */
	public void startSeeking() {
		if (this.profile == null) {
			this.profile = new Slot(0);
		}
		this.netSender.postEvent((byte) 49, 4, true, 0, null, 0);
        this.profile.minutes = this.storage.seekMinutes;
        this.profile.increment = this.storage.seekIncrement;
		this.netSender.postEvent((byte) 63, 4, true, 0, profile, 0);
		this.removeCommand(this.playCommand);
		this.addCommand(this.notDisturbCommand);
		this.app.board.showNoDisturbCommand();
		this.profile.open = true;
        this.setBusy(true);
	}

    /**
     * Returns false and drops any cached screen when there is no banner. The existing screen is
     * reused and gets a new image only when the banner kind differs from its pageIndex.
     */
    public boolean showBanner() {
        if (storage.banner == null) {
            if (this.bannerScreen != null) {
                this.bannerScreen = null;
            }
            return false;
        }
        if (this.bannerScreen == null) {
            this.bannerScreen = new ImageScreen(app, storage.banner, storage.bannerKind);
        } else if (this.bannerScreen.pageIndex != storage.bannerKind){
            this.bannerScreen.setImage(storage.banner, storage.bannerKind);
        }
        return this.app.switchScreen(this.bannerScreen);
    }

	/**
	 * The text is the challenger's name, an optional code, then the time control as hours+minutes.
	 * The tag time | 0x10000 is what case 107 checks for.
	 */
	private void showIncoming(Node n) {
		this.textBuffer.setLength(0);
		this.textBuffer.append(n.text);
        if (n.code > 0) {
            this.textBuffer.append(", ").append(n.code).append(", ");
        }
        this.textBuffer.append(" вызывает на игру ").append(n.target.hours).append("+").append(n.target.minutes);
		this.callAlert.updateMessage(this.textBuffer.toString(),
				n.time | 0x10000L);
		this.app.switchScreen(this.callAlert);
		
	}
	public void showChat() {
		this.app.switchScreen(this.chatScreen);
	}

	public void showInfoScreen() {
        if (this.infoScreen == null) {
            infoScreen = new GameInfoScreen(this.app, this.textBuffer);
        }
		this.app.switchScreen(this.infoScreen);
	}

	public void showRegistration() {
		RegistrationForm form = new RegistrationForm(this.app, "", "", false);
		this.app.switchScreen(form);
	}

    public void markPaused() {
        this.paused = true;
    }

    public boolean isWindowSwitchBlocked() {
        return this.paused;
    }

    /**
     * The window before the info screen in the club cycle: the banner if one can be shown,
     * otherwise the club chat.
     */
    public void showPreviousWindow() {
        if (!showBanner()) {
            showChat();
        }
    }


    /**
     * Inverse of buildAccountBytes. It skips the tag byte and reads (length - 1) / 4 ids, so a
     * 17-byte record gives 4. It returns null for records shorter than 5 bytes.
     */
    private int[] parseIds(byte[] mem) {
        int pos = 0;
        int nLen = (mem.length - 1) / 4;
        if (nLen < 1) return null;
        pos++;
        int[] n = new int[nLen];
        for (int i = 0; i < nLen; i++) {
            n[i] = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8) + ((mem[pos + 2] & 0xff) << 16) + (mem[pos + 3] << 24);
            pos += 4;
        }
        return n;
    }

    /**
     * Inverse of the layout written by saveAccount. It returns null when the record is too short
     * for its stated lengths, and leaves code at 0 for loadAccounts to fill with the record id.
     */
    private Option parseAccount(byte[] mem) {
        int memLen = mem.length;
        if (memLen < 3) {
            return null;
        }
        int lLen = mem[1];
        if (lLen + 3 > memLen) {
            return null;
        }
        int pos = lLen * 2;
        char[] lC = new char[lLen];
        for (int n = 0; n < lLen; n++) {
            lC[n] = (char) ((mem[n * 2 + 2] & 0xff) + (mem[n * 2 + 3] << 8));
        }
        String login = new String(lC);
        int pwLen = mem[2 + lLen * 2];
        if (pos + pwLen * 2 + 3 > memLen) {
            return null;
        }
        char[] pC = new char[pwLen];
        for (int n = 0; n < pwLen; n++) {
            pC[n] = (char) ((mem[n * 2 + pos + 3] & 0xff) + (mem[n * 2 + pos + 4] << 8));
        }
        String pwStr = new String(pC);
        return new Option(0, login, pwStr);
    }
}
