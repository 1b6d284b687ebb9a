/*
 * Accessors for a line list's ends, line count, top visible index and follow flag, so MessageList
 * can scroll and append into another holder.
 */
package ui;

public interface ScrollModel {
    public TextLine getFirst ();
    public TextLine getLast ();
    public int getLineCount ();
    public int getTopIndex ();
    public void setFirst (TextLine first);
    public void setLast (TextLine last);
    public void setFollowTail (boolean followTail);
    public void setLineCount (int lineCount);
    public void setTopIndex (int topIndex);
}
