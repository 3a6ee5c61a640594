/*
 * Covers the help page, the settings screen, sound under its settings and under audio focus, and
 * keeping a game through screen recreation and the process going away. Settings are changed
 * through each preference's own change listener, and their effect is then read back from the
 * default SharedPreferences, the board's button margins, the sounds played and the summary screen.
 * A kept game is rebuilt twice: once from a bundle passed through a Parcel, and once through the
 * menu's resume button. AppSteps.pauseGames runs after each test.
 */
package nz.fenroto.hexawordgame;

import static nz.fenroto.hexawordgame.AppSteps.SUBMIT;
import static nz.fenroto.hexawordgame.AppSteps.boardChild;
import static nz.fenroto.hexawordgame.AppSteps.press;
import static nz.fenroto.hexawordgame.AppSteps.tap;
import static nz.fenroto.hexawordgame.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 10: help, the settings, keeping a game, and sound. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndKeepingTest {

    @After
    public void leaveTheGames() {
        AppSteps.pauseGames();
    }

    /**
     * The listener must accept the value by returning true. A ListPreference or EditTextPreference
     * takes a String, and every other preference is cast to CheckBoxPreference and takes a
     * Boolean, so any other type throws ClassCastException.
     */
    private static void change(Preference preference, Object value) {
        // as the settings screen does when the player picks a value
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        if (preference instanceof ListPreference)
            ((ListPreference) preference).setValue((String) value);
        else if (preference instanceof EditTextPreference)
            ((EditTextPreference) preference).setText((String) value);
        else
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
    }

    @Test
    public void helpShowsTheRulesAndReturns() {
        SelectTypeActivity menu = AppSteps.menu().get();
        menu.findViewById(R.id.helpButton).performClick();
        HelpActivity help = AppSteps.open(menu, HelpActivity.class).get();
        // Reads the HTML that the help WebView was given through loadDataWithBaseURL.
        String html = shadowOf((WebView) help.findViewById(R.id.helpText)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("3 or more letters") && html.contains("<b>Challenge</b>") && html.contains("Shuffle"));
        shadowOf(help).clickMenuItem(R.id.menu_return);
        assertTrue(help.isFinishing());
    }

    @Test
    public void eachSettingIsShownStoredAndReachesTheGame() {
        SelectTypeActivity menu = AppSteps.menu().get();
        menu.findViewById(R.id.optionsButton).performClick();
        PrefsActivity prefs = AppSteps.open(menu, PrefsActivity.class).get();
        Preference name = prefs.findPreference("name_pref");
        Preference layout = prefs.findPreference("layout_pref");
        // These are the summaries before any change. After the changes below, each summary must
        // follow its new value.
        assertEquals("Player", name.getSummary());
        assertEquals("Submit top left, Cancel top right", layout.getSummary());
        change(name, "Bea");
        change(layout, "2");
        change(prefs.findPreference("sound_pref"), false);
        change(prefs.findPreference("autoclear_pref"), true);
        assertEquals("Bea", name.getSummary());
        assertEquals("Submit top right, Cancel top left", layout.getSummary());
        // The list preference stores its value string, here "2", not the label shown in the
        // summary.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(prefs).getString("layout_pref", null));
        shadowOf(prefs).clickMenuItem(R.id.menu_return);
        assertTrue(prefs.isFinishing());

        GameActivity game = AppSteps.startGame(R.id.basicButton, 1).get();
        // Half the usable width is the dividing line. A left margin past it with a top margin
        // under it places Submit top right, which matches layout "2".
        int middle = BaseActivity.getUsableWidth() / 2;
        RelativeLayout.LayoutParams submit = (RelativeLayout.LayoutParams) boardChild(game, SUBMIT).getLayoutParams();
        assertTrue(submit.leftMargin > middle && submit.topMargin < middle);

        ShadowSoundPool sounds = shadowOf(BaseActivity.getSoundPool());
        sounds.clearPlayed();
        tap(game, 0, 1, 2);
        press(game, SUBMIT);
        // After this submit, the current word view must be empty.
        assertEquals("", text(game, R.id.currentWordView));
        tap(game, 0, 1, 2, 3);
        press(game, SUBMIT);
        // With sound_pref set false above, click and beep2 must still have played and ding must
        // not.
        assertTrue(sounds.wasResourcePlayed(R.raw.click));
        assertTrue(sounds.wasResourcePlayed(R.raw.beep2));
        assertFalse(sounds.wasResourcePlayed(R.raw.ding));

        GameSummaryActivity summary = AppSteps.finishToSummary(game).get();
        // The name set in the settings fills the summary's player name field.
        assertEquals("Bea", ((EditText) summary.findViewById(R.id.playerNameEdit)).getText().toString());
    }

    @Test
    public void soundsFollowTheirSettingsAndTheAudioFocus() {
        ActivityController<GameActivity> controller = AppSteps.startGame(R.id.basicButton, 1);
        GameActivity game = controller.get();
        // The sound map starts with nine entries.
        assertEquals(9, BaseActivity.getSoundMap().size());
        ShadowSoundPool sounds = shadowOf(BaseActivity.getSoundPool());
        sounds.clearPlayed();
        // The preference is written directly, so the pause and resume cycle is what lets the game
        // see it. Afterward, click must not play and ding must.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putBoolean("moresound_pref", false).commit();
        controller.pause().resume();
        tap(game, 0, 1, 2, 3);
        press(game, SUBMIT);
        assertFalse(sounds.wasResourcePlayed(R.raw.click));
        assertTrue(sounds.wasResourcePlayed(R.raw.ding));

        // The focus listener is built directly on this game. Losing focus empties the sound map
        // and makes playSound return false, and regaining focus refills all nine sounds.
        BaseActivity.AudioFocusManager focus = new BaseActivity.AudioFocusManager(game);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(BaseActivity.getSoundMap().isEmpty());
        assertFalse(game.playSound("ding"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(9, BaseActivity.getSoundMap().size());
        assertTrue(game.playSound("ding"));
        assertTrue(shadowOf(BaseActivity.getSoundPool()).wasResourcePlayed(R.raw.ding));
    }

    @Test
    public void aGameSurvivesRecreationAndTheProcessGoingAway() {
        ActivityController<GameActivity> controller = AppSteps.startGame(R.id.puzzleButton, 33);
        GameActivity game = controller.get();
        tap(game, 0, 1, 2, 3);
        press(game, SUBMIT);
        tap(game, 0, 1);
        controller.pause();
        // Adding 65 seconds while paused must show as Time: 1:05 once the game is restored.
        game.getGameModel().bumpTimeBy(65);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(state.getBoolean(BaseActivity.RESUME_GAME_KEY));
        // The kept preference copy is cleared, so the screen rebuilt below can only draw on the
        // bundle.
        game.clearGameStateInPref();
        // the system keeps the bundle as a parcel
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // Reading with the app's class loader lets the bundle's contents be rebuilt after the
        // Parcel round trip.
        Bundle saved = parcel.readBundle(GameModel.class.getClassLoader());

        // the process goes: the model in memory holds another game; the bundle brings this one back
        game.getGameModel().initializePlay("hexword".toCharArray(), 1, 0, true);
        ActivityController<GameActivity> recreated = Robolectric.buildActivity(GameActivity.class).setup(saved);
        GameActivity again = recreated.get();
        assertFalse(again.isFinishing());
        // PL is the two tiles tapped after the submit, still pending. The score of 8 comes from
        // the earlier four-tile submit.
        assertEquals("PL", text(again, R.id.currentWordView));
        assertEquals("Score: 8", text(again, R.id.statusBarScore));
        assertEquals("Time: 1:05", text(again, R.id.statusBarTime));
        recreated.pause().saveInstanceState(new Bundle());
        // The model is overwritten again after the pause and save, so the game resumed below must
        // come from the saved_game preference.
        again.getGameModel().initializePlay("hexword".toCharArray(), 1, 0, true);

        // without a bundle, the menu reads the saved_game preference and resumes it
        ActivityController<SelectTypeActivity> menu = AppSteps.menu();
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.resumeButton).getVisibility());
        menu.get().findViewById(R.id.resumeButton).performClick();
        GameActivity resumed = AppSteps.open(menu.get(), GameActivity.class).get();
        assertEquals("planets", resumed.getGameModel().getTileset());
        assertTrue(text(resumed, R.id.wordListTextView).contains("plan"));
        assertEquals("Score: 8", text(resumed, R.id.statusBarScore));

        // a game no longer playable is not saved, and its screen does not come back
        resumed.getGameModel().playStop();
        Bundle ended = new Bundle();
        resumed.onSaveInstanceState(ended);
        assertFalse(ended.getBoolean(BaseActivity.RESUME_GAME_KEY));
        assertFalse(ended.containsKey(BaseActivity.GAME_STATE_KEY));
        ActivityController<GameActivity> gone = Robolectric.buildActivity(GameActivity.class).setup(ended);
        assertTrue(gone.get().isFinishing());
        gone.pause();
    }

    @Test
    public void aButtonLayoutThatIsNotANumberFallsBackToTheFirst() {
        SelectTypeActivity menu = AppSteps.menu().get();
        // corner is not a number. Starting a game must show a toast naming the button layout
        // preference and place Submit top left, with both margins under the middle.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("layout_pref", "corner").commit();
        GameActivity game = AppSteps.startGame(R.id.basicButton, 1).get();
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("button layout preference"));
        int middle = BaseActivity.getUsableWidth() / 2;
        RelativeLayout.LayoutParams submit = (RelativeLayout.LayoutParams) boardChild(game, SUBMIT).getLayoutParams();
        assertTrue(submit.leftMargin < middle && submit.topMargin < middle);
    }
}
