/*
 * Checks MoveManager's move legality and board bookkeeping on small hand-built positions. start()
 * gives the opening position, and position() fills an empty ChessBoard from codes like "Ke1". In
 * such a code, the letter's index in "KQRBNP" is the piece type (K = 0 up to P = 5), and upper
 * case means side 0. For example, "pd7" puts a type 5 piece of side 1 at row 3, col 6. move()
 * turns square names into makeMove, which returns null for a refused move and otherwise leaves the
 * move made on the board.
 */
package board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MoveManager's rules on a ChessBoard; squares are given as "e2" (row = file, col = rank). */
public class MoveManagerTest {
	static MoveManager start() {
		MoveManager m = new MoveManager();
		m.board = new ChessBoard(true);
		return m;
	}

	/** An empty board with these pieces: "Ke1", "ra8", ... (upper case white). */
	static MoveManager position(String... pieces) {
		MoveManager m = new MoveManager();
		m.board = new ChessBoard(false);
		for (String p : pieces) {
			byte type = (byte) "KQRBNP".indexOf(Character.toUpperCase(p.charAt(0)));
			m.board.setCell(p.charAt(1) - 'a', p.charAt(2) - '1', type, (byte) (Character.isUpperCase(p.charAt(0)) ? 0 : 1));
		}
		return m;
	}

	static Move move(MoveManager m, String from, String to) {
		return m.makeMove(from.charAt(0) - 'a', from.charAt(1) - '1', to.charAt(0) - 'a', to.charAt(1) - '1');
	}

	static int piece(MoveManager m, String sq) {
		// Index [0] of a cell is the piece type. The tests read 127 there as an empty square, and
		// index [1] as the side.
		return m.board.cells[sq.charAt(0) - 'a'][sq.charAt(1) - '1'][0];
	}

	@Test
	public void pawnsStepPushTwiceFromHomeAndTakeDiagonally() {
		MoveManager m = start();
		assertNotNull(move(m, "e2", "e4"));
		assertNull("no double step off the home rank", move(m, "e4", "e6"));
		assertNotNull(move(m, "d7", "d5"));
		assertNull("no straight capture", move(position("Pe4", "pe5"), "e4", "e5"));
		Move take = move(m, "e4", "d5");
		// secondType records the captured piece: d5 held black's pawn, type 5.
		assertEquals(5, take.secondType);
		assertEquals(127, piece(m, "e4"));
		assertNull("a blocked pawn cannot push two", move(position("Pe2", "ne3"), "e2", "e4"));
		assertNull("no sideways step", move(position("Pe2"), "e2", "f2"));
		assertNull("white pawns do not go back", move(position("Pe4"), "e4", "e3"));
	}

	@Test
	public void piecesMoveByTheirPatternsAndAreBlocked() {
		MoveManager m = start();
		assertNotNull("a knight jumps", move(m, "g1", "f3"));
		assertNull("a bishop is blocked by its pawn", move(m, "c1", "e3"));
		assertNull("a knight moves in an L only", move(m, "b1", "b3"));
		MoveManager open = position("Qd1", "Rh1", "Bc1", "Ke1", "ke8");
		assertNotNull("queen on a diagonal", move(open, "d1", "h5"));
		assertNull("a rook does not move diagonally", move(open, "h1", "g2"));
		assertNotNull("rook along a line up to the queen", move(open, "h1", "h4"));
		assertNull("but not through her", move(open, "h4", "h8"));
		assertNull("a bishop does not move straight", move(open, "c1", "c4"));
		assertNotNull("king one step", move(open, "e1", "e2"));
		assertNull("king two steps without castling", move(open, "e2", "e4"));
		assertNull("no capture of an own piece", move(start(), "d1", "d2"));
	}

	@Test
	public void movesThatLeaveTheOwnKingAttackedAreRefused() {
		MoveManager pinned = position("Ke1", "Be2", "re8", "kh8");
		assertNull("the bishop is pinned", move(pinned, "e2", "d3"));
		assertEquals("the position is restored", 3, piece(pinned, "e2"));
		assertNull("the king may not step into check", move(position("Ke1", "rd8", "kh8"), "e1", "d1"));
		Move check = move(position("Ke1", "Ra1", "kh8"), "a1", "a8");
		// Ra8 attacks the king on h8 along the eighth rank, and the returned move has its
		// opponentCastle flag set.
		assertTrue("a move that gives check says so", check.opponentCastle);
	}

	static MoveManager castlingPosition() {
		MoveManager m = start();
		for (String sq : new String[] {"b1", "c1", "d1", "f1", "g1"}) {
			// Writing 127 to both type and side clears b1, c1, d1, f1 and g1, leaving the king and
			// rooks on e1, a1 and h1.
			m.board.cells[sq.charAt(0) - 'a'][0][0] = 127;
			m.board.cells[sq.charAt(0) - 'a'][0][1] = 127;
		}
		return m;
	}

	@Test
	public void castlingOnBothWingsAndItsRefusals() {
		MoveManager m = castlingPosition();
		Move shortCastle = move(m, "e1", "g1");
		// 8 | 0x10 is 24 for the short castle and plain 8 for the long one. In both, the rook
		// lands next to the king, on f1 or d1.
		assertEquals(8 | 0x10, shortCastle.newType);
		assertEquals(0, piece(m, "g1"));
		assertEquals(2, piece(m, "f1"));
		m.undoMove();
		assertEquals(0, piece(m, "e1"));
		assertEquals(2, piece(m, "h1"));
		Move longCastle = move(m, "e1", "c1");
		assertEquals(8, longCastle.newType);
		assertEquals(2, piece(m, "d1"));

		MoveManager moved = castlingPosition();
		moved.board.whiteKingMoved = true;
		assertNull("the king has moved", move(moved, "e1", "g1"));
		MoveManager blocked = castlingPosition();
		blocked.board.setCell(1, 0, (byte) 4, (byte) 0);
		assertNull("a knight on b1 blocks the long castle", move(blocked, "e1", "c1"));
		MoveManager attacked = castlingPosition();
		// Clearing f2 and putting a black rook (type 2, side 1) on f5 opens the f-file onto f1,
		// which the king crosses on the way to g1.
		attacked.board.cells[5][1][0] = 127;
		attacked.board.setCell(5, 4, (byte) 2, (byte) 1);
		assertNull("the king may not cross an attacked square", move(attacked, "e1", "g1"));
	}

	@Test
	public void enPassantTakesThePawnThatJustPassed() {
		MoveManager m = position("Ke1", "Pe5", "pd7", "ke8");
		Move passed = move(m, "d7", "d5");
		m.applyMove(passed);
		// The board is then set by hand so that d7 is empty and a black pawn stands on d5.
		m.board.cells[3][6][0] = 127;
		m.board.setCell(3, 4, (byte) 5, (byte) 1);
		Move take = move(m, "e5", "d6");
		assertNotNull(take);
		assertEquals(5, take.secondType);
		// The captured pawn is taken from (3, 4), which is d5, not from d6 where white's pawn
		// lands.
		assertEquals(3, take.secondFromRow);
		assertEquals(4, take.secondFromCol);
		assertEquals("the passed pawn is gone", 127, piece(m, "d5"));
		assertNull("not when the pawn did not just pass", move(position("Ke1", "Pe5", "pd5", "ke8"), "e5", "d6"));
	}

	@Test
	public void promotionAndUndoRestoreTheBoard() {
		MoveManager m = position("Ke1", "Pb7", "nc8", "kh8");
		Move promote = move(m, "b7", "c8");
		assertTrue(m.isPromotionSquare(2, 7));
		// b7xc8 takes a knight and promotes to type 1, a queen. The undo must restore both the
		// pawn and the captured knight with its black side.
		m.promotePiece(promote, (byte) 1);
		assertEquals(1, piece(m, "c8"));
		m.undoMove();
		assertEquals("the pawn is back", 5, piece(m, "b7"));
		assertEquals("the knight is back", 4, piece(m, "c8"));
		assertEquals(1, m.board.cells[2][7][1]);
		assertFalse(m.isPromotionSquare(1, 6));

		ChessBoard replay = new ChessBoard(false);
		// A board holding only the white pawn on b7 is enough to replay the recorded promotion.
		replay.setCell(1, 6, (byte) 5, (byte) 0);
		assertTrue(replay.makeMove(promote));
		assertEquals("makeMove repeats the promotion", 1, replay.cells[2][7][0]);
		assertFalse("a move whose piece is not on its square fails", replay.makeMove(promote));
	}
}
