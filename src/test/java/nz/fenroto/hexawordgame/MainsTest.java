/*
 * Runs the two command-line mains against a word file written here and checks their printed text.
 * The run helper swaps System.out or System.err for an in-memory stream around one call and
 * restores the real stream in a finally block, so a main that throws still leaves the real stream
 * in place. The WordDictionary checks read standard output, and the GameModel checks read standard
 * error.
 */
package nz.fenroto.hexawordgame;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Jobs 11 and 12: the two command-line mains, on a word file made here. */
public class MainsTest {

    /**
     * The err flag picks which stream is captured. The PrintStream autoflushes, so everything
     * printed is in the buffer when toString is read.
     */
    private static String run(boolean err, Runnable main) {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream before = err ? System.err : System.out;
        PrintStream into = new PrintStream(captured, true);
        if (err)
            System.setErr(into);
        else
            System.setOut(into);
        try {
            main.run();
        } finally {
            if (err)
                System.setErr(before);
            else
                System.setOut(before);
        }
        return captured.toString();
    }

    /**
     * Writes GameModelTest.WORDS one per line to a temp file that is deleted when the JVM exits,
     * and returns its path.
     */
    private static String wordFile() throws Exception {
        File file = File.createTempFile("words", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(GameModelTest.WORDS));
        return file.getPath();
    }

    @Test
    public void wordDictionaryAnswersForEachWordOfTheFile() throws Exception {
        String file = wordFile();
        // Every argument after the file path is looked up, and each gets its own result line: plan
        // has hasPrefix 1, pla has 2 and zebra has 0, as asserted below.
        String out = run(false, () -> WordDictionary.main(new String[] { file, "plan", "pla", "zebra" }));
        assertTrue(out.contains("For word 'plan' - hasWord=true and hasPrefix=1"));
        assertTrue(out.contains("For word 'pla' - hasWord=false and hasPrefix=2"));
        assertTrue(out.contains("For word 'zebra' - hasWord=false and hasPrefix=0"));
    }

    @Test
    public void gameModelPlaysTheMovesWhileItsClockTicks() throws Exception {
        String file = wordFile();
        // The file path and the tileset planets come first, and the tokens after them are played
        // as moves. The assertions only require that a word success, a prohibited failure and a
        // shuffle each appear somewhere in the output.
        String err = run(true, () -> GameModel.main(
                new String[] { file, "planets", "0", "1", "2", "3", "s", "0", "1", "s", "x", "W", "z" }));
        assertTrue(err.contains("wordsRemainingRound size=11"));
        assertTrue(err.contains("lane,net,plan,plane,planet,planetp,planets,set,sets,ten,tens,."));
        assertTrue(err.contains("result is: SUCCESS_WORD"));
        assertTrue(err.contains("result is: FAIL_PROHIBITED"));
        assertTrue(err.contains("result is: SUCCESS_SHUFFLE"));
        assertTrue(err.contains("Restored state is: GameModel[model=49"));
        // (?s) lets .* cross line breaks, while [^\n]* keeps the match on the restored-state line.
        // The ranges etime 1 to 3 and rtime 17 to 19 leave room for the ticking clock to land a
        // second either way. The whole output is passed as the failure message.
        assertTrue(err, err.matches("(?s).*Restored state is: [^\\n]*wf count=1,[^\\n]*etime=[1-3],rtime=1[7-9],.*"));
        assertTrue(err.contains("Cancelling playTimer"));
    }
}
