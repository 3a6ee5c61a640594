/*
 * Drives the menu under Robolectric. Each mode button must put a fresh playable game of its mode
 * into the menu's model and open the game screen. The resume button must show only while that
 * model holds a playable game, and the remaining buttons must start their own screens. Screens are
 * opened through AppSteps, and AppSteps.pauseGames is called after every test.
 */
package nz.fenroto.hexawordgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the menu starts, resumes and opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void leaveTheGames() {
        AppSteps.pauseGames();
    }

    @Test
    public void eachModeButtonStartsAPlayableGameOfThatModeOnItsLetterset() {
        SelectTypeActivity menu = AppSteps.menu().get();
        // Each row pairs a button id with the value getGameMode must report after that button is
        // clicked.
        int[][] buttons = { { R.id.basicButton, 1 }, { R.id.timedButton, 17 }, { R.id.puzzleButton, 33 },
                { R.id.challengeButton, 49 } };
        for (int[] button : buttons) {
            menu.findViewById(button[0]).performClick();
            GameModel game = menu.getGameModel();
            assertEquals(button[1], game.getGameMode());
            assertTrue(game.isPlayable());
            // A new game starts with its letterset equal to its tileset and no words found yet.
            assertEquals(game.getTileset(), game.getLetterset());
            assertEquals(0, game.getWordCount());
            // The game screen this click started is opened before the loop clicks the next button
            // on the menu.
            AppSteps.open(menu, GameActivity.class);
        }
    }

    @Test
    public void resumeShowsOnlyForAPlayableGameAndTheOtherButtonsOpenTheirScreens() {
        ActivityController<SelectTypeActivity> controller = AppSteps.menu();
        SelectTypeActivity menu = controller.get();
        View resume = menu.findViewById(R.id.resumeButton);
        // Stopping the model makes it unplayable. The pause and resume cycle then lets the menu
        // re-check the button, which must be hidden.
        menu.getGameModel().playStop();
        controller.pause().resume();
        assertEquals(View.GONE, resume.getVisibility());

        // Starting and opening a puzzle game leaves a playable model, so after the next resume the
        // button is visible.
        menu.findViewById(R.id.puzzleButton).performClick();
        AppSteps.open(menu, GameActivity.class);
        controller.pause().resume();
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        assertEquals(menu.getString(R.string.toast_resuming_game_message), ShadowToast.getTextOfLatestToast());
        AppSteps.open(menu, GameActivity.class);

        // For high scores, only the class named by the started intent is checked, and no screen is
        // opened.
        menu.findViewById(R.id.highScoresButton).performClick();
        assertEquals(HighScoresActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.bestWordsButton).performClick();
        AppSteps.open(menu, BestWordsActivity.class);
        menu.findViewById(R.id.helpButton).performClick();
        AppSteps.open(menu, HelpActivity.class);
        menu.findViewById(R.id.optionsButton).performClick();
        AppSteps.open(menu, PrefsActivity.class);
    }
}
