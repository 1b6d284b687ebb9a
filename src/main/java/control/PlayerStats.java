/*
 * Holds a player's name, ids, online flag and three ratings. The constructor sets the name and
 * clears the flag and ids, leaving every rating at 0.
 */
package control;

/**
 * Mutable record; GameScreen.setRating overwrites the three ratings.
 */
public class PlayerStats
{
    public int superBlitzRating;
    public int clubRating;
    public int guestId;
    public boolean online;
    public short userId;
    public String playerName;
    public int rating;

    public PlayerStats(String name) {
        this.online = false;
        this.guestId = 0;
        this.userId = 0;
        this.playerName = name;
    }
}
