/*
 * Holds one game's state built from a network frame: players, ratings, time controls, clocks, move
 * history and counters, with a MoveManager tracking the position. The constructor copies frame
 * fields, picks the local rating and names, and sets up the clocks. It then calls restore, which
 * replays the received moves onto a new ChessBoard and hands that board to the tracker. After
 * that, local moves enter through createMove and received ones through addMove, undoMove takes the
 * last one back, and endTurn, adjustTime and recordTime drive the clocks.
 */
package board;

import java.util.Enumeration;
import java.util.Vector;

public final class GameSession {

   /** Состояние партии */
   public int state;

   /** Мой цвет */
   protected boolean isWhite;

   protected String whiteName;

   protected String blackName;

   /**
    * Own colour: isWhite is side == 0, and clockRunning is true only for 0 or 1.
    */
   protected int side;

   /** Чей ход */
   protected int turn;

   public boolean clockRunning;

   protected boolean hasBaseTime;

   /** История ходов */
   protected Vector moves;

   protected MoveManager tracker;

   protected String title;

   protected int blackScore;

   /** Код игры */
   public long gameId;

   protected boolean readySent;

   /**
    * Incremented on each white move and stored in move.score, so white's first move and black's
    * reply both get 1.
    */
   protected int plyCount;

   /** Количество ходов в текущей партии */
   protected int moveCount;

   /** Количество ходов у игрока */
   protected int sideMoveCount;

   /** Количество ходов у соперника */
   protected int opponentMoveCount;

   /**
    * Number of moves shown; it follows moveCount only while it equals moveCount, so a view of an
    * earlier move stays put when new moves arrive.
    */
   protected int shownCount;

   protected TimeOfDay whiteControl;

   protected TimeOfDay blackControl;

   protected long baseTime;

   /** Остаток времени в мсек у игрока */
   protected long sideTime;

   /**
    * Opponent's remaining time, changed by adjustTime while the opponent's clock runs.
    */
   protected long otherTime;

   protected boolean ownClockRunning;

   protected boolean opponentClockRunning;

   /**
    * True while sideTime holds a negative start value that adjustTime raises; endTurn ends it.
    */
   protected boolean countingDown;

   protected long lastTick;

   /**
    * Outcome code read by getResultString in state 4: 1 own win, 2 own loss, 3 draw.
    */
   protected int result;

   protected int whiteScore = 0;

   protected int selectedIndex;

   protected int highlightIndex;

   /** текущий ход */
   protected Move currentMove;

   protected int whiteRating;
   protected int blackRating;

   protected boolean club;

   protected boolean dirty;

   public boolean timedMode;

   protected int maxHistory;

   /**
    * Frame fields map onto session fields, and the local player's rating and name come from
    * mainMenu.ownStats when present; restore runs last because it reads whiteControl, blackControl
    * and side.
    */
   public GameSession(net.Frame frame, control.MainMenuScreen mainMenu, StringBuffer buffer, board.GameScreen2 screen) {

       gameId = frame.code;

       whiteControl = frame.source;
       blackControl = frame.target;

       result = frame.slot;
       baseTime = frame.stamp;

       side = frame.seq;
       turn = 0;

       // Only white's control is tested here.
       hasBaseTime = whiteControl.totalMinutes > 0;

       tracker = new MoveManager();

       clockRunning = side == 0 || side == 1;
       timedMode = frame.reliable;

       state = frame.cursor;

       whiteScore = frame.index;

       blackScore = frame.retries;

       maxHistory = 100;

       selectedIndex = highlightIndex = -1;

       // A frame with cursor 1, reliable set and a positive offset starts the own clock at once;
       // the same test below sets the countdown value.
       if (frame.cursor == 1 && frame.reliable && frame.offset > 0) {
           ownClockRunning = true;
       }

       opponentClockRunning = false;

       isWhite = side == 0;

       club = frame.urgent;

       whiteRating = frame.depth;
       blackRating = frame.attempts;

       // рейтинг из профиля для нужного вида игры
       int myRating;
       // Frame flags pick the profile rating that fits, sent before urgent; with no profile the
       // local rating is 0.
       if (mainMenu.ownStats != null) {
           if (frame.sent) {
               myRating = mainMenu.ownStats.superBlitzRating;
           } else if (frame.urgent) {
               myRating = mainMenu.ownStats.clubRating;
           } else {
               myRating = mainMenu.ownStats.rating;
           }
       } else {
           myRating = 0;
       }

       // The local rating goes on the own colour, and the opponent's comes from the frame: depth
       // for white, attempts for black.
       if (side == 0) {
           whiteRating = myRating;
           blackRating = frame.attempts;
       } else {
           blackRating = myRating;
           whiteRating = frame.depth;
       }

       // A name from the frame wins; otherwise the profile name is used only for the own colour,
       // and anything else shows "?".
       if (frame.key != null) {
           whiteName = frame.key;
       } else if (side == 0 && mainMenu.ownStats != null) {
           whiteName = mainMenu.ownStats.playerName;
       } else { 
           whiteName = "?";
       }

       if (frame.label != null) {
           blackName = frame.label;
       } else if (side == 1 && mainMenu.ownStats != null) {
           blackName = mainMenu.ownStats.playerName;
       } else {
           blackName = "?";
       }

       // The caller's buffer is cleared and reused; with both names missing the title is "?-?".
       buffer.setLength(0);
       buffer.append(whiteName).append('-').append(blackName);
       title = buffer.toString();

       readySent = false;

       // createdAt is white's time and expiresAt black's, assigned to own and opponent time by
       // side.
       if (side == 0) {
           sideTime = frame.createdAt;
           otherTime = frame.expiresAt;
       } else {
           sideTime = frame.expiresAt;
           otherTime = frame.createdAt;
       }

       // The own clock starts negative, so offset 30 gives -30000, and adjustTime adds to it while
       // countingDown holds.
       if (frame.cursor == 1 && frame.reliable && frame.offset > 0) {
           sideTime = -1000L * frame.offset;
           countingDown = true;
       } else {
           countingDown = false;
       }

       restore(frame.payload, frame.createdAt, frame.expiresAt, screen);
   }

   protected void recordTime() {
       this.dirty = true;
       lastTick = System.currentTimeMillis();
   }

   /**
    * Applies a received move through the tracker; only an accepted move is numbered, stamped with
    * the current time, counted and added to the history.
    */
   protected boolean addMove(Move move) {
       boolean done = this.tracker.applyMove(move);
       if (done) {
           if (move.side == 0) {
               this.plyCount++;
           }
           move.score = (short)this.plyCount;
           moves.addElement(move);
           this.turn = move.side ^ 1;

           opponentMoveCount++;
           
           move.key = System.currentTimeMillis();

           // Example: moveCount 5 and shownCount 5 make both 6, while shownCount 3 stays 3 as
           // moveCount becomes 6.
           if (shownCount == moveCount++) {
               shownCount++;
           }
       }
       // Runs whether or not the move was accepted; in state 1 the move starts white's clock
       // through endTurn(0).
       if (this.clockRunning) {
           if (this.state == 1) {
               endTurn(0);
           }
           recordTime();
       }
       return done;
   }

   /**
    * Starts the clock of colour who, own or opponent's, and moves the game to state 2. A pending
    * countdown is dropped first, with sideTime reset to 1000 times the own control's totalMinutes.
    */
   protected void endTurn(int who) {

       if (this.countingDown) {
           countingDown = false;
           if (side == 0) {
               sideTime = 1000L * this.whiteControl.totalMinutes;
           } else {
               sideTime = 1000L * this.blackControl.totalMinutes;
           }
           ownClockRunning = false;
       }

       if (this.side == who) {
           this.ownClockRunning = true;
       } else {
           this.opponentClockRunning = true;
       }

       this.state = 2;

       // Only the own clock stamps lastTick.
       if (this.clockRunning && this.side == who) {
           recordTime();
       }
   }

   /**
    * The side parameter, not the field, picks the winning colour; codes that are not listed, such
    * as 0 or 7, return null.
    */
   protected String resultMessage(int res, int side) {
       String text = null;
       switch (res) {
       case 1:
           if (side == 0) {
               text = "Мат, белые выиграли";
           } else {
               text = "Мат, черные выиграли";
           }
           break;
       case 2:
           text = "Пат, ничья";
           break;
       case 3:
           if (side == 0) {
               text = "Черные сдались. Белые выиграли";
           } else {
               text = "Белые сдались. Черные выиграли";
           }
           break;
       case 4:
           text = "Игроки согласились на ничью";
           break;
       case 5:
           if (side == 0) {
               text = "У черных закончилось время, белые выиграли";
           } else {
               text = "У белых закончилось время, черные выиграли";
           }
           break;
       case 6:
       case 8:
       case 14:
           text = "Игра закончилась вничью";
           break;
       case 9:
           if (side == 0) {
               text = "Черные отсоединились. Ничья";
           } else {
               text = "Белые отсоединились. Ничья";
           }
           break;
       case 10:
           if (side == 0) {
               text = "Черные разорвали соединение. Белые выиграли.";
           } else {
               text = "Белые разорвали соединение. Черные выиграли";
           }
           break;
       case 11:
           if (side == 0) {
               text = "Черные закрыли игру. Ничья";
           } else {
               text = "Белые закрыли игру. Ничья";
           }
           break;
       case 12:
           if (side == 0) {
               text = "Черные закрыли игру. Белые выиграли";
           } else {
               text = "Белые закрыли игру. Черные выиграли";
           }
           break;
       case 13:
           text = "Ничья. Повтор позиции";
           break;
       case 15:
           text = "Неявка белых. Черные выиграли";
           break;
       case 16:
           text = "Неявка черных. Белые выиграли";
           break;
       }
       return text;
   }

   /**
    * Undoes the tracker's last move, then removes the newest Move from the history, skipping any
    * trailing entries that are not moves.
    */
   protected void undoMove() {
       tracker.undoMove();
       int i = moves.size() - 1;
       while (i >= 0 && ! (moves.elementAt(i) instanceof Move)) {
           i--;
       }
       // Plies are counted by the colour of the move, as createMove and addMove count them.
       int undoneSide = i >= 0 ? ((Move) moves.elementAt(i)).side : side;

       if (i >= 0) {
           moves.removeElementAt(i);

           moveCount--;
           // Keeps shownCount within the shortened history.
           if (shownCount > moveCount) {
               shownCount = moveCount;
           }
       }

       if (this.clockRunning) {
           this.dirty = true;
       }

       if (undoneSide == 0) {
           plyCount--;
       }

       sideMoveCount--;

       currentMove = null;
   }

   /**
    * Asks the tracker to build and apply a local move; a null result leaves the counters and the
    * history unchanged.
    */
   protected Move createMove(int firstIndex, int secondIndex, int tag, int mode) {
       Move move = tracker.makeMove(firstIndex, secondIndex, tag, mode);
       if (move != null) {
           if (move.side == 0) {
               plyCount++;
           }
           move.score = (short) plyCount;

           if (shownCount == moveCount++) {
               shownCount++;
           }

           this.currentMove = move;
           sideMoveCount++;

           this.turn = move.side ^ 1;

           // A local move clears the flag that recordTime sets.
           this.dirty = false;

           moves.addElement(move);
       }
       return move;
   }

   /**
    * Null until state 4. Result 1 gives 1-0 when playing white and 0-1 when playing black, result
    * 2 the reverse, 3 gives 1/2, and any other code gives 0-0.
    */
   public String getResultString() {
       String text = null;

       if (state == 4) {
           switch (result) {
           case 1:
               text = this.isWhite? "1-0" : "0-1";
               break;
           case 3:
               text = "1/2";
               break;
           case 2:
               text = this.isWhite? "0-1" : "1-0";
               break;
           default:
               text = "0-0";
           }
       }

       return text;
   }

   /**
    * Moves one running clock by newBase, own clock first; while countingDown the running clock
    * gains newBase instead of losing it. Nothing changes in state 4.
    */
   protected void adjustTime(int newBase) {

       if (this.state == 4) {
           return;
       }
       if (this.ownClockRunning) {
           if (this.countingDown) {
               sideTime += newBase;
           } else {
               sideTime -= newBase;
           }
       } else if (opponentClockRunning) {
           if (this.countingDown) {
               otherTime += newBase;
           } else {
               otherTime -= newBase;
           }
       }
   }

   /**
    * Replays the history onto a new ChessBoard, recomputing every counter from zero, and gives the
    * board, the last move and each colour's last move to the tracker. A Vector payload becomes the
    * history itself; elements that are not Moves stay in it but are not replayed.
    */
   protected void restore(Object payload, long startWhite, long startBlack, board.GameScreen2 screen) {

       ChessBoard board = new ChessBoard(true);

       Move prev = null;
       Move prevWhite = null;
       Move prevBlack = null;
       // Used when a colour has no move in the payload; otherwise each becomes the serial of that
       // colour's last move.
       long white = 1000L * whiteControl.totalMinutes;
       long black = 1000L * blackControl.totalMinutes;

       long time = System.currentTimeMillis();
       this.plyCount = moveCount = 0;
       currentMove = null;
       sideMoveCount = opponentMoveCount = 0;

       Move move;

       if (payload != null) {
           if (payload instanceof Move) {

               move = (Move) payload;
               // Every replayed move gets the same timestamp, the time of the restore.
               move.key = time;

               prev = move;
               if (move.side == 0) {
                   this.plyCount++;
                   white = move.serial;
                   prevWhite = move;
               } else {
                   black = move.serial;
                   prevBlack = move;
               }

               move.score = (short)this.plyCount;

               moveCount++;
               this.turn = move.side ^ 1;

               board.makeMove(move);
               if (move.side == this.side) {
                   sideMoveCount++;
               } else {
                   opponentMoveCount++;
               }
               // The one move is the whole history, as a list payload is.
               moves = new Vector();
               moves.addElement(move);

           } else if (payload instanceof Vector) {
               moves = (Vector) (payload);

               Enumeration itor = moves.elements();
               while (itor.hasMoreElements()) {
                   Object next = itor.nextElement();
                   if (next instanceof Move) {
                       move = (Move) next;
                       move.key = time;

                       prev = move;
                       if (move.side == 0) {
                           this.plyCount++;
                           white = move.serial;
                           prevWhite = move;
                       } else {
                           black = move.serial;
                           prevBlack = move;
                       }

                       move.score = (short)plyCount;

                       moveCount++;
                       this.turn = move.side ^ 1;

                       board.makeMove(move);
                       if (move.side == this.side) {
                           sideMoveCount++;
                       } else {
                           opponentMoveCount++;
                       }
                   }
               }
           }
       }
       shownCount = moveCount;

       // Shifts the last move's timestamp by the other colour's last serial minus its start value:
       // if white moved last, with black serial 60000 and startBlack 50000, key becomes the
       // restore time minus 10000.
       if (prev != null) {
           if (prev.side == 0) {
               prev.key -= black - startBlack;
           } else {
               prev.key -= white - startWhite;
           }
       }

       tracker.board = board;
       tracker.currentMove = prev;

       tracker.sideZeroMove = prevWhite;
       tracker.sideOneMove = prevBlack;

       // Covers a null or unrecognised payload, so moves is never null after restore.
       if (moves == null) {
           moves = new Vector();
       }
   }
}
