package nz.fenroto.hexawordgame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.StateSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

/**
 * GameActivity is the main game screen.
 *
 * There is the main game board view, with tiles and control buttons,
 * and the stats view which shows timer and found stuff.
 *
 * This UI fully uses bitmaps (or icons).
 * These are chosen to have conveniently identifiable names
 * so I can use them directly by name instead of storing resource numbers.
 * Generally, each icon has a "pressed" variant which is itself a full icon
 * of the same size.
 *
 * The game area is a fixed size RelativeLayout. Instead of hardcoding
 * the layout of the game area, we adjust margins to place things based on
 * the nominal bitmap size for that ui element.
 *
 * For detecing drags over the tiles, we build an array of
 * Rects the first time they are needed.
 *
 * The game itself is driven by a model (@see GameModel).
 */
public class GameActivity extends BaseActivity
                          implements View.OnClickListener,
                                     DialogInterface.OnClickListener,
                                     View.OnTouchListener {
    /**
     * Shifts the four control buttons left by 2.5% of the game width. The tiles use
     * button_position_fudge_x and button_position_fudge_y instead.
     */
    private static final float game_button_position_fudge_x = -0.025f;
    private static final float button_position_fudge_x = 0f;
    private static final float button_position_fudge_y = -0.001f;

    /** Height of the game area relative to its width. */
    public static final float
            GAME_LAYOUT_HEIGHT_RATIO = 1.07f;
    public static final int EXIT_DIALOG = 2;
            // for talking to dialog handler
    final public static int CMD_SUBMIT = 0;
    final public static int CMD_CANCEL = 1;
    final public static int CMD_SHUFFLE = 2;
    final public static int CMD_FINISH = 3;

    /** Button layouts, each is a different numbering of the 4 main buttons. */
    final public static int[][] BUTTON_LAYOUTS = {
                                            {CMD_SUBMIT, CMD_CANCEL, CMD_SHUFFLE, CMD_FINISH},
                                            {CMD_SHUFFLE, CMD_FINISH, CMD_SUBMIT, CMD_CANCEL},
                                            {CMD_CANCEL, CMD_SUBMIT, CMD_FINISH, CMD_SHUFFLE},
                                            {CMD_FINISH, CMD_SHUFFLE, CMD_CANCEL, CMD_SUBMIT},
                                        };
    private int currentButtonLayout;

    private ImageView boardView; ///< The game board.
    final private static float[] board_position = new float[] { 0.5f, 0.539f };
    private ImageButton submitButton; ///< Submit button.
    private ImageButton cancelButton; ///< Cancel button.
    private ImageButton shuffleButton; ///< Shuffle button.
    private ImageButton finishButton; ///< Finish button.
    private ImageView[] tileButtons; ///< The letter tiles (really an array of fully loaded images).
    private Bitmap tileBitmaps[]; ///< refs to the ::tileButtons bitmaps
    private ImageView[] arrowViews; ///< The links between tiles (always loaded, hidden until selected).
    private RelativeLayout gameview; ///< The base view from the layout.
    private RelativeLayout gameLayout; ///< The game area.
    private int gameLayoutWidth, gameLayoutHeight; ///< the dimensions of ::gameLayout part of the display
    private boolean autoclearOnFail = false; ///< if true, rejected submitted words get auto cleared.
    final private static float[] submit_position = new float[] { 0.085f, 0.099f };
    final private static float[] cancel_position = new float[] { 0.915f, 0.099f };
    final private static float[] shuffle_position = new float[] { 0.085f, 0.930f };
    final private static float[] finish_position = new float[] { 0.915f, 0.930f };
    /**
     * Tile centres as fractions of the game area width: six around a hexagon, clockwise from the
     * top, then the centre tile last at index 6. The centre tile shares its position with the
     * board.
     */
    final private static float[][] tile_positions = new float[][] {
            { 0.500f, 0.254f },
            { 0.745f, 0.396f },
            { 0.745f, 0.683f },
            { 0.500f, 0.825f },
            { 0.253f, 0.683f },
            { 0.253f, 0.396f },
            { 0.500f, 0.539f }
    };
    /**
     * One arrow for each direction of each link, in pairs. Entries 0 to 11 run around the rim, and
     * 12 to 23 are half arrows to and from the centre. The index is the link number passed to
     * game.isLinkSelected, so the order must match the model and arrow_bitmap_names.
     */
    final private static float[][] arrow_positions = new float[][] {
            { 0.622f, 0.323f },
            { 0.629f, 0.330f },
            { 0.746f, 0.541f },
            { 0.746f, 0.535f },
            { 0.629f, 0.750f },
            { 0.622f, 0.757f },
            { 0.378f, 0.757f },
            { 0.372f, 0.750f },
            { 0.254f, 0.535f },
            { 0.254f, 0.541f },
            { 0.372f, 0.330f },
            { 0.378f, 0.323f },
            { 0.515f, 0.400f },
            { 0.485f, 0.395f },
            { 0.627f, 0.471f },
            { 0.624f, 0.463f },
            { 0.622f, 0.615f },
            { 0.627f, 0.604f },
            { 0.485f, 0.679f },
            { 0.515f, 0.684f },
            { 0.376f, 0.605f },
            { 0.379f, 0.614f },
            { 0.381f, 0.463f },
            { 0.375f, 0.471f }
    };
    /**
     * Indexed in parallel with arrow_positions. Each name picks the bitmap drawn at the same
     * index.
     */
    final private static String[] arrow_bitmap_names = new String[] {
            "arrow_30_down_right",
            "arrow_30_up_left",
            "arrow_down",
            "arrow_up",
            "arrow_30_down_left",
            "arrow_30_up_right",
            "arrow_30_up_left",
            "arrow_30_down_right",
            "arrow_up",
            "arrow_down",
            "arrow_30_up_right",
            "arrow_30_down_left",
            "halfarrow_down",
            "halfarrow_up",
            "halfarrow_30_down_left",
            "halfarrow_30_up_right",
            "halfarrow_30_up_left",
            "halfarrow_30_down_right",
            "halfarrow_up",
            "halfarrow_down",
            "halfarrow_30_up_right",
            "halfarrow_30_down_left",
            "halfarrow_30_down_right",
            "halfarrow_30_up_left"
    };

    private GameModel game; ///< A game state to run the game with.
    private Timer gametimer; ///< if non-null, timer which drives the game clock
    private GameTimeTask gametask; ///< if non-null, task which ticks the game clock
    private DialogInterface exitDialog; ///< the exit confirmation dialog once created

    private View mostRecentTouchView; ///< The ui element to most recently respond to a touch (for dragging support)
    private Rect [] tileRects; ///< The tile rects (for dragging support). Only valid if !null

    // text info around the game area
    private TextView currentWordView;
    private TextView wordListView;
    private TextView scoreView;
    private TextView timeView;

    /**
     * Method to init the activity.
     *
     * @param savedInstanceState passed on to the superclass
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        Resources res = getResources();

        gameview = (RelativeLayout) findViewById(R.id.gameLayout);
        gameLayout = (RelativeLayout)findViewById(R.id.gameBoard);
        wordListView = (TextView)findViewById(R.id.wordListTextView);
        scoreView = (TextView)findViewById(R.id.statusBarScore);
        timeView = (TextView)findViewById(R.id.statusBarTime);
        currentWordView = (TextView)findViewById(R.id.currentWordView);

        // make the scrolling word list really work
        wordListView.setMovementMethod(new ScrollingMovementMethod());

        // size the game area from the usable width, below the top status bar
        int gameWidth = BaseActivity.getUsableWidth();
        // Truncates toward zero, so a width of 1081 gives a height of 1156.
        int gameHeight = (int)(gameWidth * GAME_LAYOUT_HEIGHT_RATIO);
        RelativeLayout.LayoutParams gameCanvasLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gameHeight);
        gameCanvasLP.addRule(RelativeLayout.BELOW, R.id.gameTopStatusBar);
        gameLayout.setLayoutParams(gameCanvasLP);
        // keep the size values so they can be used to place things on the main game area
        gameLayoutWidth = gameWidth;
        gameLayoutHeight = gameHeight;
        gameview.requestLayout();

        // The score and time will be displayed after initial resume is complete

        // catch touch events in the remaining areas and forward them when appropriate
        gameview.setOnTouchListener(this);

        currentWordView.setText("");

        // Place the buttons according to the preferred button layout
        int bl = getPrefButtonLayout();
        // Recorded so that onStart can tell whether the preference changed while another screen
        // was open, and only then move the buttons.
        ButtonMap buttonMap = new ButtonMap(bl);
        currentButtonLayout = bl;
        // The board is first (it goes in the background)
        BitmapDescriptor bmd;
        BitmapDescriptor pressed;
        boardView = new ImageView(this);
        bmd = BaseActivity.getBitmapDescriptor("board");
        RelativeLayout.LayoutParams boardLP = computeParams(bmd, board_position);
        boardView.setImageBitmap(bmd.img);
        boardView.setVisibility(View.VISIBLE);
        gameLayout.addView(boardView, boardLP);
        boardView.setOnTouchListener(this);

        submitButton = new ImageButton(this);
        bmd = BaseActivity.getBitmapDescriptor("submit");
        pressed = bmd.getCounterpart();
        RelativeLayout.LayoutParams submitLP = computeParams(bmd, buttonMap.getPositionFor(CMD_SUBMIT),
                game_button_position_fudge_x, 0f);
        // The pressed state must be added before WILD_CARD. StateListDrawable uses the first
        // matching state, and the wildcard matches everything.
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(res, pressed.img));
        sd.addState(StateSet.WILD_CARD, new BitmapDrawable(res, bmd.img));
        submitButton.setBackgroundColor(Color.TRANSPARENT);
        submitButton.setImageDrawable(sd);
        submitButton.setOnClickListener(this);
        gameLayout.addView(submitButton, submitLP);

        cancelButton = new ImageButton(this);
        bmd = BaseActivity.getBitmapDescriptor("cancel");
        pressed = bmd.getCounterpart();
        RelativeLayout.LayoutParams cancelLP = computeParams(bmd, buttonMap.getPositionFor(CMD_CANCEL),
                game_button_position_fudge_x, 0f);
        sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(res, pressed.img));
        sd.addState(StateSet.WILD_CARD, new BitmapDrawable(res, bmd.img));
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setImageDrawable(sd);
        cancelButton.setOnClickListener(this);
        gameLayout.addView(cancelButton, cancelLP);

        // only shown in shuffle modes (see onStart)
        shuffleButton = new ImageButton(this);
        bmd = BaseActivity.getBitmapDescriptor("shuffle");
        pressed = bmd.getCounterpart();
        RelativeLayout.LayoutParams shuffleLP = computeParams(bmd, buttonMap.getPositionFor(CMD_SHUFFLE),
                game_button_position_fudge_x, 0f);
        sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(res, pressed.img));
        sd.addState(StateSet.WILD_CARD, new BitmapDrawable(res, bmd.img));
        shuffleButton.setBackgroundColor(Color.TRANSPARENT);
        shuffleButton.setImageDrawable(sd);
        shuffleButton.setOnClickListener(this);
        gameLayout.addView(shuffleButton, shuffleLP);

        finishButton = new ImageButton(this);
        bmd = BaseActivity.getBitmapDescriptor("finished");
        pressed = bmd.getCounterpart();
        RelativeLayout.LayoutParams finishLP = computeParams(bmd, buttonMap.getPositionFor(CMD_FINISH),
                game_button_position_fudge_x, 0f);
        sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(res, pressed.img));
        sd.addState(StateSet.WILD_CARD, new BitmapDrawable(res, bmd.img));
        finishButton.setBackgroundColor(Color.TRANSPARENT);
        finishButton.setImageDrawable(sd);
        finishButton.setOnClickListener(this);
        gameLayout.addView(finishButton, finishLP);

        // These are always visible
        tileBitmaps = new Bitmap[7];
        tileButtons = new ImageView[7];
        for( int t = 0; t < tileButtons.length; ++t ) {
            tileButtons[t] = new ImageView(this);
            // All tiles start on the "a" bitmap only to size and place them. fixTilesAndLinks in
            // onResume swaps in the real letters. Tiles of different sizes would be placed
            // off-centre.
            bmd = BaseActivity.getBitmapDescriptor("a");
            RelativeLayout.LayoutParams tileLP = computeParams(bmd, tile_positions[t], button_position_fudge_x, button_position_fudge_y);
            // Kept so fixTilesAndLinks can compare by reference and skip setImageBitmap when the
            // image is unchanged.
            tileBitmaps[t] = bmd.img;
            tileButtons[t].setBackgroundColor(Color.TRANSPARENT);
            tileButtons[t].setImageBitmap(bmd.img);
            tileButtons[t].setOnClickListener(this);
            gameLayout.addView(tileButtons[t], tileLP);
            tileButtons[t].setOnTouchListener(this);
        }

        // links between tiles, hidden until selected
        arrowViews = new ImageView[24];
        for( int a = 0; a < arrowViews.length; ++a ) {
            arrowViews[a] = new ImageView(this);
            bmd = BaseActivity.getBitmapDescriptor(arrow_bitmap_names[a]);
            RelativeLayout.LayoutParams params = computeParams(bmd, arrow_positions[a]);
            arrowViews[a].setImageBitmap(bmd.img);
            // GONE rather than INVISIBLE, though both leave placement unchanged, since each arrow
            // is positioned by its own margins.
            arrowViews[a].setVisibility(View.GONE);
            gameLayout.addView(arrowViews[a], params);
        }

        gametask = null;
        gametimer = null;
        mostRecentTouchView = null;

        gameview.requestLayout();
    }

    /*
     * layout helper, assumes a single float[2] of the form x,y in range 0,1
     * fudgex and fudgey are added to x and y.
     */
    protected RelativeLayout.LayoutParams computeParams(BitmapDescriptor bmd, float[] from_xy, float fudgex, float fudgey) {
        return computeParams(bmd, from_xy[0] + fudgex, from_xy[1] + fudgey);
    }

    protected RelativeLayout.LayoutParams computeParams(BitmapDescriptor bmd, float[] from_xy) {
        return computeParams(bmd, from_xy[0], from_xy[1]);
    }

    protected RelativeLayout.LayoutParams computeParams(BitmapDescriptor bmd, float from_x, float from_y) {
        // takes from_x and from_y between 0 and 1, both scaled by the game layout width,
        // and centers the bitmap on that point.
        int gvw = gameLayoutWidth;
        int bmw = bmd.getImg().getWidth();
        int bmh = bmd.getImg().getHeight();
        float hbmw = bmw / 2.0f;
        float hbmh = bmh / 2.0f;
        int left, top;

        // Both axes are scaled by the width, not the height, so a y near 1.0 lands just below the
        // square of side gameLayoutWidth; the area is 1.07 times as tall, leaving a margin below.
        // With a width of 1000 and a 100x80 bitmap at (0.5, 0.254), left = 500 - 50 = 450 and top
        // = 254 - 40 = 214.
        left = Math.round(from_x * gvw - hbmw);
        // Using gvw here rather than gameLayoutHeight keeps positions consistent with the x scale;
        // switching to the height would stretch the board layout by 7% vertically.
        top = Math.round(from_y * gvw - hbmh);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                          RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = top;
        params.leftMargin = left;

        return params;
    }

    /**
     * Creates the exit dialog for ::EXIT_DIALOG,
     * otherwise defers to the superclass.
     *
     * @param id the dialog id
     * @return the created dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if( id == EXIT_DIALOG) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(R.string.dialog_finish_message);
            adb.setTitle(R.string.dialog_finish_label);
            adb.setPositiveButton(R.string.dialog_finish_ok_button, this);
            adb.setNegativeButton(R.string.dialog_finish_cancel_button, null);
            adb.setCancelable(true);
            dialog = adb.create();
            // Kept so the dialog click handler can check that a positive click came from this
            // dialog.
            exitDialog = dialog;
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_game, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.menu_settings:
                goToSettings();
                return true;
            case R.id.menu_finished:
                showDialog(EXIT_DIALOG);
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop the game timer
        stopGameTimer();
    }

    /**
     * First onResume is run after onCreate
     * and this populates the display.
     * This also runs after returning to the activity from some other activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Pick up the preferences, refresh the UI and restart the clock.
        BaseActivity.cacheSoundPrefs(
                getPrefMajorSounds(),
                getPrefMinorSounds());
        autoclearOnFail = getPrefAutoClear();

        fixWordView();
        fixTilesAndLinks();
        fixScoreAndTime();
        fixFoundWordsList(null);
        restartGameTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Grab game state.
        // It is needed by onResume already.
        game = getGameModel();
        BaseActivity.setPlaying(true);

        if( ((game.getGameMode() & GameModel.SHUFFLES_ALLOWED_MODELS_BIT) != 0)) {
            shuffleButton.setVisibility(View.VISIBLE);
            shuffleButton.setEnabled(true);
        } else {
            shuffleButton.setEnabled(false);
            shuffleButton.setVisibility(View.INVISIBLE);
        }

        mostRecentTouchView = null;
        tileRects = null;

        int onStartLayout = getPrefButtonLayout();
        // Only recomputes positions when the preference differs from the layout currently applied.
        if (onStartLayout != currentButtonLayout) {
            Log.i("NZ-GA", "In onStart, new button laytout " + onStartLayout);
            ButtonMap bm = new ButtonMap(onStartLayout);
            // reset button layout
            RelativeLayout.LayoutParams lp;
            lp = computeParams(BaseActivity.getBitmapDescriptor("submit"), bm.getPositionFor(CMD_SUBMIT),
                    game_button_position_fudge_x, 0f);
            submitButton.setLayoutParams(lp);

            lp = computeParams(BaseActivity.getBitmapDescriptor("cancel"), bm.getPositionFor(CMD_CANCEL),
                    game_button_position_fudge_x, 0f);
            cancelButton.setLayoutParams(lp);

            lp = computeParams(BaseActivity.getBitmapDescriptor("shuffle"), bm.getPositionFor(CMD_SHUFFLE),
                    game_button_position_fudge_x, 0f);
            shuffleButton.setLayoutParams(lp);

            lp = computeParams(BaseActivity.getBitmapDescriptor("finished"), bm.getPositionFor(CMD_FINISH),
                    game_button_position_fudge_x, 0f);
            finishButton.setLayoutParams(lp);

            gameview.requestLayout();

            currentButtonLayout = onStartLayout;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // If the saved game cannot be restored, the activity closes instead of running without a
        // model.
        if( !restoreGameData(savedInstanceState) ) {
            finish();
        } else {
            BaseActivity.setPlaying(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "Saving game data into instance state");
        saveGameData(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivity.setPlaying(false);
    }

    /**
     * Restart the clock for any gameplay timing.
     */
    private synchronized void restartGameTimer() {
        // Prevents a second Timer from being scheduled when onResume runs with one already active.
        if( gametimer != null ) {
            // timer is already running, and presumably ok
            return;
        }

        // A TimerTask cannot be rescheduled after its timer is cancelled. stopGameTimer clears
        // gametask, so a fresh task is built each time the timer restarts.
        if( gametask == null ) {
            TextView elapsedView, remainingView;
            if((game.getGameMode() & GameModel.TIMED_GAME_MODELS_BIT) != 0 ) {
                elapsedView = null;
                remainingView = timeView;
            } else {
                elapsedView = timeView;
                remainingView = null;
            }

            gametask = new GameTimeTask(game, this, new Handler(), elapsedView, remainingView, scoreView);
        }

        gametimer = new Timer("gameplay-timer");
        // The first tick comes one second after the start, and then every second after that.
        gametimer.schedule(gametask, 1000, 1000);
    }

    /**
     * Stop gameplay ticking over.
     * This is run any time we put the game into a phase
     * where shouldn't get things automatically progressing.
     */
    private synchronized void stopGameTimer() {
        if( gametimer == null ) {
            return;
        }

        // cancel also drops the pending task, which is why gametask is cleared alongside it.
        gametimer.cancel();
        gametimer = null;
        gametask = null;
    }

    /**
     * Call this on timeout.
     */
    public synchronized void timeExpired() {
        // Stops the clock first so no further ticks arrive while the game is being finished.
        stopGameTimer();
        showToast(R.string.toast_time_expired_message);
        performFinish();
    }

    /**
     * Update the time display (elapsed or remaining, depending on the mode)
     * and the score.
     */
    public void fixScoreAndTime() {
        int remsec = game.getRemainingTime();
        int sofsec = game.getElapsedTime();

        Resources res = getResources();
        // The timed flag chooses remaining over elapsed time. For example, 125 seconds shows
        // as 2 minutes and 5 seconds.
        if( (game.getGameMode() & GameModel.TIMED_GAME_MODELS_BIT) == 0 ) {
            String elapsed = res.getString(
                    R.string.elapsed_time_message_format,
                    sofsec / 60, sofsec % 60);
            timeView.setText(elapsed);
        } else {
            String remaining = res.getString(
                    R.string.remaining_time_message_format,
                    remsec / 60, remsec % 60);
            timeView.setText(remaining);
        }

        // scoreView is checked for null here, but timeView is used without a check.
        if( scoreView != null ) {
            String score = res.getString(R.string.score_message_format,
                    game.getScore());
            scoreView.setText(score);
        }
    }

    @Override
    public void onClick(View source) {
        if( source == submitButton ) {
            if( !game.isPlayable() ) {
                return;
            }
            performSubmit();
            mostRecentTouchView = source;
            return;
        }
        if( source == cancelButton ) {
            if( !game.isPlayable() ) {
                return;
            }
            performCancel();
            mostRecentTouchView = source;
            return;
        }
        if( source == shuffleButton ) {
            if( !game.isPlayable() ) {
                return;
            }
            performShuffle();
            mostRecentTouchView = source;
            return;
        }
        if( source == finishButton ) {
            if( !game.isPlayable() ) {
                return;
            }
            showDialog(EXIT_DIALOG);
            mostRecentTouchView = source;
            return;
        }

        // If the loop runs off the end, the source was not a tile and nothing happens.
        int tileId = 0;
        while( tileId < tileButtons.length ) {
            if( source == tileButtons[tileId] ) {
                break;
            }
            ++tileId;
        }
        if( tileId < tileButtons.length ) {
            if( !game.isPlayable() ) {
                return;
            }
            performTile(tileId);
            mostRecentTouchView = source;
        }
    }

    /**
     * This covers drag behavior over the tiles.
     * The touch position is translated into game area coordinates and
     * checked against the tile rects. Entering a tile other than the most
     * recently touched one plays that tile.
     */
    @Override
    public boolean onTouch(View source, MotionEvent event) {
        // Drags must never land on a non-playable UI.
        if( !game.isPlayable() ) {
            return false;
        }

        // The hit rects are built once on the first touch, after layout has placed the tiles.
        // onStart sets tileRects to null so they are rebuilt if the layout changed while the
        // activity was stopped.
        if( tileRects == null ) {
            tileRects = new Rect[tileButtons.length];
            for( int t=0; t<tileButtons.length; ++t ) {
                tileRects[t] = new Rect();
                tileButtons[t].getHitRect(tileRects[t]);
            }
        }

        float xof, yof;
        // Touch coordinates are relative to the view that got the event. Adding that view's left
        // and top converts them into game area coordinates so they can be compared with the tile
        // hit rects. Events from the outer gameview are shifted back by the game area's position.
        if( source != gameview ) {
            xof = source.getLeft();
            yof = source.getTop();
        } else {
            xof = -gameLayout.getLeft();
            yof = -gameLayout.getTop();
        }
        int ex = Math.round(event.getX() + xof);
        int ey = Math.round(event.getY() + yof);

        // find the tile (if any) under the touch
        ImageView landedIv = null;
        int landedPressIx = -1;
        for( int r=0; r<tileRects.length; ++r ) {
            if( tileRects[r].contains(ex,ey) ) {
                landedIv = tileButtons[r];
                landedPressIx = r;
                break;
            }
        }
        // still on the same element as last time, nothing to do
        if( landedIv == mostRecentTouchView ) {
            return false;
        }

        int action = event.getActionMasked();

        // ACTION_DOWN on a tile plays it here, and the tile's onClick then sees the same tile.
        // onClick does not check mostRecentTouchView, so both handlers can act on one tap.
        if( (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
                && (landedIv != null)
                && (landedIv instanceof ImageView)) {
            // play the tile we moved onto
            if (0 <= landedPressIx && landedPressIx < tileButtons.length) {
                performTile(landedPressIx);
                mostRecentTouchView = landedIv;
            }
        } else {
            // moved out of selected region, or to no region
            mostRecentTouchView = null;
        }

        // Returning true for DOWN and MOVE keeps the move stream coming to this listener so that a
        // drag can pass over several tiles. UP and other actions are not consumed, so a click can
        // still complete.
        return (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
    }

    @Override
    public void onClick(DialogInterface source, int whichButton) {
        if( source == exitDialog ) {
            performFinish();
        }
    }

    /**
     * Get the word string and display it.
     */
    protected void fixWordView() {
        char[] currentWord = game.getCurrentWord();
        String curwrdstr = new String(currentWord).toUpperCase();
        currentWordView.setText(curwrdstr);
    }

    /**
     * Fix links AND tiles. There is one method to fix both
     * to reduce redo when changes are made that impact both (e.g., shuffle).
     * Set state for each tile and link according to whether its selected.
     */
    protected void fixTilesAndLinks() {
        for( int tn = 0; tn < tileButtons.length; ++tn ) {
            // Tile tn shows character tn of the tileset, so the tileset must hold at least seven
            // characters.
            String letter = game.getTileset().substring(tn, tn+1);
            ImageView tv = tileButtons[tn];
            BitmapDescriptor bmd = BaseActivity.getBitmapDescriptor(letter);
            Bitmap newimg;
            if( game.isTileSelected(tn)) {
                // A selected tile shows the pressed counterpart bitmap of its letter.
                newimg = bmd.getCounterpart().getImg();
            } else {
                newimg = bmd.img;
            }
            if( tileBitmaps[tn] != newimg ) {
                tv.setImageBitmap(newimg);
                tileBitmaps[tn] = newimg;
            }
        }

        for( int ln = 0; ln < arrowViews.length; ++ln ) {
            if( game.isLinkSelected(ln)) {
                arrowViews[ln].setVisibility(View.VISIBLE);
            } else {
                arrowViews[ln].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Take gameplay action for a shuffle command.
     * Logs a warning and does nothing if the game mode has no shuffles.
     */
    public void performShuffle() {
        if( (game.getGameMode() & GameModel.SHUFFLES_ALLOWED_MODELS_BIT) == 0 ) {
            Log.w(TAG, "Ended up in performShuffle when game mode doesnt have shuffles.");
            return;
        }

        GameModel.Result result = game.play(GameModel.MOVE_SHUFFLE);

        if( result == GameModel.Result.SUCCESS_SHUFFLE ) {
            fixTilesAndLinks();
            fixWordView();
            playMajorSound("shuffle2");
            fixFoundWordsList(null);
        }
    }

    /**
     * Take gameplay action for a cancel command.
     */
    public void performCancel() {
        GameModel.Result result = game.play(GameModel.MOVE_CLEAR);
        if( result == GameModel.Result.SUCCESS_CLEAR) {
            playMinorSound("bloop");
            fixTilesAndLinks();
            fixWordView();
        }
    }

    /**
     * Take gameplay action for a finish command.
     */
    public void performFinish() {
        game.playStop();
        playMajorSound("shuffle");
        // use posting to delay this inside the UI thread...
        gameLayout.post(new Runnable() {
            @Override
            public void run() {
                goToGameSummary();
            }
        });
    }

    public void performTile(int tileIx) {
        // tile actions are numbered from 0
        GameModel.Result result = game.play(tileIx);
        if( (result == GameModel.Result.FAIL) || (result == GameModel.Result.FAIL_PROHIBITED)) {
            playMinorSound("beep2");
        } else if( result == GameModel.Result.FAIL_IGNORE ) {
            // nothing to do
        } else if( result == GameModel.Result.SUCCESS_TILE) {
            playMinorSound("click");
            fixTilesAndLinks();
            fixWordView();
        } else {
            Log.w(TAG, "Got an unexpected result code in performTile");
        }
    }

    /**
     * Take gameplay action for a submit command.
     */
    public void performSubmit() {
        // The word is captured before the submit move, since a successful submit clears the current word
        // and the text is still needed for toasts and highlighting.
        String curword = new String(game.getCurrentWord());
        GameModel.Result result = game.play(GameModel.MOVE_SUBMIT);
        boolean clearOnFail = true;
        if( result == GameModel.Result.FAIL ) {
            playMinorSound("beep2");
            showGameToast(-1, R.color.gameToastFailForeground, R.string.toast_not_a_word_message, curword);
        } else if(( result == GameModel.Result.FAIL_NO_TIME_LEFT)
                ||( result == GameModel.Result.FAIL_IGNORE )) {
            // Do nothing.
            return;
        } else if( result == GameModel.Result.FAIL_DUPLICATE ) {
            playMinorSound("beep2");
            showGameToast(-1, R.color.gameToastFailForeground, R.string.toast_duplicate_word_message, curword);
        } else if( result == GameModel.Result.FAIL_PROHIBITED) {
            // The word is too short; keep it so it can be extended.
            showGameToast(-1, R.color.gameToastFailForeground, R.string.toast_word_too_short);
            return;
        } else if((result == GameModel.Result.SUCCESS_WORD)
                ||(result == GameModel.Result.SUCCESS_LONG_WORD)
                ||(result == GameModel.Result.SUCCESS_HUGE_WORD)
                ||(result == GameModel.Result.SUCCESS_HUGE_WORD_ALL_TILES)) {
            int messageId = -1;
            String sound = "ding";

            if (result == GameModel.Result.SUCCESS_LONG_WORD) {
                sound = "good";
                messageId = R.string.toast_long_word_message;
            }
            if (result == GameModel.Result.SUCCESS_HUGE_WORD) {
                sound = "success";
                messageId = R.string.toast_huge_word_message;
            }
            if (result == GameModel.Result.SUCCESS_HUGE_WORD_ALL_TILES) {
                sound = "success";
                messageId = R.string.toast_huge_word_all_tiles_message;
            }
            if (messageId >= 0) {
                showGameToast(-1, R.color.gameToastSuccessForeground, messageId);
            }

            fixTilesAndLinks();
            fixWordView();

            // no words left to find
            if (!fixFoundWordsList(curword)) {
                sound = "success";
                showGameToast(-1, R.color.gameToastSuccessForeground, R.string.toast_all_words_found_message);
            }

            playMajorSound(sound);
            return;
        } else {
            // Unknown results skip the auto-clear.
            clearOnFail = false;
        }
        // Auto-clear only runs for a not-a-word or duplicate failure, and only when that
        // preference is on. It is the same clear move used by cancel.
        if (clearOnFail && autoclearOnFail) {
            game.play(GameModel.MOVE_CLEAR);
            fixTilesAndLinks();
            fixWordView();
        }
    }

    /**
     * Update the list of words found.
     * The word passed in (if not null) is highlighted in the list.
     * In shuffle modes the words found in the current round are listed too.
     *
     * @return true if there are still words left to find
     */
    private boolean fixFoundWordsList(String justMarkedWord) {
        // a single stringbuilder holds the html for the whole list
        StringBuilder allBuilder = new StringBuilder(100);

        boolean allCompleteByScore = false;

        Set<String> wordSet = game.getWordsFound();
        Set<String> roundSet = game.getWordsFoundRound();
        Set<String> possibleRound = game.getWordsPossibleRound();

        int wordCount = game.getWordCountMax();

        Iterator<String> wordsIter;
        String singleword;

        allBuilder.append("<html><body>");

        // in shuffle mode we also show how many we found in the round
        if( (game.getGameMode() & GameModel.SHUFFLES_ALLOWED_MODELS_BIT) == 0 ) {
            // Outside shuffle mode, completion means every word in the game has been found. In
            // shuffle mode it means every word possible this round has been found, so it resets
            // with each shuffle.
            allCompleteByScore = (wordSet.size() >= wordCount);
        } else {
            // Null sets count as zero, so a round with no possible words counts as complete.
            int roundSize = (roundSet!=null)?roundSet.size():0;
            int roundAll = (possibleRound!=null)?possibleRound.size():0;
            allCompleteByScore = (roundSize >= roundAll);
            allBuilder.append("<b>Words found this round: "+roundSize+" of "+roundAll+"</b><br>");

            // roundSet is iterated here without a null check, unlike the count above.
            for( wordsIter=roundSet.iterator(); wordsIter.hasNext(); ) {
                singleword = wordsIter.next();
                if (justMarkedWord != null && justMarkedWord.equals(singleword)) {
                    allBuilder.append(" <b><i>");
                    allBuilder.append(singleword);
                    allBuilder.append("</i></b>");
                } else {
                    allBuilder.append(" ");
                    allBuilder.append(singleword);
                }
                if( wordsIter.hasNext() ) {
                    allBuilder.append(",");
                }
            }
            allBuilder.append("<br><br>\n");
        }
        allBuilder.append("<b>Words found: "+wordSet.size()+" of "+wordCount+"</b><br>");

        // all words found in the game
        for( wordsIter=wordSet.iterator(); wordsIter.hasNext(); ) {
            singleword = wordsIter.next();
            if( justMarkedWord != null && justMarkedWord.equals(singleword) ) {
                allBuilder.append(" <b><i>");
                allBuilder.append(singleword);
                allBuilder.append("</i></b>");
            } else {
                allBuilder.append(" ");
                allBuilder.append(singleword);
            }
            if( wordsIter.hasNext() ) {
                allBuilder.append(",");
            }
        }

        String allString = allBuilder.append("</body></html>").toString();
        // Words are added to the HTML unescaped, so they are expected to contain only plain
        // letters.
        wordListView.setText(Html.fromHtml(allString));

        return !allCompleteByScore;
    }

    /**
     * Open the settings screen.
     */
    private void goToSettings() {
        Intent prefsIntent = new Intent(this, PrefsActivity.class);
        startActivity(prefsIntent);
    }

    /**
     * Go to the game summary view when the game ends.
     */
    private void goToGameSummary() {
        // The tileset is recorded and the saved state cleared before leaving, so a later start
        // does not resume the finished game.
        game.recordCurrentTileset();
        clearGameStateInPref();
        startActivity(new Intent(this, GameSummaryActivity.class));
        finish();
    }

    /**
     * Maps each of the 4 main buttons to a position, given a button layout.
     */
    class ButtonMap {

        int[] mapTo;

        /**
         * Copies exactly four entries, the length of a layout row, so btnmap must hold at least
         * four values.
         */
        public ButtonMap(int[] btnmap) {
            mapTo = new int[4];
            System.arraycopy(btnmap, 0, mapTo, 0, BUTTON_LAYOUTS[0].length);
        }

        /**
         * Negative indices become 0, and indices past the end wrap, so 5 gives layout 1. The array
         * is shared with BUTTON_LAYOUTS, not copied, so writing to mapTo would change the static
         * table.
         */
        public ButtonMap(int btnlix) {
            if( btnlix < 0 ) {
                // negative index falls back to the first layout
                btnlix = 0;
            }
            if( btnlix >= BUTTON_LAYOUTS.length ) {
                // wrap out of range indices onto the known layouts
                btnlix %= BUTTON_LAYOUTS.length;
            }

            mapTo = BUTTON_LAYOUTS[btnlix];
        }

        /**
         * Get the position for a button, one of
         * CMD_SUBMIT/CANCEL/SHUFFLE/FINISH.
         */
        public float[] getPositionFor(int button) {
            // mapTo turns a command into the slot whose fixed corner position it takes. For
            // example, layout 1 sends CMD_SUBMIT to slot CMD_SHUFFLE, which is the bottom left
            // shuffle_position. The button index must be 0 to 3, otherwise indexing fails.
            int fromix = mapTo[button];
            if( fromix == CMD_SUBMIT ) return submit_position;
            if( fromix == CMD_CANCEL ) return cancel_position;
            if( fromix == CMD_SHUFFLE ) return shuffle_position;
            if( fromix == CMD_FINISH ) return finish_position;
            // Only reached if a layout holds a value outside CMD_SUBMIT..CMD_FINISH. Passing this
            // null to computeParams would throw.
            return null;
        }
    }
}
