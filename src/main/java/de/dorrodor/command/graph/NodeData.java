package de.dorrodor.command.graph;

import de.dorrodor.command.AbstractTypeValidator;
import de.dorrodor.command.PreviousArguments;

import java.text.MessageFormat;
import java.util.function.BiConsumer;

/**
 * The state of one parse of a command line: the sender and the values so far by name. Messages
 * go to the manager's message sink for this sender.
 */
public final class NodeData extends PreviousArguments implements AbstractTypeValidator.MessageSender {

    private final Object sender;
    private final BiConsumer<Object, String> messages;

    public NodeData(Object sender, BiConsumer<Object, String> messages) {
        this.sender = sender;
        this.messages = messages;
    }

    @Override
    public void send(String message, Object... args) {
        // MessageFormat puts args into {0}, {1} and so on. A single quote in the message escapes,
        // so a literal apostrophe must be doubled.
        messages.accept(sender, MessageFormat.format(message, args));
    }

    public void put(String name, Object value) {
        // Later arguments look this value up by name, as @Min.Reference("low") does.
        values.put(name, value);
    }

    /** Whether the last mapper called usedOptionalValue(); clears the mark. */
    public boolean takeOptionalValueUsed() {
        boolean used = optionalValueUsed;
        optionalValueUsed = false;
        return used;
    }
}
