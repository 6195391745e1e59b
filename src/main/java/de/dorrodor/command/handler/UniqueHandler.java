package de.dorrodor.command.handler;

import de.dorrodor.command.Handler;
import de.dorrodor.command.annotations.Unique;

import java.lang.reflect.Parameter;

/**
 * This class handles the `Unique` annotation and
 * checks if the annotation can be used
 */
public final class UniqueHandler {

    /**
     * Check if the Unique annotation is present on the parameter
     * @param parameter The parameter that should be checked
     * @return true if the annotation is present on the parameter otherwise false
     */
    public static boolean isPresent(Parameter parameter) {
        return parameter.isAnnotationPresent(Unique.class);
    }

    /**
     * Accepts the Unique annotation only on later parameters that can hold several values.
     */
    public static final class Impl implements Handler.HandlerParameter<Unique, Object, Object> {
        @Override
        public void check(Unique annotation, Parameter parameter, int index, Handler.DataCheckable manager) throws Exception {
            if (index == 0) {
                // The first parameter receives the executor and takes no argument annotations.
                throw new UnsupportedOperationException("Unique annotation cannot be used on the first parameter");
            }

            // Both arrays and varargs parameters are accepted. Any single-valued type is rejected.
            if (!parameter.getType().isArray() && !parameter.isVarArgs()) {
                throw new UnsupportedOperationException("Unique annotation cannot be used on non array types");
            }
        }
    }
}
