package nz.fenroto.hexawordgame;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The main menu: starts a new game in one of the four modes, resumes a game that is still
 * playable, and opens the high scores, best words, help and settings screens.
 */
public class SelectTypeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each id here gets this activity as its click listener. A button in the layout that is not
	 * listed here never reaches onClick.
	 */
	private static final int[] BUTTON_IDS = { R.id.basicButton, R.id.timedButton, R.id.puzzleButton,
			R.id.challengeButton, R.id.resumeButton, R.id.highScoresButton, R.id.bestWordsButton,
			R.id.helpButton, R.id.optionsButton };

	private View resumeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_type);
		for (int id : BUTTON_IDS)
			findViewById(id).setOnClickListener(this);
		resumeButton = findViewById(R.id.resumeButton);
		// Brings back a saved game and reads the user data file.
		restoreGameData(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This check runs on every resume, not only in onCreate, so Resume is hidden again when
		// the user comes back after a game has ended.
		resumeButton.setVisibility(getGameModel().isPlayable() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View source) {
		int id = source.getId();
		if (id == R.id.basicButton) startGame(GameModel.BASIC_GAME_MODE);
		else if (id == R.id.timedButton) startGame(GameModel.TIMED_GAME_MODE);
		else if (id == R.id.puzzleButton) startGame(GameModel.PUZZLE_GAME_MODE);
		else if (id == R.id.challengeButton) startGame(GameModel.CHALLENGE_GAME_MODE);
		else if (id == R.id.resumeButton) {
			showToast(R.string.toast_resuming_game_message);
			open(GameActivity.class);
		}
		else if (id == R.id.highScoresButton) open(HighScoresActivity.class);
		else if (id == R.id.bestWordsButton) open(BestWordsActivity.class);
		else if (id == R.id.helpButton) open(HelpActivity.class);
		else if (id == R.id.optionsButton) open(PrefsActivity.class);
	}

	private void startGame(int mode) {
		GameModel game = getGameModel();
		// The same array goes to the model and to the letterset, so play and the summary use one
		// set of letters.
		char[] letters = game.getStarterLetters(true);
		game.initializePlay(letters, mode, 0, true);
		// The summary prints the letters the game was started with.
		game.setLetterset(new String(letters));
		clearGameStateInPref();
		open(GameActivity.class);
	}

	private void open(Class<?> activity) {
		startActivity(new Intent(this, activity));
	}
}
