package de.dorrodor.command.annotations;

import java.util.Locale;

/**
 * How completions are filtered by the word being typed, ignoring case.
 */
public enum TabFilterType {
    STARTS_WITH,
    CONTAINS;

    /**
     * Both words are lower-cased with Locale.ROOT so the default locale cannot change matching; an
     * empty typed word matches every completion.
     */
    public boolean matches(String completion, String typed) {
        String lowerCompletion = completion.toLowerCase(Locale.ROOT);
        String lowerTyped = typed.toLowerCase(Locale.ROOT);
        return this == CONTAINS ? lowerCompletion.contains(lowerTyped) : lowerCompletion.startsWith(lowerTyped);
    }
}
