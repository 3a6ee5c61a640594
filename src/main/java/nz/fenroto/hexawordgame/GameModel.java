package nz.fenroto.hexawordgame;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TreeSet;

/**
 * Data structures for hexaword Game play.  This is the &quot;Model&quot; in
 * a &quot;Model-View-Controller&quot;(-ish) design.
 * <p>
 * Time is advanced externally through {@link #bumpTimeBy(int)}.
 * </p>
 */
public class GameModel {
	/** Default tileset, used as initial letterset. */
	public static final char[] DEFAULT_TILESET = new char[] { 'h','e','x','w','o','r','d' };

	/** Whether the centre tile may be the first move. */
	public static final boolean CENTER_FIRST_MOVE_ALLOWED = true;

	/** Maximum path length, one entry per link. */
	public static final int MAX_PATHLEN = 24;

	/** Mask for scoring algorithm field, which is four bits. */
	public static final int SCORING_MODEL_MASK = 0xF;
	/** Flag bit: timed game. */
	public static final int TIMED_GAME_MODELS_BIT = 1<<4;
	/** Flag bit: shuffles allowed. */
	public static final int SHUFFLES_ALLOWED_MODELS_BIT = 1<<5;

	/** Minimum length of a long word. */
	public static final int LONG_WORD_MIN_LENGTH = 5;

	/** Minimum length of a huge word. */
	public static final int HUGE_WORD_MIN_LENGTH = 7;

	/** Maximum attempts to find an unused permutation when shuffling. */
	public static final int MAX_PERMUTATION_TRIES = 350;

	/** Default time limit for a timed game. */
	public static final int DEFAULT_TIME_LIMIT = 120;

	/** Basic game with basic scoring. */
	public static final int BASIC_GAME_MODE        = 0x01;

	/** Timed game with shuffles allowed. */
	public static final int CHALLENGE_GAME_MODE    = BASIC_GAME_MODE | TIMED_GAME_MODELS_BIT | SHUFFLES_ALLOWED_MODELS_BIT;

	/** Untimed game with shuffles allowed. */
	public static final int PUZZLE_GAME_MODE          = BASIC_GAME_MODE | SHUFFLES_ALLOWED_MODELS_BIT;

	/** Timed game: ends after time passes.  No shuffle. */
	public static final int TIMED_GAME_MODE        = BASIC_GAME_MODE | TIMED_GAME_MODELS_BIT;

	/** Basic scoring, uses the word scores table. */
	public static final int BASIC_SCORING = 1;

	/** Scoring by fraction of total points available. */
	public static final int PROPORTIONAL_SCORING = 2;

	/** General moves that don't involve letters. */
	public static final int MOVE_CLEAR = 10;
	public static final int MOVE_SUBMIT = 11;
	public static final int MOVE_SHUFFLE = 12;
	/** Moves selecting tiles 0 to 6. */
	public static final int MOVE_TILE_0 = 0;
	public static final int MOVE_TILE_1 = 1;
	public static final int MOVE_TILE_2 = 2;
	public static final int MOVE_TILE_3 = 3;
	public static final int MOVE_TILE_4 = 4;
	public static final int MOVE_TILE_5 = 5;
	public static final int MOVE_TILE_6 = 6;

	public static final float PROPORTIONAL_SCORING_TOTAL = 1000;

	/**
	 * Word length to scoring table.  Note that scores shown are for the
	 * scoring of the word itself, excluding other bonuses.
	 */
	private static final int[] WORD_SCORES =
		//0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,15,16,17,18,19,20,21,22
		{ 0, 0, 0, 5, 8,12,15,20,28,40,54,72,100,140,200,300,420,600,1000,1000,1000,1000,1000 };

	/** Bonus score for word containing all letter tiles.  */
	private static final int WORD_SCORE_ALL_TILES_BONUS = 30;

	/**
	 * Uniquely identifies an ordered pair of tiles which a path may join.
	 * Tiles 0 to 5 form a ring and tile 6 is in the centre.
	 * <p>
	 * The two directions of each ring link are mutually exclusive, so a path
	 * may use a ring edge only once.  Such a pair is recorded through the
	 * <code>Link.excludes</code> field.
	 * </p>
	 */
	public static class Link implements Serializable {

		/** Tile indexes, 0 up to 6. */
		int from, to;

		/**
		 * Whether there is already a path containing this link.
		 * This should be cleared by a routine which sets up or modifies
		 * the tileset and cleared during appropriate player moves.
		 */
		boolean used;

		/**
		 * A link which should not be used in the same path, or null.
		 * If link A 'excludes' Link B, B will also 'exclude' A.
		 */
		Link excludes;

		/** Normal constructor just sets a link unused and with no exclusions. */
		Link(int fromIndex, int toIndex)
		{
			this.from = fromIndex;
			this.to = toIndex;
			this.used = false;
			this.excludes = null;
		}

		/**
		 * Inform both links that they are mutually exclusive and return 'this'.
		 */
		Link mutuallyExclude(Link other) {
			this.excludes = other;
			other.excludes = this;
			return this;
		}

		/**
		 * Turn an array of links into an expanded form for speedy path handling.
		 * @param linksIn An array of Link objects
		 * @return a bitmask representing what links are allowed
		 */
		static final long linkArrayToBitmask(Link[] linksIn)
		{
			long bitmask = 0;
			for (int i = 0; i < linksIn.length; i++)
				bitmask = Link.setAllowed(bitmask, linksIn[i].from, linksIn[i].to);
			return bitmask;
		}

		/**
		 * Is a link allowed, from the bitmask representation?
		 * @param bitmask Bitmask representation of allowed links.
		 * @param from Index of tile link is from.
		 * @param to Index of tile link is to.
		 * @return Whether the link is allowed with that bitmask.
		 */
		static final boolean isAllowed(long bitmask, int from, int to)
		{
			// Bit index is to*8+from, so tiles 0 to 6 use bits within one long; for example the
			// link from 2 to 6 is bit 6*8+2 = 50.
			return (bitmask & (0x01L << (to*8+from))) != 0;
		}

		/**
		 * Mark a link allowed in the bitmask representation.
		 * @param bitmask Bitmask representation of allowed links.
		 * @param from Index of tile link is from.
		 * @param to Index of tile link is to.
		 * @return The bitmask with that link allowed.
		 */
		static final long setAllowed(long bitmask, int from, int to)
		{
			return bitmask | (0x01L << (to*8+from));
		}

		/**
		 * Mark a link not allowed in the bitmask representation.
		 * @param bitmask Bitmask representation of allowed links.
		 * @param from Index of tile link is from.
		 * @param to Index of tile link is to.
		 * @return The bitmask with that link not allowed.
		 */
		static final long setNotAllowed(long bitmask, int from, int to)
		{
			return bitmask & ~(0x01L << (to*8+from));
		}

	}

	/** Outcome of a move made through {@link #play(int)}. */
	public enum Result {
		SUCCESS_TILE, SUCCESS_CLEAR, SUCCESS_SHUFFLE, SUCCESS_WORD, SUCCESS_LONG_WORD, SUCCESS_HUGE_WORD,
		SUCCESS_HUGE_WORD_ALL_TILES, FAIL, FAIL_IGNORE, FAIL_PROHIBITED, FAIL_DUPLICATE, FAIL_NO_TIME_LEFT
	}

	/** Has a high level change which a View should know about been made? */
	private boolean changed;

	/** Has a word being added to found words happened? */
	private boolean wordsFoundChanged;

	/** Candidate starting tilesets derived from the dictionary. */
	private ArrayList<char[]> gameStarterTilesets;

	/**
	 * The current tileset, one letter per tile.  Tiles 0 to 5 form the
	 * ring and tile 6 is the centre.
	 */
	private char[] tileset;

	/** Letter set, initially the default tileset. */
	private String letterset;

	/** Tile indexes of the current path, in order. */
	private int[] path;

	/** Links between tiles, constraining moves to valid paths. */
	private Link[] links;

	/** Size of the active part of the path[] array. */
	private int pathlen;

	/** Time of the last accepted word. */
	private long lastActionTimeMillis;

	/** Game mode: scoring model plus flag bits. */
	private int model;

	/** Amount of time still available in a timed game. */
	private int remainingTime;

	/** Time elapsed since start signal, for statistical purposes only. */
	private int elapsedTime;

	/** Player score. */
	private float score;

	/** Words found, in sorted order. */
	private SortedSet<String> wordsFound;

	/** Words found this round, in sorted order. */
	private SortedSet<String> wordsFoundRound;

	/** The number of words which could be made at the start of play. */
	private int wordsCountMax;

	/** The number of words still possible at the start of the round. */
	private int wordsCountRound;

	/** Words remaining this round; the words found already are subtracted. */
	private SortedSet<String> wordsRemainingRound;

	/** Overall possible words in current and previous rounds. */
	private SortedSet<String> wordsPossibleCum;

	/** Overall possible words available in the current round. */
	private SortedSet<String> wordsPossibleRound;

	/** Reusable PRNG, used for shuffles, permuting a tileset etc. */
	private Random rand = null;

	/** The dictionary to be used; not part of the saved state. */
	private WordDictionary gamedict;

	/** Tilesets already played, used to avoid repeats when shuffling. */
	private List<String> previousTilesets;

	/** Flag set iff the game is the same each round. */
	private boolean fixedGame;

	/** Whether play is currently allowed. */
	private boolean canPlay;

	/** Number of shuffles made. */
	private int shuffleCount;

	/**
	 * Create a new game state with the default tileset and links set up.
	 * @param gamedict Dictionary used for the game.
	 * @param seed Seed for the random generator, or negative for a time-based one.
	 */
	public GameModel(WordDictionary gamedict, int seed) {
		super();
		this.gamedict = gamedict;
		this.gameStarterTilesets = findAllStarterWords(gamedict);
		this.letterset = new String(DEFAULT_TILESET);
		this.setTileset(DEFAULT_TILESET);
		this.initializeLinks();
		this.path = new int[MAX_PATHLEN];
		this.pathlen = 0;
		this.model = 0;
		this.remainingTime = 0;
		this.elapsedTime = 0;
		this.score = 0.0f;
		this.wordsFound = new TreeSet<String>();
		this.wordsFoundRound = new TreeSet<String>();
		this.wordsCountMax = 0;
		this.wordsCountRound = 0;
		this.wordsRemainingRound = null;
		this.wordsPossibleCum = null;
		this.wordsPossibleRound = null;
		this.lastActionTimeMillis = 0;
		this.canPlay = false;
		this.setRandom(seed);
	}

	/**
	 * Indicates whether a relevant state change has occured, so that a
	 * View knows when to redraw.
	 * @return state of the object's 'changed' field.
	 */
	public synchronized boolean hasChanged()
	{
		return this.changed;
	}

	/**
	 * Signals that a relevant state change has occured.
	 * Protected by synchronizing on the object.
	 */
	protected synchronized void setChanged()
	{
		this.changed = true;
	}

	/** A method controlled by View-related modules once they have handled a change. */
	public synchronized void clearChanged() {
		this.changed = false;
	}

	/**
	 * Indicates whether a word has been found and added to the list.
	 * @return state of the object's 'wordsFoundChanged' field.
	 */
	public synchronized boolean hasWordsFoundChanged() {
		return this.wordsFoundChanged;
	}

	/** Signals that a word has been added to the set. */
	protected synchronized void setWordsFoundChanged() {
		this.wordsFoundChanged = true;
	}

	/** A method controlled by View-related modules.  */
	public synchronized void clearWordsFoundChanged() {
		this.wordsFoundChanged = false;
	}

	public void setRandom(int seed) {
		long internalRandSeed;
		if (seed < 0) {
			// Distinct offsets are added to the time-based and explicit seeds, so seed 0 gives
			// Random(11).
			internalRandSeed = System.currentTimeMillis() + 15091L;
		} else {
			internalRandSeed = seed + 11L;
		}

		this.rand = new Random(internalRandSeed);
	}

	/**
	 * Does initialization required before the round starts.
	 * @param initialTileset A list of letters on the first set of tiles; ignored unless 7 long.
	 * @param model Game mode; a non-positive value selects the basic game.
	 * @param timeLimit Game duration; a timed game given none gets the default limit.
	 * @param ena Whether to enumerate available words.
	 */
	public synchronized void initializePlay(char[] initialTileset, int model, int timeLimit, boolean ena) {
		// Any tileset that is not 7 long leaves the whole game state unchanged, including canPlay.
		if (initialTileset.length != 7) return;

		setTileset(initialTileset);

		this.clearLinks();
		this.pathlen = 0;
		this.previousTilesets = new LinkedList<String>();
		this.model = model;
		if (this.model <= 0) this.model = BASIC_GAME_MODE;
		this.score = 0.0f;

		// Only a timed game gets the default limit; an untimed game keeps whatever limit was
		// passed, which bumpTimeBy never decreases.
		if (((this.model & TIMED_GAME_MODELS_BIT) != 0) && (timeLimit <= 0)) timeLimit = DEFAULT_TIME_LIMIT;

		this.remainingTime = timeLimit;
		this.elapsedTime = 0;
		this.shuffleCount = 0;
		this.lastActionTimeMillis = 0;

		this.wordsFound.clear();
		this.wordsFoundRound.clear();

		this.wordsCountMax = 0;
		this.wordsCountRound = 0;
		this.wordsRemainingRound = null;

		// Without enumeration wordsRemainingRound stays null, so isPlayable returns false even
		// though canPlay is set to true below.
		if (ena) {
			SortedSet<String> initialEnum = this.computeTotalWordEnumeration();
			this.wordsCountMax = initialEnum.size();
			this.wordsCountRound = initialEnum.size();
			this.wordsRemainingRound = initialEnum;
			this.wordsPossibleRound = new TreeSet<String>();
			this.wordsPossibleRound.addAll(initialEnum);
			this.wordsPossibleCum = new TreeSet<String>();
			this.wordsPossibleCum.addAll(initialEnum);
		}
		this.canPlay = true;
	}

	public void setLetterset(String letterset) {
		this.letterset = letterset;
	}

	public String getLetterset() {
		return this.letterset;
	}

	public synchronized boolean isPlayable()
	{
		if (gamedict == null) return false;
		if (!canPlay) return false;
		if (model <= 0) return false;
		// This also covers a game started without word enumeration.
		if (wordsRemainingRound == null) return false;

		// Fail to play if timed game with no time left to use.
		if (((model & TIMED_GAME_MODELS_BIT) != 0) && (remainingTime <= 0))
			return false;

		return true;
	}

	/**
	 * Set up the Links array: both directions of each ring edge and of each
	 * spoke to the centre.  Mutual exclusions are handled here.
	 */
	protected void initializeLinks()
	{
		// The array has MAX_PATHLEN entries, one for each directed link, and clearLinks and
		// isLinkSelected index by that same size.
		this.links = new Link[MAX_PATHLEN];
		this.links[0] = new Link(0,1);
		this.links[1] = new Link(1,0);
		this.links[2] = new Link(1,2);
		this.links[3] = new Link(2,1);
		this.links[4] = new Link(2,3);
		this.links[5] = new Link(3,2);
		this.links[6] = new Link(3,4);
		this.links[7] = new Link(4,3);
		this.links[8] = new Link(4,5);
		this.links[9] = new Link(5,4);
		this.links[10] = new Link(5,0);
		this.links[11] = new Link(0,5);
		this.links[12] = new Link(0,6);
		this.links[13] = new Link(6,0);
		this.links[14] = new Link(1,6);
		this.links[15] = new Link(6,1);
		this.links[16] = new Link(2,6);
		this.links[17] = new Link(6,2);
		this.links[18] = new Link(3,6);
		this.links[19] = new Link(6,3);
		this.links[20] = new Link(4,6);
		this.links[21] = new Link(6,4);
		this.links[22] = new Link(5,6);
		this.links[23] = new Link(6,5);
		// Only the six ring edges exclude their reverse; spokes to the centre may be crossed once
		// in each direction.
		this.links[0].mutuallyExclude(this.links[1]);
		this.links[2].mutuallyExclude(this.links[3]);
		this.links[4].mutuallyExclude(this.links[5]);
		this.links[6].mutuallyExclude(this.links[7]);
		this.links[8].mutuallyExclude(this.links[9]);
		this.links[10].mutuallyExclude(this.links[11]);
	}

	private void clearLinks()
	{
		for (int i = 0; i < MAX_PATHLEN; i++)
			this.links[i].used = false;
	}

	/**
	 * Convenience method to increment time-in-round counts.
	 * @param timeIncrement Amount of time by which to bump values.
	 */
	public synchronized void bumpTimeBy(int timeIncrement) {
		this.elapsedTime += timeIncrement;
		if ((this.model & TIMED_GAME_MODELS_BIT) != 0) {
			this.remainingTime -= timeIncrement;
		}
	}


	public int getGameMode() { return model; }
	public String getTileset() {
		return new String(tileset);
	}

	public boolean isFixedGame() {
		return fixedGame;
	}

	public void setFixedGame(boolean fixedGame) {
		this.fixedGame = fixedGame;
	}

	/**
	 * Get previous tilesets, so that repetition can be avoided.
	 * Will return an empty list if appropriate.
	 */
	List<String> getPreviousTilesets() {
		if (this.previousTilesets == null) {
			this.previousTilesets = new LinkedList<String>();
		}
		return this.previousTilesets;
	}

	// This status probably doesn't need any synchronization.
	public int getPathlen() {
		return pathlen;
	}

	public synchronized int getRemainingTime() {
		// A negative remaining time, after the clock runs past zero, is reported as 0, as is any
		// untimed game.
		if (((model & TIMED_GAME_MODELS_BIT) != 0) && (remainingTime >= 0)) return remainingTime;
		else return 0;
	}

	public synchronized int getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Play that effects a new tileset and resets word sets that reflect words possible for this round.
	 * Checks that the tileset has not been used before, using a brute-force linear algorithm.
	 */
	private void shufflePlay()
	{
		char[] newTileset = new char[7];

		// Permute the tileset, trying to avoid one already played.
		this.recordCurrentTileset();
		int triesCount = 0;
		String trialTileset;

		do {
			permuteTileset(this.tileset, newTileset);
			trialTileset = new String(newTileset);
			++triesCount;
		} while (this.previousTilesets.contains(trialTileset) && (triesCount < MAX_PERMUTATION_TRIES));

		if (triesCount >= MAX_PERMUTATION_TRIES) {
			System.err.println("Max permutation tries reached!!!");
		}

		setTileset(newTileset);

		SortedSet<String> ena = this.computeTotalWordEnumeration();
		// Accumulate all words possible so far.
		this.wordsPossibleCum.addAll(ena);
		ena.removeAll(this.wordsFound);
		this.wordsRemainingRound = ena;
		this.wordsCountRound = this.wordsRemainingRound.size();

		if (this.wordsPossibleRound == null) this.wordsPossibleRound = new TreeSet<String>();
		else this.wordsPossibleRound.clear();
		this.wordsPossibleRound.addAll(ena);

		this.wordsFoundRound.clear();
		this.pathlen = 0;
		this.clearLinks();
		++this.shuffleCount;
	}

	public void recordCurrentTileset() {
		String currentTileset = new String(this.tileset);
		this.getPreviousTilesets().add(currentTileset);
	}

	public char[] getStarterLetters(boolean permute) {
		char[] starterLetters = new char[7];
		char[] someTiles;

		// Starter tilesets are always 7 long as built by findAllStarterWords, so this loop only
		// repeats if the list holds other lengths. An empty list makes nextInt throw.
		do {
			int pick = this.rand.nextInt(this.gameStarterTilesets.size());
			someTiles = this.gameStarterTilesets.get(pick);
		} while (someTiles.length != 7);

		if (permute) {
			permuteTileset(someTiles, starterLetters);
		} else {
			for (int i = 0; i < 7; i++)
				starterLetters[i] = someTiles[i];
		}

		return starterLetters;
	}

	public void permuteTileset(char[] tilesetIn, char[] tilesetOut)
	{
		// Created lazily in case rand was not set, for instance by a loaded state without a
		// generator.
		if (this.rand == null) this.rand = new Random(System.currentTimeMillis() + 54099L);
		for (int i = 0; i < tilesetOut.length; i++)
			tilesetOut[i] = tilesetIn[i];
		
		// Fisher-Yates shuffle.
		for (int i = tilesetOut.length - 1; i > 0; i--)
		{
			int j = this.rand.nextInt(i+1);
			char swap = tilesetOut[i];
			tilesetOut[i] = tilesetOut[j];
			tilesetOut[j] = swap;
		}
	}

	/**
	 * Load a tileset to be played, in lower case.  Left blank if fewer than 7 letters.
	 * @param src Tileset assumed good to hold.
	 */
	private void setTileset(char[] src) {
		this.tileset = new char[7];
		// A short source leaves all seven tiles as the char value 0 rather than keeping the old
		// letters.
		if (src.length < 7) return;
		for (int i = 0; i < 7; i++) this.tileset[i] = Character.toLowerCase(src[i]);
	}

	/**
	 *
	 * @param tile A tile index to be checked.  This will determine if
	 * the letter under consideration is already selected.
	 * @return True iff the character corresponding to the specified
	 * tile index is in the path, so that UI logic can highlight this letter.
	 */
	public boolean isTileSelected(int tile) {
		boolean selected = false;
		for (int i = 0; i < pathlen; i++)
			if (this.path[i] == tile)
				selected = true;
		return selected;
	}

	/** Clear any current word being played. */
	public boolean playClear()
	{
		if (pathlen > 0)
		{
			pathlen = 0;
			clearLinks();
			this.setChanged();
			return true;
		}
		else
		{
			return false; 
		}
	}

	/** Quit game: clears the path and stops play. */
	public boolean playStop()
	{
		playClear();
		canPlay = false;
		return true;
	}

	/**
	 * Look up the indicated link in the array, ignoring whether it is used.
	 * A linear search is used since the array is small.
	 */
	private Link findLink(int from, int to)
	{
		int i;
		for (i = 0; i < links.length; i++)
			if ((links[i].from == from) && (links[i].to == to))
				return links[i];
		return null;
	}

	/**
	 * Form a path.  If a path hasn't already been chosen, use the argument as a starting point. 
	 */
	private boolean playTile(int tile)
	{
		if ((tile < 0) || (tile > 6)) return false;

		Link linkSelected = null;
		boolean selected = false;

		if (pathlen != 0)
		{
			linkSelected = findLink(path[pathlen-1], tile);
			// A move is refused when no link joins the last tile to this one, when that link is
			// already in the path, or when its reverse ring link is.
			if ((linkSelected == null) || linkSelected.used || ((linkSelected.excludes != null) && linkSelected.excludes.used))
				selected = false;
			else selected = true;
		}
		else
		{
			// The centre tile may be barred as a first move.
			if ((tile >= 6) && (!CENTER_FIRST_MOVE_ALLOWED)) selected = false;
			else selected = true;
		}

		if (selected)
		{
			path[pathlen] = tile;
			++pathlen;
			// The first tile of a path has no link, so no link is marked used for it.
			if (linkSelected != null) linkSelected.used = true;
			this.setChanged();
		}

		return selected;
	}

	/** Get the letters of the current path. */
	public char[] getCurrentWord()
	{
		char[] word = new char[pathlen];
		for (int i = 0; i < pathlen; i++)
			word[i] = tileset[path[i]];
		return word;
	}

	public boolean isLinkSelected(int linkIndex) {
		if ((linkIndex < 0) || (linkIndex >= MAX_PATHLEN))
			return false;
		else
			return links[linkIndex].used;
	}

	/**
	 * Validates a new word, scoring it and adding it to the words found.
	 */
	private boolean playSubmit()
	{
		char[] currentWord = getCurrentWord();
		String wordAsString = new String(currentWord);
		boolean good = false;

		if (this.gamedict.hasWord(currentWord, pathlen) && (!this.wordsFound.contains(wordAsString)))
		{
			good = true;

			// Ok, bump various counters and add the word.
			scoreWord(wordAsString);
			this.wordsFound.add(wordAsString);
			this.wordsFoundRound.add(wordAsString);
			this.wordsRemainingRound.remove(wordAsString);

			this.pathlen = 0;
			this.clearLinks();
			this.lastActionTimeMillis = System.currentTimeMillis();
			setChanged();
			setWordsFoundChanged();
		}

		return good;
	}

	private boolean playShuffle() {
		if ((model & SHUFFLES_ALLOWED_MODELS_BIT) != 0) {
			shufflePlay();
			setChanged();
			return true;
		}
		else return false;
	}

	/**
	 * Dispatches out to the basic play ordinary moves, shuffles,
	 * clear etc., depending on the move code.  A timed game
	 * with no time left fails every move.
	 * @param moveCode Code for move to be performed
	 * @return Outcome of the move.
	 */
	public Result play(int moveCode)
	{
		Result retval = Result.FAIL;

		// getRemainingTime reports 0 when time is negative, so an overrun timed game also fails
		// every move.
		if ((((model & TIMED_GAME_MODELS_BIT) != 0) && (getRemainingTime() <= 0)))
			return Result.FAIL_NO_TIME_LEFT;

		switch (moveCode)
		{
		case MOVE_TILE_0:
		case MOVE_TILE_1:
		case MOVE_TILE_2:
		case MOVE_TILE_3:
		case MOVE_TILE_4:
		case MOVE_TILE_5:
		case MOVE_TILE_6:
			retval = playTile(moveCode) ? Result.SUCCESS_TILE : Result.FAIL_IGNORE;
			break;

		case MOVE_CLEAR:
			retval = playClear() ? Result.SUCCESS_CLEAR : Result.FAIL_IGNORE;
			break;

		case MOVE_SHUFFLE:
			retval = playShuffle() ? Result.SUCCESS_SHUFFLE : Result.FAIL_PROHIBITED;
			break;

		case MOVE_SUBMIT:
			int pathLen = this.pathlen;
			// Paths of fewer than 3 tiles are refused here before the dictionary is consulted.
			if (pathLen < 3) return Result.FAIL_PROHIBITED;

			String cw = new String(this.getCurrentWord());
			if (this.wordsFound.contains(cw))
				return Result.FAIL_DUPLICATE;

			// This is checked before playSubmit because a successful submit clears the path.
			boolean allTiles = this.isAllTilesUsed();

			if (playSubmit()) {
				if (allTiles) retval = Result.SUCCESS_HUGE_WORD_ALL_TILES;
				else if (pathLen < LONG_WORD_MIN_LENGTH) retval = Result.SUCCESS_WORD;
				else if (pathLen < HUGE_WORD_MIN_LENGTH) retval = Result.SUCCESS_LONG_WORD;
				else retval = Result.SUCCESS_HUGE_WORD;
			}
			else {
				retval = Result.FAIL;
			}
			break;
		}

		return retval;
	}

	private boolean isAllTilesUsed() {
		boolean[] allLetterUsed = new boolean[7];
		for (int i = 0; i < pathlen; i++)
			allLetterUsed[path[i]] = true;
		boolean allTiles = true;
		// A seven-letter bitmap is true only when every tile, 0 to 6, appears in the path at least
		// once.
		for (int i = 0; i < 7; i++)
			if (allTiles && allLetterUsed[i]) allTiles = true;
			else allTiles = false;
		return allTiles;
	}

	/** Add the score for a newly found word.  */
	private void scoreWord(String newWord)
	{
		int scoringModel = this.model & SCORING_MODEL_MASK;
		boolean allTiles = this.isAllTilesUsed();
		double wordScore = 0.0;

		switch (scoringModel)
		{
		case BASIC_SCORING:
			// WORD_SCORES has 23 entries, so a word longer than 22 letters would go past the
			// table; MAX_PATHLEN limits enumerated words to 23 letters.
			wordScore = WORD_SCORES[newWord.length()];
			if (allTiles) {
				wordScore += WORD_SCORE_ALL_TILES_BONUS;
			}
			break;

		case PROPORTIONAL_SCORING:
			// Each word in the round is worth an equal share of PROPORTIONAL_SCORING_TOTAL; with
			// 40 possible words each is worth 25 points. wordsCountRound is the size when the
			// round began, so it does not shrink as words are found.
			wordScore = PROPORTIONAL_SCORING_TOTAL / wordsCountRound;
			break;

		default:
			wordScore = 2 * newWord.length();
			break;
		}

		score += wordScore;
	}

	/** Calculate Score. */
	public synchronized int getScore()
	{
		return Math.round(score);
	}

	public int getShuffleCount() {
		return this.shuffleCount;
	}

	/** Get number of words found in the game. */
	public int getWordCount()
	{
		return this.wordsFound.size();
	}

	/**
	 * Read-only view of the internal set.
	 * We don't want someone else altering the real one here.
	 */
	public Set<String> getWordsFound()
	{
		return Collections.unmodifiableSet(this.wordsFound);
	}

	public Set<String> getWordsFoundRound()
	{
		return Collections.unmodifiableSet(this.wordsFoundRound);
	}

	/** Number of words possible over all rounds so far. */
	public int getWordCountMax()
	{
		if (this.wordsPossibleCum == null) {
			this.wordsPossibleCum = new TreeSet<String>();
			if (this.wordsPossibleRound != null) this.wordsPossibleCum.addAll(this.wordsPossibleRound);
		}
		return this.wordsPossibleCum.size();
	}

	/**
	 *  Generate and return a TreeSet of possible words not yet found.
	 *  The implementation creates a new result object and fills it.
	 */
	public Set<String> getWordsNotFound()
	{
		TreeSet<String> result = new TreeSet<String>();
		result.addAll(this.wordsPossibleCum);
		result.removeAll(this.wordsFound);
		return result;
	}

	Set<String> getWordsPossibleRound() {
		return this.wordsPossibleRound;
	}

	/**
	 * Compute all the words that can be played on the current tileset.
	 * The words may include some already found.
	 */
	private SortedSet<String> computeTotalWordEnumeration()
	{
		TreeSet<String> stringset = new TreeSet<String>();
		// Every link starts out allowed; the bitmask is passed by value, so each recursive branch
		// gets its own copy of the allowed links.
		long allowedEdgeBitmask = Link.linkArrayToBitmask(links);
		int[] indexStack = new int[MAX_PATHLEN];
		char[] letterStack = new char[MAX_PATHLEN];

		// Start a path on each tile and call the recursive step.
		for (int i = 0; i < 7; i++)
		{
			indexStack[0] = i;
			letterStack[0] = this.tileset[i];
			computeWordEnumeration(stringset, indexStack, letterStack, 1, allowedEdgeBitmask);
		}

		return stringset;
	}

	/**
	 * Add words for the present state.
	 */
	private void computeWordEnumeration(SortedSet<String> result, int[] path, final char[] expand, int pathlen, long allowedLinks)
	{
		int prefixResult;

		// A single letter is always worth extending.
		if (pathlen == 1)
			prefixResult = 2;
		else
		{
			// hasPrefix: 0 means no word has this prefix, 1 means it is itself a word.
			prefixResult = gamedict.hasPrefix(expand, pathlen);
			// Only words of three or more letters are collected, matching the minimum length that
			// play() accepts on submit.
			if ((pathlen >= 3) && (prefixResult == 1))
				result.add(new String(expand, 0, pathlen));
		}

		// Extend the path while the prefix can still lead to a word.
		if ((prefixResult != 0) && (pathlen < MAX_PATHLEN - 1))
		{
			int lastEdgeFrom = path[pathlen - 1];

			for (int nextTileIndex = 0; nextTileIndex < 7; nextTileIndex++)
			{
				if (!Link.isAllowed(allowedLinks, lastEdgeFrom, nextTileIndex)) continue;

				path[pathlen] = nextTileIndex;
				expand[pathlen] = this.tileset[nextTileIndex];

				Link usedLink = findLink(lastEdgeFrom, nextTileIndex);
				// Clearing the bit for the link just taken means the recursion cannot reuse it,
				// matching the 'used' rule that playTile applies.
				long nextLinksAllowed = Link.setNotAllowed(allowedLinks, lastEdgeFrom, nextTileIndex);

				// A ring link also removes its reverse direction, so a path crosses each ring edge
				// at most once, as in playTile.
				if (usedLink.excludes != null)
					nextLinksAllowed = Link.setNotAllowed(nextLinksAllowed, usedLink.excludes.from, usedLink.excludes.to);

				computeWordEnumeration(result, path, expand, pathlen + 1, nextLinksAllowed);
			}
		}
		return;
	}

	public synchronized GameModelState getState()
	{
		GameModelState state = new GameModelState();
		state.canPlay = this.canPlay;
		state.tileset = Arrays.copyOf(this.tileset, this.tileset.length);
		// The links, word sets and generator are shared with the state rather than copied, so
		// later play changes what a saved state holds until it is written out.
		state.links = this.links;
		state.path = Arrays.copyOf(this.path, this.path.length);
		state.pathlen = this.pathlen;
		state.model = this.model;
		state.remainingTime = this.remainingTime;
		state.elapsedTime = this.elapsedTime;
		state.score = this.score;

		// Now add compound data structures etc.
		state.wordsFound = this.wordsFound;
		state.wordsFoundRound = this.wordsFoundRound;
		state.wordsCountMax = this.wordsCountMax;
		state.wordsCountRound = this.wordsCountRound;
		state.wordsRemainingRound = this.wordsRemainingRound;
		state.wordsPossibleRound = this.wordsPossibleRound;
		state.wordsPossibleCum = this.wordsPossibleCum;
		state.shuffleCount = this.shuffleCount;
		state.fixed = this.fixedGame;

		state.rand = this.rand;

		return state;
	}

	public synchronized void loadState(GameModelState src)
	{
		// setTileset builds a new lower-cased array from the saved letters.
		setTileset(src.tileset);
		this.canPlay = src.canPlay;
		this.links = src.links;
		// The loaded arrays and sets become this game's own, so the state object should not be
		// reused after loading.
		this.path = src.path;
		this.pathlen = src.pathlen;
		this.model = src.model;
		this.remainingTime = src.remainingTime;
		this.elapsedTime = src.elapsedTime;
		this.score = src.score;

		this.wordsFound = src.wordsFound;
		this.wordsFoundRound = src.wordsFoundRound;
		this.wordsCountMax = src.wordsCountMax;
		this.wordsCountRound = src.wordsCountRound;
		this.wordsRemainingRound = src.wordsRemainingRound;
		this.wordsPossibleRound = src.wordsPossibleRound;
		this.wordsPossibleCum = src.wordsPossibleCum;
		this.shuffleCount = src.shuffleCount;
		this.fixedGame = src.fixed;

		this.rand = src.rand;

		this.setChanged();
		this.setWordsFoundChanged();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("GameModel[");

		sb.append("model="+model);
		sb.append(",");

		sb.append("tileset="+new String(tileset));
		sb.append(",");

		sb.append("path='");
		sb.append(getCurrentWord());
		sb.append("'");
		sb.append(",");

		sb.append("wf count="+wordsFound.size());
		sb.append(",");

		
		if (wordsRemainingRound != null) {
			sb.append("wr count="+wordsRemainingRound.size());
			sb.append(",");
		}

		sb.append("etime="+elapsedTime);
		sb.append(",");

		sb.append("rtime="+remainingTime);
		sb.append(",");

		sb.append("latimeL="+lastActionTimeMillis);
		sb.append(",");

		sb.append("fixedGame="+fixedGame);
		sb.append("]");
		return sb.toString();
	}

	public static ArrayList<char[]> findAllStarterWords(WordDictionary ds)
	{
		ArrayList<char[]> wl = new ArrayList<char[]>();
		// each string in set is in standard form.
		TreeSet<String> sl = new TreeSet<String>();
		final int size = ds.getSize();

		char[] unique = new char[19];
		char[] rep = new char[19];

		for (int i = 0; i < size; ++i) {
			// Split the word into unique chars and repeated chars.
			char[] word = ds.getWord(i);
			if (word.length == 7)
			{
				sl.add(new String(word));
				continue;
			}
			// Words of exactly 7 letters were already taken as-is; longer words up to 19 letters,
			// the size of the unique and rep buffers, are reduced to their distinct letters.
			if ((word.length <= 7) || (word.length > 19)) continue;

			// The buffers are reused across words, so they are reset to the '0' filler that the
			// fill loop below uses to find the end of rep.
			Arrays.fill(unique, '0');
			Arrays.fill(rep, '0');
			int u = splitUnique(word, unique, rep);

			// Usable if u <= 7.  Fill all uniques followed by rep contents.
			if (u <= 7) {
				StringBuffer sb = new StringBuffer(7);
				int z = 0;
				for (z = 0; z < u; z++) sb.append(unique[z]);
				// Leftover slots are filled by cycling through the repeated letters: once
				// rep[rnext] is the '0' filler, rnext wraps to 0. With 5 unique letters and
				// repeats "ab", the tail is "ab".
				for (int rnext = 0; z < 7; z++, rnext++) {
					if (rep[rnext] == '0') rnext = 0;
					sb.append(rep[rnext]);
				}
				sl.add(sb.toString());
			}
		}
		for (String tiles: sl) {
			wl.add(tiles.toCharArray());
		}
		return wl;
	}

	/** Split word into unique and repeated letters.  Unique count is returned. */
	private static final int splitUnique(char[] word, char[] unique, char[] rep) {
		int uniqueCount = 0;
		int repCount = 0;
		for (int j = 0; j < word.length; j++) {
			char letter = word[j];
			if (contains(unique, uniqueCount, letter)) {
				// A letter goes into rep the second time it is seen and never again, so rep holds
				// each repeated letter once.
				if (!contains(rep, repCount, letter)) rep[repCount++] = letter;
			}
			else unique[uniqueCount++] = letter;
		}
		return uniqueCount;
	}

	/** Contains */
	private static final boolean contains(char[] arr, int len, char c) {
		for (int j = 0; j < len; j++) if (arr[j] == c) return true;
		return false;
	}

	/**
	 * Unit testing main function for stuff in this module.
	 * Arguments must be supplied in the following order:
	 * dictionary filename to use; starter tileset; moves.
	 * @param args Dictionary file, optional tileset and move codes.
	 */
	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.err.println("Too few arguments, sorry, not running test.");
			System.err.println("Usage: java GameModel wordfile [tileset [move1 move2 ...] ]");
			System.exit(2);
		}

		File wordsFile = new File(args[0]);
		WordDictionary dictionary = null;

		if (wordsFile.canRead())
		{
			System.out.println("Attempting to read words from "+wordsFile);
			FileReader wordsReader = null;
			try {
				wordsReader = new FileReader(wordsFile);
			} catch (IOException e) {
				System.err.println("Could not open file "+wordsFile+": "+e);
				System.exit(1);
			}
			dictionary = WordDictionary.loadDictionaryFromReader(wordsReader);
		}

		if (dictionary == null)
		{
			System.err.println("No dictionary, sorry.  Exiting.");
			System.exit(3);
		}

		char[] initLetters;
		GameModel gm1 = new GameModel(dictionary, -1);

		if (args.length > 1)
		{
			String in = args[1];
			if (in.length() == 7) initLetters = in.toCharArray();
			else {
				System.err.println("Argument for tileset wrong length, using random choice.");
				initLetters = gm1.getStarterLetters(true);
			}
		}
		else initLetters = "tileset".toCharArray();

		System.err.println("Initial tileset is \'"+new String(initLetters)+"\', initializing play.");
		gm1.initializePlay(initLetters, CHALLENGE_GAME_MODE, 20, true);
		System.err.println("After initializePlay, score="+gm1.score);
		System.err.println("After initializePlay, tileset ="+new String(gm1.tileset));
		System.err.println("After initializePlay, model="+gm1.model);
		System.err.println("After initializePlay, pathlen="+gm1.pathlen);
		System.err.println("After initializePlay, last action time="+gm1.lastActionTimeMillis);
		System.err.println("After initializePlay, game dict size="+gm1.gamedict.size());

		SortedSet<String> remaining = gm1.wordsRemainingRound;
		if (remaining == null) System.err.println("Oops, after initializePlay, wordsRemainingRound is null");
		else {
			System.err.println("After initializePlay, wordsRemainingRound size="+remaining.size());
			Iterator<String> iter = remaining.iterator();
			while (iter.hasNext()) {
				String strCheck = iter.next();
				System.err.print(strCheck+","); 
			}
			System.err.println(".");
		}

		// Each further argument is a move code; see the table below.
		Timer playTimer = null;
		if ((gm1.getGameMode() & TIMED_GAME_MODELS_BIT) != 0) {
			playTimer = new Timer("unitTestPlayTimer");
			long timerSleepTimeMsec = 1000;
			playTimer.schedule(new GameTimeTask(gm1, null, null, null, null, null), timerSleepTimeMsec, timerSleepTimeMsec);
			System.err.println("Timer started!");
		}

		Map<String,Integer> mcodes = new HashMap<String,Integer>();
		mcodes.put("0",MOVE_TILE_0);mcodes.put("1",MOVE_TILE_1);mcodes.put("2",MOVE_TILE_2);mcodes.put("3",MOVE_TILE_3);
		mcodes.put("4",MOVE_TILE_4);mcodes.put("5",MOVE_TILE_5);mcodes.put("6",MOVE_TILE_6);
		mcodes.put("c",MOVE_CLEAR);mcodes.put("C",MOVE_CLEAR);
		mcodes.put("s",MOVE_SUBMIT);mcodes.put("S",MOVE_SUBMIT);
		mcodes.put("x", MOVE_SHUFFLE); mcodes.put("X", MOVE_SHUFFLE);
		// Codes 1000 and above are read as sleep times in milliseconds; 666 runs a save and load
		// round trip, and 999 quits.
		mcodes.put("w",1000); mcodes.put("W",3000); mcodes.put("z", 666);
		mcodes.put("q",999); mcodes.put("Q",999);

		if (args.length > 2)
		{
			for (int i = 2; i < args.length; i++)
			{
				String nextMove = args[i];
				Integer moveCode = mcodes.get(nextMove);
				System.err.println("Move code: "+nextMove+" ("+moveCode+")");
				if (moveCode == null) continue;

				if (moveCode >= 1000) {
					System.err.println("waiting..");
					try {
						Thread.sleep(moveCode.intValue());
					} catch (Exception ignore) { }
				} else if (moveCode == 666) {
					try {
						ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
						ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut);
						System.err.println("Testing get/load state");
						GameModelState saved = gm1.getState();
						objectOut.writeObject(saved);
						objectOut.close();
						byte[] bmsg = bytesOut.toByteArray();
						System.err.println("Saved state takes up "+bmsg.length+" bytes.");
						// The path and links are reset before loading, so the printed state shows
						// whether they come back from the saved bytes.
						gm1.clearLinks();
						gm1.pathlen = 0;
						ByteArrayInputStream bytesIn = new ByteArrayInputStream(bmsg);
						ObjectInputStream objectIn = new ObjectInputStream(bytesIn);
						GameModelState restored = (GameModelState) objectIn.readObject();
						objectIn.close();
						System.err.println("Loaded state back from bytes.");
						gm1.loadState(restored);
						System.err.println("Restored state is: "+gm1);
					} catch (IOException e) {
						System.err.println("IO Error during serialization test: "+e);
					} catch (ClassNotFoundException e) {
						System.err.println("Class Error during serialization test: "+e);
					}
				}
				else if (moveCode == 999) {
					GameSummary summary = new GameSummary("test", gm1);
					gm1.initializePlay(initLetters, BASIC_GAME_MODE, 300, true);
					System.err.println("Quit.  Game summary: "+summary);
					System.exit(1);
				}
				else {
					Result result = gm1.play(moveCode);
					System.err.println("    result is: "+result);
					if (result == Result.FAIL_NO_TIME_LEFT) {
						GameSummary summary = new GameSummary("tester", gm1);
						System.err.println("Game over due to time exhausted.  Game summary: "+summary);
						System.exit(2);
					}
				}
				System.err.println("    state now "+gm1);
			}
		}

		if (playTimer != null) {
			System.err.println("Cancelling playTimer");
			playTimer.cancel();
		}

	}

	/** Restricted view of internal serializable state.  */
	static class GameModelState implements Serializable
	{
		/**
		 * Changing the fields of this class without changing this number would make older saved
		 * strings fail to read back.
		 */
		private static final long serialVersionUID = 3L;

		/** Classes that may appear in a saved game state stream. */
		private static final Set<String> STATE_CLASS_NAMES = new HashSet<String>(Arrays.asList(
				GameModelState.class.getName(),
				Link.class.getName(),
				Link[].class.getName(),
				char[].class.getName(),
				int[].class.getName(),
				TreeSet.class.getName(),
				Random.class.getName(),
				String.class.getName()));

		char[] tileset;
		Link[] links;
		int[] path;
		int pathlen;
		int model;
		int remainingTime;
		int elapsedTime;
		float score;
		SortedSet<String> wordsFound;
		SortedSet<String> wordsFoundRound;
		int wordsCountMax;
		int wordsCountRound;
		SortedSet<String> wordsRemainingRound;
		SortedSet<String> wordsPossibleRound;
		SortedSet<String> wordsPossibleCum;
		int shuffleCount;
		boolean fixed;
		boolean canPlay;
		Random rand;

		public String toBase64String()
		{
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = null;
			try {
				objectOut = new ObjectOutputStream(bytesOut);
				objectOut.writeObject(this);
				objectOut.close();
			} catch (IOException ignore) {
				bytesOut = null;
			}

			String encoded = null;
			if (bytesOut != null) {
				byte[] bytes = bytesOut.toByteArray();
				encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
			}

			return encoded;
		}

		public static GameModelState fromBase64String(String bmsg) {

			GameModelState newState = null;

			// Strings of three or fewer characters are treated as holding no state.
			if (bmsg.length() <= 3) return newState;

			byte[] bytes = Base64.decode(bmsg, Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ObjectInputStream in = null;

			try {
				in = new ObjectInputStream(bais) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!STATE_CLASS_NAMES.contains(desc.getName()))
							throw new InvalidClassException(desc.getName(), "Unexpected class in game state");
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						// Proxy classes are never part of a valid state, so any proxy stops the
						// read.
						throw new InvalidClassException("Unexpected proxy class in game state");
					}
				};

				Object loaded = in.readObject();
				if (loaded instanceof GameModelState) {
					newState = (GameModelState) loaded;
				} else {
					newState = null;
				}
			} catch (Exception f) {
				// Silent fallback.
				newState = null;
			}

			return newState;
		}

	}

}
