/*
 * Tests GameSession, ChessClock and BoardView both directly and through the dispatcher, posting
 * the events that the server's frames become. frame() builds the game-open data. Each call takes a
 * new game code from nextGame, so open() can wait for a session with that id rather than the
 * previous test's. In that data, seq is the own side, cursor the game state, and payload a move
 * list or a single move.
 */
package board;

import static control.Harness.field;
import static control.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import control.Harness;
import control.MainMidlet;
import net.Frame;
import ui.TextItem;

/** GameSession, ChessClock and BoardView, and the board's handlers fed with decoded server frames. */
public class SessionTest {
	static MainMidlet app;
	static int nextGame = 500;

	@BeforeClass
	public static void login() throws Exception {
		app = Harness.login();
	}

	static Frame frame(int side, int state, Object moves) {
		Frame f = new Frame((short) nextGame++, new TimeOfDay(5, 0), new TimeOfDay(5, 0), 300000, 300000, false, false);
		f.seq = side;
		f.cursor = state;
		// key and label are the two players' names, joined into the title "white-black".
		f.key = "white";
		f.label = "black";
		f.payload = moves;
		return f;
	}

	/** Opens a game on the board as a 12 from the server does. */
	static GameSession open(Frame f) throws Exception {
		app.dispatcher.postEvent((byte) 12, 1, true, 0, f, 0);
		waitFor("the game on the board", () -> app.board.session != null && app.board.session.gameId == f.code);
		return app.board.session;
	}

	static void post(int state, long gameId, Object data, long value) {
		app.dispatcher.postEvent((byte) state, 1, true, gameId, data, (int) value);
	}

	static Move pawn(int row, int fromCol, int toCol, int side, long serial) {
		Move m = GameTest.move(row, fromCol, row, toCol, side, serial);
		return m;
	}

	@Test
	public void restoreReplaysTheMoveList() throws Exception {
		Vector<Object> moves = new Vector<>();
		// e2-e4 for white and then e7-e5 for black, replayed on construction into the tracker's
		// board and the move counts.
		moves.addElement(pawn(4, 1, 3, 0, 295000));
		moves.addElement(pawn(4, 6, 4, 1, 290000));
		GameSession s = new GameSession(frame(1, 2, moves), app.game, new StringBuffer(), app.board);
		assertEquals(2, s.moveCount);
		assertEquals(2, s.shownCount);
		assertEquals(0, s.turn);
		assertEquals(1, s.sideMoveCount);
		assertEquals(1, s.opponentMoveCount);
		assertEquals(5, s.tracker.board.cells[4][3][0]);
		assertEquals(5, s.tracker.board.cells[4][4][0]);
		assertEquals("white-black", s.title);
		assertEquals(300000, s.sideTime);

		GameSession one = new GameSession(frame(1, 2, pawn(4, 1, 3, 0, 295000)), app.game, new StringBuffer(), app.board);
		assertEquals("a single move is the history too", 1, one.moves.size());
	}

	@Test
	public void adjustTimeRunsTheClockOfTheSideOnTurn() throws Exception {
		GameSession s = new GameSession(frame(0, 2, null), app.game, new StringBuffer(), app.board);
		s.ownClockRunning = true;
		// With the own clock running, 300000 - 1000 gives 299000 on sideTime. Then only otherTime
		// runs, and with countingDown set the same call adds 500 instead, giving 299500. Once the
		// state is 4, nothing changes.
		s.adjustTime(1000);
		assertEquals(299000, s.sideTime);
		s.ownClockRunning = false;
		s.opponentClockRunning = true;
		s.adjustTime(1000);
		assertEquals(299000, s.otherTime);
		s.countingDown = true;
		s.adjustTime(500);
		assertEquals("a pending start counts up", 299500, s.otherTime);
		s.state = 4;
		s.adjustTime(500);
		assertEquals(299500, s.otherTime);
	}

	@Test
	public void resultTexts() throws Exception {
		GameSession white = new GameSession(frame(0, 4, null), app.game, new StringBuffer(), app.board);
		GameSession black = new GameSession(frame(1, 4, null), app.game, new StringBuffer(), app.board);
		// result is read from the session's own side: 1 reads "1-0" for white and "0-1" for black,
		// 2 is the other way round, 3 is "1/2" and 0 gives "0-0". While the game runs (state 2)
		// there is no result string.
		white.result = 1;
		black.result = 1;
		assertEquals("1-0", white.getResultString());
		assertEquals("0-1", black.getResultString());
		white.result = 2;
		assertEquals("0-1", white.getResultString());
		white.result = 3;
		assertEquals("1/2", white.getResultString());
		white.result = 0;
		assertEquals("0-0", white.getResultString());
		white.state = 2;
		assertNull(white.getResultString());
		assertEquals("Мат, черные выиграли", white.resultMessage(1, 1));
		assertEquals("Черные сдались. Белые выиграли", white.resultMessage(3, 0));
		assertEquals("Игра закончилась вничью", white.resultMessage(14, 0));
		assertEquals("Неявка черных. Белые выиграли", white.resultMessage(16, 1));
		assertNull(white.resultMessage(7, 0));
	}

	@Test
	public void clockFormatsMinutesSecondsAndNegativeTimes() throws Exception {
		ChessClock clock = app.board.clockDisplay;
		assertEquals("05:07", clock.formatTime(5, 7, false));
		assertEquals(" - 5:07", clock.formatTime(5, 7, true));
		assertEquals("07", clock.formatTenths(7, false));
		assertEquals(" - 7", clock.formatTenths(7, true));
		// -65400 ms is 65 whole seconds, shown as 1:05 with the minus sign. -400 ms is under a
		// second and shows 00:00 without it, and 125400 ms gives 02:05.
		clock.setTimes(-65400, -400);
		assertEquals(" - 1:05", field((TextItem) field(clock, "whiteTimeLabel"), "text"));
		assertEquals("under a second shows no sign", "00:00", field((TextItem) field(clock, "blackTimeLabel"), "text"));
		clock.setTimes(125400, 0);
		assertEquals("02:05", field((TextItem) field(clock, "whiteTimeLabel"), "text"));
	}

	@Test
	public void boardViewCursorSelectionAndFlipping() throws Exception {
		BoardView v = app.board.boardView;
		v.setFlipped(false);
		// Flipping to black puts the cursor on e7 (4, 6), with selectedCol at 6.
		v.setFlipped(true);
		assertEquals(4, v.cursorRow);
		assertEquals(6, v.cursorCol);
		assertEquals(6, v.selectedCol);
		v.stepFileBack();
		assertEquals("right on a flipped board goes to lower files", 3, v.cursorRow);
		v.selectCursor();
		assertEquals(3, v.selectedRow);
		v.selectCursor();
		assertEquals("a second press clears the selection", -1, v.selectedRow);
		v.selectCursor();
		// Clearing the cursor also drops the selection made by the third press.
		v.setCursor(-1, -1);
		assertEquals("no cursor, no selection", -1, v.selectedRow);
		v.stepRankForward();
		assertEquals("an arrow brings the cursor back to the start square", 6, v.cursorCol);
		v.setFlipped(false);
		v.stepRankBack();
		assertEquals(2, v.cursorCol);
	}

	@Test
	public void matchScoreIsKeptInHalfPoints() throws Exception {
		Frame f = frame(0, 1, null);
		// index 3 and retries 1 are counts of half points, shown as 1.5 and 0.5. The end posted
		// below adds two half points to the first figure, giving 2.5.
		f.index = 3;
		f.retries = 1;
		GameSession s = open(f);
		waitFor("the score", () -> Harness.boardChat().contains("счет в матче: 1.5 - 0.5"));
		post(15, s.gameId, null, 0);
		waitFor("the start", () -> s.state == 2);
		post(16, s.gameId, null, 64 | 3 << 1);
		waitFor("the new score", () -> Harness.boardChat().contains("счет в матче: 2.5 - 0.5"));
	}

	@Test
	public void clockSetTakeBackAndPositionSync() throws Exception {
		GameSession s = open(frame(0, 1, null));
		// The clock value counts units of 200 ms: 150 gives sideTime 30000, and 100 in
		// stateSyncAndReset gives 20000.
		post(24, s.gameId, null, 150);
		waitFor("the clock set", () -> s.sideTime == 30000);

		post(15, s.gameId, null, 0);
		waitFor("the start", () -> s.state == 2 && s.dirty);
		GameTest.cursorOnE2();
		// FIRE, one UP and FIRE play e2-e3, which the take-back (19) returns to e2.
		GameTest.key(Canvas.FIRE);
		GameTest.key(Canvas.UP);
		GameTest.key(Canvas.FIRE);
		assertEquals(1, s.sideMoveCount);
		post(19, s.gameId, null, 0);
		waitFor("the take-back", () -> s.tracker.board.cells[4][1][0] == 5);
		assertEquals(0, s.sideMoveCount);
		assertEquals(0, s.turn);

		GameTest.cursorOnE2();
		GameTest.key(Canvas.FIRE);
		GameTest.key(Canvas.UP);
		GameTest.key(Canvas.FIRE);
		// Two syncs carry the same black reply, with counts 1 and 2. Per the assertion, the first,
		// which equals the own move count, applies nothing, and the reply lands once.
		post(57, s.gameId, pawn(4, 6, 4, 1, 280000), 1);
		post(57, s.gameId, pawn(4, 6, 4, 1, 280000), 2);
		waitFor("the synced reply", () -> s.tracker.board.cells[4][4][0] == 5);
		assertEquals("the count equal to ours applied nothing", 1, s.opponentMoveCount);
		post(19, s.gameId, null, 0);
		waitFor("black's reply taken back", () -> s.tracker.board.cells[4][6][0] == 5);
		// Taking back black's reply leaves white's e2-e3 as the only half-move.
		assertEquals("white's first move stays move 1", 1, s.plyCount);
	}

	@Test
	public void stateSyncAndReset() throws Exception {
		GameSession s = open(frame(1, 1, null));
		// The state frame with 8 | 32, which is 40, is followed by the wait for state 2, and 8 |
		// 16, which is 24, by the wait for state 4.
		post(42, s.gameId, null, 32);
		post(42, s.gameId, null, 8 | 32);
		waitFor("the start", () -> s.state == 2);
		post(41, 0, null, 64);
		post(24, s.gameId, null, 100);
		waitFor("the clock set after the reset", () -> s.sideTime == 20000);
		assertEquals("a reset with bit 6 leaves the game", 2, s.state);
		post(42, s.gameId, null, 8 | 16);
		waitFor("the end", () -> s.state == 4);

		GameSession t = open(frame(1, 2, null));
		// A reset with value 0 ends a game whose frame opened it in state 2.
		post(41, 0, null, 0);
		waitFor("the reset to end the game", () -> t.state == 4);
	}
}
