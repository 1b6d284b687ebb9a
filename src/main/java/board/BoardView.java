package board;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Visual representation of a chess board with piece placement and cursor.
 * This class only deals with the drawing of the board.
 * <br>BoardView keeps its own copy of the piece locations, taken from a
 * {@link ChessBoard} by {@link #updateFromBoard}.
 */

public final class BoardView extends ui.Item {

  /**
   * Size of the little square marking the last move.
   */
  private int markSize;

  /**
   * Square of the last move.
   */
  private int highlightRow, highlightCol;

  /**
   * Cell size for drawing the board.
   */
  private int cellSize;

  /**
   * Piece type and side for each square.
   */
  protected byte[][][] cells;

  /**
   * Reference to the images for each piece.
   */
  private BoardImages images;

  /**
   * Set if this view is currently rotated.
   */
  protected boolean flipped;

  /**
   * Top of the board (ordinate).
   */
  private int boardTop;

  /**
   * Set when the board orientation changes.
   */
  private boolean needsRedraw;

  /**
   * Reference to the application settings.
   */
  private control.AppStorage storage;

  /**
   * Cursor's row (first board index) for navigation between cells.
   */
  protected int cursorRow;

  /**
   * Cursor's column (second board index) for navigation between cells.
   */
  protected int cursorCol;

  /**
   * Row of the square selected for a move.
   */
  protected int selectedRow;

  /**
   * Column of the square selected for a move.
   */
  protected int selectedCol;

  /**
   * Creates a new BoardView.
   *
   * @param storage reference to the application settings
   * @param iflip   initial rotation of the board
   * @param boardTop    top where to start the drawing
   * @param cellSize    cell size
   */
  public BoardView(control.AppStorage storage, boolean iflip, int boardTop,
                   int cellSize) {
    // The item is eight cells square. The cursor and selection start on row 4, column 1, the start
    // square used when not flipped.
    super(0, boardTop, cellSize *8, cellSize *8);
    this.cursorRow = 4;
    this.cursorCol = 1;
    this.selectedRow = 4;
    this.selectedCol = 1;
    this.highlightRow = -1;
    this.highlightCol = -1;
    this.needsRedraw = false;
    this.boardTop = boardTop;
    this.flipped = iflip;
    this.images = storage.pieceImages;
    this.storage = storage;
    cells = new byte[8][8][3];
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        // 127 in type and side marks an empty square. The first updateFromBoard therefore copies
        // every occupied square.
        this.cells[i][j][0] = 127;
        this.cells[i][j][1] = 127;
        this.cells[i][j][2] = 0;
      }
    }
    this.cellSize = cellSize;
    // The mark is a fifth of a cell but at least 5 pixels. For example, 16-pixel cells give 3,
    // which is raised to 5.
    markSize = this.cellSize / 5;
    if (markSize < 5) markSize = 5;
  }

  /**
   * If there is no cursor, jump to the starting square;
   * otherwise step forward along the column index.
   */
  public void stepRankForward(){
    // A negative row or column means no cursor. The start square depends on orientation: column 6
    // when flipped, column 1 otherwise.
    if( cursorRow < 0 ||cursorCol < 0) {
      if( flipped )
        setCursor(4,6);
      else
        setCursor(4,1);
      return;
    }
    // Flipping reverses how columns map to screen height, so the step direction reverses with it.
    if( flipped )
      moveUp();
    else
      moveDown();
  }

  /**
   * If there is no cursor, jump to the starting square;
   * otherwise step forward along the row index.
   */
  public void stepFileForward(){
    if( cursorRow < 0 ||cursorCol < 0) {
      if( flipped )
        setCursor(4,6);
      else
        setCursor(4,1);
      return;
    }
    // Flipping mirrors rows on screen, so the step direction reverses with it.
    if( flipped )
      moveRight();
    else
      moveLeft();
  }

  /**
   * If there is no cursor, jump to the starting square;
   * otherwise step back along the row index.
   */
  public void stepFileBack(){
    if( cursorRow < 0 ||cursorCol < 0) {
      if( flipped )
        setCursor(4,6);
      else
        setCursor(4,1);
      return;
    }
    if( flipped )
      moveLeft();
    else
      moveRight();
  }

  /**
   * If there is no cursor, jump to the starting square;
   * otherwise step back along the column index.
   */
  public void stepRankBack(){
    if( cursorRow < 0 ||cursorCol < 0) {
      if( flipped )
        setCursor(4,6);
      else
        setCursor(4,1);
      return;
    }
    if( flipped )
      moveDown();
    else
      moveUp();
  }

  /**
   * Update cursor position. A negative row removes the cursor and the selection.
   *
   * @param x cursor row
   * @param y cursor column
   * @return {@code true} if cursor was moved
   */
  public synchronized boolean setCursor(int x, int y){
    // The same square returns false without a repaint.
    if (x == cursorRow
        && y == cursorCol) return false;
    cursorRow = x;
    cursorCol = y;
    // Removing the cursor drops the selection. Only selectedRow is set to -1, which paintCursor
    // already treats as no selection.
    if( cursorRow < 0 ) {
      selectedRow = -1;
    }
    repaint();
    return true;
  }

  /**
   * Toggles the selection on the current cursor square.
   * @return {@code true} if toggle is done
   */
  public synchronized boolean selectCursor(){
    if( cursorRow < 0 || cursorCol < 0 )
      return false;
    // Selecting the already selected square clears the selection.
    if( selectedRow != cursorRow || selectedCol != cursorCol ) {
      selectedRow = cursorRow;
      selectedCol = cursorCol;
    }
    else
      selectedRow = -1;
    repaint();
    return true;
  }

  /**
   * Copies all pieces and the last move mark from the given board.
   *
   * @param onBoard Chessboard where all pieces are located
   */
  protected synchronized void updateFromBoard(ChessBoard onBoard){
    // The old mark square is kept so that square is copied again, even if its piece did not
    // change, when the mark moves away.
    int prev_lastY = highlightCol;
    int prev_lastX = highlightRow;

    // A lastX of -2 or less leaves the mark where it is. -1 removes it.
    if( onBoard.lastX > -2 ) {
      highlightRow = onBoard.lastX;
      highlightCol = onBoard.lastY;
    }
    boolean is_2_last, is_last, is_changed = false;
    for(int rank = 0; rank < 8; rank++) {
      for(int file = 0; file < 8; file++) {
        byte type = onBoard.cells[rank][file][0];
        byte side = onBoard.cells[rank][file][1];
        is_2_last = (rank == prev_lastX && file == prev_lastY);
        is_last = (rank == highlightRow && file == highlightCol);
        // This copies squares whose piece changed, plus both the old and new mark squares.
        if(type != cells[rank][file][0] 
          || side != cells[rank][file][1] 
          || is_2_last || is_last) {
           cells[rank][file][0] =  type;
           cells[rank][file][1] =  side;
           is_changed = true;
        }
      }
    }
  }

  /**
   * Renders the board, the pieces and the cursor.
   *
   * @param g Graphics to render in
   * @return {@code height}
   */
  public int draw( Graphics g ) {
    paintBoard(g);
    paintCursor(g);
      
    return height;
  }

  /**
   * Paints the squares and the pieces of the board.
   *
   * @param g Graphics context to draw in.
   */
  private synchronized void paintBoard(Graphics g){
    // Painting all the squares
    int milcolor = 0xFFFFCC;
    g.setColor(milcolor);
    // Even k fills the light squares. i = k/8 is the screen row, and odd rows shift one cell
    // right. For example, k = 8 gives i = 1, j = 1.
    for(int k = 0; k < 64; k+=2) {
      int i = k/8;
      int j = k%8 + i%2;
      g.fillRect(j*cellSize, i*cellSize + boardTop, cellSize, cellSize);
    }
    milcolor = 0xCC9A68;
    g.setColor(milcolor);
    // Odd k fills the dark squares, shifted left on odd rows. For example, k = 9 gives i = 1, j =
    // 0.
    for(int k = 1; k < 64; k+=2) {
      int i = k/8;
      int j = k%8 - i%2;
      g.fillRect(j*cellSize, i*cellSize + boardTop, cellSize, cellSize);
    }
    // Painting all the pieces...
    for(int i=0;i<8;i++) {
      for(int j=0;j<8;j++){
        byte type = cells[i][j][0];
        if( type == 127 ) continue;
        paintPiece(g, i, j, type, cells[i][j][1]);
      }
    }
    g.setColor (0x0);
    g.drawLine(width, 0, width, width);
  }

  /**
   * Paint one piece according to its type and side
   *
   * @param g       graphics
   * @param rank    row of the square
   * @param file    column of the square
   * @param type    piece type
   * @param side    piece side
   */
  private void paintPiece(Graphics g, int rank, int file, byte type, byte side) {
    if( type == 127 ) return;
    // storage.pieceStyle selects the image style. A missing image leaves the square bare.
    Image image = images.images[type][side][storage.pieceStyle];
    if(image == null) return;
    // The first board index maps to screen x and the second to screen y.
    int rank_coord = columnToX(rank);
    int file_coord = rowToY(file);
    // The image is centred in the cell whatever its size.
    int x0 = rank_coord + cellSize/2;
    int y0 = file_coord + cellSize/2;
    int pheight = image.getHeight();
    int pwidth = image.getWidth();
    g.drawImage(image, x0-pwidth/2, y0-pheight/2, 0);
    if( highlightRow == rank && highlightCol == file ){
      // The last-move mark sits in the cell's lower-right corner.
      int xdot = rank_coord + cellSize - markSize;
      int ydot = file_coord + cellSize - markSize;
      g.setColor(0xFF0000);
      g.fillRect(xdot, ydot, markSize, markSize);
      g.setColor(0xFFFFFF);
      g.drawRect(xdot, ydot, markSize, markSize);
    }
  }

  /**
   * Paints frames around the cursor square and the selected square.
   *
   * @param g graphics object.
   */
  private void paintCursor(Graphics g) {
    if( cursorRow >= 0 && cursorCol >= 0 ) {
      g.setColor(0x0);
      // Frames are inset 2 pixels so they stay inside the cell.
      g.drawRect(columnToX(cursorRow)+2, rowToY(cursorCol)+2,
               cellSize-4, cellSize-4);
    }
    if( selectedRow >= 0 && selectedCol >= 0 ) {
      g.setColor(0xFF);
      g.drawRect(columnToX(selectedRow)+2, rowToY(selectedCol)+2,
               cellSize-4, cellSize-4);
    }
  }

  /**
   * Converts a row index to the screen x coordinate,
   * taking the flipped state into account.
   *
   * @param rank row index
   * @return converted coordinate
   */
  private int columnToX(int rank) {
    int rank_coord = rank;
    // Flipping mirrors the row index across the board width.
    if(flipped) rank_coord = 7-rank;
    return (rank_coord)*cellSize;
  }

  /**
   * Converts a column index to the screen y coordinate,
   * taking the flipped state into account.
   *
   * @param file column index
   * @return converted coordinate
   */
  private int rowToY(int file) {
    if(flipped) return boardTop+file*cellSize;
    // Unflipped, column 7 is drawn at the top. Flipped, column 0 is.
    return boardTop+(7-file)*cellSize;
  }

  /**
   * Sets the board orientation and resets cursor and selection.
   *
   * @param flip set if it is or not flipped
   */
  public synchronized void setFlipped(boolean flip){
    if( flip == flipped ) return;
    flipped = flip;
    // The cursor and selection move to the start square of the new orientation.
    cursorRow = selectedRow = 4;
    cursorCol = selectedCol = (flip)?6:1;
    needsRedraw = true;
  }

  /**
   * Moves the cursor up
   */
  public void moveUp() {
    // The bounds checks keep the cursor within 0 to 7.
    if (cursorCol < 7)
        setCursor(cursorRow,cursorCol+1);
  }

  /**
   * Moves the cursor down
   */
  public void moveDown() {
    if (cursorCol > 0)
      setCursor(cursorRow,cursorCol - 1);
  }

  /**
   * Moves the cursor to the left
   */
  public void moveLeft() {
    if (cursorRow > 0)
      setCursor(cursorRow - 1,cursorCol);
  }

  /**
   * Moves the cursor to the right
   */
  public void moveRight() {
    if (cursorRow < 7)
      setCursor(cursorRow + 1,cursorCol);
  }

}
