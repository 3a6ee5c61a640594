/*
 * Shows high scores in four tabs, one per game mode, in the order basic, puzzle, timed, challenge,
 * each with its own ListView. onCreate builds the tabs and selects the first; onStart, which runs
 * after it and on every return to the foreground, fetches each mode's scores from BaseActivity,
 * copies them into an array and attaches a GameSummaryAdapter. That adapter draws each row as a
 * mode icon beside the summary's styled text. The selected tab index is saved under one Bundle key
 * and restored from it when the activity is recreated.
 */
package nz.fenroto.hexawordgame;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Activity class used to overview the game's high scores
 *
 */
public class HighScoresActivity extends TabActivity
{
	/**
	 * Adapter used to provide a list view of game summaries to the user, so 
	 * that they can see their high scores
	 *
	 */
	public static class GameSummaryAdapter extends ArrayAdapter<GameSummary>
	{
		Context context;
		int layoutResourceId;
		/**
		 * getView indexes this array directly, so it is the same array handed to the superclass,
		 * which keeps positions and the count in step.
		 */
		GameSummary data[] = null;

		public GameSummaryAdapter(Context context, int layoutResourceId, GameSummary[] data)
		{
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			GameRowHolder holder = null;

			// A new row is inflated only when the list has none to recycle; its two child views
			// are cached in a holder kept as the row's tag, so reuse skips findViewById.
			if (row == null)
			{
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new GameRowHolder();
				holder.icon = (ImageView) row.findViewById(R.id.imgIcon);
				holder.text = (TextView) row.findViewById(R.id.txtTitle);

				row.setTag(holder);
			}
			else
			{
				// A recycled row is expected to carry a GameRowHolder tag; any child reference
				// still missing is looked up again.
				holder = (GameRowHolder) row.getTag();
				if (holder.text == null) {
					holder.text = (TextView) row.findViewById(R.id.txtTitle);
				}
				if (holder.icon == null) {
					holder.icon = (ImageView) row.findViewById(R.id.imgIcon);
				}
			}

			// position stays below data.length because the superclass counts the same array.
			GameSummary gameData = data[position];
			if (gameData != null)
			{
				Spanned label = gameData.toSpanned();
				holder.text.setText(label);
			}
			else
			{
				// For a null entry the text view is not updated and only a warning is logged; the
				// icon below falls back to the launcher image.
				Log.w(BaseActivity.TAG, "   game data seems to be null at position " + position + ", data.length=" + data.length);
			}
			
			// The icon follows the summary's mode; a null summary, or a mode matching none of the
			// four constants, gets the launcher icon.
			if (gameData == null)
				holder.icon.setImageResource(R.drawable.ic_launcher);
			else if (gameData.mode == GameModel.BASIC_GAME_MODE)
				holder.icon.setImageResource(R.drawable.icon_1_small__basic);
			else if (gameData.mode == GameModel.TIMED_GAME_MODE)
				holder.icon.setImageResource(R.drawable.icon_1_small__timed);
			else if (gameData.mode == GameModel.PUZZLE_GAME_MODE)
				holder.icon.setImageResource(R.drawable.icon_1_small__puzzle);
			else if (gameData.mode == GameModel.CHALLENGE_GAME_MODE)
				holder.icon.setImageResource(R.drawable.icon_1_small__challenge);
			else 
				holder.icon.setImageResource(R.drawable.ic_launcher);

			return row;
		}
	}

	/**
	 * Class used to provide a single game's data as a row in the {@link GameSummaryAdapter} based list view
	 *
	 */
	public static class GameRowHolder
	{
		/**
		 * Cached child views of one row, filled when the row is inflated or first reused.
		 */
		ImageView icon;
		TextView text;
	}

	
	/**
	 * Bundle key under which the current tab index is saved and later read back.
	 */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_high_scores);
		
		TabHost tabHost = getTabHost();
		// The host is prepared before any tab is added to it.
		tabHost.setup();
		
		// Tab for Basic
        TabSpec basicSpec = tabHost.newTabSpec("Basic");
        // setting title for the tab
        basicSpec.setIndicator("Basic");
        // each tab's content is its own view, referenced by id
        basicSpec.setContent(R.id.tabview1);
        tabHost.addTab(basicSpec);
 
        // Tab for Puzzle
        TabSpec puzzleSpec = tabHost.newTabSpec("Puzzle");
        puzzleSpec.setIndicator("Puzzle");
        puzzleSpec.setContent(R.id.tabview2);
        tabHost.addTab(puzzleSpec);
 
        // Tab for Timed
        TabSpec timedspec = tabHost.newTabSpec("Timed");
        timedspec.setIndicator("Timed");
        timedspec.setContent(R.id.tabview3);
        tabHost.addTab(timedspec);
         
        // Tab for Challenge
        TabSpec challengeSpec = tabHost.newTabSpec("Challenge");
        challengeSpec.setIndicator("Challenge");
        challengeSpec.setContent(R.id.tabview4);
        tabHost.addTab(challengeSpec);
         
        // Starts on the Basic tab; onRestoreInstanceState can switch to a saved tab afterwards.
        tabHost.setCurrentTab(0);
	
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		LinkedList<GameSummary> highScores1 = BaseActivity.getHighScores(GameModel.BASIC_GAME_MODE);
		ListView list1 = (ListView) findViewById(R.id.tablist1);
		// The array is sized to the list, so toArray fills this array itself, and the adapter then
		// indexes it.
		GameSummary[] data = new GameSummary[highScores1.size()];
		highScores1.toArray(data);
		GameSummaryAdapter highScoresListViewAdapter1 = new GameSummaryAdapter(this, R.layout.high_scores_row_layout, data);
		list1.setAdapter(highScoresListViewAdapter1);

		// and repeat for any other game modes currently implemented.
		
		LinkedList<GameSummary> highScores2 = BaseActivity.getHighScores(GameModel.PUZZLE_GAME_MODE);
		// Puzzle scores fill the second tab's list, following the tab order built in onCreate.
		ListView list2 = (ListView) findViewById(R.id.tablist2);
		GameSummary[] data2 = new GameSummary[highScores2.size()];
		highScores2.toArray(data2);
		GameSummaryAdapter highScoresListViewAdapter2 = new GameSummaryAdapter(this, R.layout.high_scores_row_layout, data2);
		list2.setAdapter(highScoresListViewAdapter2);

		// The timed mode fills the third tab.
		LinkedList<GameSummary> highScores3 = BaseActivity.getHighScores(GameModel.TIMED_GAME_MODE);
		ListView list3 = (ListView) findViewById(R.id.tablist3);
		GameSummary[] data3 = new GameSummary[highScores3.size()];
		highScores3.toArray(data3);
		GameSummaryAdapter highScoresListViewAdapter3 = new GameSummaryAdapter(this, R.layout.high_scores_row_layout, data3);
		list3.setAdapter(highScoresListViewAdapter3);

		// The challenge mode fills the fourth tab.
		LinkedList<GameSummary> highScores4 = BaseActivity.getHighScores(GameModel.CHALLENGE_GAME_MODE);
		ListView list4 = (ListView) findViewById(R.id.tablist4);
		GameSummary[] data4 = new GameSummary[highScores4.size()];
		highScores4.toArray(data4);
		GameSummaryAdapter highScoresListViewAdapter4 = new GameSummaryAdapter(this, R.layout.high_scores_row_layout, data4);
		list4.setAdapter(highScoresListViewAdapter4);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The tab only changes when the key is present; for example a saved index of 2 reselects
		// the Timed tab.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) 
		{
			int savedTabIndex = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM);
			getTabHost().setCurrentTab(savedTabIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    // Stores the current tab index, read back under the same key when the activity is
	    // restored.
	    outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getTabHost().getCurrentTab());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_high_scores, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
			case R.id.menu_return:
				finish();
				return true;
			default:
				return false;
		}
	}

}
