/*
 * Lists the high scores of the basic game mode only, in a ListView whose rows come from a plain
 * ArrayAdapter, which shows each GameSummary's toString. The list view is looked up once in
 * onCreate, and a fresh adapter is attached in onStart, so the list is reloaded each time the
 * activity becomes visible again. The return menu item finishes the activity.
 */
package nz.fenroto.hexawordgame;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.LinkedList;

/**
 * Activity class used to overview the game's high scores
 *
 */
public class HighScoreActivity extends BaseActivity
{
	private ListView highScoresListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_high_score);
		highScoresListView = (ListView) findViewById(R.id.highScoresListView);
		// Rows are for display only; no item click handling is set up.
		highScoresListView.setClickable(false);	
	}

	private void returnToPrevious() 
	{
		finish();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	
		// Only basic scores are listed here.
		LinkedList<GameSummary> highScores = BaseActivity.getHighScores(GameModel.BASIC_GAME_MODE);
		// The adapter wraps the returned list directly and uses the row layout as a single
		// TextView.
		ArrayAdapter<GameSummary> highScoresListViewAdapter = new ArrayAdapter<GameSummary>(this, R.layout.high_score_list_item_layout, highScores);
		highScoresListView.setAdapter(highScoresListViewAdapter);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
			case R.id.menu_return:
				returnToPrevious();
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_high_score, menu);
		return true;
	}	

}
