package board;

/**
 * Describes a chess move: the moving piece and side, source and destination,
 * any piece captured by it (directly or en passant), and flags.
 */
public class Move {

  /** Index of the side that made this move (0 or 1). */
  public byte side;

  /** Starting column (0–7) of the moving piece. */
  public int fromCol;
  /** Starting row (0–7) of the moving piece. */
  public int fromRow;

  /** Target column (0–7) of the moving piece. */
  public int toCol;
  /** Target row (0–7) of the moving piece. */
  public int toRow;

  /** Type of the piece on the target square after the move; differs
   *  from {@link #newType} after a promotion. */
  public byte oldType = 127;

  /** Type of the moving piece; for a castle, flag 8 plus 0x10 on the kingside. */
  public byte newType = 127;

  /** Column of the captured piece. */
  public int secondFromCol;
  /** Row of the captured piece. */
  public int secondFromRow;
  /** Type of the captured piece, or 127 for none. */
  public byte secondType = 127;

  /**
   * MoveManager reads and writes none of inCheck, temporary, serial, score, key or pending. They
   * keep these defaults unless set elsewhere.
   */
  public boolean inCheck = false;
  /** {@code true} when the opponent's king is attacked after this move. */
  public boolean opponentCastle = false;

  public boolean temporary = false;

  public long serial = 0;

  public short score = 0;

  public long key = 0;

  public boolean pending = false;
}
