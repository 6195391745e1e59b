/*
 * Declares three sample commands that show a bounded varargs parameter, an enum with a defaulted
 * word after it, and fixed words mapped to a boolean. main registers them, uses the console stream
 * both as the sender and as the target for messages, and reads lines until standard input ends. A
 * line that no command runs prints the command list built from getCommands.
 */
package de.dorrodor.command.example;

import de.dorrodor.command.CommandManager;
import de.dorrodor.command.annotations.Max;
import de.dorrodor.command.annotations.Min;
import de.dorrodor.command.annotations.OptionalValue;
import de.dorrodor.command.annotations.Register;
import de.dorrodor.command.annotations.StaticValue;
import de.dorrodor.command.graph.CommandNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Locale;
import java.util.stream.IntStream;

/**
 * A console for the framework: each line of standard input is run as a command, and a line that
 * ends in a tab prints the completions of what stands before the tab.
 */
public final class ConsoleExample {

    /**
     * Mapped with the built-in enum mapper, so either case works and completions are offered in
     * lower case.
     */
    public enum Greeting { HELLO, GOODBYE }

    public static final class Commands {
        @Register(value = "add", description = "add <1 to 100>... prints the sum")
        public void add(PrintStream console, @Min(intValue = 1) @Max(intValue = 100) int... numbers) {
            console.println(IntStream.of(numbers).sum());
        }

        @Register(value = "greet", description = "greet <hello|goodbye> [name]")
        public void greet(PrintStream console, Greeting greeting, @OptionalValue("world") String name) {
            console.println(greeting.name().toLowerCase(Locale.ROOT) + ", " + name);
        }

        @Register(value = "light", description = "light <off|on>")
        public void light(PrintStream console, @StaticValue({"off", "on"}) boolean on) {
            console.println(on ? "The light is on" : "The light is off");
        }
    }

    public static void main(String[] args) throws IOException {
        PrintStream console = System.out;
        // The cast holds because the console is the only sender ever passed.
        CommandManager manager = new CommandManager((sender, message) -> ((PrintStream) sender).println(message));
        // Any sender that is not a PrintStream maps to null, so no command accepts it.
        manager.addExecutorMapper(PrintStream.class, sender -> sender instanceof PrintStream stream ? stream : null);
        manager.register(new Commands());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.endsWith("\t")) {
                // The tab is removed first, so "greet \t" is completed as "greet ", whose last
                // word is empty.
                console.println(String.join(" ", manager.tabComplete(console, line.substring(0, line.length() - 1))));
            } else if (!manager.execute(console, line)) {
                console.println("Unknown command: " + line + ". The commands are:");
                for (CommandNode command : manager.getCommands()) {
                    console.println("  " + String.join(" ", command.getLiterals()) + ": " + command.getDescription());
                }
            }
        }
    }
}
