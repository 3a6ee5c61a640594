package nz.fenroto.hexawordgame;

import android.content.res.Resources;
import android.os.Handler;
import android.widget.TextView;

import java.util.TimerTask;

/**
 * Class used to represent a task that gets invoked every second during a game, 
 * in order to update the 'time' and score TextViews.  In case the game has
 * a timed aspect then the game may be halted when it times out. 
 */
public class GameTimeTask extends TimerTask
{
	private TextView rTimeView;

	private TextView eTimeView;

	private TextView scoreView;

	private GameModel game;

	private GameActivity activity;
	
	private Handler h;
	
	private Resources res;
	
	// ======================================================================================
	
	public GameTimeTask(GameModel game, GameActivity activity, Handler handler, 
			           TextView eTimeTV, TextView rTimeTV, TextView scoreTV) {
		super();
		this.game = game;
		this.activity = activity;
		this.h = handler;
		this.eTimeView = eTimeTV;
		this.rTimeView = rTimeTV;
		this.scoreView = scoreTV;
		this.res = (activity != null) ? activity.getResources() : null;
	}

	/**
	 * Runs on the Timer thread, so strings are formatted here but views are only touched through
	 * the Handler; with a null handler the time still advances but nothing is shown or ended.
	 */
	public void run()
	{
		// 1 sec resolution per invocation
		game.bumpTimeBy(1);
		
		int remainingTime = game.getRemainingTime();
		int elapsedTime = game.getElapsedTime();
		int gameType = game.getGameMode();
		
		String rstr = null;
		String estr = null;
		String sstr = null;
		
		if (eTimeView != null) {
			// Splits whole seconds into minutes and seconds for the format, e.g. 125 gives 2 and
			// 5.
			estr = res.getString(R.string.elapsed_time_message_format, 
					elapsedTime / 60, elapsedTime % 60);
		}
		
		if (rTimeView != null) {
			rstr = res.getString(R.string.remaining_time_message_format, 
					remainingTime / 60, remainingTime % 60);
		}
		
		if (scoreView != null) {
			sstr = res.getString(R.string.score_message_format, game.getScore());
		}

		if (h != null) {
			h.post(new GameTextUpdate(rstr, estr, sstr));
		}

		// The timed and challenge modes have the timed bit set.
		if ((gameType & GameModel.TIMED_GAME_MODELS_BIT) != 0)
		{
			// timed game, check if the clock has finished
			if (remainingTime <= 0)
			{
				if (h != null) {
					h.post(new CallGameActivityEndRunner());
				}
				// Cancelling stops further ticks, so the end runner is posted at most once per
				// task.
				this.cancel();
			}
		}
	}

	/*
	 * obsolete
	 */
	private static String formatMMSS(int elapsedTime)
	{
		int minutes = elapsedTime / 60;
		int seconds = elapsedTime % 60;

		StringBuffer result = new StringBuffer(6);
		result.append(Integer.toString(minutes));
		result.append(":");
		if (seconds < 10) result.append("0");
		result.append(Integer.toString(seconds));
	
		return result.toString();
	}
	
	/**
	 * Class used to encapsulate how the {@link GameTimeTask} updates the time and score views
	 */
	class GameTextUpdate implements Runnable
	{
		private String rstr;
		private String estr;
		private String sstr;
		
		/**
		 * Any null string leaves its view's current text unchanged.
		 */
		GameTextUpdate(String rstr, String estr, String sstr) {
			super();
			this.rstr = rstr;
			this.estr = estr;
			this.sstr = sstr;
		}

		public void run() {
			if (rstr != null && rTimeView != null) {
				rTimeView.setText(rstr);
			}
			if (estr != null && eTimeView != null) {
				eTimeView.setText(estr);
			}
			if (sstr != null && scoreView != null) {
				scoreView.setText(sstr);
			}
		}
	}
	
	/**
	 * Class used to encapsulate how the {@link GameTimeTask} informs the 
	 * {@link GameActivity} that a game has timed out 
	 */
	class CallGameActivityEndRunner implements Runnable
	{
		public void run() {
			activity.timeExpired();
		}
	}
}
