/*
 * Feeds four console lines to the example's main through a replaced standard input and captures
 * standard output. It then checks the printed lines: the sum 1 + 2 + 3 = 6, a too-big refusal, the
 * completion add for the line ending in a tab, and the unknown-command listing.
 */
package de.dorrodor.command.example;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConsoleExampleTest {

    @Test
    void runsCompletesAndListsCommands() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally restores the real streams even if main throws, so other tests do not keep
        // the byte streams.
        try {
            System.setIn(new ByteArrayInputStream("add 1 2 3\nadd 200\nad\t\nnope\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            ConsoleExample.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String[] lines = printed.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals("6", lines[0]);
        assertEquals("Value 200 is too big, the maximum is 100", lines[1]);
        assertEquals("add", lines[2]);
        assertEquals("Unknown command: nope. The commands are:", lines[3]);
        assertEquals("  add: add <1 to 100>... prints the sum", lines[4]);
    }
}
