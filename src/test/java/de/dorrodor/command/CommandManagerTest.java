/*
 * Exercises registration, execution and tab completion end to end through a manager built by the
 * helper below, using annotated anonymous or inner command objects. JUnit makes a new instance for
 * each test, so calls and messages start empty: command bodies append to calls, and the manager's
 * message sink appends "sender: text" to messages. Execute is expected to answer false when no
 * command parses the line, and true once one parses, even when a validator then refuses a value
 * and only a message is sent. Broken commands are expected to make register throw
 * IllegalArgumentException.
 */
package de.dorrodor.command;

import de.dorrodor.command.annotations.AllowNull;
import de.dorrodor.command.annotations.Mapper;
import de.dorrodor.command.annotations.Max;
import de.dorrodor.command.annotations.Min;
import de.dorrodor.command.annotations.Name;
import de.dorrodor.command.annotations.OptionalValue;
import de.dorrodor.command.annotations.Regex;
import de.dorrodor.command.annotations.Register;
import de.dorrodor.command.annotations.StartsWith;
import de.dorrodor.command.annotations.StaticValue;
import de.dorrodor.command.annotations.Supplier;
import de.dorrodor.command.annotations.TabFilter;
import de.dorrodor.command.annotations.TabFilterType;
import de.dorrodor.command.annotations.Unique;
import de.dorrodor.command.mapper.SimpleMapper;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandManagerTest {

    enum Fruit { APPLE, PEAR }

    record Tag(String text) {
    }

    private final List<String> calls = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    private CommandManager manager(Object... commands) {
        CommandManager manager = new CommandManager((sender, message) -> messages.add(sender + ": " + message));
        manager.addExecutorMapper(Object.class, sender -> sender);
        // Answers null for a non-String sender; CommandNode.execute then returns false, which is
        // why whoami fails for the sender 42.
        manager.addExecutorMapper(String.class, sender -> sender instanceof String text ? text : null);
        for (Object command : commands) {
            manager.register(command);
        }
        return manager;
    }

    @Test
    void registerRunsAndCompletesCommands() {
        CommandManager manager = manager(new Object() {
            @Register({"calc", "add"})
            public void add(Object sender, @Min(intValue = 0) int... numbers) {
                calls.add(Arrays.toString(numbers));
            }

            @Register(value = "whoami", noTabComplete = true)
            public void whoami(String sender) {
                calls.add(sender);
            }
        });
        // CALC matches the literal calc because startsWith compares with equalsIgnoreCase.
        assertTrue(manager.execute("alice", "CALC add 1 2 3"));
        // -1 parses, so the result is true, but the Min validator refuses it: nothing reaches
        // calls and one message is sent.
        assertTrue(manager.execute("alice", "calc add -1"));
        // nope does not match the second literal add, so no command parses the line.
        assertFalse(manager.execute("alice", "calc nope x"));
        assertFalse(manager.execute(42, "whoami"));
        assertEquals(List.of("[1, 2, 3]"), calls);
        assertEquals(List.of("alice: Value -1 is too small, the minimum is 0"), messages);
        // Here the last word, a, sits at index 1, below the two literals, so only the literal add
        // is offered through STARTS_WITH.
        assertEquals(List.of("add"), manager.tabComplete("alice", "calc a"));
        assertEquals(List.of("calc"), manager.tabComplete("alice", "c"));
        // whoami sets noTabComplete, so tabComplete returns before offering anything.
        assertEquals(List.of(), manager.tabComplete("alice", "w"));
    }

    /**
     * The color mapper is found by its name on the color parameter; the local tag mapper serves
     * Paint's Tag parameter, and the test expects it not to serve another object.
     */
    class Paint {
        @Mapper("color")
        public AbstractTypeMapper<Object, String> color() {
            return new SimpleMapper<>("red", "green");
        }

        @Mapper(local = true)
        public AbstractTypeMapper<Object, Tag> tag() {
            return new AbstractTypeMapper<>() {
                @Override
                public Tag map(Object sender, PreviousArguments previousArguments, String arg) {
                    // Null for an absent word, so a missing tag fails to parse instead of building
                    // Tag(null).
                    return arg == null ? null : new Tag(arg);
                }

                @Override
                public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                    return List.of();
                }
            };
        }

        @Register("paint")
        public void paint(Object sender, @Mapper("color") String color, Tag tag) {
            calls.add(color + " " + tag.text());
        }
    }

    @Test
    void mappersByNameByTypeAndLocal() {
        CommandManager manager = manager(new Paint());
        assertTrue(manager.execute("bob", "paint red wall"));
        // blue is not one of SimpleMapper's values, so map answers null and the line does not
        // parse.
        assertFalse(manager.execute("bob", "paint blue wall"));
        assertEquals(List.of("red wall"), calls);
        assertEquals(List.of("green"), manager.tabComplete("bob", "paint g"));
        Object other = new Object() {
            @Register("label")
            public void label(Object sender, Tag tag) {
            }
        };
        // The Tag mapper was local to Paint, so this object's Tag parameter has no mapper and
        // registration throws.
        assertThrows(IllegalArgumentException.class, () -> manager.register(other));
    }

    @Test
    void supplierGivesAValueWithoutAWord() {
        CommandManager manager = manager(new Object() {
            @Supplier("now")
            public AbstractTypeSupplier<Object, Long> now() {
                return new AbstractTypeSupplier<>() {
                    @Override
                    public Long map(Object sender, PreviousArguments previousArguments, String arg) {
                        // Answers 100 only for a null word; parse always passes null to a supplied
                        // argument, since wordLeft requires !supplied.
                        return arg == null ? 100L : null;
                    }

                    @Override
                    public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                        return List.of();
                    }
                };
            }

            @Register("later")
            public void later(Object sender, @Supplier("now") long now, long delay) {
                calls.add(String.valueOf(now + delay));
            }
        });
        // The supplier takes no word, so 5 goes to delay: 100 + 5 = 105.
        assertTrue(manager.execute("bob", "later 5"));
        assertEquals(List.of("105"), calls);
    }

    @Test
    void minAndMaxRefuseFilterAndCheckTheirRange() {
        CommandManager manager = manager(new Object() {
            @Register("level")
            public void level(Object sender, @Min(intValue = 1) @Max(intValue = 10, inclusive = false) int level) {
                calls.add(String.valueOf(level));
            }
        });
        // 10 hits the exclusive maximum and 0 lies below the minimum 1; both still parse and
        // answer true, but only 9 runs.
        assertTrue(manager.execute("bob", "level 10"));
        assertTrue(manager.execute("bob", "level 0"));
        assertTrue(manager.execute("bob", "level 9"));
        assertEquals(List.of("9"), calls);
        assertEquals(List.of("bob: Value 10 is too big, the maximum is 10", "bob: Value 0 is too small, the minimum is 1"), messages);
        // Completion keeps a typed number inside the range and drops 12; with nothing typed, it is
        // expected to offer the minimum, 1.
        assertEquals(List.of("5"), manager.tabComplete("bob", "level 5"));
        assertEquals(List.of("1"), manager.tabComplete("bob", "level "));
        assertEquals(List.of(), manager.tabComplete("bob", "level 12"));
        Object empty = new Object() {
            @Register("bad")
            public void bad(Object sender, @Min(longValue = 5) @Max(longValue = 1) long value) {
            }
        };
        // A minimum of 5 above a maximum of 1 leaves no allowed value, so registration is expected
        // to throw.
        assertThrows(IllegalArgumentException.class, () -> manager.register(empty));
    }

    @Test
    void referencesBoundByEarlierArguments() {
        CommandManager manager = manager(new Object() {
            @Register("between")
            public void between(Object sender, @Name("low") int from, int high, @Min.Reference("low") @Max.Reference(value = "high", inclusive = false) int... values) {
                calls.add(Arrays.toString(values));
            }
        });
        // With bounds 1 and 5, the elements 1 and 4 pass, while 0 and 5 parse but are refused with
        // the two messages below.
        assertTrue(manager.execute("bob", "between 1 5 1 4"));
        assertTrue(manager.execute("bob", "between 1 5 0"));
        assertTrue(manager.execute("bob", "between 1 5 5"));
        assertEquals(List.of("[1, 4]"), calls);
        assertEquals(List.of("bob: Value 0 is too small, the minimum is 1", "bob: Value 5 is too big, the maximum is 5"), messages);
        assertEquals(List.of("3"), manager.tabComplete("bob", "between 1 5 3"));
        assertEquals(List.of(), manager.tabComplete("bob", "between 1 5 7"));
    }

    @Test
    void optionalValueAndAllowNull() {
        CommandManager manager = manager(new Object() {
            @Register("give")
            public void give(Object sender, @OptionalValue("1") int amount, Fruit fruit) {
                calls.add(amount + " " + fruit);
            }

            @Register("take")
            public void take(Object sender, Fruit fruit, @OptionalValue(value = "2", onlyUINIG = true) int amount) {
                calls.add(fruit + " " + amount);
            }

            @Register("drop")
            public void drop(Object sender, @AllowNull Fruit fruit) {
                calls.add(String.valueOf(fruit));
            }
        });
        // Apple is not an int, so amount takes its default 1; takeOptionalValueUsed is then true,
        // so the word is left for fruit, which maps regardless of case.
        assertTrue(manager.execute("bob", "give Apple"));
        assertTrue(manager.execute("bob", "give 3 pear"));
        // No word is left for amount after apple, so its default 2 is used.
        assertTrue(manager.execute("bob", "take apple"));
        // An extra word after the fruit is expected to keep the line from parsing.
        assertFalse(manager.execute("bob", "take apple x"));
        // @AllowNull lets the unmapped stone become null instead of failing the parse, so drop
        // runs with null.
        assertTrue(manager.execute("bob", "drop stone"));
        assertEquals(List.of("1 APPLE", "3 PEAR", "APPLE 2", "null"), calls);
        assertEquals(List.of("apple", "pear"), manager.tabComplete("bob", "give "));
    }

    @Test
    void regexRefusesWithItsMessage() {
        CommandManager manager = manager(new Object() {
            @Register("name")
            public void name(Object sender, @Regex(value = "[a-z]+", error = "Only letters") String name) {
                calls.add(name);
            }
        });
        assertTrue(manager.execute("bob", "name abc"));
        // ab1 fails the pattern, so the annotation's error text is the message sent.
        assertTrue(manager.execute("bob", "name ab1"));
        assertEquals(List.of("abc"), calls);
        assertEquals(List.of("bob: Only letters"), messages);
    }

    @Test
    void startsWithPrefixesCompletionsAndRefuses() {
        CommandManager manager = manager(new Object() {
            @Register("channel")
            public void channel(Object sender, @StaticValue({"main", "#news"}) @StartsWith("#") String channel) {
                calls.add(channel);
            }
        });
        assertTrue(manager.execute("bob", "channel #news"));
        // main is a listed static value but lacks the # prefix, so it parses and is then refused.
        assertTrue(manager.execute("bob", "channel main"));
        assertEquals(List.of("#news"), calls);
        assertEquals(List.of("bob: The value does not start with the required prefix"), messages);
        // Completions are expected to carry the prefix, turning main into #main.
        assertEquals(List.of("#main", "#news"), manager.tabComplete("bob", "channel "));
    }

    @Test
    void staticValuesMapToTextPositionAndBoolean() {
        CommandManager manager = manager(new Object() {
            @Register("mode")
            public void mode(Object sender, @StaticValue({"low", "high"}) String name, @StaticValue({"low", "high"}) int index, @StaticValue({"off", "on"}) boolean on) {
                calls.add(name + " " + index + " " + on);
            }
        });
        // The same word maps as text to itself, as an int to its position among the values, and as
        // a boolean to true for the second value: high gives 1 and on gives true.
        assertTrue(manager.execute("bob", "mode high high on"));
        assertTrue(manager.execute("bob", "mode low low off"));
        // mid is not among the listed values, so the line does not parse.
        assertFalse(manager.execute("bob", "mode mid low on"));
        assertEquals(List.of("high 1 true", "low 0 false"), calls);
        // The last word, o, completes the third argument, and both off and on start with o.
        assertEquals(List.of("off", "on"), manager.tabComplete("bob", "mode low high o"));
    }

    @Test
    void tabFilterContainsIgnoringCase() {
        CommandManager manager = manager(new Object() {
            @Register("eat")
            public void eat(Object sender, @TabFilter(TabFilterType.CONTAINS) @StaticValue({"apple", "pineapple", "pear"}) String fruit, @StaticValue({"apple", "pineapple"}) String other) {
            }
        });
        // CONTAINS finds APP in apple and pineapple regardless of case, but not in pear.
        assertEquals(List.of("apple", "pineapple"), manager.tabComplete("bob", "eat APP"));
        // The second argument has no TabFilter and is expected to keep only apple, whose start
        // matches APP regardless of case.
        assertEquals(List.of("apple"), manager.tabComplete("bob", "eat pear APP"));
    }

    @Test
    void uniqueRefusesAndDropsRepeatedValues() {
        CommandManager manager = manager(new Object() {
            @Register("buy")
            public void buy(Object sender, @Unique Fruit... fruits) {
                calls.add(Arrays.toString(fruits));
            }
        });
        assertTrue(manager.execute("bob", "buy apple pear"));
        // The second APPLE is already in given, so parse answers null for a unique array.
        assertFalse(manager.execute("bob", "buy apple apple"));
        assertEquals(List.of("[APPLE, PEAR]"), calls);
        // parse stops at the empty last word with given holding APPLE, and complete drops APPLE as
        // already given, leaving pear.
        assertEquals(List.of("pear"), manager.tabComplete("bob", "buy apple "));
    }

    @Test
    void registrationRefusesBrokenCommandsNamingTheMethod() {
        CommandManager manager = manager();
        Object returnsValue = new Object() {
            @Register("count")
            public int count(Object sender) {
                return 0;
            }
        };
        Object noExecutorMapper = new Object() {
            @Register("size")
            public void size(Integer sender) {
            }
        };
        Object noMapper = new Object() {
            @Register("start")
            public void start(Object sender, Thread thread) {
            }
        };
        // Each message must name the failing method: count has a non-void return, size has a
        // sender type with no executor mapper (only Object and String are added), and start has a
        // parameter type with no mapper.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> manager.register(returnsValue)).getMessage().contains("count"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> manager.register(noExecutorMapper)).getMessage().contains("size"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> manager.register(noMapper)).getMessage().contains("start"));
    }
}
