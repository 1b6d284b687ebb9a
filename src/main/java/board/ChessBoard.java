/*
 * Holds an 8x8 chess position as piece and color byte pairs, together with cached king squares and
 * castling moved flags, and applies moves to it. makeMove decodes a Move: with the castling bit
 * set it calls castle, otherwise it moves one piece, applies promotion and clears a capture on
 * another square. moveTpiece does the same from raw coordinates. setCell, castle, undoCastle and
 * updateCastlingFlags keep whiteKing and blackKing in step with cells. saveState and restoreState
 * snapshot only the king squares and flags, never the cells.
 */
package board;

// Cell codes: [0] piece (0 king, 1 queen, 2 rook, 3 bishop, 4 knight, 5 pawn, 127 empty),
// [1] color (0 white, 1 black, 127 empty). King positions are stored as x + y * 8.
public class ChessBoard
{
	/**
	 * Indexed cells[x][y], with x the column and y the row; white starts on rows 0 and 1, black on
	 * rows 6 and 7.
	 */
	public byte cells[][][] = new byte[8][8][2];
	/**
	 * 127 after clearBoard means no king is on the board.
	 */
	public byte whiteKing;
	public byte blackKing;

	/**
	 * castle checks only square contents and king positions, not these flags.
	 */
	public boolean whiteKingMoved;
	/**
	 * The saved copies are written only by saveState and read only by restoreState.
	 */
	public boolean savedWhiteKingMoved;
	public boolean whiteQueensideRookMoved;
	public boolean savedWhiteQueensideRookMoved;
	public boolean whiteKingsideRookMoved;
	public boolean savedWhiteKingsideRookMoved;

	public boolean blackKingMoved;
	public boolean savedBlackKingMoved;
	public boolean blackQueensideRookMoved;
	public boolean savedBlackQueensideRookMoved;
	public boolean blackKingsideRookMoved;
	public boolean savedBlackKingsideRookMoved;

	/**
	 * Set to 0 in the constructor and copied by copyFrom; no other method here changes it.
	 */
	public int turn;

	/**
	 * The square written last; -1 after clearBoard, resetBoard and undoCastle.
	 */
	public int lastX;
	public int lastY;

	public byte savedWhiteKing;
	public byte savedBlackKing;

	/**
	 * true gives the starting position through resetBoard, false an empty board through
	 * clearBoard.
	 */
	public ChessBoard(boolean clear)
	{
		if (clear)
		{
			resetBoard();
		}
		else
		{
			clearBoard();
		}
		turn = 0;
	}

	public void setCell(int x, int y, byte type, byte color)
	{
		// Out-of-range coordinates and types outside 0..5 are ignored, so setCell cannot empty a
		// square.
		if (x < 0 || x > 7 || y < 0 || y > 7)
		{
			return;
		}
		if (type < 0 || type > 5)
		{
			return;
		}
		cells[x][y][0] = type;
		cells[x][y][1] = color;
		if (type == 0)
		{
			// Example: a black king at x 4, y 7 gives 4 + 56 = 60.
			byte pos = (byte)(x + (y << 3));
			if (color == 1)
			{
				blackKing = pos;
			}
			else
			{
				whiteKing = pos;
			}
		}
		lastX = x;
		lastY = y;
	}

	/**
	 * Succeeds only when the king is cached on column 4 of its home row and a rook of the same
	 * color stands on the chosen corner. The squares in between are not examined.
	 */
	public boolean castle(byte color, boolean kingSide)
	{
		int row;
		if (color == 0)
		{
			if (whiteKing != 4)
			{
				return false;
			}
			row = 0;
		}
		else
		{
			if (blackKing != 60)
			{
				return false;
			}
			row = 7;
		}
		int rookFrom;
		int rookTo;
		int kingTo;
		if (kingSide)
		{
			rookFrom = 7;
			rookTo = 5;
			kingTo = 6;
		}
		else
		{
			rookFrom = 0;
			rookTo = 3;
			kingTo = 2;
		}

		if (cells[rookFrom][row][0] != 2)
		{
			return false;
		}
		if (cells[rookFrom][row][1] != color)
		{
			return false;
		}

		cells[4][row][0] = 127;
		cells[4][row][1] = 127;
		cells[kingTo][row][0] = 0;
		cells[kingTo][row][1] = color;
		cells[rookFrom][row][0] = 127;
		cells[rookFrom][row][1] = 127;
		cells[rookTo][row][0] = 2;
		cells[rookTo][row][1] = color;

		// Example: black castling king side gives 6 + (7 << 3) = 62.
		byte kPos = (byte)(kingTo + (row << 3));
		if (color == 0)
		{
			whiteKing = kPos;
			whiteKingMoved = true;
			if (kingSide)
			{
				whiteKingsideRookMoved = true;
			}
			else
			{
				whiteQueensideRookMoved = true;
			}
		}
		else
		{
			blackKing = kPos;
			blackKingMoved = true;
			if (kingSide)
			{
				blackKingsideRookMoved = true;
			}
			else
			{
				blackQueensideRookMoved = true;
			}
		}
		lastX = kingTo;
		lastY = row;
		return true;
	}

	/**
	 * Clears the moved flags for this king and rook unconditionally. It returns the king to column
	 * 4 and the rook to its corner on row mv.fromCol, not on a row derived from the color.
	 */
	public boolean undoCastle(Move mv)
	{
		// bit 8 marks a castling move, bit 0x10 the king side
		if ((mv.newType & 8) == 0)
		{
			return false;
		}
		boolean kingSide = (mv.newType & 0x10) != 0;
		int row;
		int rookFrom;
		int rookTo;
		int kingTo;
		if (kingSide)
		{
			kingTo = 6;
			rookTo = 5;
			rookFrom = 7;
			if (mv.side == 0)
			{
				whiteKingMoved = false;
				whiteKingsideRookMoved = false;
			}
			else
			{
				blackKingMoved = false;
				blackKingsideRookMoved = false;
			}
		}
		else
		{
			kingTo = 2;
			rookTo = 3;
			rookFrom = 0;
			if (mv.side == 0)
			{
				whiteKingMoved = false;
				whiteQueensideRookMoved = false;
			}
			else
			{
				blackKingMoved = false;
				blackQueensideRookMoved = false;
			}
		}
		row = mv.fromCol;
		cells[kingTo][row][0] = 127;
		cells[kingTo][row][1] = 127;
		cells[rookTo][row][0] = 127;
		cells[rookTo][row][1] = 127;
		cells[4][row][0] = 0;
		cells[4][row][1] = mv.side;
		cells[rookFrom][row][0] = 2;
		cells[rookFrom][row][1] = mv.side;
		if (mv.side == 0)
		{
			whiteKing = 4;
		}
		else
		{
			// 60 is column 4 + row 7 * 8.
			blackKing = (byte)60;
		}
		lastX = -1;
		lastY = -1;
		return true;
	}

	/**
	 * Fails only when the source square is empty. A negative captureX means there is no separate
	 * capture. A capture on the destination needs no clearing because the moving piece overwrites
	 * it.
	 */
	public boolean moveTpiece(int fromX, int fromY, int toX, int toY, int captureX, int captureY)
	{
		byte type = cells[fromX][fromY][0];
		if (type == 127)
		{
			return false;
		}
		byte color = cells[fromX][fromY][1];

		cells[fromX][fromY][0] = 127;
		cells[fromX][fromY][1] = 127;
		cells[toX][toY][0] = type;
		cells[toX][toY][1] = color;
		if (captureX >= 0 && (captureX != toX || captureY != toY))
		{
			cells[captureX][captureY][0] = 127;
			cells[captureX][captureY][1] = 127;
		}

		// The source square is passed so that a rook leaving its own corner marks that side's rook
		// as moved.
		updateCastlingFlags(type, color, fromX, fromY, toX, toY);
		lastX = toX;
		lastY = toY;
		return true;
	}

	/**
	 * Valid only after a saveState; before that it restores default values (0 and false). Cells
	 * must be restored separately.
	 */
	protected void restoreState()
	{
		whiteKing = savedWhiteKing;
		blackKing = savedBlackKing;
		whiteKingMoved = savedWhiteKingMoved;
		blackKingMoved = savedBlackKingMoved;
		whiteQueensideRookMoved = savedWhiteQueensideRookMoved;
		blackQueensideRookMoved = savedBlackQueensideRookMoved;
		whiteKingsideRookMoved = savedWhiteKingsideRookMoved;
		blackKingsideRookMoved = savedBlackKingsideRookMoved;
	}

	protected void saveState()
	{
		savedWhiteKing = whiteKing;
		savedBlackKing = blackKing;
		savedWhiteKingMoved = whiteKingMoved;
		savedBlackKingMoved = blackKingMoved;
		savedWhiteQueensideRookMoved = whiteQueensideRookMoved;
		savedBlackQueensideRookMoved = blackQueensideRookMoved;
		savedWhiteKingsideRookMoved = whiteKingsideRookMoved;
		savedBlackKingsideRookMoved = blackKingsideRookMoved;
	}

	/**
	 * Copies cells, flags, turn and the last square, but not the saved snapshot.
	 */
	public void copyFrom(ChessBoard src)
	{
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < 8; j++)
			{
				cells[i][j][0] = src.cells[i][j][0];
				cells[i][j][1] = src.cells[i][j][1];
			}
		}
		whiteKing = src.whiteKing;
		blackKing = src.blackKing;
		whiteKingMoved = src.whiteKingMoved;
		whiteQueensideRookMoved = src.whiteQueensideRookMoved;
		whiteKingsideRookMoved = src.whiteKingsideRookMoved;
		blackKingMoved = src.blackKingMoved;
		blackQueensideRookMoved = src.blackQueensideRookMoved;
		blackKingsideRookMoved = src.blackKingsideRookMoved;
		turn = src.turn;
		lastX = src.lastX;
		lastY = src.lastY;
	}

	/**
	 * Only kings and rooks change state here. A rook sets a flag only when it starts from its own
	 * color's corner, for example white from (0,0) or (7,0).
	 */
	private void updateCastlingFlags(byte type, byte color, int fromX, int fromY, int toX, int toY)
	{
		if (type == 0)
		{
			byte pos = (byte)(toX + (toY << 3));
			if (color == 0)
			{
				whiteKing = pos;
				whiteKingMoved = true;
			}
			else
			{
				blackKing = pos;
				blackKingMoved = true;
			}
		}
		else if (type == 2)
		{
			if (color == 0)
			{
				if (fromX == 0 && fromY == 0)
				{
					whiteQueensideRookMoved = true;
				}
				else if (fromX == 7 && fromY == 0)
				{
					whiteKingsideRookMoved = true;
				}
			}
			else
			{
				if (fromX == 0 && fromY == 7)
				{
					blackQueensideRookMoved = true;
				}
				else if (fromX == 7 && fromY == 7)
				{
					blackKingsideRookMoved = true;
				}
			}
		}
	}

	public void clearBoard()
	{
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < 8; j++)
			{
				cells[i][j][0] = 127;
				cells[i][j][1] = 127;
			}
		}
		whiteKing = 127;
		blackKing = 127;
		// Marking everything as moved leaves an empty board with no castling flags cleared.
		whiteKingMoved = true;
		whiteQueensideRookMoved = true;
		whiteKingsideRookMoved = true;
		blackKingMoved = true;
		blackQueensideRookMoved = true;
		blackKingsideRookMoved = true;
		lastX = -1;
		lastY = -1;
	}

	public void resetBoard()
	{
		for (int i = 0; i < 8; i++)
		{
			// Rows 2..5 are emptied here; the back and pawn rows are fully overwritten below, so
			// every cell ends up set.
			for (int j = 2; j < 6; j++)
			{
				cells[i][j][0] = 127;
				cells[i][j][1] = 127;
			}
		}
		cells[0][0][0] = 2;
		cells[1][0][0] = 4;
		cells[2][0][0] = 3;
		cells[3][0][0] = 1;
		cells[4][0][0] = 0;
		cells[5][0][0] = 3;
		cells[6][0][0] = 4;
		cells[7][0][0] = 2;
		cells[0][7][0] = 2;
		cells[1][7][0] = 4;
		cells[2][7][0] = 3;
		cells[3][7][0] = 1;
		cells[4][7][0] = 0;
		cells[5][7][0] = 3;
		cells[6][7][0] = 4;
		cells[7][7][0] = 2;
		whiteKing = 4;
		blackKing = 60;
		for (int i = 0; i < 8; i++)
		{
			cells[i][1][0] = 5;
			cells[i][6][0] = 5;
			cells[i][0][1] = 0;
			cells[i][1][1] = 0;
			cells[i][6][1] = 1;
			cells[i][7][1] = 1;
		}
		whiteKingMoved = false;
		whiteQueensideRookMoved = false;
		whiteKingsideRookMoved = false;
		blackKingMoved = false;
		blackQueensideRookMoved = false;
		blackKingsideRookMoved = false;
		lastX = -1;
		lastY = -1;
	}

	/**
	 * Bit 8 in mv.newType routes the move to castle. Otherwise the source cell must hold a piece
	 * whose type equals mv.newType; the color is not compared.
	 */
	public boolean makeMove(Move mv)
	{
		if ((mv.newType & 8) != 0)
		{
			boolean kingSide = (mv.newType & 0x10) != 0;
			return castle(mv.side, kingSide);
		}
		else
		{
			// fromRow is used as the x index and fromCol as the y index, matching the cells[x][y]
			// layout.
			int fromX = mv.fromRow;
			int fromY = mv.fromCol;

			byte piece = cells[fromX][fromY][0];
			if (piece == 127 || piece != mv.newType)
			{
				return false;
			}

			// pawn promotion
			if (mv.oldType != mv.newType && mv.oldType != 127)
			{
				piece = mv.oldType;
			}

			cells[fromX][fromY][0] = 127;
			cells[fromX][fromY][1] = 127;

			int toX = mv.toRow;
			int toY = mv.toCol;
			cells[toX][toY][0] = piece;
			cells[toX][toY][1] = mv.side;

			// The flags are updated for the piece actually placed, after promotion.
			updateCastlingFlags(piece, mv.side, fromX, fromY, toX, toY);

			// capture on another square (en passant)
			if (mv.secondType != 127 && (mv.secondFromRow != toX || mv.secondFromCol != toY))
			{
				cells[mv.secondFromRow][mv.secondFromCol][0] = 127;
				cells[mv.secondFromRow][mv.secondFromCol][1] = 127;
			}

			lastX = toX;
			lastY = toY;
			return true;
		}
	}
}
