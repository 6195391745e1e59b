package de.dorrodor.command.mapper;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.PreviousArguments;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Maps a word to itself when it is one of the values, and completes to the values.
 */
public class SimpleMapper<K> implements AbstractTypeMapper<K, String> {

    private final List<String> values;

    public SimpleMapper(String... values) {
        // Arrays.asList is a view of the given array and keeps its order, which the completions
        // follow.
        this.values = Arrays.asList(values);
    }

    @Override
    public String map(K sender, PreviousArguments previousArguments, String arg) {
        // A missing word (null) maps to null unless null is one of the values.
        return values.contains(arg) ? arg : null;
    }

    @Override
    public Collection<String> tabComplete(K sender, PreviousArguments previousArguments, String arg) {
        // Every value, whatever was typed. The argument's tab filter narrows them.
        return values;
    }
}
