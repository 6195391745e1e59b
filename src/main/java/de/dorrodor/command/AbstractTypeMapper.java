package de.dorrodor.command;

import java.util.Collection;

/**
 * Maps a typed word to a value and completes a word being typed.
 *
 * @param <K> the sender
 * @param <T> the value
 */
public interface AbstractTypeMapper<K, T> {

    /** The value of the word, or null for a word that cannot be mapped. */
    T map(K sender, PreviousArguments previousArguments, String arg);

    /**
     * The candidates for the word being typed, which is empty right after a space; an empty
     * collection offers none.
     */
    Collection<String> tabComplete(K sender, PreviousArguments previousArguments, String arg);

    /** True when the next parameter's completions are offered beside this one's. */
    default boolean appendNextElementTabCompletions() {
        return false;
    }
}
