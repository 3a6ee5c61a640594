/*
 * Shows the game's settings screen and keeps each preference's summary line in step with its
 * value. onCreate first stores a default for each of the five keys not yet saved, then inflates
 * the preference screen, sets starting summaries for the button layout list and the player name,
 * and registers itself as change listener on all five. The activity result starts as cancelled and
 * becomes OK once onPreferenceChange accepts any edit, so the caller can tell whether something
 * was changed.
 */
package nz.fenroto.hexawordgame;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Used to store preferences about the game, such as player name, sound 
 * (simple on/off), etc.
 *
 */
@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity
implements Preference.OnPreferenceChangeListener
{
	public static final String TAG = "NZ-HexPrefs";

	/**
	 * Each key below is paired with a _DEFAULT constant that onCreate writes when the key is
	 * absent from storage.
	 */
	public final static String NAME_PREFERENCE = "name_pref";
	public final static String NAME_PREFERENCE_DEFAULT = "Player";

	public final static String MAJOR_SOUND_PREFERENCE = "sound_pref";
	public final static boolean MAJOR_SOUND_PREFERENCE_DEFAULT = true;

	public final static String MINOR_SOUND_PREFERENCE = "moresound_pref";
	public final static boolean MINOR_SOUND_PREFERENCE_DEFAULT = true;

	public final static String AUTO_CLEAR_PREFERENCE = "autoclear_pref";
	public final static boolean AUTO_CLEAR_PREFERENCE_DEFAULT = false;

    public final static String BUTTON_LAYOUT_PREFERENCE = "layout_pref";
    /**
     * Kept as a string because a ListPreference stores its selected value as text; if this value
     * is not among the list's entry values the summary shows unknown.
     */
    public final static String BUTTON_LAYOUT_PREFERENCE_DEFAULT = "0";

    public final static String SAVED_GAME_PREFERENCE = "saved_game";
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        //----
        // initialise defaults in code for any preferences not yet stored

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// All missing defaults go into one editor and are committed together, so they are stored
		// before the preference screen below is inflated and reads them.
		SharedPreferences.Editor editor = prefs.edit();
		if (!prefs.contains(NAME_PREFERENCE)) {
			editor.putString(NAME_PREFERENCE, NAME_PREFERENCE_DEFAULT);
		}
		if (!prefs.contains(MAJOR_SOUND_PREFERENCE)) {
			editor.putBoolean(MAJOR_SOUND_PREFERENCE, MAJOR_SOUND_PREFERENCE_DEFAULT);
		}
		if (!prefs.contains(MINOR_SOUND_PREFERENCE)) {
			editor.putBoolean(MINOR_SOUND_PREFERENCE, MINOR_SOUND_PREFERENCE_DEFAULT);
		}
		if (!prefs.contains(AUTO_CLEAR_PREFERENCE)) {
			editor.putBoolean(AUTO_CLEAR_PREFERENCE, AUTO_CLEAR_PREFERENCE_DEFAULT);
		}
	    if (!prefs.contains(BUTTON_LAYOUT_PREFERENCE)) {
	        editor.putString(BUTTON_LAYOUT_PREFERENCE, BUTTON_LAYOUT_PREFERENCE_DEFAULT);
	    }
		editor.commit();

		//----

		addPreferencesFromResource(R.xml.pref_general);

	    Preference p0 = findPreference(BUTTON_LAYOUT_PREFERENCE);
	    if (p0 == null) {
            Log.e(TAG, "In onCreate, button layout preference is null!?!!?");
	    } else if (p0 instanceof ListPreference) {

            ListPreference listPreference = (ListPreference) p0; 
            // findIndexOfValue gives the stored value's position in the entry values, and the
            // entry at that same position is the label shown; for example a stored "0" at index 0
            // shows the first entry's label.
            int index = listPreference.findIndexOfValue( listPreference.getValue() );
            String summary;
            if ( index >= 0 )
                summary = listPreference.getEntries()[index].toString();
            else 
                summary = "unknown";
            
	    	Log.i(TAG, "In onCreate, summary value for button layout pref is '" + summary + "'");
		    listPreference.setSummary(summary);

        }
	    
	    Preference p1 = findPreference(NAME_PREFERENCE);
	    if (p1 == null) {
            Log.e(TAG, "In onCreate, player name preference is null!?!!?");
	    } else if (p1 instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p1; 
            
	    	// The summary shows the name without surrounding spaces; the stored name itself is not
	    	// changed here.
	    	String summary = editTextPref.getText().trim(); 
	    	Log.i(TAG, "In onCreate, summary value for player name pref is '" + summary + "'");
		    editTextPref.setSummary(summary);
	    }

	    // Stays cancelled unless onPreferenceChange runs and sets OK.
	    setResult(RESULT_CANCELED);

		//----
		
		Preference p = findPreference(NAME_PREFERENCE);
		// Each of the five preferences reports edits to onPreferenceChange below.
		p.setOnPreferenceChangeListener(this);
	    p = findPreference(MAJOR_SOUND_PREFERENCE);
	    p.setOnPreferenceChangeListener(this);
	    p = findPreference(MINOR_SOUND_PREFERENCE);
	    p.setOnPreferenceChangeListener(this);
	    p = findPreference(AUTO_CLEAR_PREFERENCE);
	    p.setOnPreferenceChangeListener(this);
	    p = findPreference(BUTTON_LAYOUT_PREFERENCE);
	    p.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) 
    {   
	    // Called before the new value is stored; the list and name preferences get a new summary,
	    // while the three boolean preferences match neither branch and only change the result
	    // code.
	    if (preference instanceof ListPreference) {
	    	
	        String value = newValue.toString();
	    	
            ListPreference listPreference = (ListPreference) preference; 
            int index = listPreference.findIndexOfValue( value );
            String summary;
            if ( index >= 0 )
                summary = listPreference.getEntries()[index].toString();
            else 
                summary = "unknown";
            
	    	Log.i(TAG, "In onPreferenceChanged, summary value for button layout pref is '" + summary + "'");
		    listPreference.setSummary(summary);

		} else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) preference; 

                // The name summary is trimmed the same way as in onCreate.
                String summary = newValue.toString().trim(); 
	    	Log.i(TAG, "In onPreferenceChanged, summary value for player name pref is '" + summary + "'");
		    editTextPref.setSummary(summary);
	    }	
        
	    // Returning true lets the framework store newValue; any accepted change, including a sound
	    // toggle, turns the result into OK.
	    setResult(RESULT_OK);
        
        return true;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the help screen's menu, whose return item is handled below by finishing the
		// activity.
		getMenuInflater().inflate(R.menu.activity_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_return:
				finish();
				return true;
			default:
				return false;
		}
	}
	
}
