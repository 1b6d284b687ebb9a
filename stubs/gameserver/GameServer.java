package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.Checksum;

/**
 * Stand-in for the game server: not the real server, only enough of it for the client's jobs to
 * run end to end. It speaks the client's UDP protocol (net/PacketCodec, net/DatagramLink) on
 * 127.0.0.1 and relays between the connected clients: login and registration, club chat, seeks,
 * challenges, games (ready, moves, draw, resign, flag, game chat, private chat, close) and the
 * banner. Accounts live in memory only.
 *
 * Usage: java gameserver.GameServer [port]   (default 5000)
 */
public final class GameServer {
	static final int START_RATING = 1200;
	static final int CHUNK = 100;

	/** One connected client. */
	static final class Player {
		final SocketAddress address;
		final int sessionId;
		int userId;
		String name;
		boolean guest;
		int rating;
		Account account;
		boolean confirmGames;
		int seekMinutes = -1;
		int seekIncrement;
		Game game;
		int nextSeq = 1;
		final ArrayDeque<Object[]> unacked = new ArrayDeque<>();
		final ArrayDeque<Integer> recentKinds = new ArrayDeque<>();

		Player(SocketAddress address, int sessionId) {
			this.address = address;
			this.sessionId = sessionId;
		}
	}

	static final class Account {
		final int userId;
		final String password;
		final int rating;
		boolean confirmGames;

		Account(int userId, String password, int rating) {
			this.userId = userId;
			this.password = password;
			this.rating = rating;
		}
	}

	/** A game between white and black; it waits for both to be ready, then runs until over. */
	static final class Game {
		final int id;
		final Player white;
		final Player black;
		final int minutes;
		final int increment;
		boolean whiteReady;
		boolean blackReady;
		boolean running;
		boolean over;

		Game(int id, Player white, Player black, int minutes, int increment) {
			this.id = id;
			this.white = white;
			this.black = black;
			this.minutes = minutes;
			this.increment = increment;
		}

		Player opponent(Player p) {
			return p == white ? black : white;
		}

		int side(Player p) {
			return p == white ? 0 : 1;
		}
	}

	static final class Request {
		final int id;
		final Player taker;
		final Player owner;

		Request(int id, Player taker, Player owner) {
			this.id = id;
			this.taker = taker;
			this.owner = owner;
		}
	}

	private final DatagramSocket socket;
	private final Map<SocketAddress, Player> players = new LinkedHashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<Integer, Request> requests = new HashMap<>();
	private final byte[] banner;
	private final int bannerKind;
	private int nextSessionId = 1;
	private int nextUserId = 1;
	private int nextGameId = 1;
	private int nextRequestId = 1;

	public GameServer(int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(500);
		try (InputStream in = GameServer.class.getResourceAsStream("banner.png")) {
			banner = in.readAllBytes();
		}
		// The kind names this banner: a client keeps a stored banner of the same kind.
		bannerKind = 1 + Checksum.compute(banner, 0, banner.length) % 255;
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
		System.out.println("game server stand-in on 127.0.0.1:" + server.port());
		server.run();
	}

	/** Serves until the socket is closed. */
	public void run() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				receive(packet.getSocketAddress(), buf, packet.getLength());
			} catch (SocketTimeoutException e) {
				// nothing arrived: only the resend check below
			} catch (Exception e) {
				if (socket.isClosed()) {
					return;
				}
				e.printStackTrace();
			}
			resendOld();
		}
	}

	// ---------------------------------------------------------------- link

	private void receive(SocketAddress from, byte[] buf, int len) throws IOException {
		if (len < 6 || ((buf[0] & 255) << 8 | (buf[1] & 255)) != Checksum.compute(buf, 2, len - 2)) {
			return;
		}
		Reader in = new Reader(buf, 4, len);
		int kind = in.u8();
		int state = in.u8();
		Player p = players.get(from);
		if (p == null) {
			if (state != 39) {
				return;
			}
			p = new Player(from, nextSessionId++);
			players.put(from, p);
		}
		if (state == 83) {
			ack(p, in.u8() & 63);
			return;
		}
		if (state == 84) {
			nack(p, in.u8() & 63);
			return;
		}
		if (kind != 0) {
			// Every sequenced frame is acked; one seen lately is a resend and is not handled again.
			sendRaw(p, 0, new Writer().u8(83).u8(kind).bytes());
			if (p.recentKinds.contains(kind)) {
				return;
			}
			p.recentKinds.addLast(kind);
			if (p.recentKinds.size() > 30) {
				p.recentKinds.removeFirst();
			}
		}
		handle(p, state, in);
	}

	private void ack(Player p, int seq) {
		for (Iterator<Object[]> it = p.unacked.iterator(); it.hasNext();) {
			if ((Integer) it.next()[0] == seq) {
				it.remove();
				return;
			}
		}
	}

	/** The client expects seq: what went before it arrived, the rest goes again. */
	private void nack(Player p, int seq) throws IOException {
		boolean known = false;
		for (Object[] f : p.unacked) {
			known |= (Integer) f[0] == seq;
		}
		if (!known) {
			p.unacked.clear();
			return;
		}
		while ((Integer) p.unacked.peekFirst()[0] != seq) {
			p.unacked.removeFirst();
		}
		for (Object[] f : p.unacked) {
			resend(p, f);
		}
	}

	private void resendOld() {
		long now = System.currentTimeMillis();
		for (Player p : players.values()) {
			Object[] f = p.unacked.peekFirst();
			if (f != null && now - (Long) f[2] > 3000) {
				try {
					resend(p, f);
				} catch (IOException e) {
					// tried again later
				}
			}
		}
	}

	private void resend(Player p, Object[] f) throws IOException {
		f[2] = System.currentTimeMillis();
		sendRaw(p, (Integer) f[0], (byte[]) f[1]);
	}

	/** Sends one frame sequenced, kept until the client acks it. */
	private void send(Player p, Writer frame) throws IOException {
		int seq = p.nextSeq;
		p.nextSeq = seq >= 63 ? 1 : seq + 1;
		byte[] body = frame.bytes();
		p.unacked.addLast(new Object[] {seq, body, System.currentTimeMillis()});
		sendRaw(p, seq, body);
	}

	private void sendRaw(Player p, int header, byte[] body) throws IOException {
		byte[] d = new byte[body.length + 3];
		d[2] = (byte) header;
		System.arraycopy(body, 0, d, 3, body.length);
		int crc = Checksum.compute(d, 2, d.length - 2);
		d[0] = (byte) (crc >> 8);
		d[1] = (byte) crc;
		socket.send(new DatagramPacket(d, d.length, p.address));
	}

	private void sendAll(Writer frame) throws IOException {
		for (Player q : players.values()) {
			if (q.name != null) {
				send(q, frame);
			}
		}
	}

	// ---------------------------------------------------------------- messages

	private void handle(Player p, int state, Reader in) throws IOException {
		switch (state) {
		case 39:
			send(p, new Writer().u8(39).s16(p.sessionId));
			break;
		case 1:
			login(p, in.str(), in.str());
			break;
		case 47:
			p.userId = nextUserId++;
			p.guest = true;
			p.account = null;
			p.rating = 0;
			welcome(p, "guest" + p.userId);
			break;
		case 43:
			if (p.name != null) {
				sendAll(new Writer().u8(43).str(p.name).str(in.str()));
			}
			break;
		case 49:
			if (in.u8() == 1) {
				withdrawSeek(p);
			}
			break;
		case 53:
			p.confirmGames = in.u8() == 1;
			if (p.account != null) {
				p.account.confirmGames = p.confirmGames;
			}
			break;
		case 63:
			openSeek(p, in.u8(), in.u8());
			break;
		case 64:
			withdrawSeek(p);
			break;
		case 65:
			takeSeek(p, in.s16());
			break;
		case 3:
		case 7:
			answerRequest(p, in.s16(), state == 3);
			break;
		case 82:
			sendBanner(p, in.s16());
			break;
		case 51:
			leave(p);
			break;
		case 13: case 14: case 8: case 9: case 10: case 34: case 11: case 24: case 31: case 36:
			gameMessage(p, state, in.s16(), in);
			break;
		default:
			// 21 ping, 78 platform, 76 echo and 81 error report need no answer beyond the ack
			break;
		}
	}

	private void login(Player p, String name, String password) throws IOException {
		Account a = accounts.get(name);
		if (a == null) {
			a = new Account(nextUserId++, password, START_RATING);
			accounts.put(name, a);
		} else if (!a.password.equals(password)) {
			send(p, new Writer().u8(2).u8(1));
			return;
		}
		// One session an account: a client that went away without 51 is dropped.
		Player old = byUserId(a.userId);
		if (old != null && old != p) {
			leave(old);
		}
		p.userId = a.userId;
		p.guest = false;
		p.rating = a.rating;
		// The "confirm games" setting is kept with the account, as the client sends it only when
		// it changes.
		p.account = a;
		p.confirmGames = a.confirmGames;
		welcome(p, name);
	}

	/** Login reply, then time and players online, the open seeks and the first banner chunk. */
	private void welcome(Player p, String name) throws IOException {
		p.name = name;
		Writer reply = new Writer().u8(2).u8(p.guest ? 0x20 : 0).s16(p.userId);
		if (p.guest) {
			reply.s16(p.userId);
		} else {
			reply.str(name).s16(p.rating).s16(p.rating).s16(p.rating);
		}
		send(p, reply);
		int online = 0;
		for (Player q : players.values()) {
			online += q.name != null ? 1 : 0;
		}
		send(p, new Writer().u8(60).s32(LocalTime.now().toSecondOfDay() * 1000).s16(online));
		for (Player q : players.values()) {
			if (q.seekMinutes >= 0) {
				send(p, seekFrame(q));
			}
		}
		sendBanner(p, 0);
	}

	private void sendBanner(Player p, int offset) throws IOException {
		if (offset < 0 || offset >= banner.length) {
			return;
		}
		int count = Math.min(CHUNK, banner.length - offset);
		Writer w = new Writer().u8(82).u8(bannerKind).s16(banner.length).s16(count).s16(offset);
		w.out.write(banner, offset, count);
		send(p, w);
	}

	// ---------------------------------------------------------------- seeks and challenges

	private Writer seekFrame(Player q) {
		// Any rating may take it (0..3000); bit 14 of the upper bound marks a guest.
		Writer w = new Writer().u8(63).s16(q.userId).u8(q.seekMinutes).u8(q.seekIncrement)
				.s16(0).s16(3000 | (q.guest ? 0x4000 : 0));
		return q.guest ? w.s16(q.userId) : w.s16(q.rating).str(q.name);
	}

	private void openSeek(Player p, int minutes, int increment) throws IOException {
		if (p.name == null || p.game != null && !p.game.over) {
			return;
		}
		withdrawSeek(p);
		p.seekMinutes = minutes;
		p.seekIncrement = increment;
		sendAll(seekFrame(p));
	}

	private void withdrawSeek(Player p) throws IOException {
		if (p.seekMinutes >= 0) {
			p.seekMinutes = -1;
			sendAll(new Writer().u8(64).s16(p.userId));
		}
	}

	private Player byUserId(int userId) {
		for (Player q : players.values()) {
			if (q.name != null && q.userId == userId) {
				return q;
			}
		}
		return null;
	}

	private void takeSeek(Player taker, int seekId) throws IOException {
		Player owner = byUserId(seekId);
		if (owner == null || owner == taker || owner.seekMinutes < 0) {
			return;
		}
		if (owner.confirmGames) {
			Request r = new Request(nextRequestId++, taker, owner);
			requests.put(r.id, r);
			send(owner, new Writer().u8(17).u8(0).s16(r.id).str(taker.name).s16(taker.rating)
					.u8(owner.seekMinutes).u8(owner.seekIncrement));
		} else {
			startGame(owner, taker);
		}
	}

	private void answerRequest(Player owner, int requestId, boolean accept) throws IOException {
		Request r = requests.remove(requestId);
		if (r != null && r.owner == owner && accept && owner.seekMinutes >= 0
				&& players.containsValue(r.taker)) {
			startGame(owner, r.taker);
		}
	}

	/** The seek's owner plays white with the seek's control. */
	private void startGame(Player white, Player black) throws IOException {
		Game g = new Game(nextGameId++, white, black, white.seekMinutes, white.seekIncrement);
		withdrawSeek(white);
		withdrawSeek(black);
		white.game = g;
		black.game = g;
		send(white, roomInfo(g, white));
		send(black, roomInfo(g, black));
	}

	private Writer roomInfo(Game g, Player receiver) {
		int clock = 0x4000 | Math.min(g.minutes * 60, 0x3fff);
		return new Writer().u8(12).s16(g.id).u8(g.minutes).u8(g.increment).u8(g.minutes).u8(g.increment)
				.s16(clock).s16(clock).u8((g.side(receiver) == 0 ? 0x20 : 0x10) | 0x01).u8(0x03)
				.str(g.white.name).s16(g.white.rating).str(g.black.name).s16(g.black.rating);
	}

	// ---------------------------------------------------------------- games

	private void gameMessage(Player p, int state, int gameId, Reader in) throws IOException {
		Game g = p.game;
		if (g == null || g.id != gameId) {
			return;
		}
		Player other = g.opponent(p);
		if (state == 34) {
			p.game = null;
			if (!g.over) {
				g.over = true;
				send(other, new Writer().u8(40).s16(g.id).u8(2));
			}
			return;
		}
		// After the end only the chat goes on, until the game is closed.
		if (g.over && state != 31 && state != 36) {
			return;
		}
		switch (state) {
		case 13:
			if (p == g.white) {
				g.whiteReady = true;
			} else {
				g.blackReady = true;
			}
			send(other, new Writer().u8(13).s16(g.id).s16(p.userId));
			if (g.whiteReady && g.blackReady && !g.running) {
				g.running = true;
				send(g.white, new Writer().u8(15).s16(g.id));
				send(g.black, new Writer().u8(15).s16(g.id));
			}
			break;
		case 11:
			send(other, relayMove(g.id, in));
			break;
		case 8:
		case 10:
			send(other, new Writer().u8(state).s16(g.id));
			break;
		case 9:
			endGame(g, -1, 4);
			break;
		case 14:
			endGame(g, g.side(other), 3);
			break;
		case 24:
			endGame(g, in.u8() ^ 1, 5);
			break;
		case 31:
			String text = in.str();
			send(g.white, new Writer().u8(31).s16(g.id).str(p.name).str(text));
			send(g.black, new Writer().u8(31).s16(g.id).str(p.name).str(text));
			break;
		case 36:
			int value = (in.u8() == 2 ? 2 : 0) | 16;
			send(g.white, new Writer().u8(36).s16(g.id).u8(value));
			send(g.black, new Writer().u8(36).s16(g.id).u8(value));
			break;
		default:
			break;
		}
	}

	/** winner is 0 (white), 1 (black) or -1 for a draw; reason as GameSession.resultMessage. */
	private void endGame(Game g, int winner, int reason) throws IOException {
		g.over = true;
		for (Player q : new Player[] {g.white, g.black}) {
			int result;
			if (winner < 0) {
				result = 192;
			} else {
				result = (g.side(q) == winner ? 64 : 128) | winner;
			}
			send(q, new Writer().u8(16).s16(g.id).u8(result | reason << 1));
		}
	}

	/**
	 * Unmasks the client's move (PacketCodec.writeMessage) and writes it in the plain form that
	 * PacketCodec.readValue reads.
	 */
	static Writer relayMove(int gameId, Reader in) {
		int word = in.s16() & 0xffff;
		int secs = (word & 0x7ffc) >> 1 | word & 1;
		int check1 = (gameId ^ secs) & 255;
		int check2 = (85 ^ secs) & 255;
		int time = (secs << 1 & 0x3ffc) | secs & 1;
		Writer w = new Writer().u8(11).s16(gameId);
		if ((word & 0x8000) != 0) {
			int b = (in.u8() ^ check1) & 3;
			time |= 0x8000;
			return w.u8(b).u8(time & 255).u8(time >> 8);
		}
		int from = (in.u8() ^ check1) & 63;
		int b1 = in.u8() ^ check2;
		int b2 = in.u8() ^ check1;
		int second = -1;
		if ((b2 & 7) != 7) {
			second = (in.u8() ^ check1) & 63;
			time |= 0x4000;
		}
		w.u8(from).u8(time & 255).u8(time >> 8).u8(b1).u8(b2);
		return second >= 0 ? w.u8(second) : w;
	}

	private void leave(Player p) throws IOException {
		withdrawSeek(p);
		if (p.game != null) {
			Reader none = new Reader(new byte[0], 0, 0);
			gameMessage(p, 34, p.game.id, none);
		}
		players.remove(p.address);
		requests.values().removeIf(r -> r.taker == p || r.owner == p);
	}

	// ---------------------------------------------------------------- wire format

	/** Big-endian values and PacketCodec's strings: a length, then low bytes on 0x0400-style pages. */
	static final class Writer {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Writer u8(int v) {
			out.write(v);
			return this;
		}

		Writer s16(int v) {
			return u8(v >> 8).u8(v);
		}

		Writer s32(int v) {
			return s16(v >> 16).s16(v);
		}

		Writer str(String s) {
			int n = Math.min(s.length(), 255);
			if (n <= 254) {
				u8(n);
			} else {
				u8(255).s16(n);
			}
			int page = 0x0400;
			for (int i = 0; i < n; i++) {
				char c = s.charAt(i);
				if ((c & 0xff00) != page) {
					page = c & 0xff00;
					u8(0).u8(page >> 8);
				}
				u8(c);
			}
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}

	static final class Reader {
		private final byte[] buf;
		private int pos;
		private final int end;

		Reader(byte[] buf, int pos, int end) {
			this.buf = buf;
			this.pos = pos;
			this.end = end;
		}

		int u8() {
			return pos < end ? buf[pos++] & 255 : 0;
		}

		int s16() {
			return (short) (u8() << 8 | u8());
		}

		String str() {
			int n = u8();
			if (n == 255) {
				n = s16();
			}
			StringBuilder sb = new StringBuilder();
			int page = 0x0400;
			while (sb.length() < n && pos < end) {
				int b = u8();
				if (b == 0) {
					page = u8() << 8;
				} else {
					sb.append((char) (page + b));
				}
			}
			return sb.toString();
		}
	}
}
