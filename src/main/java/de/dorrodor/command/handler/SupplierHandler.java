/*
 * Registers type suppliers from methods annotated with Supplier and checks the parameters that
 * consume them. The method check requires a parameterless method returning an AbstractTypeMapper.
 * run invokes it through manager and stores the result under the annotation's name, or else under
 * the binary name of the declared or generic return type. The parameter check requires that a
 * supplier exists under the matching key and forbids other handler-backed annotations on the same
 * parameter.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.AbstractTypeSupplier;
import de.dorrodor.command.Handler;
import de.dorrodor.command.annotations.AllowNull;
import de.dorrodor.command.annotations.Name;
import de.dorrodor.command.annotations.Supplier;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Optional;

/**
 * Handle the `Supplier` annotation
 */
public final class SupplierHandler {

    public static final class Impl implements Handler.HandlerMethod<Supplier>, Handler.HandlerParameter<Supplier, Object, Object> {
        @Override
        public void check(Supplier annotation, Method method, Handler.DataCheckable manager) throws Exception {
            if (method.getParameterCount() != 0) {
                throw new UnsupportedOperationException("Supplier method must have no parameters");
            }
            if (!AbstractTypeMapper.class.isAssignableFrom(method.getReturnType())) {
                throw new UnsupportedOperationException("Supplier method must return AbstractTypeMapper");
            }
            {
                // A non-empty name becomes the lookup key, so no type needs to be resolved.
                if (annotation.value() != null && !annotation.value().isEmpty()) {
                    return;
                }
                Optional<Class<?>> genericTypeOfReturn = getGenericTypeOfReturn(method);
                // type() equal to void means no type was given, so the generic return type must be
                // found. When both are present, the declared type must be a supertype of the
                // generic one: Number is allowed for a generic Integer, but Integer is not allowed
                // for a generic Number.
                if(annotation.type() == void.class) {
                    if(genericTypeOfReturn.isEmpty()) {
                        throw new UnsupportedOperationException("Please supply a class type to the Supplier");
                    }
                } else if (genericTypeOfReturn.isPresent()) {
                    if(!annotation.type().isAssignableFrom(genericTypeOfReturn.get())) {
                        throw new UnsupportedOperationException("Supplied type does not conform to actual type");
                    }
                }
            }
        }

        @Override
        public int getRunPriority() {
            // Lowest possible run priority, the opposite end from RegisterHandler's
            // Integer.MAX_VALUE.
            return Integer.MIN_VALUE;
        }

        @Override
        public void run(Supplier annotation, Method method, Handler.DataWritable manager) {
            // The method result is registered as returned, without further checks.
            AbstractTypeSupplier abstractTypeSupplier = manager.invoke(method);
            if (annotation.value() == null || annotation.value().isEmpty()) {
                Class<?> type = annotation.type();
                if(type == void.class) {
                    // get() relies on check having rejected a void type that has no generic return
                    // type.
                    type = getGenericTypeOfReturn(method).get();
                }
                // Registration uses getName, the same key the parameter check builds, so a
                // supplier for Integer is not found by a Number parameter.
                manager.addSupplier(type.getName(), annotation.local(), abstractTypeSupplier);
            } else {
                manager.addSupplier(annotation.value(), annotation.local(), abstractTypeSupplier);
            }
        }

        @Override
        public void check(Supplier annotation, Parameter parameter, int index, Handler.DataCheckable manager) throws Exception {
            if (index == 0) {
                throw new UnsupportedOperationException("Supplier annotation cannot be used on the first parameter");
            }
            String type;
            if(annotation.value() == null || annotation.value().isEmpty()) {
                // Without a name, the supplier is looked up by the parameter type's getName().
                type = parameter.getType().getName();
            } else {
                type = annotation.value();
            }
            if (!manager.hasSupplier(type)) {
                throw new UnsupportedOperationException("Supplier '" + annotation.value() + "' not found");
            }
            // Annotations whose types lack Handler.Implementation are ignored; any handler-backed
            // annotation other than Supplier, AllowNull or Name fails the check.
            boolean hasDisallowedAnnotations = Arrays.stream(parameter.getAnnotations())
                    .filter(anno -> !(anno instanceof Supplier))
                    .filter(anno -> !(anno instanceof AllowNull))
                    .filter(anno -> !(anno instanceof Name))
                    .anyMatch(anno -> anno.annotationType().isAnnotationPresent(Handler.Implementation.class));

            if(hasDisallowedAnnotations) {
                throw new UnsupportedOperationException("Only AllowNull or Name can be used in conjunction with Supplier annotation");
            }
        }
    }
}
