/*
 * Checks the game rules directly on a GameModel built over a fifteen-word dictionary, with the
 * letters "planets" on the tiles. Moves are ints passed to play, either a tile index or a MOVE_
 * constant, and each returns a Result. The tests cover path rules, submit outcomes and scores,
 * proportional scoring, shuffling, time limits, and whether the enumerated word set matches what
 * play accepts. They also cover the Base64 saved state and the dictionary's searches at the ends
 * of its list.
 */
package nz.fenroto.hexawordgame;

import static nz.fenroto.hexawordgame.GameModel.Result.FAIL;
import static nz.fenroto.hexawordgame.GameModel.Result.FAIL_DUPLICATE;
import static nz.fenroto.hexawordgame.GameModel.Result.FAIL_IGNORE;
import static nz.fenroto.hexawordgame.GameModel.Result.FAIL_NO_TIME_LEFT;
import static nz.fenroto.hexawordgame.GameModel.Result.FAIL_PROHIBITED;
import static nz.fenroto.hexawordgame.GameModel.Result.SUCCESS_CLEAR;
import static nz.fenroto.hexawordgame.GameModel.Result.SUCCESS_HUGE_WORD;
import static nz.fenroto.hexawordgame.GameModel.Result.SUCCESS_HUGE_WORD_ALL_TILES;
import static nz.fenroto.hexawordgame.GameModel.Result.SUCCESS_LONG_WORD;
import static nz.fenroto.hexawordgame.GameModel.Result.SUCCESS_SHUFFLE;
import static nz.fenroto.hexawordgame.GameModel.Result.SUCCESS_TILE;
import static nz.fenroto.hexawordgame.GameModel.Result.SUCCESS_WORD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** The rules a game rests on: GameModel, its saved state, and WordDictionary. */
public class GameModelTest {

    /** Sorted as the game's word list is. Playable on "planets" unless marked. */
    static final String[] WORDS = { "lane", "lap" /* a, p not neighbours */, "nene" /* ring edge twice */, "net",
            "plan", "plane", "planet", "planetp", "planets", "set", "sets", "spa" /* p, a */,
            "stet" /* ring edge both ways */, "ten", "tens" };

    /**
     * The words of WORDS that have a path on "planets"; the others are marked in WORDS.
     */
    static final List<String> PLAYABLE = Arrays.asList("lane", "net", "plan", "plane", "planet", "planetp",
            "planets", "set", "sets", "ten", "tens");

    /**
     * Builds the dictionary from the words in the order given, and WORDS is already sorted.
     */
    static WordDictionary dictionary(String... words) {
        List<char[]> list = new ArrayList<>();
        for (String w : words)
            list.add(w.toCharArray());
        return new WordDictionary(list);
    }

    /**
     * Every game starts with the same letters, so tile indexes and expected words hold across
     * tests.
     */
    static GameModel game(int mode) {
        GameModel game = new GameModel(dictionary(WORDS), 7);
        game.initializePlay("planets".toCharArray(), mode, 0, true);
        return game;
    }

    /**
     * Returns each move's result, so a test can assert a whole sequence at once.
     */
    static GameModel.Result[] play(GameModel game, int... moves) {
        GameModel.Result[] results = new GameModel.Result[moves.length];
        for (int i = 0; i < moves.length; ++i)
            results[i] = game.play(moves[i]);
        return results;
    }

    @Test
    public void aPathFollowsTheLinksEachOnceAndARingEdgeOneWay() {
        GameModel game = game(GameModel.BASIC_GAME_MODE);
        // 0 to 2 is no link; 1 back to 0 is the ring edge just used; the spoke 1-6 goes both ways once each
        assertArrayEquals(new GameModel.Result[] { SUCCESS_TILE, FAIL_IGNORE, SUCCESS_TILE, FAIL_IGNORE, SUCCESS_TILE,
                SUCCESS_TILE, FAIL_IGNORE }, play(game, 0, 2, 1, 0, 6, 1, 6));
        // Tiles 0, 1, 6 and 1 are the moves that succeeded.
        assertEquals("plsl", new String(game.getCurrentWord()));
        // Link 0 joins tiles 0 and 1. Links 14 and 15 are the two directions used on the 1 to 6
        // spoke.
        assertTrue(game.isLinkSelected(0) && game.isLinkSelected(14) && game.isLinkSelected(15));
        assertFalse(game.isLinkSelected(1));
        assertTrue(game.isTileSelected(6) && !game.isTileSelected(2));
        // Move 10 clears the path. The second has nothing left to clear and is ignored.
        assertArrayEquals(new GameModel.Result[] { SUCCESS_CLEAR, FAIL_IGNORE }, play(game, 10, 10));
        assertFalse(game.isLinkSelected(0));
    }

    @Test
    public void submitOutcomesAndTheWordScoreTable() {
        GameModel game = game(GameModel.BASIC_GAME_MODE);
        play(game, 0, 1);
        // Two tiles are refused as too short.
        assertEquals(FAIL_PROHIBITED, game.play(GameModel.MOVE_SUBMIT));
        play(game, 2);
        assertEquals(FAIL, game.play(GameModel.MOVE_SUBMIT));
        // A failed submit keeps the three tiles on the path.
        assertEquals(3, game.getPathlen());
        play(game, 3);
        assertEquals(SUCCESS_WORD, game.play(GameModel.MOVE_SUBMIT));
        assertEquals(0, game.getPathlen());
        play(game, 0, 1, 2, 3);
        assertEquals(FAIL_DUPLICATE, game.play(GameModel.MOVE_SUBMIT));
        // 10 first clears the leftover plan path, then the five tiles spell plane.
        play(game, 10, 0, 1, 2, 3, 4);
        assertEquals(SUCCESS_LONG_WORD, game.play(GameModel.MOVE_SUBMIT));
        // Going round the ring back to tile 0 spells planetp, seven letters without the centre.
        play(game, 0, 1, 2, 3, 4, 5, 0);
        assertEquals(SUCCESS_HUGE_WORD, game.play(GameModel.MOVE_SUBMIT));
        // planets uses all seven tiles.
        play(game, 0, 1, 2, 3, 4, 5, 6);
        assertEquals(SUCCESS_HUGE_WORD_ALL_TILES, game.play(GameModel.MOVE_SUBMIT));
        // plan 8, plane 12, planetp 20, planets 20 and the all-tiles bonus 30
        assertEquals(8 + 12 + 20 + 20 + 30, game.getScore());
        assertEquals(new TreeSet<>(Arrays.asList("plan", "plane", "planetp", "planets")), game.getWordsFound());
    }

    @Test
    public void proportionalScoringSharesATotalAmongTheRoundsWords() {
        GameModel game = game(GameModel.PROPORTIONAL_SCORING);
        play(game, 0, 1, 2, 3, 11);
        // One word found out of 11 playable, so the score is the total divided by 11 and rounded.
        assertEquals(Math.round(GameModel.PROPORTIONAL_SCORING_TOTAL / PLAYABLE.size()), game.getScore());
    }

    @Test
    public void shuffleNeedsTheShuffleBitKeepsTheLettersAndRecordsTheArrangementLeft() {
        GameModel basic = game(GameModel.TIMED_GAME_MODE);
        // Timed mode lacks the shuffle bit, so shuffle is refused and the tiles stay as they were.
        assertEquals(FAIL_PROHIBITED, basic.play(GameModel.MOVE_SHUFFLE));
        assertEquals("planets", basic.getTileset());

        GameModel puzzle = game(GameModel.PUZZLE_GAME_MODE);
        play(puzzle, 0, 1, 2, 3, 11, 5);
        // Once plan is found, the shuffle starts a new round.
        assertEquals(SUCCESS_SHUFFLE, puzzle.play(GameModel.MOVE_SHUFFLE));
        char[] letters = puzzle.getTileset().toCharArray();
        Arrays.sort(letters);
        assertEquals("aelnpst", new String(letters));
        assertNotEquals("planets", puzzle.getTileset());
        assertEquals(Collections.singletonList("planets"), puzzle.getPreviousTilesets());
        assertEquals(0, puzzle.getPathlen());
        assertEquals(1, puzzle.getShuffleCount());
        // The round's found set restarts empty, but plan stays in the game's found set and is no
        // longer possible this round.
        assertTrue(puzzle.getWordsFoundRound().isEmpty());
        assertEquals(Collections.singleton("plan"), puzzle.getWordsFound());
        assertFalse(puzzle.getWordsPossibleRound().contains("plan"));
    }

    @Test
    public void aTimedGameRefusesMovesOnceItsTimeIsGone() {
        GameModel timed = game(GameModel.CHALLENGE_GAME_MODE);
        assertEquals(GameModel.DEFAULT_TIME_LIMIT, timed.getRemainingTime());
        // One second left, so a tile still plays.
        timed.bumpTimeBy(GameModel.DEFAULT_TIME_LIMIT - 1);
        assertEquals(SUCCESS_TILE, timed.play(0));
        timed.bumpTimeBy(5);
        // Overshooting the limit leaves zero remaining, not a negative value.
        assertEquals(0, timed.getRemainingTime());
        assertFalse(timed.isPlayable());
        assertEquals(FAIL_NO_TIME_LEFT, timed.play(1));
        // Both tiles and submits are refused once the time is gone.
        assertEquals(FAIL_NO_TIME_LEFT, timed.play(GameModel.MOVE_SUBMIT));

        GameModel basic = game(GameModel.BASIC_GAME_MODE);
        // Basic mode counts up with no limit and stays playable.
        basic.bumpTimeBy(500);
        assertEquals(500, basic.getElapsedTime());
        assertTrue(basic.isPlayable());
    }

    @Test
    public void theEnumerationHoldsExactlyTheWordsThatPlayAccepts() {
        GameModel game = game(GameModel.BASIC_GAME_MODE);
        // The enumeration finds exactly the 11 playable words.
        assertEquals(new TreeSet<>(PLAYABLE), game.getWordsPossibleRound());
        assertEquals(PLAYABLE.size(), game.getWordCountMax());
        for (String word : WORDS) {
            // pathFor tries routes through play itself, so a null path means play accepts no route
            // for the word. This ties the enumeration to play's own rules.
            int[] path = AppSteps.pathFor(game, word);
            assertEquals(word, PLAYABLE.contains(word), path != null);
            if (path != null) {
                play(game, path);
                // Any SUCCESS result is accepted, because the result depends on the word's length.
                assertTrue(word, game.play(GameModel.MOVE_SUBMIT).name().startsWith("SUCCESS"));
            }
        }
        assertTrue(game.getWordsNotFound().isEmpty());
    }

    @Test
    public void savedStateRoundTripsThroughBase64AndRefusesOtherClassesAndShortStrings() throws Exception {
        GameModel game = game(GameModel.PUZZLE_GAME_MODE);
        // After these moves the state holds 8 points, two tiles on the path and one shuffle, as
        // the restored values show.
        play(game, 0, 1, 2, 3, 11, 12, 0, 1);
        game.bumpTimeBy(42);
        String saved = game.getState().toBase64String();

        // Restored into a Basic game to show that loadState replaces the mode too.
        GameModel restored = game(GameModel.BASIC_GAME_MODE);
        restored.loadState(GameModel.GameModelState.fromBase64String(saved));
        assertEquals(game.getTileset(), restored.getTileset());
        assertEquals(GameModel.PUZZLE_GAME_MODE, restored.getGameMode());
        assertEquals(game.getWordsFound(), restored.getWordsFound());
        assertEquals(8, restored.getScore());
        assertEquals(42, restored.getElapsedTime());
        assertEquals(2, restored.getPathlen());
        assertEquals(1, restored.getShuffleCount());
        assertTrue(restored.isPlayable());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(Arrays.asList("not", "a", "state")));
        }
        // A serialized ArrayList reads back fine as an object but is not a state, so null is
        // returned.
        assertNull(GameModel.GameModelState.fromBase64String(
                android.util.Base64.encodeToString(bytes.toByteArray(), 0)));
        // "abc" is too short to be a saved state, so null is returned.
        assertNull(GameModel.GameModelState.fromBase64String("abc"));
    }

    @Test
    public void dictionarySearchesAtTheEdgesOfTheList() {
        WordDictionary d = dictionary(WORDS);
        assertTrue(d.hasWord("lane") && d.hasWord("tens") && d.hasWord("plan"));
        assertFalse(d.hasWord("aaa") || d.hasWord("zzz") || d.hasWord("pla") || d.hasWord("Plan"));
        // lane and tens, the first and last words, give 1. la, te and st only begin longer words
        // and give 2. Strings that begin no word give 0.
        assertEquals(1, d.hasPrefix("lane"));
        assertEquals(1, d.hasPrefix("tens"));
        assertEquals(2, d.hasPrefix("la"));
        assertEquals(2, d.hasPrefix("te"));
        assertEquals(2, d.hasPrefix("st"));
        assertEquals(0, d.hasPrefix("a"));
        assertEquals(0, d.hasPrefix("tensx"));
        assertEquals(0, d.hasPrefix("zz"));
        // An empty dictionary finds neither prefixes nor words.
        assertEquals(0, dictionary().hasPrefix("a"));
        assertFalse(dictionary().hasWord("a"));

        char[] abc = "abc".toCharArray();
        // When one string is a prefix of the other the result is -2 or 2, and a differing letter
        // gives -1 or 1. Characters past the given length are ignored: abcx compared over 3 equals
        // abc.
        assertEquals(-2, d.compare(abc, 2, abc, 3));
        assertEquals(2, d.compare(abc, 3, abc, 2));
        assertEquals(0, d.compare("abcx".toCharArray(), 3, abc, 3));
        assertEquals(-1, d.compare(abc, 3, "abd".toCharArray(), 3));
        assertEquals(1, d.compare("abd".toCharArray(), 3, abc, 3));
    }
}
