/*
 * Callback that receives a key code together with its game action from a canvas.
 */
package ui;

public interface KeyHandler {
    void onKey(int keyCode, int gameAction);
}
