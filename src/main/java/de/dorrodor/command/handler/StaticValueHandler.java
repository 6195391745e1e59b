/*
 * Maps a parameter to one of a fixed list of words given in StaticValue; the class is marked
 * deprecated. check allows String, int, long and boolean parameters, boxed or primitive.
 * getTypeMapper returns a standalone mapper and ignores parentTypeMapper. Strings go through
 * SimpleMapper and numbers map a word to its position in the list. Booleans map a word to true
 * unless its position is listed in falseValues.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.Handler;
import de.dorrodor.command.PreviousArguments;
import de.dorrodor.command.annotations.StaticValue;
import de.dorrodor.command.mapper.SimpleMapper;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handle `StaticValue` annotation
 */
@Deprecated
public final class StaticValueHandler {

    public static final class Impl implements Handler.HandlerParameter<StaticValue, Object, Object> {
        @Override
        public void check(StaticValue annotation, Parameter parameter, int index, Handler.DataCheckable manager) throws Exception {
            if (index == 0) {
                throw new UnsupportedOperationException("StaticValue annotation cannot be used on first parameter");
            }
            // Arrays are not unwrapped here, so an int[] parameter is rejected.
            Class<?> type = parameter.getType();
            if (type == String.class) {
                //nop
            } else if (type == int.class || type == Integer.class) {
                //nop
            } else if (type == long.class || type == Long.class) {
                //nop
            } else if (type == boolean.class || type == Boolean.class) {
                //nop
            } else {
                throw new UnsupportedOperationException("StaticValue parameter must be String, int, long or boolean");
            }
        }


        @Override
        public AbstractTypeMapper<Object, Object> getTypeMapper(StaticValue annotation, Parameter parameter, int index, Handler.DataReadable manager, AbstractTypeMapper<Object, Object> parentTypeMapper) {
            Class<?> type = parameter.getType();
            if (type == String.class) {
                // Converted to the declared return type through the raw type, as an unchecked
                // cast.
                return (AbstractTypeMapper<Object, Object>) (AbstractTypeMapper) new SimpleMapper(annotation.value());
            } else {
                // Copied into an ArrayList; the same list serves as both the lookup table and the
                // completion list.
                List<String> tabCompletes = new ArrayList<>(Arrays.asList(annotation.value()));

                if (type == int.class || type == Integer.class) {
                    return new AbstractTypeMapper<>() {
                        @Override
                        public Object map(Object sender, PreviousArguments previousArguments, String arg) {
                            // indexOf uses exact, case-sensitive equals and the first match: with
                            // values {"low","mid","high"}, "mid" maps to 1 and "Mid" maps to null.
                            int index = tabCompletes.indexOf(arg);
                            return index == -1 ? null : index;
                        }

                        @Override
                        public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                            // Returns every value regardless of arg, as the same list object on
                            // each call.
                            return tabCompletes;
                        }
                    };
                } else if (type == long.class || type == Long.class) {
                    return new AbstractTypeMapper<>() {
                        @Override
                        public Object map(Object sender, PreviousArguments previousArguments, String arg) {
                            // Same lookup as in the int case, with the position boxed as a Long.
                            long index = tabCompletes.indexOf(arg);
                            return index == -1 ? null : index;
                        }

                        @Override
                        public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                            return tabCompletes;
                        }
                    };
                } else {
                    // falseValues holds positions in the list, not words.
                    Set<Integer> falseValues = new HashSet<>();
                    for (int i: annotation.falseValues()) {
                        falseValues.add(i);
                    }
                    return new AbstractTypeMapper<>() {
                        @Override
                        public Object map(Object sender, PreviousArguments previousArguments, String arg) {
                            int index = tabCompletes.indexOf(arg);
                            // With values {"off","on"} and falseValues {0}, "off" maps to false,
                            // "on" to true and any other word to null; an empty falseValues makes
                            // every listed word true.
                            return index == -1 ? null : !falseValues.contains(index);
                        }

                        @Override
                        public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                            return tabCompletes;
                        }
                    };
                }
            }
        }
    }
}
