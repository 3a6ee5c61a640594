/*
 * Plays games on GameActivity's screen under Robolectric, each started from the menu's mode
 * buttons with the letters fixed to "planets" by AppSteps. Tests tap or drag over the tile views
 * and press the board's controls by child index. They check the current word, tile bitmaps, link
 * arrows, toasts, score and word list text, shuffling, the clock, the finish dialog and the button
 * layout. Clock tests sleep in real time and idle the main looper so that posted ticks run.
 */
package nz.fenroto.hexawordgame;

import static nz.fenroto.hexawordgame.AppSteps.CANCEL;
import static nz.fenroto.hexawordgame.AppSteps.FINISH;
import static nz.fenroto.hexawordgame.AppSteps.FIRST_ARROW;
import static nz.fenroto.hexawordgame.AppSteps.FIRST_TILE;
import static nz.fenroto.hexawordgame.AppSteps.SHUFFLE;
import static nz.fenroto.hexawordgame.AppSteps.SUBMIT;
import static nz.fenroto.hexawordgame.AppSteps.boardChild;
import static nz.fenroto.hexawordgame.AppSteps.press;
import static nz.fenroto.hexawordgame.AppSteps.tap;
import static nz.fenroto.hexawordgame.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: a game played on GameActivity's screen, as the menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Pauses every game a test started, so none keeps ticking the shared model in later tests.
     */
    @After
    public void leaveTheGames() {
        AppSteps.pauseGames();
    }

    /**
     * Returns the bitmap a tile's ImageView draws, so tests can compare it by identity with the
     * cached descriptor images.
     */
    private static Bitmap shown(GameActivity game, int tile) {
        return ((BitmapDrawable) ((ImageView) boardChild(game, FIRST_TILE + tile)).getDrawable()).getBitmap();
    }

    /**
     * Touches the centre of a tile's view.
     */
    private static void touch(GameActivity game, int action, int tile) {
        View view = boardChild(game, FIRST_TILE + tile);
        touchAt(game, action, view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /**
     * Converts a point inside a view to window coordinates and sends one event to the activity, so
     * the screen itself must map the point to a tile.
     */
    private static void touchAt(GameActivity game, int action, View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    @Test
    public void tapsAndDragsBuildTheWordAlongTheLinks() {
        GameActivity game = AppSteps.startGame(R.id.basicButton, 1).get();
        tap(game, 0, 1, 2);
        assertEquals("PLA", text(game, R.id.currentWordView));
        // A selected tile shows its descriptor's counterpart image, while an unselected one keeps
        // the plain image.
        assertSame(BaseActivity.getBitmapDescriptor("p").getCounterpart().getImg(), shown(game, 0));
        assertSame(BaseActivity.getBitmapDescriptor("n").getImg(), shown(game, 3));
        // links 0 (tile 0 to 1) and 2 (tile 1 to 2) show their arrows, no other does
        for (int link = 0; link < 24; ++link)
            assertEquals("link " + link, link == 0 || link == 2 ? View.VISIBLE : View.GONE,
                    boardChild(game, FIRST_ARROW + link).getVisibility());

        tap(game, 4, 1); // not a neighbour; back over the ring edge just used
        // Both taps are refused, and the word stays PLA.
        assertEquals("PLA", text(game, R.id.currentWordView));

        // Cancel empties the word, restores the plain images and hides the arrows.
        press(game, CANCEL);
        assertEquals("", text(game, R.id.currentWordView));
        assertSame(BaseActivity.getBitmapDescriptor("p").getImg(), shown(game, 0));
        assertEquals(View.GONE, boardChild(game, FIRST_ARROW).getVisibility());

        touch(game, MotionEvent.ACTION_DOWN, 1);
        touch(game, MotionEvent.ACTION_MOVE, 2);
        touch(game, MotionEvent.ACTION_MOVE, 3);
        touch(game, MotionEvent.ACTION_MOVE, 4);
        touch(game, MotionEvent.ACTION_UP, 4);
        // One drag from tile 1 through 2 and 3 to 4 builds LANE as a single path.
        assertEquals("LANE", text(game, R.id.currentWordView));

        // a drag that begins on the screen's own layout, above the board, then crosses the tiles
        press(game, CANCEL);
        // The drag starts at (1, 1) on the top status bar, outside the board.
        touchAt(game, MotionEvent.ACTION_DOWN, game.findViewById(R.id.gameTopStatusBar), 1, 1);
        touch(game, MotionEvent.ACTION_MOVE, 1);
        touch(game, MotionEvent.ACTION_MOVE, 2);
        touch(game, MotionEvent.ACTION_UP, 2);
        // The down outside the board adds no tile; only the tiles crossed afterwards count.
        assertEquals("LA", text(game, R.id.currentWordView));
    }

    @Test
    public void submitScoresAWordOrSaysWhyNot() {
        ActivityController<GameActivity> controller = AppSteps.startGame(R.id.basicButton, 1);
        GameActivity game = controller.get();
        GameModel model = game.getGameModel();

        tap(game, 0, 1, 2);
        press(game, SUBMIT);
        // The rejected word is quoted in lowercase and stays on the board for editing.
        assertEquals("\"pla\" is not a word", ShadowToast.getTextOfLatestToast());
        assertEquals("PLA", text(game, R.id.currentWordView));

        press(game, CANCEL);
        tap(game, 0, 1);
        press(game, SUBMIT);
        // Two tiles are too short to submit, and the word is kept.
        assertEquals(game.getString(R.string.toast_word_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals("PL", text(game, R.id.currentWordView));

        tap(game, 2, 3);
        press(game, SUBMIT);
        assertEquals("", text(game, R.id.currentWordView));
        // plan scores 8 and the word is cleared.
        assertEquals(8, model.getScore());
        assertTrue(text(game, R.id.wordListTextView).contains("Words found: 1 of " + model.getWordCountMax()));
        assertTrue(text(game, R.id.wordListTextView).contains("plan"));

        tap(game, 0, 1, 2, 3);
        press(game, SUBMIT);
        assertEquals("\"plan\" is already found", ShadowToast.getTextOfLatestToast());

        press(game, CANCEL);
        tap(game, 0, 1, 2, 3, 4);
        press(game, SUBMIT);
        // plane is five letters and gets the long word message.
        assertEquals(game.getString(R.string.toast_long_word_message), ShadowToast.getTextOfLatestToast());
        tap(game, 0, 1, 2, 3, 4, 5, 6);
        press(game, SUBMIT);
        // All seven tiles spell planets, which gets the all-tiles message.
        assertEquals(game.getString(R.string.toast_huge_word_all_tiles_message), ShadowToast.getTextOfLatestToast());
        // plan 8, plane 12, planets 20 and the all-tiles bonus of 30.
        assertEquals(8 + 12 + 20 + 30, model.getScore());

        // with auto-clear on, a rejected word is cleared
        PreferenceManager.getDefaultSharedPreferences(game).edit().putBoolean("autoclear_pref", true).commit();
        // Pause and resume make the screen read the changed preference.
        controller.pause().resume();
        tap(game, 0, 1, 2);
        press(game, SUBMIT);
        assertEquals("", text(game, R.id.currentWordView));

        // every word left, played through the tiles, ends with the all-found message
        for (String word : model.getWordsNotFound()) {
            // pathFor searches with the model's own moves and clears it afterwards, so the taps
            // start from an empty path.
            tap(game, AppSteps.pathFor(model, word));
            press(game, SUBMIT);
        }
        assertEquals(model.getWordCountMax(), model.getWordCount());
        assertEquals(game.getString(R.string.toast_all_words_found_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleShowsAndWorksOnlyInPuzzleAndChallenge() {
        GameActivity basic = AppSteps.startGame(R.id.basicButton, 1).get();
        // INVISIBLE rather than GONE keeps the button's place in the board layout.
        assertEquals(View.INVISIBLE, boardChild(basic, SHUFFLE).getVisibility());
        assertEquals(View.INVISIBLE,
                boardChild(AppSteps.startGame(R.id.timedButton, 17).get(), SHUFFLE).getVisibility());
        assertEquals(View.VISIBLE,
                boardChild(AppSteps.startGame(R.id.challengeButton, 49).get(), SHUFFLE).getVisibility());

        GameActivity puzzle = AppSteps.startGame(R.id.puzzleButton, 33).get();
        // A partial word is left on the board before the shuffle.
        tap(puzzle, 0, 1);
        press(puzzle, SHUFFLE);
        GameModel model = puzzle.getGameModel();
        String tiles = model.getTileset();
        // The arrangement changes but the letters do not, and the old arrangement is recorded.
        assertNotEquals(AppSteps.LETTERS, tiles);
        char[] sorted = tiles.toCharArray();
        Arrays.sort(sorted);
        assertEquals("aelnpst", new String(sorted));
        assertEquals(Arrays.asList(AppSteps.LETTERS), model.getPreviousTilesets());
        // Shuffling empties the partial word.
        assertEquals("", text(puzzle, R.id.currentWordView));
        // Each tile now shows the plain image of its new letter.
        for (int t = 0; t < 7; ++t)
            assertSame(BaseActivity.getBitmapDescriptor(tiles.substring(t, t + 1)).getImg(), shown(puzzle, t));
        // After a shuffle the word list counts only the words found in this round.
        assertTrue(text(puzzle, R.id.wordListTextView).startsWith("Words found this round: 0 of "));
    }

    @Test
    public void theClockTicksAndATimedGameEndsAtZeroInTheSummary() throws Exception {
        GameActivity basic = AppSteps.startGame(R.id.basicButton, 1).get();
        assertEquals("Time: 0:00", text(basic, R.id.statusBarTime));
        assertEquals("Score: 0", text(basic, R.id.statusBarScore));
        // Polls for up to five seconds in 50 ms steps, idling the looper so the clock's posted
        // tick can run.
        for (int waited = 0; text(basic, R.id.statusBarTime).equals("Time: 0:00") && waited < 5000; waited += 50) {
            Thread.sleep(50);
            AppSteps.idle();
        }
        assertEquals("Time: 0:01", text(basic, R.id.statusBarTime));

        GameActivity timed = AppSteps.startGame(R.id.timedButton, 17).get();
        // A timed game shows its limit counting down from two minutes.
        assertEquals("Time left: 2:00", text(timed, R.id.statusBarTime));
        // Moves the clock 119 seconds on, leaving one second.
        timed.getGameModel().bumpTimeBy(119);
        // Waits for the game to end itself when the time reaches zero.
        for (int waited = 0; !timed.isFinishing() && waited < 5000; waited += 50) {
            Thread.sleep(50);
            AppSteps.idle();
        }
        assertEquals("Time left: 0:00", text(timed, R.id.statusBarTime));
        assertEquals(timed.getString(R.string.toast_time_expired_message), ShadowToast.getTextOfLatestToast());
        // At expiry the game opens the summary by itself.
        AppSteps.open(timed, GameSummaryActivity.class);
    }

    @Test
    public void finishAsksFirstAndTheMenuOpensSettings() {
        GameActivity game = AppSteps.startGame(R.id.basicButton, 1).get();
        shadowOf(game).clickMenuItem(R.id.menu_settings);
        // The settings menu item starts PrefsActivity.
        AppSteps.open(game, PrefsActivity.class);

        shadowOf(game).clickMenuItem(R.id.menu_finished);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Declining the dialog leaves the game playable.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(game.getGameModel().isPlayable());

        // The Finish button asks through the same kind of dialog, with the finish message.
        press(game, FINISH);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.dialog_finish_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so work posted by the positive button runs before the checks.
        AppSteps.idle();
        assertFalse(game.getGameModel().isPlayable());
        assertTrue(game.isFinishing());
        AppSteps.open(game, GameSummaryActivity.class);
    }

    @Test
    public void theButtonLayoutSettingPutsTheButtonsInItsCorners() {
        ActivityController<GameActivity> controller = AppSteps.startGame(R.id.puzzleButton, 33);
        GameActivity game = controller.get();
        // Margins are compared with half the usable width to tell which quadrant a button is in.
        int middle = BaseActivity.getUsableWidth() / 2;
        RelativeLayout.LayoutParams submit = (RelativeLayout.LayoutParams) boardChild(game, SUBMIT).getLayoutParams();
        // By default Submit sits in the top left.
        assertTrue(submit.leftMargin < middle && submit.topMargin < middle);

        // layout 3 sends Submit to the bottom right and Finish to the top left
        PreferenceManager.getDefaultSharedPreferences(game).edit().putString("layout_pref", "3").commit();
        // A full stop and restart cycle, so the screen lays out its buttons again with the new
        // setting.
        controller.pause().stop().restart().start().resume();
        submit = (RelativeLayout.LayoutParams) boardChild(game, SUBMIT).getLayoutParams();
        RelativeLayout.LayoutParams finish = (RelativeLayout.LayoutParams) boardChild(game, FINISH).getLayoutParams();
        assertTrue(submit.leftMargin > middle && submit.topMargin > middle);
        assertTrue(finish.leftMargin < middle && finish.topMargin < middle);
    }
}
