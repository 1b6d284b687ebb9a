package board;

import control.MainMidlet;

/**
 * Screen that ties together the board display, clock, and information labels.
 * It lays out the board, the clock labels, the indicators and the status line.
 */
public class GameScreen extends ui.ItemCanvas {

  /**
   * The visual representation of the chess board.
   */
  protected BoardView boardView;

  /**
   * The chess clock driving the labels and indicators.
   */
  protected ChessClock clockDisplay;

  /**
   * The application settings.
   */
  protected control.AppStorage storage;

  /**
   * Taken from the MIDlet by {@link #bindState}.
   */
  protected control.EventThread dispatcher;

  /**
   * Taken from the MIDlet by {@link #bindState}.
   */
  protected control.MainMenuScreen mainMenu;

  /**
   * Piece images used to render chess pieces.
   */
  protected BoardImages pieceImages;

  /**
   * The status line, if there is room for it.
   */
  private ui.CheckBoxItem statusLabel;

  /**
   * Indicator next to the top labels.
   */
  private ui.ShapeItem topIndicator;

  /**
   * The main top label.
   */
  private ui.TextItem topLabel;

  /**
   * The secondary top label, if any.
   */
  private ui.TextItem secondLabel;

  /**
   * The label showing the move number or the game text.
   */
  private ui.TextItem messageLabel;

  /**
   * Indicator next to the bottom labels.
   */
  private ui.ShapeItem bottomIndicator;

  /**
   * The main bottom label.
   */
  private ui.TextItem bottomLabel;

  /**
   * The secondary bottom label, if any.
   */
  private ui.TextItem bottomSecondLabel;

  /**
   * A reusable buffer for building strings.
   */
  protected StringBuffer textBuffer;

  /**
   * Reference to the MIDlet
   */
  protected MainMidlet midlet;

  /**
   * Creates a new GameScreen that displays the chess board, clock, and information labels.
   * The layout adjusts to the available screen space.
   *
   * @param midlet  The MIDlet that manages the display.
   * @param storage The application settings.
   */
  public GameScreen(MainMidlet midlet, control.AppStorage storage) {
    super(storage.fontPlain, 0x0F0F0F);
    this.midlet = midlet;
    pieceImages = storage.pieceImages;
    this.storage = storage;
    textBuffer = new StringBuffer();
    int lwidth = getWidth();
    int lheight = getHeight();
    int widthDigit = storage.fontPlain.charWidth('3');
    int heightFont = storage.fontPlain.getHeight();
    int baseline = storage.fontPlain.getBaselinePosition();
    
    // Cells fill the width, capped at 16 pixels. For example, a 176-pixel width gives 22, cut to
    // 16, for a 128-pixel board.
    int cellSize = (lwidth /8);
    if(cellSize > 16) cellSize = 16;
    int boardSize = cellSize*8;
    int usedSpaceHeight = lheight - boardSize;
    int indicatorSize = heightFont;

    int topXIndicator, topYIndicator, bottomXIndicator, bottomYIndicator;
    boolean statusRoom;
    if( usedSpaceHeight < heightFont *2 ){
      // Not enough room above the board: labels go to its right
      int boardSpace = lwidth - widthDigit*3;
      if(boardSpace > lheight) boardSpace = lheight;
      cellSize = boardSpace / 8;
      if(cellSize > 16) cellSize = 16;
      boardSize = cellSize*8;
      usedSpaceHeight = lheight - boardSize;

      int labelWidth = lwidth - boardSize;
      // The label column is at most four digit widths wide.
      if(labelWidth > widthDigit*4) labelWidth = widthDigit*4;
      topXIndicator = boardSize + (labelWidth - indicatorSize)/2;
      // The top indicator aligns with the board's lower edge, and the bottom indicator with its
      // upper edge.
      topYIndicator = usedSpaceHeight + boardSize - indicatorSize;
      bottomXIndicator = topXIndicator;
      bottomYIndicator = usedSpaceHeight;
      // The status line is shown only if more than one font line remains above the board.
      statusRoom = usedSpaceHeight > heightFont;
      int bottomY = usedSpaceHeight + indicatorSize + heightFont;
      bottomLabel = new ui.TextItem(null, "", boardSize, bottomY, labelWidth, heightFont, 0xFFFFFF, 65);
      bottomSecondLabel = new ui.TextItem(null, "", boardSize, bottomY + heightFont, labelWidth, heightFont, 0xFFFFFF, 65);
      // heightFont - baseline is the font descent, used to lift the label clear of the indicator.
      int topY = usedSpaceHeight + boardSize - indicatorSize - heightFont - (heightFont - baseline);
      topLabel = new ui.TextItem(null, "", boardSize, topY, labelWidth, heightFont, 0xFFFFFF, 65);
      secondLabel = new ui.TextItem(null, "", boardSize, topY + heightFont, labelWidth, heightFont, 0xFFFFFF, 65);
      messageLabel = new ui.TextItem(null, "", boardSize, usedSpaceHeight + (boardSize + baseline)/2,
        labelWidth, heightFont, 0x00FF00, 65);
    }
    else {
      // Labels in one line above the board
      topXIndicator = 1;
      topYIndicator = usedSpaceHeight - indicatorSize - 3 - heightFont;
      // The bottom label takes the last six digit widths of the board width, with its indicator
      // just left of it.
      bottomXIndicator = boardSize - 6*widthDigit - 2 - indicatorSize;
      bottomYIndicator = topYIndicator;
      statusRoom = true;
      int labelY = usedSpaceHeight - (heightFont - baseline) - 2 - heightFont;
      bottomLabel = new ui.TextItem(null, "", boardSize - 6*widthDigit, labelY, 6*widthDigit, heightFont, 0xFFFFFF, 68);
      bottomSecondLabel = null;
      topLabel = new ui.TextItem(null, "", 3 + indicatorSize, labelY, 6*widthDigit, heightFont, 0xFFFFFF, 68);
      secondLabel = null;
      int messageX = 3 + indicatorSize + 6*widthDigit;
      // The message fills the space between the top label and the bottom indicator.
      messageLabel = new ui.TextItem(null, "", messageX, labelY, bottomXIndicator - messageX, heightFont, 0x00FF00, 65);
    }
      
    // The board sits unflipped below the label area, at usedSpaceHeight.
    boardView = new BoardView(storage, false, usedSpaceHeight, cellSize);
    addItem(boardView);

    topIndicator = new ui.ShapeItem(topXIndicator, topYIndicator, indicatorSize, 0x00FF00, 1);
    bottomIndicator = new ui.ShapeItem(bottomXIndicator, bottomYIndicator, indicatorSize, 0x00FF00, 1);

    addItem(topIndicator);
    addItem(bottomIndicator);

    addItem(topLabel);
    if(secondLabel != null)
      addItem(secondLabel);
    addItem(bottomLabel);
    if(bottomSecondLabel != null)
      addItem(bottomSecondLabel);
    // Both clocks start at zero. In the one-line layout the two second labels are null.
    clockDisplay = new ChessClock(0L, 0L, topLabel, secondLabel, topIndicator, bottomLabel, bottomSecondLabel, bottomIndicator);
    // The message stays hidden until updateMoveInfo has text for it.
    messageLabel.setVisible(false);
    addItem(messageLabel);
    // Initializing the status label
    if( statusRoom ) {
      // The status line sits just above the board, across its full width.
      statusLabel = new ui.CheckBoxItem("", 0, usedSpaceHeight-heightFont-2, boardSize, heightFont, usedSpaceHeight-4, 0xFFFFFF, 0xFF0000);

      addItem(statusLabel);
    }
  }
 
  public void setStatusVisible(boolean flag) {
    // setChecked is called only when the state actually changes.
    if(statusLabel != null && statusLabel.checked != flag)
      statusLabel.setChecked(flag);
  }

  public boolean hasStatusLabel() {
    return statusLabel != null;
  }

  protected void addLabel(GameSession obj) {
    // The title is cut to the status line width before it is shown.
    if(obj != null && statusLabel != null)
      obj.title = ui.TextItem.truncateToWidth(obj.title, storage.fontPlain, statusLabel.width);
    updateMoveInfo(obj);
  }

  public void bindState(){
    mainMenu = midlet.game;
    dispatcher = midlet.dispatcher;
  }

  public void setStatus(String status) {
    if(statusLabel != null)
      statusLabel.setText(status);
  }

  protected void updateMoveInfo(GameSession obj){
    String msg2 = null;
    if( obj == null ) msg2 = null;
    else if( obj.shownCount < obj.moveCount ) {
      // While the shown position is before the last one the move number is shown. For example,
      // shownCount 5 gives (5+1)/2 = 3, shown as "3.".
      msg2 = Integer.toString((obj.shownCount+1)/2) + '.';
      messageLabel.setColor(0xFFFFFF);
    }
    else if( obj.state != 4 )
      msg2 = null;
    else {
      // At the last position, text is shown only in state 4.
      msg2 = obj.getResultString();
      messageLabel.setColor(0x00FF00);
    }
    // A null message hides the label and leaves its old text in place.
    if( msg2 != null ) messageLabel.setText(msg2);
    messageLabel.setVisible(msg2 != null);
  }

}
