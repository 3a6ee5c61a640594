/*
 * Holds a serializable snapshot of one finished game: player name, score, shuffle count, mode,
 * words found against the maximum, elapsed seconds and date. The public constructors copy these
 * from a GameModel and turn the mode number into a display name once. toSpanned and
 * formatMicroInfo build small HTML documents from the fields and convert them to styled text.
 * toString gives a plain form for logging. createRandomGameSummary fills an instance with random
 * values through the private constructor.
 */
package nz.fenroto.hexawordgame;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Random;

public class GameSummary implements Serializable {
    
    /**
     * This is the serialization version; serialized instances are matched against it when they are
     * read back.
     */
    private static final long serialVersionUID = 1L;
    
    Date when;
    String playerName;
    int score;
    int shuffleCount;
    int mode;
    int wordsFound;
    int maxWords;
    /**
     * Elapsed time is in seconds; toSpanned splits it into minutes and seconds.
     */
    int elapsedTime;
    
    // Display name of the game mode.
    String modeName;
    
    // Used by createRandomGameSummary.
    private GameSummary() {
        
    }
    
    // For common uses.
    public GameSummary(String playerName, GameModel gameModel) {
        // The summary is stamped with the current time.
        this(playerName, gameModel, new Date());
    }
    
    public GameSummary(String playerName, GameModel gameModel, Date when) {
        this.when = when;
        this.playerName = playerName;
        this.score = gameModel.getScore();
        this.shuffleCount = gameModel.getShuffleCount();
        this.mode = gameModel.getGameMode();
        this.wordsFound = gameModel.getWordCount();
        this.maxWords = gameModel.getWordCountMax();
        this.elapsedTime = gameModel.getElapsedTime();
        
        // Set the mode name to something we display
        if (mode == GameModel.BASIC_GAME_MODE)
            modeName = "Basic";
        else if (mode == GameModel.PUZZLE_GAME_MODE)
            modeName = "Puzzle";
        else if (mode == GameModel.TIMED_GAME_MODE)
            modeName = "Timed";
        else if (mode == GameModel.CHALLENGE_GAME_MODE)
            modeName = "Challenge";
        else
            modeName = "Special";
    }
    
    public Spanned toSpanned() {
        
        StringBuffer buf = new StringBuffer();
        
        buf.append("<html><body>");
        // The player name is escaped, so markup typed in it shows as text.
        buf.append("<b>" + TextUtils.htmlEncode(playerName) + "</b>");
        buf.append(" - ");
        buf.append(score + " points");
        buf.append(", words ");
        buf.append(wordsFound + " of " + maxWords);
        buf.append("<br>\n");
        buf.append("Elapsed time: ");
        // For example, 135 seconds gives 2 minutes and 15 seconds, shown as 2m 15s.
        int minutes = elapsedTime / 60;
        int seconds = elapsedTime % 60;
        buf.append(minutes + "m " + seconds + "s");
        buf.append("<br>\nDate: ");
        // The Date goes in through its toString form, not through a locale date format.
        buf.append(when);
        buf.append("</body></html>");
        
        // Html.fromHtml turns the markup into styled text, so the bold name and the line break
        // show up in a TextView.
        return Html.fromHtml(buf.toString());
    }
    
    // Use this for logging, as we don't try and format HTML text etc.
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        buf.append(modeName).append(": ");
        // The name is not escaped here, because this text is never parsed as markup.
        buf.append(playerName).append(" ");
        buf.append(score).append(" points");
        buf.append(", ");
        buf.append(wordsFound).append("/").append(maxWords).append(", ");
        buf.append(elapsedTime + "s");
        buf.append("\n");
        buf.append(when);
        return buf.toString();
    }
    
    /**
     * It is created on the first random summary and shared by all later calls.
     */
    private static Random rand = null;

    public static GameSummary createRandomGameSummary(int mode) {
        
        if (rand == null)
        	rand = new Random(System.currentTimeMillis() - 1);
        
        // x only varies the test player name, from TestPlayer0 to TestPlayer999.
        int x = rand.nextInt(1000);
        
        GameSummary gs = new GameSummary();
        gs.playerName = "TestPlayer" + x;
        gs.score = rand.nextInt(500);
        gs.mode = mode;
        if (gs.mode == GameModel.BASIC_GAME_MODE)
            gs.modeName = "Basic";
        else if (gs.mode == GameModel.PUZZLE_GAME_MODE)
            gs.modeName = "Puzzle";
        else if (gs.mode == GameModel.TIMED_GAME_MODE)
            gs.modeName = "Timed";
        else if (gs.mode == GameModel.CHALLENGE_GAME_MODE)
            gs.modeName = "Challenge";
        else
            gs.modeName = "Special";
        gs.shuffleCount = rand.nextInt(3);
        // Words found fall in 5 to 54, and the maximum is always 20 more. So the found ratio stays
        // between 5 of 25 and 54 of 74, always below 1.
        gs.wordsFound = rand.nextInt(50) + 5;
        gs.maxWords = gs.wordsFound + 20;
        // Elapsed time falls in 20 to 179 seconds.
        gs.elapsedTime = rand.nextInt(160) + 20;
        // The date is up to 99,000,000 ms in the past, which is about 27.5 hours.
        gs.when = new Date(System.currentTimeMillis() - (rand.nextInt(99000000)));
        
        return gs;
    }
    
    /**
     * Builds the two-line text for a best-words row: player and mode on the first line, date on
     * the second. The player name is escaped here as in toSpanned, so markup typed into it shows
     * as plain text.
     */
    public Spanned formatMicroInfo() {
        
        StringBuffer buf = new StringBuffer();
        
        buf.append("<html><body>");
        buf.append("<b>Player: </b>").append(TextUtils.htmlEncode(playerName));
        buf.append(" - ");
        buf.append("<b>Game mode:</b> ").append(modeName);
        buf.append("<br>\n");
        buf.append("<b>Date: </b>").append(when);
        buf.append("</body></html>");
        
        return Html.fromHtml(buf.toString());
    }
    
}
