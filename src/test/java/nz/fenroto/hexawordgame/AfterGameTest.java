/*
 * Drives the app under Robolectric from a finished game onward. Each test starts a game from the
 * menu, plays tile paths through AppSteps, confirms Finish and opens the summary. It then checks
 * the summary text, the saved player name and the share intents, the high score and best word
 * lists, and their round trip through the user data file. Those lists are static on BaseActivity
 * and outlive a single test, so tests empty them with setHighScores and setBestWords before
 * relying on sizes or order.
 */
package nz.fenroto.hexawordgame;

import static nz.fenroto.hexawordgame.AppSteps.SHUFFLE;
import static nz.fenroto.hexawordgame.AppSteps.SUBMIT;
import static nz.fenroto.hexawordgame.AppSteps.press;
import static nz.fenroto.hexawordgame.AppSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4, 5 and 6: the summary of a finished game, the high scores and the best words. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadows.RealTabActivity.class, RealTabShadows.RealTabHost.class,
        RealTabShadows.RealTabSpec.class })
public class AfterGameTest {

    // Runs after every test, so no GameActivity started in it keeps ticking the shared model into
    // the next one.
    @After
    public void leaveTheGames() {
        AppSteps.pauseGames();
    }

    /** Plays the words given as tile paths, finishes, and opens the summary. */
    private static ActivityController<GameSummaryActivity> finishGame(int modeButton, int mode, int[]... words) {
        // startGame clicks the mode button on a fresh menu, then replaces the starter letters with
        // "planets". The tile indexes in words therefore always spell the same letters: for
        // example, {0, 1, 2, 3} is plan.
        GameActivity game = AppSteps.startGame(modeButton, mode).get();
        for (int[] word : words) {
            // Each word is tapped as a path of tile indexes, then Submit scores it and leaves the
            // path empty for the next word.
            tap(game, word);
            press(game, SUBMIT);
        }
        // Only modes with the shuffle bit take a shuffle. For mode 49 this gives the summary a
        // Shuffles count of 1 and a tile arrangement to list, as the first test expects.
        if ((mode & GameModel.SHUFFLES_ALLOWED_MODELS_BIT) != 0)
            press(game, SHUFFLE);
        // Presses Finish, accepts the confirm dialog, and returns a controller for the summary
        // screen the game started.
        return AppSteps.finishToSummary(game);
    }

    // Share starts a chooser that wraps an ACTION_SEND intent, and this returns the wrapped plain
    // text. getNextStartedActivity takes the intent off Robolectric's queue, so each share is read
    // exactly once.
    private static String shareText(GameSummaryActivity summary) {
        Intent chooser = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theSummaryShowsTheGameKeepsTheNameAndShares() {
        // Challenge mode with one word, plan, worth 8 points, so the summary has a known score,
        // word list and shuffle count.
        ActivityController<GameSummaryActivity> controller = finishGame(R.id.challengeButton, 49, new int[] { 0, 1, 2, 3 });
        GameSummaryActivity summary = controller.get();
        // The summary is HTML loaded into a WebView, and the shadow keeps the last data it was
        // given.
        String html = shadowOf((WebView) summary.findViewById(R.id.gameSummaryText)).getLastLoadData().data;
        assertTrue(html, html.contains("<h2>Game Summary</h2>"));
        assertTrue(html.contains("<b>Game mode:</b> Challenge"));
        assertTrue(html.contains("<b>Letters:</b> P L A N E T S"));
        assertTrue(html.contains("<b>Tile arrangements:</b>"));
        // Tile arrangements are printed as indented letter rows, so this looks for a P after four
        // non-breaking spaces.
        assertTrue(html.contains("&nbsp;&nbsp;&nbsp;&nbsp;P<br>"));
        assertTrue(html.contains("<b>Elapsed time:</b> 0m "));
        assertTrue(html.contains("<b>Score:</b> 8 points"));
        assertTrue(html.contains("<b>Shuffles:</b> 1"));
        assertTrue(html.contains("<b>Words found list:</b> <i>plan</i>"));
        // planets was never played but still appears somewhere in the summary text.
        assertTrue(html.contains("planets"));

        EditText name = (EditText) summary.findViewById(R.id.playerNameEdit);
        assertEquals("Player", name.getText().toString());
        name.setText("Ann");
        // The name is read back from name_pref only after a pause, so the edit must be stored by
        // the time onPause returns.
        controller.pause().resume();
        assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(summary).getString("name_pref", null));

        summary.findViewById(R.id.shareButton).performClick();
        String text = shareText(summary);
        assertTrue(text.startsWith("Hex-a-Word game summary for player Ann."));
        assertTrue(text.contains("Game mode: Challenge"));
        // The plain text form lists plan without the HTML italics and ends its line with a
        // newline.
        assertTrue(text.contains("Words found list: plan\n"));
        // The share menu item starts the same chooser as the button and shares the same text.
        shadowOf(summary).clickMenuItem(R.id.menu_share);
        assertTrue(shareText(summary).contains("Score: 8 points"));

        summary.findViewById(R.id.doneButton).performClick();
        assertTrue(summary.isFinishing());
    }

    @Test
    public void aFinishedGameIsRecordedAndComesBackAfterARestart() {
        // plan, planet and lane in a Basic game
        BaseActivity.setHighScores(new LinkedList<GameSummary>(), 1);
        // plan (0 to 3), planet (0 to 5) and lane (1 to 4). Pausing and stopping leave the summary
        // as pressing home would.
        ActivityController<GameSummaryActivity> summary = finishGame(R.id.basicButton, 1, new int[] { 0, 1, 2, 3 },
                new int[] { 0, 1, 2, 3, 4, 5 }, new int[] { 1, 2, 3, 4 }).pause().stop();
        // home and back, then a rotation: the game is still recorded once
        summary.restart().start().resume().recreate().pause().stop();
        // 8 for the four-letter plan, 15 for the six-letter planet and 8 for lane, 31 in all.
        int score = 8 + 15 + 8;
        // Exactly one entry with this score and a recorded time shows that restarting and
        // recreating the summary did not record the game again.
        assertEquals(1, BaseActivity.getHighScores(1).stream().filter(gs -> gs.score == score && gs.when != null).count());

        // a new process: the lists are empty until the menu reads the user data file
        for (int[] mode : BaseActivity.modemap)
            BaseActivity.setHighScores(new LinkedList<GameSummary>(), mode[1]);
        BaseActivity.setBestWords(new LinkedList<BaseActivity.GameBestWord>());
        // setup runs onCreate, whose restoreGameData reads the user data file back into the
        // emptied static lists.
        SelectTypeActivity menu = AppSteps.menu().get();
        assertTrue(BaseActivity.getHighScores(1).stream().anyMatch(gs -> gs.score == score));

        menu.findViewById(R.id.highScoresButton).performClick();
        // The screen is built from the intent the button actually started.
        HighScoresActivity scores = AppSteps.open(menu, HighScoresActivity.class).get();
        // One tab for each of the four modes.
        assertEquals(4, scores.getTabHost().getTabWidget().getTabCount());
        ListAdapter basic = ((ListView) scores.findViewById(R.id.tablist1)).getAdapter();
        int row = 0;
        // The Basic list may hold other games, so the row is found by its score. The loop relies
        // on that score being present.
        while (((GameSummary) basic.getItem(row)).score != score)
            ++row;
        View rowView = basic.getView(row, null, (ListView) scores.findViewById(R.id.tablist1));
        assertTrue(((TextView) rowView.findViewById(R.id.txtTitle)).getText().toString()
                .startsWith("Player - " + score + " points, words 3 of "));
        // The icon is checked by the resource id its drawable was created from.
        assertEquals(R.drawable.icon_1_small__basic,
                shadowOf(((ImageView) rowView.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());

        menu.findViewById(R.id.bestWordsButton).performClick();
        BestWordsActivity best = AppSteps.open(menu, BestWordsActivity.class).get();
        ListView list = (ListView) best.findViewById(R.id.bestWordsListView);
        List<String> words = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i)
            words.add(((BaseActivity.GameBestWord) list.getAdapter().getItem(i)).word);
        assertTrue(words.contains("planet"));
        // planet has six letters and is kept, while the four-letter plan is not, since best words
        // start at five letters.
        assertFalse(words.contains("plan"));
        View bestRow = list.getAdapter().getView(words.indexOf("planet"), null, list);
        assertTrue(((TextView) bestRow.findViewById(R.id.bwText)).getText().toString()
                .startsWith("Player: Player - Game mode: Basic"));
    }

    @Test
    public void highScoresStaySortedAndKeepFortyPerMode() {
        // Empties the Timed list (mode 17) and notes the size of the Puzzle list (33) to show that
        // adding to one mode leaves the others alone.
        BaseActivity.setHighScores(new LinkedList<GameSummary>(), 17);
        int before = BaseActivity.getHighScores(33).size();
        List<GameSummary> added = new LinkedList<>();
        // 45 random Timed summaries, five more than the list keeps.
        for (int i = 0; i < 45; ++i) {
            GameSummary gs = GameSummary.createRandomGameSummary(17);
            added.add(gs);
            BaseActivity.addScoreToHighScores(gs);
        }
        LinkedList<GameSummary> timed = BaseActivity.getHighScores(17);
        assertEquals(40, timed.size());
        for (int i = 1; i < timed.size(); ++i)
            assertTrue(timed.get(i - 1).score >= timed.get(i).score);
        // Sorting what was added from highest score down gives the expected first entry and the
        // expected 40th, which is the last one kept.
        added.sort((a, b) -> b.score - a.score);
        assertEquals(added.get(0).score, timed.getFirst().score);
        assertEquals(added.get(39).score, timed.getLast().score);
        assertEquals(before, BaseActivity.getHighScores(33).size());

        // an equal score goes after the ones already there
        GameSummary same = GameSummary.createRandomGameSummary(17);
        same.score = timed.getFirst().score;
        BaseActivity.addScoreToHighScores(same);
        // getHighScores returns the live list, so timed shows the insert. A score equal to the top
        // one lands at index 1, after the entry already there.
        assertEquals(same, timed.get(1));
    }

    @Test
    public void bestWordsKeepFiveLettersOrMoreLongestFirstAndFifty() {
        BaseActivity.setBestWords(new LinkedList<BaseActivity.GameBestWord>());
        GameSummary game = GameSummary.createRandomGameSummary(1);
        // abcd has only four letters and is dropped; the other three are kept longest first.
        BaseActivity.addBestWords(new HashSet<>(Arrays.asList("abcd", "abcdef", "abcde", "abcdefg")), game);
        LinkedList<BaseActivity.GameBestWord> best = BaseActivity.getBestWords();
        assertEquals(Arrays.asList("abcdefg", "abcdef", "abcde"), Arrays.asList(best.get(0).word, best.get(1).word, best.get(2).word));
        assertEquals(3, best.size());

        // bcdefg ties abcdef at six letters and goes after it at index 2, moving abcde down.
        BaseActivity.addBestWords(new HashSet<>(Arrays.asList("bcdefg")), game);
        assertEquals("bcdefg", best.get(2).word);
        HashSet<String> many = new HashSet<>();
        for (int i = 0; i < 60; ++i)
            many.add("word" + (char) ('a' + i % 26) + (i < 26 ? "" : i < 52 ? "xx" : "xxxx"));
        BaseActivity.addBestWords(many, game);
        // With the four words already kept that makes 64 words, cut to 50: 8 of nine letters, 27
        // of seven, 2 of six and 13 of five. So the first entry has nine letters and the last has
        // five.
        assertEquals(50, best.size());
        assertEquals(5, best.getLast().word.length());
        assertEquals(9, best.getFirst().word.length());
    }

    @Test
    public void theUserDataFileKeepsAllFourModesAndTheBestWords() {
        SelectTypeActivity menu = AppSteps.menu().get();
        for (int[] mode : BaseActivity.modemap) {
            BaseActivity.setHighScores(new LinkedList<GameSummary>(), mode[1]);
            GameSummary gs = GameSummary.createRandomGameSummary(mode[1]);
            // A score of 1000 plus the mode marks each mode's entry, so the read-back can tell
            // which list it landed in.
            gs.score = 1000 + mode[1];
            BaseActivity.addScoreToHighScores(gs);
        }
        BaseActivity.setBestWords(new LinkedList<BaseActivity.GameBestWord>());
        BaseActivity.addBestWords(new HashSet<>(Arrays.asList("hexagon")), GameSummary.createRandomGameSummary(33));
        // writeUserData returns true once the lists are written.
        assertTrue(BaseActivity.writeUserData(menu));

        for (int[] mode : BaseActivity.modemap)
            BaseActivity.setHighScores(new LinkedList<GameSummary>(), mode[1]);
        BaseActivity.setBestWords(new LinkedList<BaseActivity.GameBestWord>());
        assertTrue(BaseActivity.readUserData(menu));
        for (int[] mode : BaseActivity.modemap) {
            assertEquals(1, BaseActivity.getHighScores(mode[1]).size());
            assertEquals(1000 + mode[1], BaseActivity.getHighScores(mode[1]).getFirst().score);
            assertEquals(mode[1], BaseActivity.getHighScores(mode[1]).getFirst().mode);
        }
        assertEquals("hexagon", BaseActivity.getBestWords().getFirst().word);
        assertEquals(33, BaseActivity.getBestWords().getFirst().game.mode);
        // A fresh read leaves nothing flagged as changed since the last save.
        assertFalse(BaseActivity.hasUserGameDataChanged());
    }

    @Test
    public void theSummaryTitleFollowsTheShareOfWordsFoundAndNamesLoseTheirTags() {
        // The activity is only built, not set up; formatGameSummaryText is called on it directly.
        GameSummaryActivity summary = org.robolectric.Robolectric.buildActivity(GameSummaryActivity.class).get();
        // GameModelTest's small dictionary gives 11 playable words on these letters.
        GameModel game = GameModelTest.game(GameModel.BASIC_GAME_MODE);
        game.setLetterset("planets");
        // 11 words: 0, 5 (0.45), 8 (0.73), 10 (0.91) and 11 found
        String[] titles = { "Game Summary", "Good Game!", "Great Game!", "Awesome Game!!", "Perfect Game!!!" };
        int[] found = { 0, 5, 8, 10, 11 };
        List<String> words = new java.util.ArrayList<>(game.getWordsNotFound());
        // done carries over between rounds, so each title plays only the words beyond the previous
        // count.
        for (int i = 0, done = 0; i < titles.length; ++i) {
            for (; done < found[i]; ++done) {
                // Each path is found by trying moves on the model itself, then played and
                // submitted.
                GameModelTest.play(game, AppSteps.pathFor(game, words.get(done)));
                game.play(GameModel.MOVE_SUBMIT);
            }
            assertTrue(summary.formatGameSummaryText(game, false).startsWith("*** " + titles[i] + " ***"));
        }
        // Each angle bracket becomes a space and the text between is kept: a<b><c gives a, space,
        // b, two spaces, c.
        assertEquals("a b  c", GameSummaryActivity.removeHtml("a<b><c"));
    }
}
