package nz.fenroto.hexawordgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Steps the app tests share: screens are opened from the intents the app itself starts. */
final class AppSteps {

    /** Ring p l a n e t (tiles 0 to 5) and s in the centre (tile 6). */
    static final String LETTERS = "planets";

    /** Children of the game board, in the order GameActivity adds them. */
    static final int SUBMIT = 1, CANCEL = 2, SHUFFLE = 3, FINISH = 4, FIRST_TILE = 5, FIRST_ARROW = 12;

    private AppSteps() {
    }

    static ActivityController<SelectTypeActivity> menu() {
        return Robolectric.buildActivity(SelectTypeActivity.class).setup();
    }

    /** Checks that {@code from} started {@code expected}, and starts it. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The menu's mode button starts a game, which then gets the known letters. */
    static ActivityController<GameActivity> startGame(int modeButton, int mode) {
        SelectTypeActivity menu = menu().get();
        menu.findViewById(modeButton).performClick();
        GameModel game = menu.getGameModel();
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
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
