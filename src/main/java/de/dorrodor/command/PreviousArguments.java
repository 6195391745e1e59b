package de.dorrodor.command;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of the earlier arguments of a command line, by name.
 */
public class PreviousArguments {

    /** Whether a word is left for the argument being mapped. */
    public boolean hasMoreArguments;

    /**
     * Keyed by the parameter's name, or by its Name annotation's value.
     */
    protected final Map<String, Object> values = new HashMap<>();

    protected boolean optionalValueUsed;

    @SuppressWarnings("unchecked")
    public <T> T getByName(String name) {
        // Null for an unknown name or an argument not mapped yet. A wrong T fails with
        // ClassCastException at the caller's assignment.
        return (T) values.get(name);
    }

    /** Marks that the mapper used a default, so the typed word is left for the next argument. */
    public void usedOptionalValue() {
        optionalValueUsed = true;
    }
}
