/*
 * Holds process-wide static state for the game's activities: loaded bitmaps, a SoundPool with its
 * key-to-sample map, the one word dictionary and game model, and per-mode high-score and best-word
 * lists. onCreate sets up audio focus, sounds, the model and bitmaps for every subclass except
 * SplashActivity, and onResume caches the sound preferences that playMajorSound and playMinorSound
 * check. The add methods keep score and word lists sorted and capped, and every change sets a
 * dirty flag that lets writeUserData skip unchanged saves. saveGameData stores game progress in
 * both the Bundle and a Base64 preference string, and restoreGameData reads them back in that
 * order.
 */
package nz.fenroto.hexawordgame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class BaseActivity extends Activity {

	public static final String TAG = "Hexaword";
	
	/**
	 * Display names for the modes; the position of each name is the index stored in the first
	 * column of modemap, so nameToIndex and modeToName depend on this order.
	 */
	public static final String[] MODE_LIST = { "Basic", "Timed", "Puzzle", "Challenge" };
    /**
     * Each row is {index into MODE_LIST, mode value}. The mode values are also used directly by
     * writeUserData and readUserData.
     */
    static int[][] modemap = { {0,GameModel.BASIC_GAME_MODE}, {1,GameModel.TIMED_GAME_MODE},
                               {2,GameModel.PUZZLE_GAME_MODE}, {3,GameModel.CHALLENGE_GAME_MODE} };
    
    public static final String USER_DATA_FILENAME = "hexaword-user-data.dat";
    
    public static final String HIGH_SCORES_KEY_BASIC = "HighScores_Basic";
    public static final String HIGH_SCORES_KEY_TIMED = "HighScores_Timed";
    public static final String HIGH_SCORES_KEY_PUZZLE = "HighScores_Puzzle";
    public static final String HIGH_SCORES_KEY_CHALLENGE = "HighScores_Challenge";
    public static final String BEST_WORDS_KEY = "BestWords";
    public static final String RESUME_GAME_KEY = "resumable";
    public static final String GAME_STATE_KEY = "gameState";
    
    public static final int MIN_LENGTH = 3;
    public static final int MAX_WORDS = 200000;
    public static final int GAMEDICT_DEFAULT = R.raw.wordlist2;
    
    /**
     * Upper bound on each per-mode list; addScoreToHighScores drops the lowest entries beyond it.
     */
    private static final int MAX_HIGH_SCORES = 40;
    /**
     * Upper bound on the best-word list; addBestWords drops the shortest entries beyond it.
     */
    private static final int MAX_BEST_WORDS = 50;
    
    private static final int GAME_TOAST_VERTICAL_OFFSET = 120;
    private static final int GAME_TOAST_TEXT_SIZE_SP = 15;
    
    public static final int WHICH_STREAM = AudioManager.STREAM_MUSIC;
    
    /**
     * Bitmaps keyed by their descriptor name, created lazily by addBitmapDescriptor and shared by
     * every activity.
     */
    private static HashMap<String, BitmapDescriptor> bitmaps;
    private static SoundPool soundpool;    
    
	/**
	 * Maps a sound key such as "click" to the sample ID that SoundPool.load returned, which is the
	 * ID playSound passes to SoundPool.play.
	 */
	public static Map<String,Integer> soundMap;
	
	/**
	 * Dirty flag for high scores and best words: set by every mutator, cleared only after a full
	 * readUserData, and checked by writeUserData to skip a write.
	 */
	private static boolean userGameDataChanged;
	private static boolean playing;
	/**
	 * Cached copies of the sound preferences, refreshed in onResume through cacheSoundPrefs so
	 * playing a sound never reads SharedPreferences.
	 */
	private static boolean playMajorSounds = true;
	private static boolean playMinorSounds = true;

	// our one and only reference dictionary for the game
	private static WordDictionary gamedict;   
	
	private static GameModel model;
	
	private static AudioFocusManager audioFocusManager;
	
	/**
	 * One list per mode, indexed the same way as the rows of modemap; built lazily in
	 * getHighScores.
	 */
	private static LinkedList<GameSummary>[] highScores;
	private static LinkedList<GameBestWord> bestWords;
	
	/**
	 * Width in pixels available for layout; onCreate sets it to the full display width if nothing
	 * has set it to a positive value yet.
	 */
	protected static int usableWidth;

	/**
	 * Static description of one bitmap to load: its resource ID, the lookup name, a scale factor
	 * passed on to BitmapDescriptor, and the optional name of the bitmap it is paired with.
	 */
	public static final class BitmapData {
		
		int id;
		String name;
		String counterpart;
		float scale;
		
		BitmapData(int id, String name, float scale, String cp) {
			this.id = id;
			this.name = name;
			this.scale = scale;
			counterpart = cp;
		}
	}
	
	/**
	 * Registers a descriptor under its name, replacing any earlier one with the same name. When a
	 * counterpart name is given and that bitmap is already in the map, the two are linked both
	 * ways. If the counterpart is not loaded yet, no link is made, so the base image must be added
	 * first; initBitmaps lists each plain image before its pressed or selected form for this
	 * reason.
	 */
	public static synchronized void addBitmapDescriptor(BitmapDescriptor bd,
			                             String counterpartName) {
		String key = bd.getName();
		// Initial capacity 130 leaves room for the 73 entries from initBitmaps without a rehash.
		if (bitmaps == null)
			bitmaps = new HashMap<String, BitmapDescriptor>(130);
		bitmaps.put(key, bd);

		if (counterpartName == null)
			return;
		
		// link the bitmap and its already loaded counterpart to each other
		BitmapDescriptor counterpart = bitmaps.get(counterpartName);
		if (counterpart != null) {
			counterpart.setCounterpart(bd);
			bd.setCounterpart(counterpart);
		}
		
	}

	/**
	 * Creates the focus manager only once per process and requests focus at that time; later calls
	 * do nothing, even if that first request was refused.
	 */
	public static synchronized void audioSetup(Context context) {
		
		if (audioFocusManager == null) {
			audioFocusManager = new AudioFocusManager(context);
			if (audioFocusManager.requestFocus())
				Log.i(TAG,"Audio focus requested successfully.");
			else
				Log.e(TAG,"Unable to request audio focus, or request failed.");
		}
	}
	
	/**
	 * Reacts to audio focus changes by rebuilding the sound pool on gain and releasing it on
	 * permanent loss; focus change codes other than these two are ignored.
	 */
	static class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

		private Context context;
		private AudioManager audioManager;
		
		public AudioFocusManager(Context c) {
			// The application context is kept rather than the activity, so this long-lived static
			// object does not hold on to an activity after it is destroyed.
			context = c.getApplicationContext();
			audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
		}
			
		/**
		 * Makes the hardware volume keys of the given activity adjust the music stream, the same
		 * stream the sounds play on.
		 */
		void fixVolumeControl(Activity a) {
			// We handle one stream type
			a.setVolumeControlStream(WHICH_STREAM);
		}
		
		public boolean requestFocus() {
			int requestResult = audioManager.requestAudioFocus(this, 
					                       WHICH_STREAM, AudioManager.AUDIOFOCUS_GAIN);
			return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestResult);
		}
		
        public boolean abandonFocus(){
        	int requestResult = audioManager.abandonAudioFocus(this);
        	return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestResult);
        }
        
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				BaseActivity.initAllSounds(context);
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				BaseActivity.releaseAllSounds();
			}
		}

	}

	/** 
	 *  CacheSoundPrefs doesn't change prefs.  The name of this function
	 *  actually means "Cache the values of the sound prefs", not that
	 *  we are caching a call to store the prefs in the rep!
	 */
	public static void cacheSoundPrefs(boolean major, boolean minor) {
		playMajorSounds=major;
		playMinorSounds=minor;
	}

	/**
	 * Creates the pool on first use and returns the same instance until releaseAllSounds sets the
	 * field back to null.
	 */
	public static synchronized SoundPool getSoundPool() {
		if (soundpool == null) {
			soundpool = new SoundPool(WHICH_STREAM,3,0);
		}
		return soundpool;
	}

	/**
	 * Needs the map to exist, which happens on the first addBitmapDescriptor call; a name that was
	 * never registered yields null.
	 */
	public static BitmapDescriptor getBitmapDescriptor(String key) {
		return bitmaps.get(key);
	}

	/**
	 * Show a general purpose toast message with the default global
	 * dialog display duration. If the duration parameter is NOT true, 
	 * then a shorter display time is used.
	 * 
	 * @param tms                    Message text to show in a dialog
	 * @param longDuration           LENGTH_LONG if true, else LENGTH_SHORT
	 */
	protected final void showToast(String tms, boolean longDuration) {
 		int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Toast.makeText(this, tms, duration).show();
	}
			
	protected void showToast(String tms) {
		showToast(tms,true);
	}
	
	protected void showToast(int resId) {
		String str = getResources().getText(resId).toString();
		showToast(str);
	}

	/*
	 * Show a toast that only appears in the game. It is displayed top-center
	 * and styled exactly to that purpose (i.e., to appear on the game board).
	 */
	protected void showGameToast(int backgroundColorId,
			                     int textColorId,
			                     int stringResourceId,
			                     Object... args) { 
		// A negative colour or text resource ID means "use the default": opaque black background
		// and opaque white text.
		int backgroundColor=0xff000000;
		if (backgroundColorId >= 0)
			backgroundColor = 
				getResources().getColor(backgroundColorId);
		int textColor=0xffffffff;
		if (textColorId >= 0)
			textColor = getResources().getColor(textColorId);
		
		String txt = getResources().getString(stringResourceId,args);
		Toast toastmsg = Toast.makeText(
				BaseActivity.this, txt, Toast.LENGTH_SHORT);
		View view = toastmsg.getView();
		// On some platform versions the toast view is a layout that wraps the TextView. Each pass
		// replaces view with its first child, for at most as many steps as the top group has
		// children, and stops at the first TextView found.
		if (!(view instanceof TextView) &&
			 (view instanceof ViewGroup)) {
			// the toast message may sit deeper inside child view groups,
			// so descend through the first children looking for it.
			int n = ((ViewGroup)view).getChildCount();
			for (int i=0; i<n; ++i) {
				view = ((ViewGroup)view).getChildAt(0);
				if (view instanceof TextView) {
					break;
				}
			}
		}

		// The background is painted only when a colour resource was given, so with -1 the platform
		// toast background stays as it is.
		if (backgroundColorId >= 0) 
		    view.setBackgroundColor(backgroundColor);

		if (view instanceof TextView) {
			TextView text = (TextView)view;
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setTextSize(GAME_TOAST_TEXT_SIZE_SP);
		}
		if (textColorId >= 0 && (view instanceof TextView)) {
			TextView text = (TextView)view;
			text.setTextColor(textColor);
		}
		// Shown top-centre, pushed down by GAME_TOAST_VERTICAL_OFFSET pixels so it lands over the
		// board.
		toastmsg.setGravity(Gravity.TOP | Gravity.CENTER, 0, 
				GAME_TOAST_VERTICAL_OFFSET);
		toastmsg.show();
	}

	/** Identical to showToast except that toast string is formatted 
	 *  with the given parameters, similar to sprintf. */
	protected void showFormatToast(int formatResourceId,
			                       Object... args) {
		String txt = getResources().getString(formatResourceId, args);
		showToast(txt,true);
	}

	public static synchronized boolean isPlaying() {
		return playing;
	}

	public static synchronized void setPlaying(boolean newValue) {
		playing = newValue;
	}

	/**
	 * Looks up the row whose mode value matches and returns its MODE_LIST index; an unknown mode
	 * falls back to 0, for example modeToIndex(99) gives 0, which is "Basic".
	 */
	static int modeToIndex(int mode) {
		int index=0;
		for (int i=0; i<modemap.length; ++i) {
			if (modemap[i][1] == mode) {
				index=modemap[i][0];
				break;
			}
		}
		return index;
	}

	/**
	 * Since modeToIndex always returns an index from modemap or 0, unknown modes are named "Basic"
	 * here.
	 */
	static String modeToName(int mode) {
		int index = modeToIndex(mode);
		String ret="unknown";
		if (index >= 0 && index < MODE_LIST.length) {
			ret = MODE_LIST[index];
		}
		return ret;
	}

	/**
	 * Case-insensitive match against MODE_LIST, so "timed" gives 1. When nothing matches, the loop
	 * ends with i equal to MODE_LIST.length (4), which is not below modemap.length, so the result
	 * is -1.
	 */
	static int nameToIndex(String name) {

		int i;
		for (i=0; i<MODE_LIST.length; ++i) {
			if (MODE_LIST[i].equalsIgnoreCase(name))
				break;
		}
		if (i >= modemap.length)
			i = -1;
		return i;
	}

	/**
	 * Turns a display name into its GameModel mode constant, or -1 when the name is not in
	 * MODE_LIST.
	 */
	static int nameToMode(String name) {
		int index = nameToIndex(name);
		if (index < 0)
			return -1;
		return modemap[index][1];
	}

	static void setUsableWidth(int value) {
		usableWidth = value;
	}
	
	static synchronized void setUserGameDataChanged() {
		userGameDataChanged=true;
	}

	static synchronized void clearUserGameDataChanged() {
		userGameDataChanged=false;
	}
	
	static synchronized boolean hasUserGameDataChanged() {
		return userGameDataChanged;
	}

	static int getUsableWidth() {
		return usableWidth;
	}

    public String getPrefName() {
        SharedPreferences prefs = 
        	PreferenceManager.getDefaultSharedPreferences
        	(getApplicationContext());
        return prefs.getString("name_pref","Player");
    }

    public boolean getPrefMajorSounds() {
        SharedPreferences prefs = 
        	PreferenceManager.getDefaultSharedPreferences
        	(getApplicationContext());
        return prefs.getBoolean("sound_pref",true);
    }

    public boolean getPrefMinorSounds() {
        SharedPreferences prefs = 
        	PreferenceManager.getDefaultSharedPreferences
        	(getApplicationContext());
        return prefs.getBoolean("moresound_pref",true);
    }

    public boolean getPrefAutoClear() {
        SharedPreferences prefs = 
        	PreferenceManager.getDefaultSharedPreferences
        	(getApplicationContext());
        return prefs.getBoolean("autoclear_pref",false);
    }

    /**
     * The preference is stored as a string, so it is parsed here; a value that is not a number
     * shows a toast and falls back to layout 0.
     */
    public int getPrefButtonLayout() {
        SharedPreferences prefs = 
        	PreferenceManager.getDefaultSharedPreferences
        	(getApplicationContext());
        String layoutPref = prefs.getString("layout_pref","0");
        int buttonLayout=0;
        try {
            buttonLayout = Integer.parseInt(layoutPref);
        }
        catch (NumberFormatException exc) {
        	showToast("WTF! Number format exception in reading "+
        			   "button layout preference??");
        	buttonLayout = 0;
        }
        return buttonLayout;
    }

	/**
	 * Fills each mode that has no scores yet with 30 random summaries. Modes that already have
	 * scores are left alone. Because the entries go through addScoreToHighScores, they end up
	 * sorted, capped and flagged for saving.
	 */
	public static synchronized void initializeUnitTestHighScores() {
		for (int i=0; i<modemap.length; ++i) {
			if (getHighScores(modemap[i][1]).size() != 0) {
				continue;
			}
			int n=30;
			for (int k=0; k<n; ++k) {
				GameSummary onespot = 
						GameSummary.createRandomGameSummary(modemap[i][1]);
				addScoreToHighScores(onespot);
			}
		}
	}
	
	/**
	 * Loads every bitmap listed by initBitmaps unless more than two are already registered.
	 * inScaled is false, so BitmapFactory does not apply density scaling while decoding. On every
	 * third entry (i = 0, 3, 6, ...) it sets the progress value to 30 + i and posts the update
	 * through the handler view so it runs on the UI thread; the 73 entries give values 30, 33, ...
	 * 102. Callers outside the splash screen pass null for both and get no progress reports.
	 */
	public static void initAllBitmaps(Resources res, SplashActivity.PostUpdate update,
			                                     View handler) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled=false;
		if (bitmaps != null && bitmaps.size() > 2) {
			Log.d(TAG,"Bitmaps already initialized.");
			return;
		}
		BitmapData[] bdinfo = initBitmaps();
		int n = bdinfo.length;
		int i;
		for (i=0; i<n; ++i) {
			BitmapData bdi = bdinfo[i];
			BitmapDescriptor bd = new BitmapDescriptor(
					bdi.id,bdi.name,bdi.scale);
			bd.loadScaled(res,o);
			addBitmapDescriptor(bd,bdi.counterpart);
			if (i % 3 == 0 && update != null) {
				update.newprogress = 30+i;
				if (handler != null)
					handler.post(update);
			}
		}
		// After the loop, i equals the number of descriptors loaded.
		Log.i(TAG,"Loaded "+i+" bitmaps");
	}
	
	/**
	 * Builds the bitmap table. Every pressed or selected variant names its plain image as its
	 * counterpart and comes right after it, so addBitmapDescriptor finds the plain image already
	 * loaded and can link the pair.
	 */
	public final static BitmapData[] initBitmaps() {
		ArrayList<BitmapData> values = new ArrayList<BitmapData>();
		
		values.add(new BitmapData(R.drawable.arrow_30_down_left,
                   "arrow_30_down_left",0.075f,null)); 
		values.add(new BitmapData(R.drawable.arrow_30_down_right,
                   "arrow_30_down_right",0.075f,null)); 
		values.add(new BitmapData(R.drawable.arrow_30_up_left,
                   "arrow_30_up_left",0.075f,null)); 
		values.add(new BitmapData(R.drawable.arrow_30_up_right,
                   "arrow_30_up_right",0.075f,null)); 
		values.add(new BitmapData(R.drawable.arrow_down,
                   "arrow_down",0.056f,null)); 
		values.add(new BitmapData(R.drawable.arrow_up,
                   "arrow_up",0.056f,null));
		values.add(new BitmapData(R.drawable.halfarrow_30_down_left,
                   "halfarrow_30_down_left",0.075f,null)); 
		values.add(new BitmapData(R.drawable.halfarrow_30_down_right,
                   "halfarrow_30_down_right",0.068f,null)); 
		values.add(new BitmapData(R.drawable.halfarrow_30_up_left,
                   "halfarrow_30_up_left",0.068f,null)); 
		values.add(new BitmapData(R.drawable.halfarrow_30_up_right,
                   "halfarrow_30_up_right",0.075f,null)); 
		values.add(new BitmapData(R.drawable.halfarrow_down,
                   "halfarrow_down",0.028f,null)); 
		values.add(new BitmapData(R.drawable.halfarrow_up,
                   "halfarrow_up",0.028f,null));
		values.add(new BitmapData(R.drawable.board,
                   "board",0.711f,null));
		values.add(new BitmapData(R.drawable.shuffle,
                   "shuffle",0.15f,null));
		values.add(new BitmapData(R.drawable.shuffle_pressed,
                   "shuffle_pressed",0.15f,"shuffle"));
		values.add(new BitmapData(R.drawable.submit,
                   "submit",0.15f,null));
		values.add(new BitmapData(R.drawable.submit_pressed,
                   "submit_pressed",0.15f,"submit"));
		values.add(new BitmapData(R.drawable.cancel,
                   "cancel",0.15f,null));
		values.add(new BitmapData(R.drawable.cancel_pressed,
                   "cancel_pressed",0.15f,"cancel"));
		values.add(new BitmapData(R.drawable.finished,
                   "finished",0.15f,null));
		values.add(new BitmapData(R.drawable.finished_pressed,
                   "finished_pressed",0.15f,"finished"));
		values.add(new BitmapData(R.drawable.a,"a",0.165f,null));
		values.add(new BitmapData(R.drawable.asel,"asel",0.165f,"a"));
		values.add(new BitmapData(R.drawable.b,"b",0.165f,null));
		values.add(new BitmapData(R.drawable.bsel,"bsel",0.165f,"b"));
		values.add(new BitmapData(R.drawable.c,"c",0.165f,null));
		values.add(new BitmapData(R.drawable.csel,"csel",0.165f,"c"));
		values.add(new BitmapData(R.drawable.d,"d",0.165f,null));
		values.add(new BitmapData(R.drawable.dsel,"dsel",0.165f,"d"));
		values.add(new BitmapData(R.drawable.e,"e",0.165f,null));
		values.add(new BitmapData(R.drawable.esel,"esel",0.165f,"e"));
		values.add(new BitmapData(R.drawable.f,"f",0.165f,null));
		values.add(new BitmapData(R.drawable.fsel,"fsel",0.165f,"f"));
		values.add(new BitmapData(R.drawable.g,"g",0.165f,null));
		values.add(new BitmapData(R.drawable.gsel,"gsel",0.165f,"g"));
		values.add(new BitmapData(R.drawable.h,"h",0.165f,null));
		values.add(new BitmapData(R.drawable.hsel,"hsel",0.165f,"h"));
		values.add(new BitmapData(R.drawable.i,"i",0.165f,null));
		values.add(new BitmapData(R.drawable.isel,"isel",0.165f,"i"));
		values.add(new BitmapData(R.drawable.j,"j",0.165f,null));
		values.add(new BitmapData(R.drawable.jsel,"jsel",0.165f,"j"));
		values.add(new BitmapData(R.drawable.k,"k",0.165f,null));
		values.add(new BitmapData(R.drawable.ksel,"ksel",0.165f,"k"));
		values.add(new BitmapData(R.drawable.l,"l",0.165f,null));
		values.add(new BitmapData(R.drawable.lsel,"lsel",0.165f,"l"));
		values.add(new BitmapData(R.drawable.m,"m",0.165f,null));
		values.add(new BitmapData(R.drawable.msel,"msel",0.165f,"m"));
		values.add(new BitmapData(R.drawable.n,"n",0.165f,null));
		values.add(new BitmapData(R.drawable.nsel,"nsel",0.165f,"n"));
		values.add(new BitmapData(R.drawable.o,"o",0.165f,null));
		values.add(new BitmapData(R.drawable.osel,"osel",0.165f,"o"));
		values.add(new BitmapData(R.drawable.p,"p",0.165f,null));
		values.add(new BitmapData(R.drawable.psel,"psel",0.165f,"p"));
		values.add(new BitmapData(R.drawable.q,"q",0.165f,null));
		values.add(new BitmapData(R.drawable.qsel,"qsel",0.165f,"q"));
		values.add(new BitmapData(R.drawable.r,"r",0.165f,null));
		values.add(new BitmapData(R.drawable.rsel,"rsel",0.165f,"r"));
		values.add(new BitmapData(R.drawable.s,"s",0.165f,null));
		values.add(new BitmapData(R.drawable.ssel,"ssel",0.165f,"s"));
		values.add(new BitmapData(R.drawable.t,"t",0.165f,null));
		values.add(new BitmapData(R.drawable.tsel,"tsel",0.165f,"t"));
		values.add(new BitmapData(R.drawable.u,"u",0.165f,null));
		values.add(new BitmapData(R.drawable.usel,"usel",0.165f,"u"));
		values.add(new BitmapData(R.drawable.v,"v",0.165f,null));
		values.add(new BitmapData(R.drawable.vsel,"vsel",0.165f,"v"));
		values.add(new BitmapData(R.drawable.w,"w",0.165f,null));
		values.add(new BitmapData(R.drawable.wsel,"wsel",0.165f,"w"));
		values.add(new BitmapData(R.drawable.x,"x",0.165f,null));
		values.add(new BitmapData(R.drawable.xsel,"xsel",0.165f,"x"));
		values.add(new BitmapData(R.drawable.y,"y",0.165f,null));
		values.add(new BitmapData(R.drawable.ysel,"ysel",0.165f,"y"));
		values.add(new BitmapData(R.drawable.z,"z",0.165f,null));
		values.add(new BitmapData(R.drawable.zsel,"zsel",0.165f,"z"));

		BitmapData[] rv = new BitmapData[values.size()];
		rv = values.toArray(rv);
		return rv;
	}
	
	/**
	 * Each sound is loaded only if its key is not already in soundMap, so calling this again, as
	 * onCreate does for every activity, does not load duplicates. After releaseAllSounds empties
	 * the map, the next call reloads everything into a new pool.
	 */
	public static void initAllSounds(Context context) {
		initSound(context,"success",R.raw.success);
		initSound(context,"click",R.raw.click);
		initSound(context,"good",R.raw.good);
		initSound(context,"welcome",R.raw.welcome);
		initSound(context,"shuffle",R.raw.shuffle);
		initSound(context,"shuffle2",R.raw.shuffle2);
		initSound(context,"bloop",R.raw.bloop);
		initSound(context,"ding",R.raw.ding);
		initSound(context,"beep2",R.raw.beep2);
	}
	
	/**
	 * Frees the pool and empties the key map together, so later playSound calls return false
	 * instead of playing stale sample IDs, until initAllSounds runs again.
	 */
	public static synchronized void releaseAllSounds() {
		if (soundpool != null) {
			soundpool.release();
			soundpool=null;
		}
		soundMap.clear();
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first activity created in the process measures the display; later activities
		// keep whatever width is already set.
		if (getUsableWidth() <= 0) {
			// default usable width to the entire display width
			int width = getWindowManager().getDefaultDisplay().getWidth();
			setUsableWidth(width);
		}
		// The splash activity stops here and does not set up audio, sounds, the model or bitmaps.
		if (this instanceof SplashActivity)
			return;
		audioSetup(this);
		if (audioFocusManager != null)
			audioFocusManager.fixVolumeControl(this);
		// An empty bitmap map outside the splash screen means the process was started without it,
		// so the user is told before the bitmaps are reloaded below.
		if (bitmaps == null || bitmaps.size() == 0) {
			showToast(R.string.toast_reinit_message);
		}
        initAllSounds(this);
        // getGameModel builds the dictionary and model on first use, so this log line also forces
        // them to exist before the activity continues.
        Log.d(TAG,"Initialized game model " + getGameModel().toString());
        initAllBitmaps(getResources(),null,null);
	}

	@Override
	protected void onResume() {
    	super.onResume();  // sync prefs to variables used by playMinor/MajorSound
    	cacheSoundPrefs(getPrefMajorSounds(),getPrefMinorSounds());
	}
	
	/**
	 * This should be the one and only place to obtain high scores
	 * so that callers don't depend on where the data is stored.
	 * 
	 * @param mode      Game mode for which to access scores, as found
	 *                  in the second column of modemap[]. Unknown modes
	 *                  get the first list.
	 * @return          The list of high scores for the given mode
	 */
	public static synchronized LinkedList<GameSummary>
			         getHighScores(int mode) {

		// Uses a raw generic array, so the list type is not checked when the array is created. Its
		// length comes from MODE_LIST, while the loop below indexes it by modemap row, so the two
		// tables must stay the same length.
		if (highScores == null) {
			highScores = new LinkedList[MODE_LIST.length];
			for (int i=0; i<highScores.length; ++i)
				highScores[i] = new LinkedList<GameSummary>();
		}
		LinkedList<GameSummary> score = highScores[0];
		// There is no break, so the last row with a matching mode wins; with no match the first
		// list is returned. The live list is returned, and callers that change it directly skip
		// the sorting and the cap.
		for (int i=0; i<modemap.length; ++i) {
			if (mode != modemap[i][1])
				continue;
			score = highScores[i];
		}
		return score;
	}
	
	/**
	 * This is the one and only method that should alter high
	 * scores because it will ensure they are _always_ sorted
	 * and that the size is never more than MAX_HIGH_SCORES.
	 * @param gs   The game summary to insert
	 */
	public static synchronized void addScoreToHighScores(GameSummary gs) {
		// Keeps the list in descending score order. The new entry goes before the first entry with
		// a strictly lower score, so it lands after any equal scores. For example, inserting 40
		// into 50, 40, 40, 10 gives 50, 40, 40, 40, 10.
		int mode = gs.mode;
		LinkedList<GameSummary> scorelist = getHighScores(mode);
		if (scorelist.size() == 0) {
			scorelist.add(gs);
		}
		else {
			for (ListIterator<GameSummary> iter = scorelist.listIterator();;) {
				GameSummary cur=null;
				if (iter.hasNext()) {
					cur = iter.next();
				}
                if (cur == null) {
                	// only possibility is we didn't find our place yet
                	// and the iterator reached the end of the list
                	iter.add(gs);
                	break;
                }
				int oldscore = cur.score;
				if (oldscore < gs.score) {
					// next() has already passed the lower entry, so previous() steps back over it
					// and add() inserts the new entry in front of it.
					iter.previous();
					iter.add(gs);
					break;
				}
			}
			// Trimming removes the lowest scores from the end until at most MAX_HIGH_SCORES
			// remain.
			while (scorelist.size() > MAX_HIGH_SCORES) {
				scorelist.removeLast();
			}
		}
		setUserGameDataChanged();
	}

	/**
	 * Replaces the stored list for a mode with a copy of the given entries, without sorting or
	 * capping them. A null list keeps the old scores but still marks the data as changed.
	 */
	public static synchronized void setHighScores(List<GameSummary> list, 
			                                int mode) {
		List<GameSummary> scorelist = getHighScores(mode);
		if (list != null) {
			scorelist.clear();
			scorelist.addAll(list);
		}
		setUserGameDataChanged();
	}

	public static synchronized LinkedList<GameBestWord> getBestWords() {
		if (bestWords == null) {
			bestWords = new LinkedList<GameBestWord>();
		}
		return bestWords;
	}

	/**
	 * Adds every word of five or more letters from the finished game, keeping the list ordered
	 * from longest to shortest. A new word goes before the first strictly shorter word, after any
	 * words of equal length, and words of equal length from one call follow the iteration order of
	 * the set. The list is then cut to MAX_BEST_WORDS, and the dirty flag is set even when no word
	 * qualified.
	 */
	public static synchronized void addBestWords(Set<String> words,
			                                              GameSummary gs) {
		if (bestWords == null) {
			bestWords = new LinkedList<GameBestWord>();
		}
		for (String word: words) {
			if (word.length() < 5)
				continue;
			GameBestWord gbw = new GameBestWord(word,gs);
			if (bestWords.size() == 0) {
				bestWords.add(gbw);
			}
			else {
				for (ListIterator<GameBestWord> iter2 = bestWords.listIterator();;) {
					GameBestWord bw = null;
					if (iter2.hasNext()) {
						bw = iter2.next();
					}
					if (bw == null) {
			        	// only possibility is we didn't find our place yet
			        	// and the iterator reached the end of the list
			        	iter2.add(gbw);
			        	break;
			        }
					String oldword = bw.word;
					if (word.length() > oldword.length()) {
						// Steps back over the shorter word so the new one is inserted in front of
						// it.
						iter2.previous();
						iter2.add(gbw);
						break;
					}
				}
			}
		}
		while (bestWords.size() > MAX_BEST_WORDS) {
			bestWords.removeLast();
		}
		setUserGameDataChanged();		
	}

	/**
	 * Replaces all best words with the given list as it stands, without sorting or capping;
	 * readUserData uses this to restore saved data.
	 */
	protected static synchronized void setBestWords(List<GameBestWord> list) {
		if (bestWords == null) {
			bestWords = new LinkedList<GameBestWord>();
		}
		bestWords.clear();
		bestWords.addAll(list);
		setUserGameDataChanged();		
	}

	/**
	 * The dictionary is built once per process. An ID of 0 means the default word list, and the ID
	 * is ignored once a dictionary exists. A null result means loading failed.
	 */
	protected static synchronized WordDictionary 
	          getGameDict(Activity owner, int id) {
		if (gamedict == null)
			initializeGameDict(owner,id == 0 ? GAMEDICT_DEFAULT : id);
		return gamedict;
	}
    
    /**
     * Reads the raw resource one word per line, using the platform default charset, and drops
     * lines shorter than MIN_LENGTH (3). If an IOException occurs, gamedict stays null and the
     * partly read list is discarded.
     */
    private static synchronized void initializeGameDict(Activity owner, int id) {
        Resources res = owner.getResources();
  
        BufferedReader br = null;
        InputStream in = null;
        List<char[]> wordlist = new ArrayList<char[]>();
        try {
        	in = res.openRawResource(id);
            String dictline=null;
            br = new BufferedReader(new InputStreamReader(in));
            while ( (dictline = br.readLine()) != null) {
            	if (dictline.length() >= MIN_LENGTH)
           		    wordlist.add(dictline.toCharArray());
            }
            gamedict = new WordDictionary(wordlist);
        }
        catch (IOException exc) {
            Log.w(TAG,"Unable to load dictionary text raw file: "+
                  exc);
        }
        finally {
            // Closing the reader also closes the stream it wraps; the separate close of the stream
            // covers the case where the reader was never created.
            if (br != null) {
                try {br.close(); } catch (IOException exc2) {}
            }
            if (in != null) {
                try { in.close(); } catch (IOException exc2) {}
            }
        }
    }

    /**
     * Always asks for wordlist2, but getGameDict ignores the ID once a dictionary has been loaded.
     */
    private static synchronized void initializeGameModel(Activity owner) {
    	WordDictionary gdict = getGameDict(owner,R.raw.wordlist2);
        model = new GameModel(gdict,-1);
        Log.i(TAG,"Created game model: "+model.toString());
    }

    /**
     * The model is a static shared by every activity, built on first request and never replaced by
     * this method.
     */
    public synchronized GameModel getGameModel() {
    	if (model == null) {
    		Log.i(TAG,"In getGameModel, model is null, creating new model.");
    		initializeGameModel(this);
    	}
        return model;
    }

    /**
     * Loads a sound with priority 1 and records the sample ID under its key; a key that is already
     * mapped is skipped. Loading is asynchronous in SoundPool, so a sound played right after this
     * call may not be ready yet.
     */
    public static synchronized void initSound(Context ctx, String soundKey,
									    	  int soundId) {
    	SoundPool sp = getSoundPool();
    	if (soundMap == null)
    		soundMap = new HashMap<String,Integer>();
    	if (!soundMap.containsKey(soundKey)) {
    		Integer i = sp.load(ctx,soundId,1);
    		soundMap.put(soundKey,i);
    	}
    }

    public static synchronized Map<String,Integer> getSoundMap() { 
    	return soundMap; 
    }

    public void playMajorSound(String soundKey) {
    	// The general idea is that some minor sounds are less important
    	// and some players do not want to hear these quite as often
    	// or at all.  So BaseActivity allocates these as major or minor
    	// so that the preferences from the settings activity may be applied.
    	if (playMajorSounds)
    	    playSound(soundKey);
    }    

    public void playMinorSound(String soundKey) {
    	// The general idea is that some minor sounds are less important
    	// and some players do not want to hear these quite as often
    	// or at all.  So BaseActivity allocates these as major or minor
    	// so that the preferences from the settings activity may be applied.
    	if (playMinorSounds)
    	    playSound(soundKey);
    }    

    /**
     * Reads the soundpool field directly rather than calling getSoundPool, so it never creates a
     * pool. It returns false when there is no pool, no map, no entry for the key, or when play
     * returns stream ID 0. The arguments mean full left and right volume, priority 1, no loop and
     * normal playback rate.
     */
    protected boolean playSound(String soundKey) {
    	if (soundpool == null)
    		return false;
    	Map<String,Integer> sndmap = getSoundMap();
    	if (sndmap == null)
    		return false;
    	Integer soundInt = sndmap.get(soundKey);
    	if (soundInt == null)
    		return false;
    	int soundId = soundInt.intValue();
    	int streamId = soundpool.play(soundId,1.0f,1.0f,
    			      1,0, 1.0f);
    	return (streamId != 0);
    }

    
    /**
     * Restores game progress from two places in order. First the Bundle, when it is marked
     * resumable and holds a state object; then the Base64 "saved_game" preference, which is loaded
     * second and so replaces any state taken from the Bundle. The return value reflects only the
     * Bundle. High scores and best words are then read from the save file, and a failed read there
     * does not change the result.
     */
    protected synchronized boolean restoreGameData(Bundle savedInstanceState) {
    	boolean returnValue = false;
    	GameModel gm = getGameModel();
        if (savedInstanceState != null) {
        	boolean hasResumableGame = savedInstanceState.getBoolean(BaseActivity.RESUME_GAME_KEY);
        	if (hasResumableGame && savedInstanceState.containsKey(BaseActivity.GAME_STATE_KEY)) {
        		GameModel.GameModelState gmstate = (GameModel.GameModelState)savedInstanceState.getSerializable(BaseActivity.GAME_STATE_KEY);
        		if (gmstate == null) {
        			Log.i(BaseActivity.TAG,"In restoreGameData, tried to read serialized game data but it is null.  Fail.");
        		}
        		else {
        			Log.i(BaseActivity.TAG,"In restoreGameData, read serialized game data, success");
        			gm.loadState(gmstate);
        			returnValue=true;
        		}
        	}
        	else {
        		Log.i(BaseActivity.TAG,"In restoreGameData, fail, hasResumableGame="+
        				hasResumableGame+" and s.cK(GSK)="+
        				savedInstanceState.containsKey(BaseActivity.GAME_STATE_KEY));
        	}
        }
    	SharedPreferences prefs = 
    			PreferenceManager.getDefaultSharedPreferences
    			                      (getApplicationContext());
    	String stateStr = prefs.getString("saved_game", null);
    	// A null or one-character string is treated as no saved game.
    	if (stateStr != null && stateStr.length() > 1) {
    		GameModel.GameModelState gms = GameModel.GameModelState.fromBase64String(stateStr);
    		if (gms != null) {
    			Log.i(TAG,"Restored game state from hidden preference!");
    			gm.loadState(gms);
    		}
    	}
    	readUserData(this);
    	return returnValue;
    }

    /**
     * Saves the current game only if the model reports it as playable, writing the state both into
     * the Bundle and as a Base64 string under "saved_game". A game that is not playable removes
     * the Bundle entry but leaves any older preference string alone, and clearGameStateInPref is
     * what removes that. The score file is written afterwards in either case.
     */
    protected synchronized void saveGameData(Bundle savedInstanceState) {
		GameModel gm = getGameModel();
		boolean doSaveGame = gm.isPlayable();
		Log.i(TAG,"In saveGameData, doSaveGame="+doSaveGame+
				" and gm="+gm);
		savedInstanceState.putBoolean(BaseActivity.RESUME_GAME_KEY, doSaveGame);
		if (doSaveGame) {
			GameModel.GameModelState state = getGameModel().getState();
			savedInstanceState.putSerializable(BaseActivity.GAME_STATE_KEY, state);
	    	SharedPreferences.Editor ed = 
	    			  PreferenceManager.
	    			  getDefaultSharedPreferences(getApplicationContext()).edit();
			String fromObj = state.toBase64String();
			// commit writes the preference synchronously, so the state is on disk before the
			// activity goes on.
			ed.putString("saved_game", fromObj).commit();
		}
		else {
			savedInstanceState.remove(GAME_STATE_KEY);
		}
		writeUserData(this);
    }
    
    public void clearGameStateInPref() {
		SharedPreferences.Editor ed = 
  			                 PreferenceManager.
  			                 getDefaultSharedPreferences(getApplicationContext()).edit();
		ed.remove("saved_game").commit();
    }
    
    /**
     * Write game state to file; return false if there was some sort of
     * an operation failure, else return true. If the user game data has
     * not changed, then this function will not write the data and will
     * immediately return true.
     * 
     * @param context
     */
    protected static boolean writeUserData(Context context) {
    	// writeUserData does not clear the dirty flag after a successful write; only readUserData
    	// clears it, so once set the file is written again on every call.
    	if (!hasUserGameDataChanged()) {
    		return true;
    	}
    	boolean returnValue=true;
    	FileOutputStream fout = null;
    	ObjectOutputStream out=null;
    	try {
    		fout = context.openFileOutput(USER_DATA_FILENAME, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fout);
			// The five objects are written in a fixed order (four score lists in mode order, then
			// best words), and readUserData reads them back in exactly this order.
			out.writeObject(getHighScores(GameModel.BASIC_GAME_MODE));
			out.writeObject(getHighScores(GameModel.TIMED_GAME_MODE));
			out.writeObject(getHighScores(GameModel.PUZZLE_GAME_MODE));
			out.writeObject(getHighScores(GameModel.CHALLENGE_GAME_MODE));
			out.writeObject(getBestWords());
		    out.flush();
		    Log.i(TAG,"Wrote game user data to save file "+USER_DATA_FILENAME);
		}
		catch (Exception exc) {
			returnValue=false;
			Log.e(TAG,"Unable to write to user data save file "+
					    USER_DATA_FILENAME);
		}
		finally {
			// close failures are ignored
			if (out != null) {
				try { out.close(); } catch (Exception exc) {}
			}
			if (fout != null) {
				try { fout.close(); } catch (Exception exc) {}
			}
		}
	    return returnValue;
    }
    
    /**
     * Read game state from file; return false if there was some sort of
     * an operation failure, else return true.
     * @param context
     */
    protected static boolean readUserData(Context context) {
    	boolean returnValue=true;
    	FileInputStream fin =null;
    	ObjectInputStream in = null;
    	try {
    		// A missing file, such as on first run, throws here and returns false, leaving the
    		// data in memory unchanged.
    		fin = context.openFileInput(USER_DATA_FILENAME);
    		in = new ObjectInputStream(fin);
    		@SuppressWarnings("unchecked")
			LinkedList<GameSummary> lgs = (LinkedList<GameSummary>)in.readObject();
    		// Each setHighScores call sets the dirty flag, which is cleared only after all five
    		// objects are read. If a later read fails, the lists already replaced stay replaced
    		// and the flag stays set.
    		setHighScores(lgs,GameModel.BASIC_GAME_MODE);
    		lgs = (LinkedList<GameSummary>)in.readObject();
    		setHighScores(lgs,GameModel.TIMED_GAME_MODE);
    		lgs = (LinkedList<GameSummary>)in.readObject();
    		setHighScores(lgs,GameModel.PUZZLE_GAME_MODE);
    		lgs = (LinkedList<GameSummary>)in.readObject();
    		setHighScores(lgs,GameModel.CHALLENGE_GAME_MODE);
    		@SuppressWarnings("unchecked")
			LinkedList<GameBestWord> lgbw = (LinkedList<GameBestWord>)in.readObject();
    		setBestWords(lgbw);
    		clearUserGameDataChanged();
    		Log.i(TAG, "Read game user data from save file "+USER_DATA_FILENAME);
    	}
    	catch (Exception exc) {
    		returnValue = false;
    		Log.e(TAG,"Unable to read user data from save file "+
    				       USER_DATA_FILENAME);
    	}
    	finally {
			if (in != null) {
				try { in.close(); } catch (Exception exc) {}
			}
			if (fin!= null) {
				try { fin.close(); } catch (Exception exc) {}
			}
    	}
	    return returnValue;
    }
    
    /**
     * One best word together with the summary of the game it was found in; serialized inside the
     * best-word list in the user data file.
     */
    public static class GameBestWord implements Serializable {

    	/**
    	 * A fixed ID keeps saved files readable by builds whose class changes stay
    	 * serialization-compatible.
    	 */
    	private static final long serialVersionUID = 1L;
    	
    	String word;
    	GameSummary game;
    	
    	public GameBestWord(String w, GameSummary g) {
    		word=w;
    		game=g;
    	}
    	
    	/**
    	 * Leaves both fields null for code that builds an instance before filling it in.
    	 */
    	public GameBestWord() {
    		word=null;
    		game=null;
    	}
    }
	
}
