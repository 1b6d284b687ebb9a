/*
 * Runs one chess game on a MIDP canvas. It turns network queue entries into board, clock and chat
 * updates, and turns key presses and menu commands into dispatcher events. onNetMessage is the
 * entry point: a state 12 entry opens a game through openGame, which builds the GameSession that
 * every later handler reads and changes, and later entries are checked against that session's game
 * id. The session state steers most branches. State 1 is the stage where the ready event 13 is
 * sent, and startGame is called from it. endGame sets state 4, after which the arrow keys browse
 * the move history instead of moving the cursor.
 */
package board;

import control.AppStorage;
import control.Guarded;
import control.HelpScreen;
import control.MainMidlet;
import control.QueueEntry;
import net.Frame;
import net.PacketCodec;
import ui.ConfirmDialog;
import ui.KeyHandler;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class GameScreen2 extends GameScreen implements CommandListener, Guarded, KeyHandler {
   /**
    * Created lazily by showChat, showChatScreen and the state 36 handler, so chat lines that
    * arrive before the user opens the chat are still kept.
    */
   private ChatScreen chatScreen = null;
   /**
    * Null until openGame runs and again after leaveGame; onNetMessage, onKey, checkGameId,
    * canLeave and leaveGame check for null before using it.
    */
   public GameSession session = null;
   /**
    * Set to true by canLeave and back to false by reset.
    */
   private boolean leaving;
   /**
    * Built on first use; the flag passed to its constructor is taken from hasStatusLabel at that
    * first moment only.
    */
   private GameInfoForm infoForm = null;
   private Command resignCommand;
   private Command prevCommand;
   private Command nextCommand;
   private Command zoneCommand;
   private Command closeCommand;
   private Command helpCommand;
   /**
    * Added by openGame only when the clock runs, the state is 1 and timed mode is off; removed the
    * first time ready is given, either from the menu or by pressing fire.
    */
   private Command readyCommand;
   /**
    * The constructor adds neither this nor playCommand; showPlayCommand and showNoDisturbCommand
    * swap the two so that at most one of them is on the menu at a time.
    */
   private Command noDisturbCommand;
   private Command playCommand;
   private Command drawCommand;

   /**
    * Only navigation, close, zone and help are added here; ready, draw and resign are added and
    * removed later as the game state changes, and the priority numbers set their menu order.
    */
   public GameScreen2(MainMidlet midlet, AppStorage storage) {
      super(midlet, storage);
      this.nextCommand = new Command("след.окно >> (9)", Command.SCREEN, 4);
      this.addCommand(this.nextCommand);
      this.prevCommand = new Command("пред.окно << (7)", Command.SCREEN, 5);
      this.addCommand(this.prevCommand);
      this.noDisturbCommand = new Command("не бесп.", Command.SCREEN, 6);
      this.playCommand = new Command("играть", Command.SCREEN, 7);
      this.closeCommand = new Command("закрыть игру (#)", Command.SCREEN, 8);
      this.addCommand(this.closeCommand);
      this.zoneCommand = new Command("игр.зона (*)", Command.SCREEN, 9);
      this.addCommand(this.zoneCommand);
      this.helpCommand = new Command("помощь", Command.SCREEN, 10);
      this.addCommand(this.helpCommand);
      this.readyCommand = new Command("готов", Command.EXIT, 1);
      this.drawCommand = new Command("предл.ничью", Command.SCREEN, 2);
      this.resignCommand = new Command("сдаться", Command.SCREEN, 3);
      this.setCommandListener(this);
      this.setKeyListener(this);
   }

   /**
    * Entries whose data is not a Frame are ignored. When another game is already open, event 34 is
    * posted for its id before the new session replaces it. The board, status, clock and chat are
    * then rebound to the new session, and seeking is stopped.
    */
   private void openGame(QueueEntry entry) {
      if (entry.data != null && entry.data instanceof Frame) {
         if (this.session != null) {
            this.dispatcher.postEvent((byte)34, 4, true, this.session.gameId, null, 0);
         }

         Frame frame = (Frame)entry.data;
         // The frame's flags field is overwritten with mainMenu.userId before the frame is handed
         // to GameSession.
         frame.flags = this.mainMenu.userId;
         this.session = new GameSession(frame, this.mainMenu, this.textBuffer, this);
         this.addLabel(this.session);
         this.setupBoard();
         if (this.chatScreen != null) {
            this.chatScreen.setChat(this.session);
         }

         if (this.session.clockRunning && this.session.state == 1 && !this.session.timedMode) {
            this.addCommand(this.readyCommand);
         }

         // A score of 0 on both sides means there is no match score, so nothing is shown.
         if (this.session.whiteScore > 0 || this.session.blackScore > 0) {
            this.showMatchScore();
         }

         this.midlet.game.stopSeeking();
      }
   }

   /**
    * With no open game this does nothing; for an open game it posts event 34 only for an id that
    * differs from the open one.
    */
   protected void checkGameId(long gameId) {
      if (this.session == null) {
         return;
      }

      if (this.session.gameId != gameId) {
         this.dispatcher.postEvent((byte)34, 4, true, gameId, null, 0);
      }
   }

   /**
    * Null and empty messages are dropped, so callers can pass the possibly null result of
    * resultMessage straight in.
    */
   protected void showChat(String message) {
      if (message != null && message.length() > 0) {
         if (this.chatScreen == null) {
            this.chatScreen = new ChatScreen(this.midlet, this.session);
         }

         this.chatScreen.appendAndFollow(message);
         return;
      }
   }

   /**
    * Chooses the action by comparing the command object with each stored field; the resign and
    * draw commands post events 14 and 8 for the open game.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command == this.nextCommand) {
         this.showChatScreen();
      } else if (command == this.prevCommand) {
         this.showInfoForm();
      } else if (command == this.zoneCommand) {
         this.midlet.navigate(1);
      } else if (command == this.closeCommand) {
         this.leaveGame();
      } else if (command == this.resignCommand) {
         this.midlet.dispatcher.postEvent((byte)14, 4, true, this.session.gameId, null, 0);
      } else if (command == this.drawCommand) {
         this.midlet.dispatcher.postEvent((byte)8, 4, true, this.session.gameId, null, 0);
      } else if (command == this.readyCommand) {
         // readySent is set and the command removed even when no packet goes out, so ready is given
         // at most once.
         if (this.session.state == 1 && !this.session.readySent) {
            this.dispatcher.postEvent((byte)13, 4, true, this.session.gameId, null, 0);
         }

         this.session.readySent = true;
         this.removeCommand(this.readyCommand);
      } else if (command == this.playCommand) {
         this.midlet.game.startSeeking();
      } else if (command == this.noDisturbCommand) {
         this.midlet.game.stopSeeking();
      } else if (command == this.helpCommand) {
         HelpScreen.show(this.midlet, 2);
      }
   }

   public void reset() {
      this.leaving = false;
   }

   // Fire pressed on the board: select own piece or move the selected one to the cursor
   private void selectSquare() {
      // Nothing is selectable while the clock is stopped or after the game has ended.
      if (!this.session.clockRunning) {
         return;
      }

      if (this.session.state == 4) {
         return;
      }

      // The first press in state 1 also sends the ready packet once, as the ready command does;
      // readySent stops it repeating.
      if (this.session.state == 1 && !this.session.readySent) {
         this.dispatcher.postEvent((byte)13, 4, true, this.session.gameId, null, 0);
         this.session.readySent = true;
         this.removeCommand(this.readyCommand);
      }

      // A negative cursor row or column means there is no cursor, so the press does nothing beyond
      // the ready step above.
      if (this.boardView.cursorRow >= 0 && this.boardView.cursorCol >= 0) {
         // Index 0 of a cell holds the piece and index 1 its owner. The code treats piece 127 as a
         // square that cannot be selected but can be moved to.
         byte piece = this.session.tracker.board.cells[this.boardView.cursorRow][this.boardView.cursorCol][0];
         byte owner = this.session.tracker.board.cells[this.boardView.cursorRow][this.boardView.cursorCol][1];
         // Outside state 1 and while dirty is set: with a selection present and the cursor on a
         // 127 square or on an opposing piece, the selected piece is moved there, and a rejected
         // move changes nothing. In every other case the cursor square becomes the selection.
         // Otherwise, only squares holding the player's own pieces can be selected.
         if (this.session.state != 1 && this.session.dirty) {
            if (this.boardView.selectedRow >= 0 && this.boardView.selectedCol >= 0 && (piece == 127 || owner != this.session.side)) {
               if (this.tryMove(this.boardView.selectedRow, this.boardView.selectedCol, this.boardView.cursorRow, this.boardView.cursorCol)) {
                  this.boardView.selectCursor();
               }
            } else {
               this.boardView.selectCursor();
            }

            return;
         }

         if (piece != 127 && owner == this.session.side) {
            this.boardView.selectCursor();
         }
      }
   }

   /**
    * Handles state 57 entries, where moveCount is the count the other end reports. A stopped clock
    * posts 34 and an ended game posts 16. In state 2 with dirty set, the entry is ignored. In
    * state 1, the game is started first.
    */
   private void updatePosition(int moveCount, Object data) {
      Move move = null;
      if (data instanceof Move) {
         move = (Move)data;
      } else if (data instanceof byte[]) {
         move = PacketCodec.decodeHeader((byte[])data, this.session.gameId, this.mainMenu.userId);
      }

      if (!this.session.clockRunning) {
         this.dispatcher.postEvent((byte)34, 4, true, this.session.gameId, null, 0);
      } else {
         if (this.session.state != 4) {
            if (this.session.state == 2) {
               if (this.session.dirty) {
                  return;
               }
            } else if (this.session.state == 1) {
               this.startGame(0);
            }

            // Keeps the low 14 bits: 16390 becomes 6.
            moveCount &= 16383;
            // A matching count re-posts our last move as event 11, as sendMove did. A higher count
            // with move data applies the opponent's move. Otherwise our own clock is restarted.
            if (this.session.sideMoveCount == moveCount) {
               this.dispatcher.postEvent((byte)11, 4, true, this.session.gameId, this.session.currentMove, this.session.sideMoveCount);
            } else if (move != null && moveCount > this.session.opponentMoveCount) {
               this.update(move);
            } else {
               this.startOwnTurn();
               this.session.recordTime();
            }
         } else {
            this.dispatcher.postEvent((byte)16, 4, true, this.session.gameId, null, 0);
         }
      }
   }

   /**
    * Synchronized with endGame and handleTimer. Raw bytes are decoded against the open game and
    * user ids, and a null result stops here.
    */
   private synchronized void update(Object data) {
      if (data != null && this.session != null) {
         Move move = null;
         if (data instanceof Move) {
            move = (Move)data;
         } else if (data instanceof byte[]) {
            move = PacketCodec.decodeHeader((byte[])data, this.session.gameId, this.mainMenu.userId);
         }

         if (move == null) {
            return;
         }

         // Only a move that addMove accepts redraws the board and switches the clocks. move.serial
         // is the clock time of the side that just moved, so after our own move the opponent's
         // clock starts, and after theirs, ours does.
         if (this.session.addMove(move)) {
            this.boardView.updateFromBoard(this.session.tracker.board);
            long serial = move.serial;
            if (move.side == this.session.side) {
               this.startOpponentTurn(serial);
            } else {
               this.startOwnTurn(serial);
            }
         }

         if (this.session.clockRunning) {
            this.midlet.playAlertSound();
         }

         if (this.chatScreen != null && this.chatScreen.watching) {
            this.chatScreen.setMarked(true);
         }

         // Because of short-circuit evaluation, setCursor(-1, -1) is tried only when the clock
         // runs and the move lands on the cursor square; the explicit repaint is skipped only if
         // that call returns true.
         if (!this.session.clockRunning || move.toRow != this.boardView.cursorRow || move.toCol != this.boardView.cursorCol || !this.boardView.setCursor(-1, -1)) {
            this.boardView.repaint();
         }

         return;
      }
   }

   private void onOpponentReady(int userId) {
      // Our own user id is ignored, so only the opponent's ready produces a chat line.
      if (userId != this.mainMenu.userId) {
         this.showChat("соперник готов играть");
      }

   }

   /**
    * endGame removes the draw and resign commands added here, so they appear only between these
    * two calls.
    */
   private void startGame(int turn) {
      this.session.endTurn(turn);
      this.clockDisplay.setState(this.session);
      if (this.session.clockRunning) {
         this.midlet.playAlertSound();
      }

      this.showChat("игра началась");
      this.addCommand(this.drawCommand);
      this.addCommand(this.resignCommand);
   }

   /**
    * Synchronized with update and handleTimer. The previous state is saved before state is forced
    * to 4, because the match score step below depends on it. A negative resultCode skips result
    * decoding and only shows the generic chat line. For example, 75 gives bits 64, so result 1,
    * reason (75 >> 1) & 31 = 5, and side bit 1.
    */
   private synchronized void endGame(int resultCode) {
      this.clockDisplay.stop();
      this.midlet.playAlertSound();
      this.boardView.setCursor(-1, -1);
      int previousState = this.session.state;
      this.session.countingDown = false;
      this.session.dirty = false;
      this.session.state = 4;
      this.session.ownClockRunning = false;
      this.session.opponentClockRunning = false;
      String message;
      if (resultCode >= 0) {
         // bits 6-7: result, bits 1-5: reason, bit 0: side
         int resultBits = resultCode & 192;
         if (resultBits == 64) {
            this.session.result = 1;
         } else if (resultBits == 128) {
            this.session.result = 2;
         } else if (resultBits == 192) {
            this.session.result = 3;
         }

         boolean sideBit = (resultCode & 1) != 0;
         int reason = resultCode >> 1 & 31;
         message = this.session.resultMessage(reason, sideBit ? 1 : 0);
         if (message != null) {
            this.showChat(message);
         }
      } else {
         this.showChat("игра закончена");
      }

      this.updateMoveInfo(this.session);
      // The match score changes only if the game was in state 2 before this call, outside timed
      // mode, with a score already present. Values are half points: result 1 adds 2 to whiteScore,
      // result 2 adds 2 to blackScore, result 3 adds 1 to each.
      if (!this.session.timedMode && previousState == 2 && (this.session.whiteScore > 0 || this.session.blackScore > 0)) {
         if (this.session.result == 1) {
            this.session.whiteScore += 2;
         } else if (this.session.result == 2) {
            this.session.blackScore += 2;
         } else if (this.session.result == 3) {
            ++this.session.whiteScore;
            ++this.session.blackScore;
         }

         this.showMatchScore();
      }

      // Leaves only the navigation, close, zone and help commands, and play or no-disturb if one
      // is shown.
      this.removeCommand(this.drawCommand);
      this.removeCommand(this.resignCommand);
   }

   /**
    * The game ends only when bit 1 is set and bit 0 is clear: status 2 ends it, status 3 does not.
    * A game already in state 4 is not ended again.
    */
   private void onOpponentLeft(int status) {
      boolean disconnected = (status & 2) != 0;
      boolean online = (status & 1) != 0;
      if (disconnected && !online) {
         this.showChat("соперник отсоединился");
         if (this.session.state != 4) {
            this.endGame(-1);
         }
      }

   }

   /**
    * Posts 34 before clearing session, because the event needs the game id; it then navigates to
    * the same target as the zone command.
    */
   protected void leaveGame() {
      if (this.session == null) {
         return;
      }

      this.dispatcher.postEvent((byte)34, 4, true, this.session.gameId, null, 0);
      this.session = null;
      this.midlet.navigate(1);
   }

   /**
    * The own side always uses the clock display's white slot. time is the opponent's remaining
    * time taken from their move's serial, so it goes into otherTime. A negative time resumes the
    * clock without setting it.
    */
   private void startOwnTurn(long time) {
      if (time >= 0L) {
         this.clockDisplay.startWhite(time);
      } else {
         this.clockDisplay.startWhite();
      }

      this.session.ownClockRunning = true;
      this.session.opponentClockRunning = false;
      if (time >= 0L) {
         this.session.otherTime = time;
      }

   }

   /**
    * Resumes the own clock from whatever time it already shows.
    */
   private void startOwnTurn() {
      this.clockDisplay.startWhite();
      this.session.ownClockRunning = true;
      this.session.opponentClockRunning = false;
   }

   /**
    * time is our remaining time from our own move's serial, so it goes into sideTime; a negative
    * time resumes the black slot unchanged.
    */
   private void startOpponentTurn(long time) {
      if (time >= 0L) {
         this.clockDisplay.startBlack(time);
      } else {
         this.clockDisplay.startBlack();
      }

      this.session.ownClockRunning = false;
      this.session.opponentClockRunning = true;
      if (time >= 0L) {
         this.session.sideTime = time;
      }

   }

   private void startOpponentTurn() {
      this.clockDisplay.startBlack();
      this.session.ownClockRunning = false;
      this.session.opponentClockRunning = true;
   }

   // gameAction is handled first; unhandled presses fall through to the key codes #, *, 7 and 9
   public void onKey(int keyCode, int gameAction) {
      // Without an open game, keys are ignored entirely.
      if (this.session == null) {
         return;
      }

      // After the game, MIDP arrow actions browse history: UP (1) steps back, LEFT (2) jumps to
      // the start, RIGHT (5) to the latest, DOWN (6) steps forward. shownCount is the position now
      // shown.
      if (this.session.state == 4) {
         int shown = this.session.shownCount;
         switch(gameAction) {
         case Canvas.UP:
            if (shown >= 1) {
               this.showHistory(shown - 1);
            }
            return;
         case Canvas.LEFT:
            if (shown > 0) {
               this.showHistory(0);
            }
            return;
         case Canvas.RIGHT:
            this.showHistory(this.session.moveCount);
            return;
         case Canvas.DOWN:
            if (shown < this.session.moveCount) {
               this.showHistory(shown + 1);
            }
            return;
         default:
            break;
         }
      } else {
         // During play, the arrows move the board cursor and fire acts on the cursor square. In
         // state 4 fire is not handled above, so it falls through to the key codes.
         switch(gameAction) {
         case Canvas.UP:
            this.boardView.stepRankBack();
            return;
         case Canvas.LEFT:
            this.boardView.stepFileForward();
            return;
         case Canvas.RIGHT:
            this.boardView.stepFileBack();
            return;
         case Canvas.DOWN:
            this.boardView.stepRankForward();
            return;
         case Canvas.FIRE:
            this.selectSquare();
            return;
         default:
            break;
         }
      }

      // The keys match the numbers in the menu labels: # closes, * goes to the zone, 7 opens the
      // info form and 9 opens the chat.
      switch(keyCode) {
      case Canvas.KEY_POUND:
         this.leaveGame();
         break;
      case Canvas.KEY_STAR:
         this.midlet.navigate(1);
         break;
      case Canvas.KEY_NUM7:
         this.showInfoForm();
         break;
      case Canvas.KEY_NUM9:
         this.showChatScreen();
      }

   }

   /**
    * createMove returns null for a move it rejects, and nothing else happens then. A move onto a
    * promotion square is promoted to piece code 1 without asking. The board is redrawn before the
    * move is sent.
    */
   private boolean tryMove(int fromRow, int fromCol, int toRow, int toCol) {
      Move move = this.session.createMove(fromRow, fromCol, toRow, toCol);
      if (move == null) {
         return false;
      } else {
         if (this.session.tracker.isPromotionSquare(move.toRow, move.toCol)) {
            this.session.tracker.promotePiece(move, (byte)1);
         }

         this.boardView.updateFromBoard(this.session.tracker.board);
         this.sendMove(move);
         return true;
      }
   }

   // scores are kept in half points
   private void showMatchScore() {
      // For example, an own score of 5 and an opponent score of 2 print as 2.5 - 1.
      int ownScore;
      int opponentScore;
      // Side 1 takes its own score from blackScore, side 0 from whiteScore.
      if (this.session.side == 1) {
         ownScore = this.session.blackScore;
         opponentScore = this.session.whiteScore;
      } else {
         ownScore = this.session.whiteScore;
         opponentScore = this.session.blackScore;
      }

      boolean ownHalf = ownScore % 2 != 0;
      boolean opponentHalf = opponentScore % 2 != 0;
      ownScore /= 2;
      opponentScore /= 2;
      this.textBuffer.setLength(0);
      this.textBuffer.append("счет в матче: ").append(ownScore);
      if (ownHalf) {
         this.textBuffer.append(".5");
      }

      this.textBuffer.append(" - ").append(opponentScore);
      if (opponentHalf) {
         this.textBuffer.append(".5");
      }

      this.showChat(this.textBuffer.toString());
   }

   /**
    * Reuses the form built on first use by this method or by openStartScreen.
    */
   public void showInfoForm() {
      if (this.infoForm == null) {
         this.infoForm = new GameInfoForm(this.midlet, !this.hasStatusLabel());
      }

      this.midlet.switchScreen(this.infoForm);
   }

   /**
    * Handles state 19: after the undo it is our move again, so our clock resumes and turn is set
    * to our side.
    */
   private void undoLastMove() {
      this.session.undoMove();
      this.startOwnTurn();
      this.session.turn = this.session.side;
      this.boardView.updateFromBoard(this.session.tracker.board);
      this.boardView.repaint();
      this.midlet.playAlertSound();
   }

   /**
    * Returns false when there is no game; otherwise it marks the screen as leaving, clears the
    * chat mark, and allows the change.
    */
   public boolean canLeave() {
      if (this.session == null) {
         return false;
      } else {
         this.leaving = true;
         if (this.chatScreen != null) {
            this.chatScreen.setMarked(false);
         }

         return true;
      }
   }

   /**
    * Checks are made in order: states 12 and 41 come first on any route, then route 5 goes to the
    * timer, then states 101 and 102. Everything else must come on route 1 and match the open
    * game's id.
    */
   public void onNetMessage(QueueEntry entry) {
      if (entry.state == 12) {
         this.openGame(entry);
         // The start screen is opened after openGame, so it sees the new session's status label.
         this.openStartScreen();
      } else if (entry.state == 41) {
         // With bit 6 of value set, nothing is sent and the game is not ended.
         if (this.session != null && (entry.value & 64L) == 0L) {
            this.dispatcher.postEvent((byte)42, 4, true, this.session.gameId, null, 0);
            this.showChat("игра закончена");
            this.endGame(-1);
         }

      } else if (entry.route == 5) {
         if (this.session != null) {
            this.handleTimer(entry);
         }

      } else if (entry.state != 102 && entry.state != 101) {
         if (entry.route != 1) {
            return;
         }

         // The game id is the low 16 bits of param; case 107 reads the bits above.
         long gameId = entry.param & 65535L;
         if (this.session == null || this.session.gameId != gameId) {
            // With no game open, or for another game, a state 107 entry is dropped without reply
            // and every other one sends 34 for that id.
            if (entry.state != 107) {
               this.dispatcher.postEvent((byte)34, 4, true, gameId, null, 0);
            }

         } else {
            switch(entry.state) {
            case 8:
               // The dialog's id is the game id or-ed with 65536, which case 107 checks when the
               // answer comes back.
               this.midlet.switchScreen(new ConfirmDialog("соперник предлагает ничью", "принять", "отклонить", this.storage.fontPlain, 16777215, this.midlet, 1, this.session.gameId | 65536L));
               break;
            case 10:
               this.showChat("противник отказался от ничьей.");
               break;
            case 11:
               this.update(entry.data);
               break;
            case 13:
               this.onOpponentReady((int)entry.value);
               break;
            case 15:
               // Start is accepted only from state 1, so a repeated 15 does not restart the game.
               if (this.session.state == 1) {
                  this.startGame(0);
               }
               break;
            case 16:
               this.endGame((int)entry.value);
               break;
            case 19:
               this.undoLastMove();
               break;
            case 24:
               // value counts units of 200 ms: 150 becomes 30000 ms. The current move's serial
               // is kept equal to sideTime.
               this.session.sideTime = entry.value * 200L;
               if (this.session.currentMove != null) {
                  this.session.currentMove.serial = this.session.sideTime;
               }

               this.clockDisplay.showWhiteTime(this.session.sideTime);
               break;
            case 31:
               // The data of a state 31 entry is cast to String without a check.
               this.showChat((String)entry.data);
               this.setStatusVisible(true);
               break;
            case 36:
               // For example, value 18 has low bits 2 and bit 4 set, so the chat becomes private
               // and the user is notified.
               boolean privateChat = (entry.value & 3L) == 2L;
               boolean notifyUser = (entry.value & 16L) != 0L;
               if (this.chatScreen == null) {
                  this.chatScreen = new ChatScreen(this.midlet, this.session);
               }

               this.chatScreen.setPrivate(privateChat, notifyUser);
               break;
            case 40:
               this.onOpponentLeft((int)entry.value);
               break;
            case 42:
               // Applied only when bit 3 of value is set and the clock runs.
               if ((entry.value & 8L) != 0L && this.session.clockRunning) {
                  this.applyGameState(entry.value, entry.data);
               }
               break;
            case 57:
               this.updatePosition((int)entry.value, entry.data);
               break;
            case 58:
               // Event 34 is posted only for an ended game or a stopped clock.
               if (this.session.state == 4 || !this.session.clockRunning) {
                  this.dispatcher.postEvent((byte)34, 4, true, this.session.gameId, null, 0);
               }
               break;
            case 107:
               // Bits 16-23 of param equal to 1 mark a draw reply; this is the same 65536
               // that case 8 adds to the game id given to the dialog. value 1 sends 9, any
               // other value sends 10.
               if ((entry.param & 16711680L) == 65536L) {
                  int answer = entry.value == 1L ? 9 : 10;
                  this.midlet.dispatcher.postEvent((byte)answer, 4, true, this.session.gameId, null, 0);
               }
            }

         }
      } else {
         // Reached for state 101 or 102 on any route other than 5; the game ends with no decoded
         // result.
         if (this.session != null) {
            this.endGame(-1);
         }

      }
   }

   // bits 4-5: game state, bit 0: move data present, bits 6-15: move count
   private void applyGameState(long flags, Object data) {
      // Bits 4-5 equal to 32 map to state 2 and 16 to state 4; 0 and 48 both map to state 1.
      int stateBits = (int)(flags & 48L);
      int newState;
      if (stateBits == 32) {
         newState = 2;
      } else if (stateBits == 16) {
         newState = 4;
      } else {
         newState = 1;
      }

      // State 1 only re-posts ready if ready was already given, and it never changes the session.
      if (newState == 1) {
         if (this.session.readySent) {
            this.dispatcher.postEvent((byte)13, 4, true, this.session.gameId, null, 0);
         }

         return;
      }

      // A move from state 1 to state 2 starts the game. A request for state 2 after our game has
      // already ended posts 16 and stops. A request for state 4 ends the game.
      if (this.session.state != newState) {
         if (newState == 2) {
            if (this.session.state == 1) {
               this.startGame(0);
            } else if (this.session.state == 4) {
               this.dispatcher.postEvent((byte)16, 4, true, this.session.gameId, null, 0);
               return;
            }
         } else if (newState == 4) {
            this.showChat("игра закончена");
            this.endGame(-1);
            return;
         }
      }

      if ((flags & 1L) == 0L) {
         return;
      }

      // For example, flags 361 has bit 5 set (state 2) and bit 0 set, and (361 & 65535) >> 6 gives
      // count 5; side 0 compares 4 with opponentMoveCount.
      int moveCount = (int)((flags & 65535L) >> 6);
      int adjustedCount = moveCount;
      // Side 0 compares one less than the received count against opponentMoveCount; the equality
      // test below still uses the raw count.
      if (this.session.side == 0) {
         adjustedCount--;
      }

      if (this.session.sideMoveCount == moveCount) {
         this.dispatcher.postEvent((byte)11, 4, true, this.session.gameId, this.session.currentMove, this.session.sideMoveCount);
      } else if (data != null && adjustedCount > this.session.opponentMoveCount) {
         this.update(data);
      } else {
         this.startOwnTurn();
         this.session.recordTime();
      }
   }

   public void showPlayCommand() {
      this.removeCommand(this.noDisturbCommand);
      this.addCommand(this.playCommand);
   }

   public void showNoDisturbCommand() {
      this.removeCommand(this.playCommand);
      this.addCommand(this.noDisturbCommand);
   }

   /**
    * Switches the clock to the opponent before posting, so our own clock stops as soon as the move
    * is sent. Event 11 carries the move and sideMoveCount, and updatePosition and applyGameState
    * re-post it when the reported count equals sideMoveCount.
    */
   private void sendMove(Move move) {
      int increment;
      if (this.session.side == 0) {
         increment = this.session.whiteControl.minutes;
      } else {
         increment = this.session.blackControl.minutes;
      }

      // The serial carries our remaining time plus the increment in ms: sideTime 60000 with
      // increment 2 gives 62000. Side 0 reads whiteControl, side 1 blackControl.
      move.serial = this.session.sideTime + 1000 * increment;
      this.startOpponentTurn(move.serial);
      this.dispatcher.postEvent((byte)11, 4, true, this.session.gameId, move, this.session.sideMoveCount);
   }

   /**
    * The board is drawn flipped for a non-white player. The clock is stopped and reloaded from the
    * session, and it runs only in state 2 when the clock is live or the latest position is shown,
    * starting the side that is to move.
    */
   private void setupBoard() {
      this.boardView.setFlipped(!this.session.isWhite);
      this.boardView.updateFromBoard(this.session.tracker.board);
      this.boardView.repaint();
      this.setStatus(this.session.title);
      this.clockDisplay.stop();
      this.clockDisplay.setState(this.session);
      if (this.session.state == 2 && (this.session.clockRunning || this.session.shownCount == this.session.moveCount)) {
         if (this.session.side == this.session.turn) {
            this.startOwnTurn();
         } else {
            this.startOpponentTurn();
         }
      }

   }

   /**
    * Without a status label, the info form is shown first with enableKeyWait; otherwise the board
    * itself is shown.
    */
   private void openStartScreen() {
      boolean showInfo = !this.hasStatusLabel();
      if (showInfo) {
         if (this.infoForm == null) {
            this.infoForm = new GameInfoForm(this.midlet, showInfo);
         }

         this.infoForm.enableKeyWait();
         this.midlet.switchScreen(this.infoForm);
      } else {
         this.midlet.switchScreen(this);
      }

   }

   public void showChatScreen() {
      if (this.chatScreen == null) {
         this.chatScreen = new ChatScreen(this.midlet, this.session);
      }

      this.midlet.switchScreen(this.chatScreen);
   }

   /**
    * Handles route 5 entries and returns at once before a clock display exists.
    */
   public synchronized void handleTimer(QueueEntry entry) {
      if (this.clockDisplay == null) {
         return;
      }

      // value is in seconds; the int cast overflows once elapsed ms pass about 24 days.
      int elapsed = (int)(entry.value * 1000L);
      // The display and session are adjusted only when there is a base time or a count-down; the
      // session time stops changing once the game is in state 4.
      if (this.session.hasBaseTime || this.session.countingDown) {
         this.clockDisplay.adjust(elapsed);
      }

      if (this.session.state != 4 && (this.session.hasBaseTime || this.session.countingDown)) {
         this.session.adjustTime(elapsed);
      }

      // A count-down ends once sideTime reaches 0 or more. sideTime is then reset to this side's
      // totalMinutes × 1000, and the display is switched to normal counting with both times.
      if (this.session.countingDown) {
         if (this.session.sideTime >= 0L) {
            this.session.ownClockRunning = false;
            this.session.countingDown = false;
            if (this.session.side == 0) {
               this.session.sideTime = this.session.whiteControl.totalMinutes * 1000L;
            } else {
               this.session.sideTime = this.session.blackControl.totalMinutes * 1000L;
            }

            this.clockDisplay.stop();
            this.clockDisplay.countUp = false;
            this.clockDisplay.setTimes(this.session.sideTime, this.session.otherTime);
         }
      } else if (this.session.clockRunning && this.session.dirty && this.session.sideTime <= 0L) {
         this.dispatcher.postEvent((byte)24, 4, true, this.session.gameId, null, this.session.side);
         this.endGame(-1);
      }

   }

   // replays the first count entries of the game on a fresh board
   private void showHistory(int count) {
      // Each side starts from its totalMinutes × 1000. Each replayed Move then overwrites the
      // mover's time with its serial, so the clock shows the times after the last replayed step.
      long ownTime;
      long opponentTime;
      if (this.session.side == 0) {
         ownTime = this.session.whiteControl.totalMinutes * 1000L;
         opponentTime = this.session.blackControl.totalMinutes * 1000L;
      } else {
         ownTime = this.session.blackControl.totalMinutes * 1000L;
         opponentTime = this.session.whiteControl.totalMinutes * 1000L;
      }

      ChessBoard board = new ChessBoard(true);
      int shown = 0;
      // A count of 0 or less shows a fresh board. A stored ChessBoard replaces the whole board and
      // counts as one step. shown stays below count if the list runs out.
      if (count > 0) {
         Enumeration entries = this.session.moves.elements();

         while(entries.hasMoreElements()) {
            Object item = entries.nextElement();
            if (item instanceof Move) {
               Move move = (Move)item;
               board.makeMove(move);
               if (move.side == this.session.side) {
                  ownTime = move.serial;
               } else {
                  opponentTime = move.serial;
               }

               ++shown;
               if (shown >= count) {
                  break;
               }
            } else if (item instanceof ChessBoard) {
               board.copyFrom((ChessBoard)item);
               ++shown;
               if (shown >= count) {
                  break;
               }
            }
         }
      }

      this.boardView.updateFromBoard(board);
      this.boardView.repaint();
      this.session.shownCount = shown;
      this.clockDisplay.stop();
      // When the whole game is shown, the live clock state is restored instead of the replayed
      // times.
      if (this.session.shownCount != this.session.moveCount) {
         this.clockDisplay.setTimes(ownTime, opponentTime);
      } else {
         this.clockDisplay.setState(this.session);
      }

      this.updateMoveInfo(this.session);
   }
}
