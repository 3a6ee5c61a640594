package nz.fenroto.hexawordgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps the app tests share: screens are opened from the intents the app itself starts. */
final class AppSteps {

    /** Ring p l a n e t (tiles 0 to 5) and s in the centre (tile 6). */
    static final String LETTERS = "planets";

    /** Children of the game board, in the order GameActivity adds them. */
    static final int SUBMIT = 1, CANCEL = 2, SHUFFLE = 3, FINISH = 4, FIRST_TILE = 5, FIRST_ARROW = 12;

    /** Games still running: each ticks the one shared model until it is paused. */
    private static final List<ActivityController<?>> games = new ArrayList<>();

    private AppSteps() {
    }

    /** Pauses the games a test started, as leaving their screen would. */
    static void pauseGames() {
        for (ActivityController<?> game : games)
            game.pause();
        // The list is cleared so a later test does not pause these games again.
        games.clear();
    }

    static ActivityController<SelectTypeActivity> menu() {
        // setup runs create, start and resume, so the menu has read the user data file before it
        // is returned.
        return Robolectric.buildActivity(SelectTypeActivity.class).setup();
    }

    /** Checks that {@code from} started {@code expected}, and starts it. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The screen is built from the intent the app started, so it sees the extras the app put
        // in.
        ActivityController<T> started = Robolectric.buildActivity(expected, next).setup();
        if (expected == GameActivity.class)
            games.add(started);
        return started;
    }

    /** The menu's mode button starts a game, which then gets the known letters. */
    static ActivityController<GameActivity> startGame(int modeButton, int mode) {
        SelectTypeActivity menu = menu().get();
        menu.findViewById(modeButton).performClick();
        GameModel game = menu.getGameModel();
        // The menu picked its own letters. Replaying with "planets" fixes which letter sits on
        // each tile.
        game.initializePlay(LETTERS.toCharArray(), mode, 0, true);
        game.setLetterset(LETTERS);
        return open(menu, GameActivity.class);
    }

    static View boardChild(Activity game, int index) {
        return ((ViewGroup) game.findViewById(R.id.gameBoard)).getChildAt(index);
    }

    static void tap(Activity game, int... tiles) {
        for (int t : tiles)
            boardChild(game, FIRST_TILE + t).performClick();
    }

    static void press(Activity game, int control) {
        boardChild(game, control).performClick();
        // Running the main looper lets work the click posted finish before the test checks the
        // screen.
        idle();
    }

    /** A path of tiles that plays {@code word}, found by trying moves on the model itself. */
    static int[] pathFor(GameModel game, String word) {
        int[] path = new int[word.length()];
        boolean found = extend(game, word, path, 0);
        // The search plays real moves, so the path is cleared to leave the model as it was. The
        // result is null when the word cannot be played.
        game.play(GameModel.MOVE_CLEAR);
        return found ? path : null;
    }

    private static boolean extend(GameModel game, String word, int[] path, int len) {
        if (len == word.length())
            return true;
        for (int tile = 0; tile < 7; ++tile) {
            if (game.getTileset().charAt(tile) != word.charAt(len))
                continue;
            // Each attempt replays the whole path from an empty one, so every step is judged by
            // the model's own link rules.
            game.play(GameModel.MOVE_CLEAR);
            path[len] = tile;
            boolean playable = true;
            for (int i = 0; i <= len && playable; ++i)
                playable = game.play(path[i]) == GameModel.Result.SUCCESS_TILE;
            if (playable && extend(game, word, path, len + 1))
                return true;
        }
        return false;
    }

    /** Finish, confirmed in its dialog, leads to the summary. */
    static ActivityController<GameSummaryActivity> finishToSummary(Activity game) {
        press(game, FINISH);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return open(game, GameSummaryActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
