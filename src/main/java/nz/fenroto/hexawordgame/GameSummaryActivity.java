/*
 * Shows the screen at the end of a game. It renders the current game model as an HTML page in a
 * WebView, lets the player edit their name, and shares a plain-text version through a send intent.
 * onStart stamps the completion date, fills the name field from shared preferences and builds the
 * page. onPause saves a changed, non-empty name back to preferences. onStop adds the game to high
 * scores and best words and writes user data. The gameRecorded flag, carried across recreation in
 * the saved state, makes sure this recording happens only once.
 */
package nz.fenroto.hexawordgame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GameSummaryActivity extends BaseActivity implements View.OnClickListener {
    
    private Button shareButton;
    private Button doneButton;
    private EditText playerNameEdit;
    private SharedPreferences sp;
    
    private Date completionDate;
    private boolean gameRecorded;  // Set once onStop has added this summary's game.
    private static final String forbiddenChars = "<>";  // For security; see removeHtml below.
    
    // Different thresholds for determining the title of the game summary.
    // The last threshold reached decides the title.
    public final double[] thresholds = new double[] { 0.0, 0.4, 0.7, 0.9, 1.00 };
    /**
     * This runs parallel to thresholds: entry i is the title when the found ratio reaches
     * thresholds[i]. A ratio of 0.75 passes 0.0, 0.4 and 0.7 and gets Great Game!, and only
     * finding every word reaches Perfect Game!!!.
     */
    public final String[] thresholdStrings = new String[] { "Game Summary", "Good Game!", "Great Game!", "Awesome Game!!", "Perfect Game!!!" };
    
    /**
     * This is the number of tile-arrangement cells per table row in the HTML summary.
     */
    public static final int ARRANGEMENTS_PER_ROW = 3;
    /**
     * This is the percentage passed to setTextZoom, so the summary text is drawn at 2.25 times
     * normal size.
     */
    public static final int DEFAULT_TEXT_ZOOM = 225;  // 225%
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_summary);
        // After recreation, the saved flag shows the game was already recorded. A fresh start has
        // no saved state, so it begins unrecorded.
        gameRecorded = savedInstanceState != null && savedInstanceState.getBoolean("gameRecorded");
        
        doneButton = (Button)findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
        shareButton = (Button)findViewById(R.id.shareButton);
        shareButton.setOnClickListener(this);
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // The date is taken again on every start. It dates the shared text and the summary that
        // onStop records.
        completionDate = new Date();
        
        // Get the default player name.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to Player when no name has been saved yet.
        String playerName = sp.getString("name_pref", "Player");
        
        // Insert the player name.
        playerNameEdit = (EditText)findViewById(R.id.playerNameEdit);
        playerNameEdit.setText(playerName);
        
        // --- Create the game summary (oh yes, funky HTML)
        GameModel gameModel = getGameModel();
        WebView wv = (WebView)findViewById(R.id.gameSummaryText);
        WebSettings settings = wv.getSettings();
        
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        
        // With no game model there is nothing to summarise, so a plain-text error string is loaded
        // instead.
        if (gameModel == null) {
            wv.loadData(getResources().getString(R.string.gameSummaryErrorText), "text/plain", "utf-8");
        } else {
            String html = this.formatGameSummaryHTML(gameModel, false);
            wv.loadData(html, "text/html", "utf-8");

            // The zoom is raised only for the HTML summary, not for the error text.
            settings.setTextZoom(DEFAULT_TEXT_ZOOM);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_game_summary, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.menu_return:
            finish();
            return true;
        case R.id.menu_share:
            doSharing();
            return true;
        }
        return false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        String name = playerNameEdit.getText().toString();
        String oldName = sp.getString("name_pref", "");
        // The edited name becomes the new default only when it is non-empty and differs from the
        // stored one, so clearing the field keeps the stored name.
        if (name != null && name.length() > 0 && ! name.equals(oldName)) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("name_pref", name);
            // commit writes the preference synchronously before it returns.
            ed.commit();
        }
    }
    
    public String getPlayerName() {
        String result = playerNameEdit.getText().toString();
        if (result.length() == 0) result = "Player";  // Disallow zero-length names.
        
        return result;
    }
    
    // Plain-text game summary, used for sharing.
    public String formatGameSummaryText(GameModel gameModel, boolean share) {
        
        // Everything goes through one PrintWriter into a StringWriter. The Formatter writes to
        // that same PrintWriter, so its formatted percentages land in order with the plain prints.
        StringWriter sw = new StringWriter(2048);
        PrintWriter out = new PrintWriter(sw);
        Formatter fmt = new Formatter(out);

        String title;
        Set<String> wordsFound = gameModel.getWordsFound();
        Set<String> wordsNotFound = gameModel.getWordsNotFound();
        
        // Display the game summary title.
        int maxWords = gameModel.getWordCountMax();
        double found = wordsFound.size() * 1.0;
        double notFound = wordsNotFound.size() * 1.0;
        // Both ratios divide by the maximum word count, not by found plus not found. For example,
        // 12 found of 40 gives 0.3, which passes only the 0.0 threshold, so the title is Game
        // Summary.
        double foundRatio = found / maxWords;
        double notFoundRatio = notFound / maxWords;
        
        title = "Summary:";
        // The thresholds ascend, so each one passed overwrites the title and the last one reached
        // wins. Summary: stays only if no threshold is passed, as with a NaN ratio from 0 found of
        // 0.
        for (int i=0; i<thresholds.length; ++i) {
            if (foundRatio >= thresholds[i])
                title = thresholdStrings[i];
        }
        
        // Only shared text gets the header, with the player name and the completion date in the
        // default locale's date and time style.
        if (share) {
            String strCompletionDate = SimpleDateFormat.getDateTimeInstance().format(completionDate);
            String playerName = getPlayerName();
            
            out.println("Hex-a-Word game summary for player " + playerName + ".");
            out.println("Game finished on " + strCompletionDate + ".");
            out.println("--");            
        }
        
        out.println("*** " + title +  " ***");
        out.println("");
        
        out.print("Game mode: ");
        out.print(modeToName(gameModel.getGameMode()));
        out.println("");
        
        out.print("Letters: ");
        String letterset = gameModel.getLetterset().toUpperCase();
        // The letters are printed upper case, each after a space; abc prints as A B C.
        for (int i=0; i<letterset.length(); ++i) {
            out.print(" " + letterset.substring(i, i+1));
        }
        out.println("");
        
        out.println("");
        out.print("Elapsed time: ");
        int secs = gameModel.getElapsedTime();
        out.println(secs/60 + "m " + secs%60 + "s");
        
        // With no list of previous tile sets, one arrangement is assumed. Each arrangement after
        // the first counts as a shuffle, so 3 arrangements print as 2 shuffles.
        int tilesetsCount = gameModel.getPreviousTilesets() != null ? gameModel.getPreviousTilesets().size() : 1;
        out.println("Tile arrangements: " + tilesetsCount + " (" + (tilesetsCount-1) + " shuffles)");
        
        out.println("");
        out.print("Score: ");
        int score = gameModel.getScore();
        out.print(score + " points");
        out.println("");
        
        out.print("Words found: ");
        out.print(wordsFound.size() + " words ");
        // %% prints a literal percent sign, and the field is five characters wide; a ratio of 0.3
        // prints as ( 30.0% found).
        fmt.format("(%5.1f%% found)", foundRatio * 100.0);
        out.println("");
        
        out.print("Words found list: ");
        for (Iterator<String> nextWord = wordsFound.iterator(); nextWord.hasNext(); ) {
            String word = nextWord.next();
            out.print(word);
            if (nextWord.hasNext()) out.print(", ");
        }
        out.println("");
        
        out.print("Words not found: ");
        out.print(wordsNotFound.size() + " words ");
        fmt.format("(%5.1f%% missed)", notFoundRatio * 100.0);
        out.println("");
        
        out.print("Words not found list:");
        for (Iterator<String> nextWord = wordsNotFound.iterator(); nextWord.hasNext(); ) {
            String word = nextWord.next();
            out.print(word);
            if (nextWord.hasNext()) out.print(", ");
        }
        
        // Flushes so that all printed text, including the Formatter's, is in the StringWriter
        // before it is read.
        out.flush();
        return sw.toString();
    }
    
    /**
     * Gives the same title rule and mostly the same content as the text version, but as an HTML
     * page with white text on black. It adds a table that draws each tile arrangement and, in
     * modes that allow shuffles, the shuffle count.
     */
    public String formatGameSummaryHTML(GameModel gameModel, boolean share) {
        StringWriter sw = new StringWriter(2048);
        PrintWriter out = new PrintWriter(sw);
        Formatter fmt = new Formatter(out);

        String title;
        Set<String> wordsFound = gameModel.getWordsFound();
        Set<String> wordsNotFound = gameModel.getWordsNotFound();
        
        // Display the game summary title.
        int maxWords = gameModel.getWordCountMax();
        double dblFound = wordsFound.size() * 1.0;
        double dblNotFound = wordsNotFound.size() * 1.0;
        double found = dblFound / maxWords;
        double notFound = dblNotFound / maxWords;
        
        title = "Summary:";
        for (int i=0; i<this.thresholds.length; ++i) {
            if (found >= this.thresholds[i])
                title = this.thresholdStrings[i];
        }
        
        out.println("<html><body bgcolor=\"black\" text=\"white\">");
        
        if (share) {
            String strCompletionDate = SimpleDateFormat.getDateTimeInstance().format(completionDate);
            String playerName = getPlayerName();
            
            // The player name comes from the edit field, so angle brackets in it are turned into
            // spaces before it is placed in the markup.
            out.println("<p>Hex-a-Word game summary for player " + removeHtml(playerName) + ".");
            out.println("  Game finished on " + strCompletionDate + ".");
            out.println("</p>");
            out.println("<p> </p>");
        }
        
        out.println("<h2>" + title +  "</h2>");
        
        out.print("<b>Game mode:</b> ");
        out.print(modeToName(gameModel.getGameMode()));
        out.println("<br>");
        
        out.print("<b>Letters:</b>");
        String letterset = gameModel.getLetterset().toUpperCase();
        for (int i=0; i<letterset.length(); ++i) {
            out.print(" " + letterset.substring(i, i+1));
        }
        out.println("<br>");

        List<String> prevtilesets = gameModel.getPreviousTilesets();
        // getPreviousTilesets must return a non-null list here. The plural heading is used only
        // when there is more than one arrangement.
        if (prevtilesets.size() > 1)
            out.print("<b>Tile arrangements:</b>");
        else
            out.println("<b>Tile arrangement:</b>");
        out.println("<div style=\"margin-left: 2em\"><table style=\"padding: 0.2em; font-family: monospace\" border=\"1\">");
        
        // With 4 arrangements and 3 per row, rows open at i=0 and i=3, and close after i=2 and
        // after i=3, the last one.
        for (int i=0; i<prevtilesets.size(); ++i) {
            // Each tileset needs at least seven letters. They are drawn as a hexagon in a
            // monospace cell: 0 at the top, 1 to 5 going clockwise around it, and 6 in the middle,
            // spaced with non-breaking spaces.
            String tileset = prevtilesets.get(i).toUpperCase();
            
            if ((i % ARRANGEMENTS_PER_ROW) == 0)  // Use %, not >, as zeroth needs the row create
                out.println("<tr>");
            
            out.print("<td>");
            out.println("&nbsp;&nbsp;&nbsp;&nbsp;" + tileset.charAt(0) + "<br>");
            out.println("&nbsp;" + tileset.charAt(5) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + tileset.charAt(1) + "&nbsp;<br>");
            out.println("&nbsp;&nbsp;&nbsp;&nbsp;" + tileset.charAt(6) + "<br>");
            out.println("&nbsp;" + tileset.charAt(4) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + tileset.charAt(2) + "&nbsp;<br>");
            out.print("&nbsp;&nbsp;&nbsp;&nbsp;" + tileset.charAt(3) + "<br>");
            out.println("</td>");
            
            if (((i+1) % ARRANGEMENTS_PER_ROW) == 0 || (i+1) >= prevtilesets.size())  // Do the tail-end, whether it ends in 1st, 2nd or 3rd. 
                out.println("</tr>");
        }
        out.println("</table></div>");
        
        out.println("<br> <br>");
        
        out.print("<b>Elapsed time:</b> ");
        int secs = gameModel.getElapsedTime();
        out.print(secs/60 + "m " + secs%60 + "s");
        out.println("<br>");
        
        out.print("<b>Score:</b> ");
        int score = gameModel.getScore();
        out.print(score + " points");
        out.println("<br>");
        
        // The shuffle bit is set only in the Puzzle and Challenge modes, the only modes that list
        // shuffles.
        if ((gameModel.getGameMode() & GameModel.SHUFFLES_ALLOWED_MODELS_BIT) != 0) {
            out.print("<b>Shuffles:</b> ");
            out.print(gameModel.getShuffleCount() + " ");
            out.println("<br>");
        }
        
        out.println("<br> <br>");
        
        // The percent sign is written URL-encoded (%25) because the page is loaded through loadData.
        out.print("<b>Words found:</b> ");
        out.print(wordsFound.size() + " words ");
        // A ratio of 0.3 becomes ( 30.0%25 found), which shows as ( 30.0% found) once loadData
        // decodes it.
        fmt.format("(%5.1f%%25 found)", found * 100.0);
        out.println("<br>");
        
        out.print("<b>Words found list:</b> <i>");
        for (Iterator<String> nextWord = wordsFound.iterator(); nextWord.hasNext(); ) {
            String word = nextWord.next();
            out.print(word);
            if (nextWord.hasNext()) out.print(", ");
        }
        out.println("</i>");
        
        out.println("<br> <br>");
        
        out.print("<b>Words not found:</b> ");
        out.print(wordsNotFound.size() + " words ");
        fmt.format("(%5.1f%%25 missed)", notFound * 100.0);
        out.println("<br>");
        
        out.print("<b>Words not found list:</b> <i>");
        for (Iterator<String> nextWord = wordsNotFound.iterator(); nextWord.hasNext(); ) {
            String word = nextWord.next();
            out.print(word);
            if (nextWord.hasNext()) out.print(", ");
        }
        out.println("</i>");
        
        out.println("<br> <br>");
        out.println("</body></html>");
        
        out.flush();
        // The writer is flushed so the Formatter's output is in the StringWriter before the page
        // string is returned.
        return sw.toString();
    }
    
    /**
     * This game summary also optionally puts in player names, to which we put through a simple HTML
     * scrubbing.
     * @param input text to scrub
     * @return the text with each forbidden character replaced by a space
     */
    public static String removeHtml(String input) {
        // Builds a copy of the same length, swapping each < or > for a space. Every other
        // character, including & and quotes, passes through unchanged, and an empty input gives an
        // empty string.
        StringBuilder sb = new StringBuilder();
        int len = input.length();
        for (int i=0; i<len; ++i) {
            char c = input.charAt(i);
            if (forbiddenChars.indexOf(c) >= 0) {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // User data is read before the game is added, and written back only when something was
        // added.
        readUserData(this);
        
        GameModel gameModel = getGameModel();
        
        // Fixed games are never recorded in high scores or best words; other games only once.
        if (! gameRecorded && ! gameModel.isFixedGame()) {
            // The flag is set before recording, so a later onStop of the same instance skips this
            // block.
            gameRecorded = true;
            // Add the score to high scores.
            String playerName = getPlayerName();
            // The summary is dated with completionDate from onStart, not with the time of this
            // stop.
            GameSummary gameSummary = new GameSummary(playerName, gameModel, completionDate);
            BaseActivity.addScoreToHighScores(gameSummary);
            BaseActivity.addBestWords(gameModel.getWordsFound(), gameSummary);
            
            writeUserData(this);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only on the way to onStop (before or after it, by API level), which
        // records the game, so the recreated summary must not record it again.
        outState.putBoolean("gameRecorded", true);
    }
    
    @Override
    public void onClick(View control) {
        // The buttons are told apart by identity, since this activity is the listener for both.
        if (control == doneButton) {
            finish();
        } else if (control == shareButton) {
            doSharing();
        }
    }
    
    public void doSharing() {
        
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        
        GameModel gameModel = getGameModel();

        // Without a game model, a toast is shown and no intent is sent.
        if (gameModel != null) {
            
            String text = formatGameSummaryText(gameModel, true);
            
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hex-a-Word Game Summary");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            // createChooser makes the user pick the app to share with each time, instead of using
            // a saved default.
            startActivity(Intent.createChooser(sendIntent, "Share"));
            
        } else {
            showToast(R.string.noDataToShareMessage);
        }
        
    }
    
}
