/*
 * Calls two private static GameCanvas text helpers by reflection once screen 10 shows, and checks
 * their output for fixed inputs.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

/** The rules that fill in and wrap the game's texts, run with the game's font loaded. */
public class TextRulesTest extends GameDriver {
    /**
     * Finds a declared method by its exact parameter types and invokes it with a null receiver, so
     * it must be static; setAccessible lets private ones run.
     */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void aPlaceholderWithoutItsDigitStaysAndANewlineIsKeptAsTheLineBreak() throws Exception {
        start();
        waitFor(10, 20000);
        assertEquals("LAP 2 OF 3", call("formatMessage", new Class[] {String.class, String[].class},
                new Object[] {"LAP %s0 OF %s1", new String[] {"2", "3"}}));
        // A placeholder takes its argument from the digit after it, so %s0 takes "2"; a bare %s
        // has no digit and stays as written.
        assertEquals("SCORE %s", call("formatMessage", new Class[] {String.class, String[].class},
                new Object[] {"SCORE %s", new String[] {"2"}}));
        // A newline already in the text is kept as the break, and the text comes back unchanged
        // when 0 and 108 are passed.
        assertEquals("AB\nCD", call("insertLineBreaks", new Class[] {String.class, int.class, int.class},
                new Object[] {"AB\nCD", Integer.valueOf(0), Integer.valueOf(108)}));
    }
}
