package de.dorrodor.command;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

public final class CommandUtils {

    private CommandUtils() {
    }

    /** The parameter's annotations that a handler serves, in their order. */
    public static List<Annotation> getAnnotations(Parameter parameter) {
        // Keeps the order of getAnnotations. Annotations without a handler, such as Name and
        // AllowNull, are left out.
        return Arrays.stream(parameter.getAnnotations())
                .filter(annotation -> annotation.annotationType().isAnnotationPresent(Handler.Implementation.class))
                .toList();
    }

    /**
     * Compares a number, read in the given type, with the bound given for that type: negative
     * below, 0 equal, positive above.
     */
    public static ToIntFunction<Number> createComparator(String annotationName, Class<?> type, int intValue, long longValue, float floatValue, double doubleValue) {
        // Only the bound matching the parameter's type counts; for a long parameter, intValue,
        // floatValue and doubleValue are ignored.
        if (type == int.class || type == Integer.class) {
            // The number is read in the parameter's type, so intValue may truncate a wider value.
            return number -> Integer.compare(number.intValue(), intValue);
        } else if (type == long.class || type == Long.class) {
            return number -> Long.compare(number.longValue(), longValue);
        } else if (type == float.class || type == Float.class) {
            // Float.compare and Double.compare order NaN above every number and -0.0 below 0.0,
            // unlike the < operator.
            return number -> Float.compare(number.floatValue(), floatValue);
        } else if (type == double.class || type == Double.class) {
            return number -> Double.compare(number.doubleValue(), doubleValue);
        }
        throw new UnsupportedOperationException(annotationName + " cannot compare " + type.getName());
    }
}
