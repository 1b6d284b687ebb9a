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

   protected int side;

   /** Чей ход */
   protected int turn;

   public boolean clockRunning;

   protected boolean hasBaseTime;

   /** История ходов */
   protected Vector moves;

   protected MoveManager tracker;

   protected String title;

   protected int moveIndex;

   /** Код игры */
   public long gameId;

   protected boolean finished;

   protected int plyCount;

   /** Количество ходов в текущей партии */
   protected int completedCount;

   /** Количество ходов у игрока */
   protected int sideMoveCount;

   /** Количество ходов у соперника */
   protected int pendingCount;

   protected int maxCount;

   protected TimeOfDay timeControl;

   protected TimeOfDay bonusControl;

   protected long baseTime;

   /** Остаток времени в мсек у игрока */
   protected long sideTime;

   protected long otherTime;

   protected boolean bonusActive;

   protected boolean flagged;

   protected boolean bonusPending;

   protected long lastTick;

   protected int result;

   protected int skill = 0;

   protected int selectedIndex;

   protected int highlightIndex;

   /** текущий ход */
   protected Move currentMove;

   protected int ratingSide;
   protected int opponentTime;

   protected boolean timed;

   protected boolean dirty;

   public boolean timedMode;

   protected int maxHistory;

   public GameSession(net.Frame same, control.MainMenuScreen other, StringBuffer tmp, board.GameScreen2 fromOther) {

       gameId = same.code;

       timeControl = same.source;
       bonusControl = same.target;

       result = same.slot;
       baseTime = same.stamp;

       side = same.seq;
       turn = 0;

       hasBaseTime = timeControl.totalMinutes > 0;

       tracker = new MoveManager();

       clockRunning = side == 0 || side == 1;
       timedMode = same.reliable;

       state = same.cursor;

       skill = same.index;

       moveIndex = same.retries;

       maxHistory = 100;

       selectedIndex = highlightIndex = -1;

       if (same.cursor == 1 && same.reliable && same.offset > 0) {
           bonusActive = true;
       }

       flagged = false;

       isWhite = side == 0;

       timed = same.urgent;

       ratingSide = same.depth;
       opponentTime = same.attempts;

       // рейтинг из профиля для нужного вида игры
       int myRating;
       if (other.currentData != null) {
           if (same.sent) {
               myRating = other.currentData.whiteTime;
           } else if (same.urgent) {
               myRating = other.currentData.blackTime;
           } else {
               myRating = other.currentData.rating;
           }
       } else {
           myRating = 0;
       }

       if (side == 0) {
           ratingSide = myRating;
           opponentTime = same.attempts;
       } else {
           opponentTime = myRating;
           ratingSide = same.depth;
       }

       if (same.key != null) {
           blackName = same.key;
       } else if (side == 0 && other.currentData != null) {
           blackName = other.currentData.playerName;
       } else { 
           blackName = "?";
       }

       if (same.label != null) {
           whiteName = same.label;
       } else if (side == 1 && other.currentData != null) {
           whiteName = other.currentData.playerName;
       } else {
           whiteName = "?";
       }

       tmp.setLength(0);
       tmp.append(blackName).append('-').append(whiteName);
       title = tmp.toString();

       finished = false;

       if (side == 0) {
           sideTime = same.createdAt;
           otherTime = same.expiresAt;
       } else {
           sideTime = same.expiresAt;
           otherTime = same.createdAt;
       }

       if (same.cursor == 1 && same.reliable && same.offset > 0) {
           sideTime = -1000L * same.offset;
           bonusPending = true;
       } else {
           bonusPending = false;
       }

       restore(same.payload, same.createdAt, same.expiresAt, fromOther);
   }

   protected void recordTime() {
       this.dirty = true;
       lastTick = System.currentTimeMillis();
   }

   protected boolean addMove(Move move) {
       boolean done = this.tracker.applyMove(move);
       if (done) {
           if (move.side == 0) {
               this.plyCount++;
           }
           move.score = (short)this.plyCount;
           moves.addElement(move);
           this.turn = move.side ^ 1;

           pendingCount++;
           
           move.key = System.currentTimeMillis();

           if (maxCount == completedCount++) {
               maxCount++;
           }
       }
       if (this.clockRunning) {
           if (this.state == 1) {
               endTurn(0);
           }
           recordTime();
       }
       return done;
   }

   protected void endTurn(int who) {

       if (this.bonusPending) {
           bonusPending = false;
           if (side == 0) {
               sideTime = 1000L * this.timeControl.totalMinutes;
           } else {
               sideTime = 1000L * this.bonusControl.totalMinutes;
           }
           bonusActive = false;
       }

       if (this.side == who) {
           this.bonusActive = true;
       } else {
           this.flagged = true;
       }

       this.state = 2;

       if (this.clockRunning && this.side == who) {
           recordTime();
       }
   }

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

           completedCount--;
           if (maxCount > completedCount) {
               maxCount = completedCount;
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

   protected Move createMove(int firstIndex, int secondIndex, int tag, int mode) {
       Move move = tracker.makeMove(firstIndex, secondIndex, tag, mode);
       if (move != null) {
           if (move.side == 0) {
               plyCount++;
           }
           move.score = (short) plyCount;

           if (maxCount == completedCount++) {
               maxCount++;
           }

           this.currentMove = move;
           sideMoveCount++;

           this.turn = move.side ^ 1;

           this.dirty = false;

           moves.addElement(move);
       }
       return move;
   }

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

   protected void adjustTime(int newBase) {

       if (this.state == 4) {
           return;
       }
       if (this.bonusActive) {
           if (this.bonusPending) {
               sideTime += newBase;
           } else {
               sideTime -= newBase;
           }
       } else if (flagged) {
           if (this.bonusPending) {
               otherTime += newBase;
           } else {
               otherTime -= newBase;
           }
       }
   }

   protected void restore(Object payload, long startWhite, long startBlack, board.GameScreen2 fromOther) {

       ChessBoard board = new ChessBoard(true);

       Move prev = null;
       Move prevWhite = null;
       Move prevBlack = null;
       long white = 1000L * timeControl.totalMinutes;
       long black = 1000L * bonusControl.totalMinutes;

       long time = System.currentTimeMillis();
       this.plyCount = completedCount = 0;
       currentMove = null;
       sideMoveCount = pendingCount = 0;

       Move move;

       if (payload != null) {
           if (payload instanceof Move) {

               move = (Move) payload;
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

               completedCount++;
               this.turn = move.side ^ 1;

               board.makeMove(move);
               if (move.side == this.side) {
                   sideMoveCount++;
               } else {
                   pendingCount++;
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

                       completedCount++;
                       this.turn = move.side ^ 1;

                       board.makeMove(move);
                       if (move.side == this.side) {
                           sideMoveCount++;
                       } else {
                           pendingCount++;
                       }
                   }
               }
           }
       }
       maxCount = completedCount;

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

       if (moves == null) {
           moves = new Vector();
       }
   }
}
