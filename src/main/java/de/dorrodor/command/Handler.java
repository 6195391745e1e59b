package de.dorrodor.command;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

/**
 * A handler serves one annotation: it checks where the annotation is used and, on a method,
 * registers what the method declares, or, on a parameter, builds its mapper and validator.
 */
public interface Handler {

    /**
     * Names the handler of an annotation type; the framework creates it with its no-argument
     * constructor.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.ANNOTATION_TYPE)
    @interface Implementation {
        /**
         * Needs a public no-argument constructor; otherwise register fails with
         * UnsupportedOperationException.
         */
        Class<? extends Handler> value();
    }

    interface HandlerMethod<T extends Annotation> extends Handler {
        /**
         * Throwing refuses the annotation's use; register reports the exception's message with the
         * method.
         */
        void check(T annotation, Method method, DataCheckable manager) throws Exception;

        /** Handlers run in ascending priority while an object is registered. */
        int getRunPriority();

        /**
         * Called only after check has passed for the same annotation and method.
         */
        void run(T annotation, Method method, DataWritable manager);

        /**
         * The last type argument of the method's generic return type, for example the T of
         * AbstractTypeMapper&lt;Object, T&gt;, when that is a class.
         */
        default Optional<Class<?>> getGenericTypeOfReturn(Method method) {
            // A raw return type gives an empty answer.
            if (method.getGenericReturnType() instanceof ParameterizedType returnType) {
                Type[] arguments = returnType.getActualTypeArguments();
                // The answer is empty when the last argument is itself parameterized, such as
                // List&lt;String&gt;, or is a type variable or wildcard.
                if (arguments[arguments.length - 1] instanceof Class<?> type) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }
    }

    interface HandlerParameter<T extends Annotation, K, V> extends Handler {
        void check(T annotation, Parameter parameter, int index, DataCheckable manager) throws Exception;

        /** True when getTypeMapper wraps the mapper that the parameter has so far. */
        default boolean needsParentTypeMapper() {
            return false;
        }

        /**
         * parentTypeMapper is null unless needsParentTypeMapper is true. Returning null keeps the
         * mapper found so far.
         */
        default AbstractTypeMapper<K, V> getTypeMapper(T annotation, Parameter parameter, int index, DataReadable manager, AbstractTypeMapper<K, V> parentTypeMapper) {
            return null;
        }

        /** Validators run in ascending priority. */
        default int getValidatorPriority() {
            return 0;
        }

        /**
         * Null means this annotation adds no validator.
         */
        default AbstractTypeValidator<K, V> getValidator(T annotation, Parameter parameter, int index, DataReadable manager) {
            return null;
        }
    }

    /**
     * Check only sees lookups, so it cannot change what is registered.
     */
    interface DataCheckable {
        boolean hasExecutorMapper(Class<?> type);

        boolean hasMapper(String name);

        boolean hasSupplier(String name);
    }

    /**
     * The mutating view given to run, valid only while an object is registered.
     */
    interface DataWritable {
        /** Calls the method on the object being registered. */
        <T> T invoke(Method method);

        void addMapper(String name, boolean local, AbstractTypeMapper<?, ?> mapper);

        void addSupplier(String name, boolean local, AbstractTypeSupplier<?, ?> supplier);

        void addCommand(Method method, String[] literals, String description, boolean noTabComplete);
    }

    interface DataReadable {
        /** The mapper of that name, or null when there is none. */
        <K, T> AbstractTypeMapper<K, T> getMapper(String name);
    }
}
