/*
 * Drives the logged-in client through whole games against a Peer, which acts as the second player,
 * and checks the frames the client sends and what the board, dialogs and chat show in reply. The
 * static login runs once. openGame brings a fresh game to the board, and startGame builds on it to
 * reach the started state. The @After hook closes any game left open, so each test begins from the
 * club. Keys go through key(), which first lets the queued events finish.
 */
package board;

import static control.Harness.command;
import static control.Harness.field;
import static control.Harness.lines;
import static control.Harness.shown;
import static control.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import control.Harness;
import control.MainMenuScreen;
import control.MainMidlet;
import control.QueueEntry;
import control.Slot;
import net.Frame;
import net.Peer;
import ui.ConfirmDialog;
import ui.TextItem;

/** Games against a Peer: seeks taken, challenges, ready, moves, draw, resign, chat, close, flag. */
public class GameTest {
	static MainMidlet app;
	static Peer peer;
	static int peerId;
	static int ownId;

	@BeforeClass
	public static void login() throws Exception {
		app = Harness.login();
		ownId = app.game.userId;
		peer = new Peer(Harness.server.port());
		peerId = peer.guest();
	}

	@After
	public void closeGame() throws Exception {
		// Skipped when no session is open, so a test that never opened a game leaves the current
		// screen alone.
		if (app.board.session != null) {
			command(app.board, "закрыть игру (#)");
		}
	}

	/** The client seeks and the peer takes it: the client plays white. */
	static GameSession openGame() throws Exception {
		command(app.game, "играть");
		// The frame the peer expects after "играть" carries the client's own seek. Replying 65
		// with the client's id takes it, and the client answers with 12, whose code becomes the
		// board's game id.
		assertEquals(ownId, ((Slot) peer.expect(63).data).id);
		peer.send(65, ownId, null, 0);
		Frame frame = (Frame) peer.expect(12).data;
		waitFor("the game on the board", () -> app.board.session != null && app.board.session.gameId == frame.code);
		shown(GameScreen2.class);
		return app.board.session;
	}

	static GameSession startGame() throws Exception {
		GameSession s = openGame();
		// Both sides must send 13 before the game starts: the client's carries its user id and the
		// peer's carries the game id, and state 2 then marks the start.
		command(app.board, "готов");
		assertEquals(ownId, peer.expect(13).value);
		peer.send(13, s.gameId, null, 0);
		waitFor("the start", () -> s.state == 2);
		return s;
	}

	/** A new game keeps the last game's cursor: it is put on e2 with nothing selected. */
	static void cursorOnE2() {
		// Clearing the cursor first also drops any selection, as SessionTest shows. Then (4, 1) is
		// e2, with row as file and col as rank.
		MainMidlet.instance.board.boardView.setCursor(-1, -1);
		MainMidlet.instance.board.boardView.setCursor(4, 1);
	}

	static void key(int gameAction) throws Exception {
		// Letting the queued events finish first keeps a key press from reaching the board before
		// a reply that is still in the queue.
		Harness.settle();
		MainMidlet.instance.board.onKey(0, gameAction);
	}

	static Move move(int fromRow, int fromCol, int toRow, int toCol, int side, long serial) {
		Move m = new Move();
		m.fromRow = fromRow;
		m.fromCol = fromCol;
		m.toRow = toRow;
		m.toCol = toCol;
		m.side = (byte) side;
		// Type 5 on both sides is an unpromoted pawn. The serial ends up as the mover's clock, as
		// readyMoveReplyAndIllegalMove shows with 290000.
		m.newType = 5;
		m.oldType = 5;
		m.serial = serial;
		return m;
	}

	@Test
	public void takingASeekOpensTheGame() throws Exception {
		// Here the peer seeks and the client takes the seek with FIRE once the marker is selected,
		// so the peer is white and the client plays black (side 1).
		peer.send(63, 0, seek(), 0);
		waitFor("the peer's seek selected on the map", () -> {
			try {
				Object marker = field(app.game, "selectedMarker");
				return marker != null && ((ui.Item) marker).priority == peerId;
			} catch (Exception e) {
				return false;
			}
		});
		app.game.onKey(0, Canvas.FIRE);
		Frame frame = (Frame) peer.expect(12).data;
		shown(GameScreen2.class);
		waitFor("the session", () -> app.board.session != null && app.board.session.gameId == frame.code);
		assertEquals("guest" + peerId + "-guest" + ownId, app.board.session.title);
		assertEquals(1, app.board.session.side);
		int rank = app.board.boardView.cursorCol;
		key(Canvas.UP);
		assertEquals("black's board is flipped: up goes towards rank 1", rank - 1, app.board.boardView.cursorCol);
	}

	static Slot seek() {
		Slot s = new Slot(0);
		s.minutes = 5;
		return s;
	}

	@Test
	public void challengeIsDeclinedThenAccepted() throws Exception {
		// With confirmGames on, each take of the client's seek shows a ConfirmDialog instead of
		// opening the game. The setting is switched off at the end so that later tests get games
		// at once.
		app.storage.confirmGames = true;
		app.game.syncProfile();
		command(app.game, "играть");
		peer.expect(63);
		peer.send(65, ownId, null, 0);
		ConfirmDialog dialog = shown(ConfirmDialog.class);
		assertTrue(lines(dialog).contains("вызывает на игру 5+0"));
		command(dialog, "отклонить");
		waitFor("the dialog to close", () -> !(Harness.current() instanceof ConfirmDialog));

		peer.send(65, ownId, null, 0);
		command(shown(ConfirmDialog.class), "принять");
		peer.expect(12);
		waitFor("the game", () -> app.board.session != null);
		app.storage.confirmGames = false;
		app.game.syncProfile();
	}

	@Test
	public void readyMoveReplyAndIllegalMove() throws Exception {
		GameSession s = startGame();
		assertTrue(Harness.boardChat().contains("игра началась"));
		cursorOnE2();
		// FIRE on e2 selects the pawn, two UPs bring the cursor to e4, and FIRE plays it, so the
		// sent move reads from (4, 1) to col 3.
		key(Canvas.FIRE);
		key(Canvas.UP);
		key(Canvas.UP);
		key(Canvas.FIRE);
		Move out = (Move) peer.expect(11).data;
		assertEquals(4, out.fromRow);
		assertEquals(1, out.fromCol);
		assertEquals(3, out.toCol);

		peer.send(11, s.gameId, move(4, 6, 4, 4, 1, 290000), 1);
		// The board is drawn before the reply's time is stored, so both are waited for.
		waitFor("the reply on the board", () -> s.tracker.board.cells[4][4][0] == 5 && s.otherTime == 290000);
		assertEquals(0, s.turn);
		assertEquals(290000, s.otherTime);

		// From e4 one UP reaches e5, where black's pawn stands. The straight capture is refused,
		// so the own move count stays 1 and e5 still holds a side 1 piece.
		key(Canvas.UP);
		key(Canvas.FIRE);
		assertEquals("a pawn does not take straight ahead", 1, s.sideMoveCount);
		assertEquals(1, s.tracker.board.cells[4][4][1]);
	}

	@Test
	public void drawIsDeclinedThenAccepted() throws Exception {
		GameSession s = startGame();
		command(app.board, "предл.ничью");
		peer.expect(8);
		peer.send(10, s.gameId, null, 0);
		waitFor("the refusal", () -> Harness.boardChat().contains("противник отказался от ничьей."));

		peer.send(8, s.gameId, null, 0);
		ConfirmDialog dialog = shown(ConfirmDialog.class);
		assertTrue(lines(dialog).contains("соперник предлагает ничью"));
		command(dialog, "принять");
		// 192 | 4 << 1 evaluates to 200.
		assertEquals(192 | 4 << 1, peer.expect(16).value);
		waitFor("the draw", () -> Harness.boardChat().contains("Игроки согласились на ничью"));
		assertEquals("1/2", s.getResultString());
	}

	@Test
	public void resignShowsTheResultAndBrowsesHistory() throws Exception {
		GameSession s = startGame();
		cursorOnE2();
		key(Canvas.FIRE);
		key(Canvas.UP);
		key(Canvas.FIRE);
		peer.expect(11);
		peer.send(11, s.gameId, move(4, 6, 4, 5, 1, 290000), 1);
		waitFor("the reply", () -> s.moveCount == 2);

		command(app.board, "сдаться");
		// 64 | 3 << 1 | 1 evaluates to 71.
		assertEquals(64 | 3 << 1 | 1, peer.expect(16).value);
		waitFor("the result", () -> Harness.boardChat().contains("Белые сдались. Черные выиграли"));
		app.board.showInfoForm();
		GameInfoForm info = shown(GameInfoForm.class);
		assertEquals("результат: 0-1", field((TextItem) field(info, "resultLabel"), "text"));

		// After the end the arrows browse the history: UP and LEFT each step one half-move back,
		// and DOWN and RIGHT one forward, so shownCount goes 2, 1, 0, 1, 2.
		app.board.onKey(0, Canvas.UP);
		assertEquals(1, s.shownCount);
		assertEquals("the pawn is back on e7", 5, app.board.boardView.cells[4][6][0]);
		app.board.onKey(0, Canvas.LEFT);
		assertEquals(0, s.shownCount);
		app.board.onKey(0, Canvas.DOWN);
		assertEquals(1, s.shownCount);
		app.board.onKey(0, Canvas.RIGHT);
		assertEquals(2, s.shownCount);
	}

	@Test
	public void gameChatAndPrivateChat() throws Exception {
		GameSession s = openGame();
		app.board.showChatScreen();
		ChatScreen chat = shown(ChatScreen.class);
		command(chat, "написать");
		TextBox box = shown(TextBox.class);
		box.setString("удачи");
		command(box, "отправить");
		String line = "guest" + ownId + ": удачи";
		assertEquals(line, peer.expect(31).data);
		waitFor("the line in the game chat", () -> Harness.boardChat().contains(line));

		command(chat, "приватный чат");
		QueueEntry state = peer.expect(36);
		assertEquals(s.gameId, state.param);
		// The private chat request names the game in param and carries 2 | 16, which is 18.
		assertEquals(2 | 16, state.value);
		waitFor("the private chat title", () -> {
			try {
				return "приватный чат".equals(field(chat, "title"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void closingAGameTellsTheOpponent() throws Exception {
		GameSession s = openGame();
		command(app.board, "закрыть игру (#)");
		QueueEntry gone = peer.expect(40);
		assertEquals(s.gameId, gone.param);
		assertEquals(2, gone.value);
		shown(MainMenuScreen.class);

		// The club line is posted after a game line for the closed game. Once it shows, the game
		// line has been handled too, since a queue keeps its order.
		peer.send(31, s.gameId, "still there?", 0);
		peer.send(43, 0, "after the close", 0);
		waitFor("the club line sent after the game line", () -> Harness.clubChat().contains("after the close"));
		assertFalse("a game line with no game open is handled", Harness.clubChat().contains("ex="));
	}

	@Test
	public void flagFallEndsTheGame() throws Exception {
		GameSession s = startGame();
		// The server sets our clock to 200 ms; the clock runs out on the next tick.
		app.dispatcher.postEvent((byte) 24, 1, true, s.gameId, null, 1);
		// 64 | 5 << 1 | 1 is 75, and state 4 then marks the ended game.
		assertEquals(64 | 5 << 1 | 1, peer.expect(16).value);
		waitFor("the result", () -> Harness.boardChat().contains("У белых закончилось время, черные выиграли"));
		assertEquals(4, s.state);
	}
}
