package control;

/**
 * Mutable record; GameScreen.setLimit overwrites whiteTime, blackTime and rating.
 */
public class PlayerStats
{
    public int whiteTime;
    public int blackTime;
    public int increment;
    public boolean online;
    public short flags;
    public String playerName;
    public int rating;

    public PlayerStats(String name) {
        this.online = false;
        this.increment = 0;
        this.flags = 0;
        this.playerName = name;
    }
}
