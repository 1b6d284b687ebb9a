package board;

/**
 * Validates and executes chess moves on a {@link ChessBoard}.
 *
 * <p>Implements per-piece-type movement rules, pawn promotion detection,
 * castling legality and en-passant tracking. Each call to {@link #makeMove}
 * either succeeds, storing a {@link Move} in {@link #currentMove}, or
 * returns {@code null} with the board restored to its previous state.
 */
public final class MoveManager {

  /** The most recently executed move. */
  protected Move currentMove;
  /** Board the moves are played on (set externally). */
  public ChessBoard board = null;

  /** Row of a pawn taken en passant by the move being checked, or {@code -1}. */
  private int passantX;

  /** Column of a pawn taken en passant by the move being checked. */
  private int passantY;

  /** Last move of side 0, used for en-passant validation. */
  protected Move sideZeroMove = null;

  /** Last move of side 1, used for en-passant validation. */
  protected Move sideOneMove = null;

  /** Default constructor. */
  public MoveManager() {
      // A passantX of -1 means no pawn is taken en passant. sideZeroMove is already null from its
      // initializer.
      sideOneMove = null;
      currentMove = null;
      passantX = -1;
  }

  // ---------------------------------------------------------------
  // Castling validation
  // ---------------------------------------------------------------

  /**
   * Validates and builds a castling {@link Move} from the king's position
   * to its destination. Checks that the king and rook have not moved before,
   * that no pieces block the path, that no squares on the king's way are
   * attacked, and that the board accepts the castle. The board performs the
   * castle when it is accepted.
   *
   * @param srcRow  source row (must be 4)
   * @param srcCol  source column (0 for side 0, 7 for side 1)
   * @param dstRow  destination row (6 = kingside, 2 = queenside)
   * @param dstCol  destination column (must equal {@code srcCol})
   * @return constructed castling move, or {@code null} on validation failure
   */
  private Move buildMove(int srcRow, int srcCol, int dstRow, int dstCol) {
      boolean isKingside;
      int checkStart, checkEnd, gapFrom, gapTo;
      byte side;

      // The king must stand on row 4 and keep its column. Any other king move returns null here,
      // and makeMove then tries it as an ordinary one-square step.
      if (srcRow != 4) return null;
      if (srcCol != dstCol) return null;

      // Kingside: rows 4 to 6 (the start, the square crossed and the destination) must not be
      // attacked, and rows 5 and 6 must be empty. Queenside: rows 2 to 4 must not be attacked, and
      // rows 1 to 3 must be empty, which includes row 1 that only the rook passes.
      if (dstRow == 6) {
          isKingside = true;
          checkStart = 4;
          checkEnd   = 6;
          gapFrom    = 5;
          gapTo      = 6;
      } else if (dstRow == 2) {
          isKingside = false;
          checkStart = 2;
          checkEnd   = 4;
          gapFrom    = 1;
          gapTo      = 3;
      } else {
          return null;
      }

      // Column 0 is side 0's home column and column 7 is side 1's. The king and the rook on the
      // chosen wing must both be unmoved.
      if (srcCol == 0) {
          side = 0;
          if (board.whiteKingMoved) return null;
          if (isKingside) {
              if (board.whiteKingsideRookMoved) return null;
          } else {
              if (board.whiteQueensideRookMoved) return null;
          }
      } else if (srcCol == 7) {
          side = 1;
          if (board.blackKingMoved) return null;
          if (isKingside) {
              if (board.blackKingsideRookMoved) return null;
          } else {
              if (board.blackQueensideRookMoved) return null;
          }
      } else {
          return null;
      }

      // No square the king starts on, crosses or lands on may be attacked by the other side.
      for (int r = checkStart; r <= checkEnd; r++) {
          if (isAttacked(side, r, srcCol)) return null;
      }
      for (int r = gapFrom; r <= gapTo; r++) {
          if (board.cells[r][srcCol][0] != 127) return null;
      }

      // This is the only step that changes the board, so every earlier return leaves the position
      // untouched.
      if (!board.castle(side, isKingside)) return null;

      Move m = new Move();
      // 8 marks a castle, 0x10 the kingside
      m.newType = 8;
      // newType ends up as 8 (queenside) or 24 (kingside). undoMove and applyMove recognise a
      // castle by the 8 bit alone and read the side from 0x10.
      if (isKingside) m.newType |= 0x10;
      m.fromRow = srcRow;
      m.fromCol = srcCol;
      m.toRow   = dstRow;
      m.toCol   = dstCol;
      m.oldType = 0;
      m.side    = side;
      return m;
  }

  // ---------------------------------------------------------------
  // Diagonal movement (bishop and queen diagonal legs)
  // ---------------------------------------------------------------

  /**
   * Checks whether a piece can move diagonally from ({@code srcRow},
   * {@code srcCol}) to ({@code dstRow}, {@code dstCol}). Verifies
   * the destination is an exact diagonal and no pieces block the path.
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if the diagonal path is clear
   */
  private boolean canMoveDiagonal(int srcRow, int srcCol, int dstRow, int dstCol) {
      // Equal row and column distances mean an exact diagonal. For example, (2,1) to (5,4) is
      // three steps each way, while (2,1) to (5,3) is rejected.
      if (Math.abs(srcRow - dstRow) != Math.abs(srcCol - dstCol)) return false;
      return !isPathBlocked(srcRow, srcCol, dstRow, dstCol);
  }

  // ---------------------------------------------------------------
  // Pawn movement (forward in column index, captures diagonally)
  // ---------------------------------------------------------------

  /**
   * Checks whether a pawn of side 1 can move from ({@code srcRow},
   * {@code srcCol}) to ({@code dstRow}, {@code dstCol}).
   *
   * <p>These pawns move downward in column index and capture diagonally
   * below. En-passant is validated against {@code sideZeroMove}.
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if the move is a legal pawn move or en-passant capture
   */
  private boolean canPawnMoveDown(int srcRow, int srcCol, int dstRow, int dstCol) {
      // A push keeps the row and needs an empty target. A double push is allowed only from column
      // 6, and column 5 of the same row must also be empty.
      if (srcRow == dstRow) {
          if (board.cells[dstRow][dstCol][0] != 127) return false;
          if (dstCol == srcCol - 1) return true;
          if (dstCol == srcCol - 2) {
              if (srcCol != 6) return false;
              return board.cells[dstRow][5][0] == 127;
          }
          return false;
      }
      // A capture goes one column down and one row sideways. If the target is empty, only en
      // passant can make it legal.
      if (dstCol == srcCol - 1 && Math.abs(dstRow - srcRow) == 1) {
          if (board.cells[dstRow][dstCol][0] == 127) {
              Move m = sideZeroMove;
              if (m == null) return false;
              // The other side's last move must be a pawn (type 5) that stayed on the row the
              // capture lands on.
              if (m.newType != 5) return false;
              if (m.fromRow != dstRow || m.toRow != dstRow) return false;
              // Only a double push from column 1 to 3 qualifies, and the capturing pawn lands on
              // column 2, the square that pawn passed.
              if (dstCol == 2 && m.fromCol == 1 && m.toCol == 3) {
                  // This stores the square of the pawn to remove. makeMove passes it to the board
                  // and records it as the captured piece.
                  passantX = m.toRow;
                  passantY = m.toCol;
                  return true;
              }
              return false;
          }
          return true;
      }
      return false;
  }

  /**
   * Checks whether a pawn of side 0 can move from ({@code srcRow},
   * {@code srcCol}) to ({@code dstRow}, {@code dstCol}).
   *
   * <p>These pawns move upward in column index and capture diagonally
   * above. En-passant is validated against {@code sideOneMove}.
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if the move is a legal pawn move or en-passant capture
   */
  private boolean canPawnMoveUp(int srcRow, int srcCol, int dstRow, int dstCol) {
      // A push keeps the row and needs an empty target. A double push is allowed only from column
      // 1, and column 2 of the same row must also be empty.
      if (srcRow == dstRow) {
          if (board.cells[dstRow][dstCol][0] != 127) return false;
          if (dstCol == srcCol + 1) return true;
          if (dstCol == srcCol + 2) {
              if (srcCol != 1) return false;
              return board.cells[dstRow][2][0] == 127;
          }
          return false;
      }
      // A capture goes one column up and one row sideways. If the target is empty, only en passant
      // can make it legal.
      if (dstCol == srcCol + 1 && Math.abs(dstRow - srcRow) == 1) {
          if (board.cells[dstRow][dstCol][0] == 127) {
              Move m = sideOneMove;
              if (m == null) return false;
              if (m.newType != 5) return false;
              if (m.fromRow != dstRow || m.toRow != dstRow) return false;
              // Only a double push from column 6 to 4 qualifies, and the capturing pawn lands on
              // column 5, the square that pawn passed.
              if (dstCol == 5 && m.fromCol == 6 && m.toCol == 4) {
                  passantX = m.toRow;
                  passantY = m.toCol;
                  return true;
              }
              return false;
          }
          return true;
      }
      return false;
  }

  // ---------------------------------------------------------------
  // Path blocking detection
  // ---------------------------------------------------------------

  /**
   * Checks whether any intermediate square on the diagonal path between
   * ({@code srcRow}, {@code srcCol}) and ({@code dstRow}, {@code dstCol})
   * is occupied. The two squares themselves are not considered.
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if any intermediate square contains a piece
   */
  private boolean isPathBlocked(int srcRow, int srcCol, int dstRow, int dstCol) {
      int stepRow, stepCol;

      if (srcRow < dstRow) stepRow = 1;
      else stepRow = -1;
      if (srcCol < dstCol) stepCol = 1;
      else stepCol = -1;

      int r = srcRow;
      int c = srcCol;
      // This assumes an exact diagonal, which canMoveDiagonal checks first. Only the squares
      // strictly between the ends are tested. For example, (0,0) to (3,3) looks at (1,1) and
      // (2,2), and adjacent squares look at none.
      int steps = Math.abs(dstRow - srcRow);
      for (int i = 1; i < steps; i++) {
          r += stepRow;
          c += stepCol;
          if (board.cells[r][c][0] != 127) return true;
      }
      return false;
  }

  // ---------------------------------------------------------------
  // Column blocking
  // ---------------------------------------------------------------

  /**
   * Checks whether any square between rows {@code from1} and {@code from2}
   * in column {@code col} is occupied. The two squares themselves
   * are not considered.
   *
   * @param col   column to check
   * @param from1 first row (endpoint)
   * @param from2 second row (endpoint)
   * @return {@code true} if any intermediate square contains a piece
   */
  private boolean isFileBlocked(int col, int from1, int from2) {
      int minR, maxR;
      if (from1 < from2) { minR = from1; maxR = from2; }
      else { minR = from2; maxR = from1; }
      // Only squares strictly between the two rows are tested, so adjacent rows never count as
      // blocked.
      for (int r = minR + 1; r < maxR; r++) {
          if (board.cells[r][col][0] != 127) return true;
      }
      return false;
  }

  // ---------------------------------------------------------------
  // Straight-line movement (rooks and queens)
  // ---------------------------------------------------------------

  /**
   * Checks whether any square between columns {@code from1} and {@code from2}
   * in row {@code row} is occupied. The two squares themselves
   * are not considered.
   *
   * @param row   row to check
   * @param from1 first column (endpoint)
   * @param from2 second column (endpoint)
   * @return {@code true} if any intermediate square contains a piece
   */
  private boolean isRankBlocked(int row, int from1, int from2) {
      int minC, maxC;
      if (from1 < from2) { minC = from1; maxC = from2; }
      else { minC = from2; maxC = from1; }
      // Only squares strictly between the two columns are tested, so adjacent columns never count
      // as blocked.
      for (int c = minC + 1; c < maxC; c++) {
          if (board.cells[row][c][0] != 127) return true;
      }
      return false;
  }

  /**
   * Checks whether a piece can move in a straight line from ({@code srcRow},
   * {@code srcCol}) to ({@code dstRow}, {@code dstCol}) with no piece in between.
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if the straight path is clear
   */
  private boolean isRookMove(int srcRow, int srcCol, int dstRow, int dstCol) {
      // Same row means travel along the column index, checked with isRankBlocked. Same column uses
      // isFileBlocked. Anything else is not a straight line.
      if (srcRow == dstRow) return !isRankBlocked(srcRow, srcCol, dstCol);
      if (srcCol == dstCol) return !isFileBlocked(srcCol, srcRow, dstRow);
      return false;
  }

  // ---------------------------------------------------------------
  // Queen movement
  // ---------------------------------------------------------------

  /**
   * Checks whether the piece at ({@code srcRow}, {@code srcCol}) can
   * move straight or diagonally to ({@code dstRow}, {@code dstCol}).
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if the piece can reach the destination
   */
  private boolean isQueenMove(int srcRow, int srcCol, int dstRow, int dstCol) {
      return isRookMove(srcRow, srcCol, dstRow, dstCol)
          || canMoveDiagonal(srcRow, srcCol, dstRow, dstCol);
  }

  /**
   * Checks whether an enemy pawn at ({@code srcRow}, {@code srcCol}) attacks
   * the square ({@code dstRow}, {@code dstCol}). Used for attack-map computation.
   *
   * @param side   the attacked side (0 or 1)
   * @param srcRow pawn row
   * @param srcCol pawn column
   * @param dstRow target row
   * @param dstCol target column
   * @return {@code true} if the pawn attacks the target square
   */
  private boolean isPawnAdjacent(byte side, int srcRow, int srcCol, int dstRow, int dstCol) {
      if (Math.abs(dstRow - srcRow) != 1) return false;
      // Side 1 pawns move toward lower columns, so they attack a side 0 square from one column
      // above it. Side 0 pawns attack from one column below.
      if (side == 0) return srcCol == dstCol + 1;
      return srcCol == dstCol - 1;
  }

  // ---------------------------------------------------------------
  // Attack map
  // ---------------------------------------------------------------

  /**
   * Checks whether a square is attacked by any piece of the opposing side.
   * Used for check detection and castling legality validation.
   *
   * @param side the side that is being attacked (0 or 1)
   * @param row  target row
   * @param col  target column
   * @return {@code true} if any enemy piece can move to that square
   */
  private boolean isAttacked(byte side, int row, int col) {
      // The pattern checks are called directly rather than through canMoveType. That keeps
      // passantX, set for the move being tested, intact through the king check in makeMove.
      byte type;
      boolean result;
      for (int r = 0; r < 8; r++) {
          for (int c = 0; c < 8; c++) {
              type = board.cells[r][c][0];
              if (type == 127) continue;
              // Pieces of the attacked side itself are skipped.
              if (board.cells[r][c][1] == side) continue;
              // An enemy piece standing on the target square itself counts as attacking it.
              if (r == row && c == col) return true;

              result = false;
              // A type outside 0 to 5 leaves result false.
              switch (type) {
                  case 0:
                      result = isKingStep(r, c, row, col);
                      break;
                  case 1:
                      result = isQueenMove(r, c, row, col);
                      break;
                  case 2:
                      result = isRookMove(r, c, row, col);
                      break;
                  case 3:
                      result = canMoveDiagonal(r, c, row, col);
                      break;
                  case 4:
                      result = isKnightMove(r, c, row, col);
                      break;
                  // Pawns use their capture pattern only, so a forward push never counts as an
                  // attack.
                  case 5:
                      result = isPawnAdjacent(side, r, c, row, col);
                      break;
              }

              if (result) return true;
          }
      }
      return false;
  }

  // ---------------------------------------------------------------
  // Piece-type movement dispatch
  // ---------------------------------------------------------------

  /**
   * Checks whether a piece of the specified type can move from
   * ({@code srcRow}, {@code srcCol}) to ({@code dstRow}, {@code dstCol}).
   * Returns {@code false} if the source and destination are the same square.
   *
   * @param type   piece type (0 king, 1 queen, 2 rook, 3 bishop, 4 knight, 5 pawn)
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if the piece can reach the destination via its type's movement pattern
   */
  private boolean canMoveType(byte type, int srcRow, int srcCol, int dstRow, int dstCol) {
      // A move to the same square is never a move for any piece type.
      if (srcRow == dstRow && srcCol == dstCol) return false;
      // passantX is reset before every check, so only a pawn capture accepted as en passant below
      // leaves it set.
      passantX = -1;
      switch (type) {
          case 0:
              return isKingStep(srcRow, srcCol, dstRow, dstCol);
          case 1:
              return isQueenMove(srcRow, srcCol, dstRow, dstCol);
          case 2:
              return isRookMove(srcRow, srcCol, dstRow, dstCol);
          case 3:
              return canMoveDiagonal(srcRow, srcCol, dstRow, dstCol);
          case 4:
              return isKnightMove(srcRow, srcCol, dstRow, dstCol);
          case 5:
              // The direction comes from the side of the piece on the source square, so that
              // square must hold the pawn.
              if (board.cells[srcRow][srcCol][1] == 0) {
                  return canPawnMoveUp(srcRow, srcCol, dstRow, dstCol);
              }
              return canPawnMoveDown(srcRow, srcCol, dstRow, dstCol);
      }
      return false;
  }

  // ---------------------------------------------------------------
  // Individual piece movement patterns
  // ---------------------------------------------------------------

  /**
   * Checks whether a king can move one square to ({@code dstRow},
   * {@code dstCol}) from ({@code srcRow}, {@code srcCol}).
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if the destination is within one square in all directions
   */
  private boolean isKingStep(int srcRow, int srcCol, int dstRow, int dstCol) {
      // This also accepts the source square itself. canMoveType rejects that case before calling.
      return dstRow <= srcRow + 1 && dstRow >= srcRow - 1
          && dstCol <= srcCol + 1 && dstCol >= srcCol - 1;
  }

  // ---------------------------------------------------------------
  // Knight movement
  // ---------------------------------------------------------------

  /**
   * Checks whether a knight can move to ({@code dstRow}, {@code dstCol})
   * from ({@code srcRow}, {@code srcCol}): two squares in one direction
   * and one in the other (L-shape).
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return {@code true} if {@code |dr|+|dc|=3} with {@code dr,dc} both non-zero
   */
  private boolean isKnightMove(int srcRow, int srcCol, int dstRow, int dstCol) {
      // Distances summing to 3 with neither one zero leave only 1+2 or 2+1. For example, (1,0) to
      // (3,1) passes, but (0,0) to (3,0) fails the second test.
      if (Math.abs(srcRow - dstRow) + Math.abs(srcCol - dstCol) != 3) return false;
      if (srcRow == dstRow || srcCol == dstCol) return false;
      return true;
  }

  // ---------------------------------------------------------------
  // King attack check
  // ---------------------------------------------------------------

  /**
   * Checks whether the king of the given side is attacked.
   *
   * @param opponent the king's side (0 or 1)
   * @return {@code true} if that king is on the board and attacked
   */
  private boolean canCastle(byte opponent) {
      byte pos;
      if (opponent == 0) pos = board.whiteKing;
      else pos = board.blackKing;
      // 127 means that side has no king on the board, and it then counts as not attacked.
      if (pos == 127) return false;
      // position packs the row in bits 0-2 and the column in bits 3-5
      return isAttacked(opponent, pos & 7, pos >> 3 & 7);
  }

  // ---------------------------------------------------------------
  // Promotion detection
  // ---------------------------------------------------------------

  /**
   * Checks whether the square at ({@code row}, {@code col}) holds a pawn
   * that has reached its last column: column 7 for side 0, column 0 for side 1.
   *
   * @param row square row
   * @param col square column
   * @return {@code true} if the pawn on this square is to be promoted
   */
  public boolean isPromotionSquare(int row, int col) {
      if (board.cells[row][col][0] == 5) {
          byte side = board.cells[row][col][1];
          if (side == 0 && col == 7) return true;
          if (side == 1 && col == 0) return true;
      }
      return false;
  }

  // ---------------------------------------------------------------
  // Undo / revert
  // ---------------------------------------------------------------

  /**
   * Reverses the last move that was successfully executed and returns the
   * board to its prior state. Castling moves are delegated to
   * {@link ChessBoard#undoCastle}.
   */
  public void undoMove() {
      // Only one move can be undone. Once currentMove is cleared, further calls do nothing until a
      // move is made or applied.
      if (currentMove == null) return;

      Move move = currentMove;
      // The side's last-move record is cleared, not set back to its earlier move.
      if (move.side == 0) sideZeroMove = null;
      else sideOneMove = null;
      currentMove = null;

      // A castle is handed to the board whole, before any piece is moved here.
      if ((move.newType & 8) != 0) {
          board.undoCastle(move);
          return;
      }

      // Moving back takes no pawn en passant, hence -1 for both.
      board.moveTpiece(move.toRow, move.toCol, move.fromRow, move.fromCol, -1, -1);

      // After a promotion, the piece returns to its pre-move type, which is held in newType.
      if (move.newType != move.oldType) {
          board.cells[move.fromRow][move.fromCol][0] = move.newType;
      }

      // The captured piece is restored for the other side on the square it was taken from, which
      // differs from the destination after en passant.
      if (move.secondType != 127) {
          board.setCell(move.secondFromRow, move.secondFromCol,
                  move.secondType, (byte) (move.side ^ 1));
      }

      // A value of -1 clears the last-move mark. BoardView copies lastX whenever it is above -2.
      board.lastX = -1;
      board.lastY = -1;
  }

  /**
   * Reverts a move by reversing the board state to what it was before
   * the move was applied.
   *
   * @param fromRow          source row of the move to revert
   * @param fromCol          source column of the move to revert
   * @param dstRow           destination row where the piece currently sits
   * @param dstCol           destination column where the piece currently sits
   * @param side             side of the piece being reverted
   * @param secondType       type of a captured piece to restore on the
   *                         destination (or {@code 127})
   * @param secondFromRow    row of a pawn taken en passant to restore, or negative
   * @param secondFromCol    column of a pawn taken en passant to restore
   */
  public void revertMove(int fromRow, int fromCol, int dstRow, int dstCol, byte side,
                          byte secondType, int secondFromRow, int secondFromCol) {
      // The piece is moved back first so that a captured piece can then be put on the destination.
      board.moveTpiece(dstRow, dstCol, fromRow, fromCol, -1, -1);

      if (secondType != 127) {
          board.setCell(dstRow, dstCol, secondType, (byte) (side ^ 1));
      }
      // A non-negative row restores a pawn of the other side taken en passant. makeMove passes
      // passantX, which is -1 when no such pawn exists.
      if (secondFromRow >= 0) {
          board.setCell(secondFromRow, secondFromCol, (byte) 5, (byte)(side^1));
      }

      board.lastX = -1;
      board.lastY = -1;
  }

  // ---------------------------------------------------------------
  // Re-apply an existing move
  // ---------------------------------------------------------------

  /**
   * Re-applies a previously constructed {@link Move} to the board.
   * Castling moves are delegated to {@link ChessBoard#castle}.
   *
   * @param move the move to apply
   * @return {@code true} if the move was successfully executed
   */
  public boolean applyMove(Move move) {
      // The move is stored as the side's last move before it is executed, so later en-passant
      // checks see it.
      if (move.side == 0) sideZeroMove = move;
      else sideOneMove = move;
      currentMove = move;

      if ((move.newType & 8) != 0) {
          return board.castle(move.side, (move.newType & 0x10) != 0);
      }

      // A capture on a square other than the destination is en passant. Only then is that square
      // passed to moveTpiece, because a direct capture is overwritten by the move itself.
      int sx = -1, sy = -1;
      if (move.secondType != 127
              && (move.toRow != move.secondFromRow || move.toCol != move.secondFromCol)) {
          sx = move.secondFromRow;
          sy = move.secondFromCol;
      }

      if (board.moveTpiece(move.fromRow, move.fromCol, move.toRow, move.toCol, sx, sy)) {
          // After a promotion, oldType holds the new piece, so it replaces the pawn on the
          // destination. 127 means no type was recorded.
          if (move.newType != move.oldType && move.oldType != 127) {
              board.cells[move.toRow][move.toCol][0] = move.oldType;
          }
          return true;
      }
      return false;
  }

  // ---------------------------------------------------------------
  // Pawn promotion
  // ---------------------------------------------------------------

  /**
   * Promotes the piece at the destination of a previous move to the
   * specified type. Only updates the piece type; no board state
   * checks are performed.
   *
   * @param prev the previous move that landed on the promotion square
   * @param type the target promotion type
   * @return {@code true} if promotion succeeded
   */
  public boolean promotePiece(Move prev, byte type) {
      if (prev == null) return false;
      // Storing the type in oldType lets applyMove repeat the promotion and undoMove recognise it.
      prev.oldType = type;
      board.cells[prev.toRow][prev.toCol][0] = type;
      return true;
  }

  // ---------------------------------------------------------------
  // Core move processing
  // ---------------------------------------------------------------

  /**
   * Attempts to move a piece from ({@code srcRow}, {@code srcCol}) to
   * ({@code dstRow}, {@code dstCol}) on the board.
   *
   * <p>The process is:
   * <ol>
   *   <li>Basic bounds validation</li>
   *   <li>Source-piece and color checks</li>
   *   <li>Castling detection ({@link #buildMove})</li>
   *   <li>General movement via {@link #canMoveType}</li>
   *   <li>Playing the move on the board ({@link ChessBoard#saveState},
   *       {@link ChessBoard#moveTpiece}) and checking the own king
   *       ({@link #canCastle})</li>
   *   <li>If the move would leave the king in check, revert and return
   *       {@code null}</li>
   *   <li>On success, set {@link #currentMove} and record en-passant info</li>
   * </ol>
   *
   * @param srcRow source row
   * @param srcCol source column
   * @param dstRow destination row
   * @param dstCol destination column
   * @return the executed {@link Move}, or {@code null} if the move is illegal
   */
  public Move makeMove(int srcRow, int srcCol, int dstRow, int dstCol) {
      // Both squares must lie on the 8x8 board before any cell is read.
      if (srcRow < 0 || srcRow > 7 || srcCol < 0 || srcCol > 7) return null;
      if (dstRow < 0 || dstRow > 7 || dstCol < 0 || dstCol > 7) return null;

      byte srcType = board.cells[srcRow][srcCol][0];
      if (srcType == 127) return null;
      byte srcSide = board.cells[srcRow][srcCol][1];
      byte opponent = (byte) (srcSide ^ 1);

      byte dstType = board.cells[dstRow][dstCol][0];
      // A move onto a piece of the same side is never legal.
      if (dstType != 127 && srcSide == board.cells[dstRow][dstCol][1]) {
          return null;
      }

      Move move = null;
      // A king move is tried as a castle first. If buildMove refuses it, the move continues as a
      // normal step.
      if (srcType == 0) {
          move = buildMove(srcRow, srcCol, dstRow, dstCol);
          if (move != null) {
              // buildMove has already played the castle on the board, so the move is recorded and
              // returned here.
              move.opponentCastle = canCastle(opponent);
              if (srcSide == 0) sideZeroMove = move;
              else sideOneMove = move;
              currentMove = move;
              return move;
          }
      }

      // This clears any en-passant square left by an earlier call.
      passantX = -1;
      if (!canMoveType(srcType, srcRow, srcCol, dstRow, dstCol)) return null;

      // The state is saved before the move so it can be restored if the move exposes the own king.
      board.saveState();
      // passantX and passantY name the pawn taken en passant, or -1 when there is none.
      board.moveTpiece(srcRow, srcCol, dstRow, dstCol, passantX, passantY);

      // The moving side's king must not be attacked after the move. revertMove puts the pieces
      // back and restoreState restores the rest.
      if (canCastle(srcSide)) {
          revertMove(srcRow, srcCol, dstRow, dstCol, srcSide, dstType, passantX, passantY);
          board.restoreState();
          return null;
      }

      move = new Move();
      // This is computed on the position after the move.
      move.opponentCastle = canCastle(opponent);
      move.side = srcSide;
      move.newType = srcType;
      move.fromRow = srcRow;
      move.fromCol = srcCol;
      move.oldType = srcType;
      move.toRow = dstRow;
      move.toCol = dstCol;

      // A direct capture records the destination square. En passant records the passed pawn's
      // square with type 5.
      if (dstType != 127) {
          move.secondType = dstType;
          move.secondFromRow = dstRow;
          move.secondFromCol = dstCol;
      } else if (passantX >= 0) {
          move.secondType = 5;
          move.secondFromRow = passantX;
          move.secondFromCol = passantY;
      }

      if (srcSide == 0) sideZeroMove = move;
      else sideOneMove = move;
      currentMove = move;
      return move;
  }
}
