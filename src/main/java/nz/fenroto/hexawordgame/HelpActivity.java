/*
 * Shows the game's help text in a WebView. onCreate first fills the view with a plain-text
 * placeholder string, then reads the raw help2 resource line by line and replaces the placeholder
 * with it as HTML, using the asset folder as the base URL. If reading fails, a warning is logged
 * and the placeholder stays on screen. The menu's return item simply finishes the activity.
 */
package nz.fenroto.hexawordgame;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity class used to explain to player how to play the game
 */
public class HelpActivity extends BaseActivity
{
	/**
	 * Base URL given to loadDataWithBaseURL, so relative references inside the help HTML resolve
	 * against the app's asset folder.
	 */
	public static final String HTML_FILE_BASE = "file:///android_asset/";
	
	private void returnToPrevious() 
	{
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_return:
				returnToPrevious();
				return true;
			default:
				return false;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		WebView wv = (WebView) findViewById(R.id.helpText);
		// Placeholder that stays visible unless the raw help file below is read without an
		// IOException.
		wv.loadData(getResources().getText(R.string.helpTextPlaceholder).toString(), "text/plain", "utf-8");
		
		WebSettings settings = wv.getSettings();
		settings.setSupportZoom(true);
	    settings.setBuiltInZoomControls(true);
	    
	    settings.setUseWideViewPort(false);
	    
	    // Text zoom is a percentage, so 210 draws text at a little over twice the default size.
	    settings.setTextZoom(210);

		InputStream hin = null;
		BufferedReader br = null;
		
		Resources r = getResources();
		
		try
		{
			hin = r.openRawResource(R.raw.help2);
			br = new BufferedReader(new InputStreamReader(hin));
			StringBuffer text = new StringBuffer();
			String line;
			// readLine strips each terminator, so a newline is appended again to keep the HTML's
			// line structure.
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append("\n");
			}
			// replaces the placeholder text once the help file has been read
			wv.loadDataWithBaseURL(HTML_FILE_BASE, text.toString(), "text/html", "utf-8", null);
		}
		catch (IOException e)
		{
			Log.w(TAG, "Unable to load help text raw file: " + e);
		}
		finally 
		{
			// Closing the reader also closes the streams it wraps, so the later close of hin is
			// only a second, harmless close.
			if (br != null)
			{
				try { br.close(); } catch (IOException e) {
					// can't do much here, this level of exception is beyond where we'd implement error handling
				}
			}
			if (hin != null)
			{
				try { hin.close(); } catch (IOException e) {
				}
			}
			
		}
	}
}
