package de.dorrodor.command.graph;

import de.dorrodor.command.annotations.TabFilterType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A registered command: its literal words, the method it runs and the arguments that follow.
 */
public final class CommandNode {

    private final Object commands;
    private final Method method;
    private final String[] literals;
    private final String description;
    private final boolean noTabComplete;
    private final Function<Object, ?> executorMapper;
    private final List<ArgumentNode> arguments;

    public CommandNode(Object commands, Method method, String[] literals, String description, boolean noTabComplete, Function<Object, ?> executorMapper, List<ArgumentNode> arguments) {
        this.commands = commands;
        this.method = method;
        this.literals = literals;
        this.description = description;
        this.noTabComplete = noTabComplete;
        this.executorMapper = executorMapper;
        this.arguments = arguments;
    }

    public String[] getLiterals() {
        return literals.clone();
    }

    public String getDescription() {
        return description;
    }

    /**
     * Runs the command when it parses the words: false when it does not, true when it does, even
     * if a validator refuses a value.
     */
    public boolean execute(Object sender, String[] words, BiConsumer<Object, String> messages) {
        // A literal mismatch, compared ignoring case, or too few words means this is not the
        // command. The caller can then try another one.
        if (words.length < literals.length || !startsWith(words, literals.length)) {
            return false;
        }
        // A null executor means this sender's type is not accepted here. whoami refuses the sender
        // 42 this way.
        Object executor = executorMapper.apply(sender);
        if (executor == null) {
            return false;
        }
        NodeData data = new NodeData(sender, messages);
        Object[] values = parse(executor, data, words, words.length, null);
        if (values == null) {
            return false;
        }
        // values[0] holds the executor, so argument i sits at values[i + 1].
        for (int i = 0; i < arguments.size(); i++) {
            if (!arguments.get(i).validate(executor, values[i + 1], data)) {
                // A refused value still counts as handled, so no other command is tried. The
                // validator has already sent its own message.
                return true;
            }
        }
        try {
            // The method's own exception comes out as the cause of an IllegalStateException.
            method.invoke(commands, values);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Command " + method + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Adds the completions of the last word: the next literal, or those of its argument. */
    public void tabComplete(Object sender, String[] words, BiConsumer<Object, String> messages, Collection<String> completions) {
        // end is the index of the word being completed. For "calc a" end is 1.
        int end = words.length - 1;
        // Only the literals before the last word must match; the last one may be half typed.
        if (noTabComplete || !startsWith(words, Math.min(end, literals.length))) {
            return;
        }
        Object executor = executorMapper.apply(sender);
        if (executor == null) {
            return;
        }
        if (end < literals.length) {
            if (TabFilterType.STARTS_WITH.matches(literals[end], words[end])) {
                completions.add(literals[end]);
            }
        } else {
            parse(executor, new NodeData(sender, messages), words, end, completions);
        }
    }

    private boolean startsWith(String[] words, int count) {
        for (int i = 0; i < count; i++) {
            if (!literals[i].equalsIgnoreCase(words[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the words from the end of the literals up to end into the method's arguments, the
     * executor first; null when they do not parse. With completions given, it stops at the
     * argument where the word at end falls, adds its completions and answers null.
     */
    private Object[] parse(Object executor, NodeData data, String[] words, int end, Collection<String> completions) {
        Object[] values = new Object[arguments.size() + 1];
        values[0] = executor;
        int word = literals.length;
        for (int i = 0; i < arguments.size(); i++) {
            ArgumentNode argument = arguments.get(i);
            List<Object> given = new ArrayList<>();
            // An array argument takes every word up to end, leaving none for the arguments after
            // it.
            while (argument.arrayType != null && word < end) {
                data.hasMoreArguments = true;
                Object element = argument.mapper.map(executor, data, words[word++]);
                // && binds tighter than ||: this fails on a null without @AllowNull, or on a
                // repeat under @Unique.
                if (element == null && !argument.allowNull || argument.unique && given.contains(element)) {
                    return null;
                }
                given.add(element);
            }
            // The words ran out at this argument, so the word at end belongs to it, or to a later
            // one if this mapper lets completions run on.
            if (completions != null && word == end && !argument.supplied) {
                for (int next = i; next < arguments.size(); next++) {
                    ArgumentNode nextArgument = arguments.get(next);
                    if (!nextArgument.supplied) {
                        // Only the current argument has values given so far; later ones start
                        // empty.
                        nextArgument.complete(executor, data, words[end], next == i ? given : List.of(), completions);
                        if (!nextArgument.mapper.appendNextElementTabCompletions()) {
                            break;
                        }
                    }
                }
                return null;
            }
            Object value;
            if (argument.arrayType != null) {
                value = argument.toArray(given);
            } else {
                // A supplied argument takes no word. When the words have run out, the mapper gets
                // null and may answer a default.
                boolean wordLeft = !argument.supplied && word < end;
                data.hasMoreArguments = wordLeft;
                value = argument.mapper.map(executor, data, wordLeft ? words[word] : null);
                // After a default value the word is left for the next argument.
                if (!data.takeOptionalValueUsed() && wordLeft) {
                    word++;
                }
            }
            if (value == null && !argument.allowNull) {
                return null;
            }
            data.put(argument.name, value);
            values[i + 1] = value;
        }
        // Words left over mean no match. "take apple x" fails this way.
        return word < end ? null : values;
    }
}
