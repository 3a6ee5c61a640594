package nz.fenroto.hexawordgame;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

// This activity pauses for a fixed time to let the user admire the game logo while assets load.
// This ties together an async task and a Runnable to post banner text from the async task
// context.  This ensures that we are in the right thread on the UI when we want to change visible 
// state.
public class SplashActivity extends BaseActivity {

	/**
	 * This is a flag that records the fact that we have already moved on to the next page.
	 */
	private boolean isFinished = false;
	private TextView banner_message_text = null;
	private ProgressBar progress_bar = null;
	private String banner_message_string = null;
    private WaitAsyncTask waiter;
    
	
	/**
	 * Synchronized and guarded by isFinished so a button press and the task finishing together
	 * start the next activity only once; the task is cancelled so it does not call back into a
	 * finished activity.
	 */
	private synchronized void goToMain() {
		if(!isFinished) {
			
			Intent next_page = new Intent(this, SelectTypeActivity.class);
			startActivity(next_page);
			isFinished = true;
			if(waiter != null) {
		    	waiter.cancel(true);
		    	waiter = null;
		    }
			finish();
		}
	}
	
	/** wait time in ms */
	public static final int SPLASH_WAIT_TIME = 2400;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		audioSetup(this);
		banner_message_text = (TextView) findViewById(R.id.bannerMessage);
		progress_bar= (ProgressBar) findViewById(R.id.progressBar1);
		


		ImageButton icon_button = (ImageButton)findViewById(R.id.iconButton); 
		icon_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If pressed during the waiting phase, cancel the wait and move on
				goToMain();
			}
		});
       

        // Only created here; it is executed in onResume, and an AsyncTask can be executed only
        // once, so a second onResume on the same instance lets the running task go on.
        waiter = new WaitAsyncTask();
		
	}
	

    
	@Override
	protected void onStart() {
		super.onStart();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Record the usable width, taken from the display width, once the main view exists.
		int width = 0;
		// Width stays 0 when the main view is missing, which ends the activity below instead of
		// continuing with no usable width.
		if(findViewById(R.id.splashMainView) != null) {
			width = this.getWindowManager().getDefaultDisplay().getWidth();
			setUsableWidth(width);
		}
		if(width == 0) {
			Log.e(TAG, "Unable to get width of main splash activity view!  Help!");
			showToast("Unable to get screen width or width=0.  Goodbye.");
			finish();
		} 
		else if (waiter.getStatus() == AsyncTask.Status.PENDING) {
			// The splash time is passed as the task's first argument and bounds the total time
			// shown, counting loading time.
			waiter.execute(SPLASH_WAIT_TIME);
		}
		
	}
	
	
	
	/**
	 * This class implements a convenient wrapper to allow us to post commands back to the 
	 * activities UI (GUI) thread.
	 */
	static class PostUpdate implements Runnable {
		int newprogress;
		String newtext;
		ProgressBar progressbar;
		TextView txtview;
	
		public PostUpdate(int progress, ProgressBar bar, String t, TextView tview) {
			newprogress = progress;
			newtext = t;
			progressbar = bar;
			txtview = tview;
		}

		@Override
		public void run() {
            // Invoked on the UI thread after being passed to the textView post() method;
            // applies the pending text and progress values.

            if((txtview != null) && (newtext!=null)) {
                txtview.setText(newtext);
            }
            // A negative progress leaves the bar unchanged, so a text-only update can pass -1.
            if((progressbar !=null) && (newprogress >= 0)) {
            	progressbar.setProgress(newprogress);
            }
		}
	}


	/**
	 * This subclass of AsyncTask is used to load assets and bring up the main activity
	 * after a delay.
	 *
	 */
	 class WaitAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * This is carried out in the background.
         * @param sleeptimes the first element is the total splash time in ms.
         * @return the splash time passed in.
         */
        protected Integer doInBackground(Integer ...sleeptimes) {
        
            // Runnable used to post progress updates to the UI thread.
            PostUpdate p = new PostUpdate(1, progress_bar, null, banner_message_text);
        	
            // This text is never posted, since the next post overwrites newtext first, so the
            // sounds message is not shown.
            p.newtext = getResources().getString(R.string.bannerMessageSounds);
            initAllSounds(SplashActivity.this);
            
            // Set the bar to 10% but have to set new text too.
            p.newprogress = 10;
            p.newtext = getResources().getString(R.string.bannerMessageWords);
            // The same PostUpdate is reused and mutated after posting, so the UI thread may show
            // values set later than those present at post time.
            banner_message_text.post(p);
            
            long beginloadtime = System.currentTimeMillis();
            getGameModel();
            
            
            p.newprogress = 30;
            p.newtext = getResources().getString(R.string.bannerMessageBitmaps);
            banner_message_text.post(p);
            
            // The updater and text view are handed on so bitmap loading can post its own progress
            // between 30 and 100.
            initAllBitmaps(getResources(), p, banner_message_text);
            
            long loadtime = System.currentTimeMillis() - beginloadtime;
            // Finished loading; now wait until the specified sleep time has passed.
            long timeleft = sleeptimes[0] - loadtime;
            if(timeleft > 0) {
            	try {
                   Thread.sleep(timeleft);
            	} catch (InterruptedException e) {
                // Do nothing.
            	}
            }

            // The measured load time in ms is formatted into the done message.
            banner_message_string = getResources().getString(R.string.bannerMessageDone, loadtime);
            
            p.newprogress = 100;
            p.newtext = banner_message_string;
            banner_message_text.post(p);
            
            return sleeptimes[0];
        }
        
        
        /**
         * Called after the background task has been executed.
         * @param result is the result object from the doInBackground() method.
         */
        protected void onPostExecute(Integer result) {
        	// Runs on the UI thread; not called if the task was cancelled, as goToMain does when
        	// the icon is pressed.
        	goToMain();
        }
	 }
}
