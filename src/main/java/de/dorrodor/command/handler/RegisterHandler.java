/*
 * Validates and registers command methods annotated with Register. check requires a void method
 * whose first parameter type has an executor mapper. Each later unannotated parameter must be an
 * enum or have a type mapper. Each annotated parameter, including the first, is passed to the
 * check of the handler named by its annotation's Handler.Implementation. run then hands the method
 * to manager.addCommand.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.CommandUtils;
import de.dorrodor.command.Handler;
import de.dorrodor.command.annotations.Register;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

public final class RegisterHandler {

    public static final class Impl implements Handler.HandlerMethod<Register> {
        @Override
        public void check(Register annotation, Method method, Handler.DataCheckable manager) throws Exception {
            if (method.getParameterCount() == 0) {
                throw new UnsupportedOperationException("Register method must have at least one parameter");
            }
            if (method.getReturnType() != void.class) {
                throw new UnsupportedOperationException("Register method must return void");
            }
            if (!manager.hasExecutorMapper(method.getParameterTypes()[0])) {
                throw new UnsupportedOperationException("Register method first parameter must have a executor mapper registered");
            }
            Parameter[] parameters = method.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i];
                List<Annotation> annotations = CommandUtils.getAnnotations(parameter);
                if (annotations.isEmpty()) {
                    // If there are no annotations, the parameter must be mappable (or the first one, so preMapped objects are allowed)
                    if (i != 0) {
                        // Normal parameter
                        Class<?> type = parameter.getType(); // Use the component type for array -> varargs support
                        if (type.isArray()) {
                            type = type.getComponentType();
                        }
                        // Enums are accepted without a registered mapper; other types are looked
                        // up by their binary class name.
                        if (type.isEnum()) {
                            continue;
                        }
                        if (manager.hasMapper(type.getName())) {
                            continue;
                        }
                        throw new UnsupportedOperationException("Register method parameter " + parameter.getName() + " must be annotated or have a type mapper");
                    }
                } else {
                    // Otherwise check every annotation on the parameter
                    for (Annotation annotation1 : annotations) {
                        // Annotated parameters skip the mapper test, and the handlers' own checks
                        // decide instead; each receives the parameter index so it can reject
                        // position 0.
                        getParameterHandler(annotation1).check(annotation1, parameter, i, manager);
                    }
                }
            }
        }

        /**
         * Each call builds a fresh handler through its public no-argument constructor; the
         * annotation's type must carry Handler.Implementation, and the named class must implement
         * HandlerParameter.
         */
        public static Handler.HandlerParameter getParameterHandler(Annotation annotation) {
            Handler.Implementation handler = annotation.annotationType().getAnnotation(Handler.Implementation.class);
            Handler handlerObject;
            try {
                handlerObject = handler.value().getConstructor().newInstance();
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                // Reflection failures are rethrown as UnsupportedOperationException with the
                // original exception as cause.
                throw new UnsupportedOperationException("Handler " + handler.value().getName() + " cannot be used to check the argument validity", e);
            }
            if (!(handlerObject instanceof Handler.HandlerParameter)) {
                throw new UnsupportedOperationException("Handler " + handlerObject.getClass().getName() + " is not a HandlerParameter");
            }
            return (Handler.HandlerParameter) handlerObject;
        }

        @Override
        public int getRunPriority() {
            // Highest possible run priority, the opposite end of the range from SupplierHandler's
            // Integer.MIN_VALUE.
            return Integer.MAX_VALUE;
        }

        @Override
        public void run(Register annotation, Method method, Handler.DataWritable manager) {
            // Name, description and the noTabComplete flag are taken directly from the annotation.
            manager.addCommand(method, annotation.value(), annotation.description(), annotation.noTabComplete());
        }
    }
}
