/*
 * Registers type mappers that annotated methods produce, then hands them to annotated command
 * parameters. On a method, check requires no parameters and an AbstractTypeMapper return type. run
 * then invokes the method and stores the mapper under the annotation's value or, when that is
 * empty, under a class name. On a parameter, check requires the named mapper to be registered
 * already, and getTypeMapper fetches it by that same name.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.Handler;
import de.dorrodor.command.annotations.Mapper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Optional;

public final class MapperHandler {

    public static final class Impl implements Handler.HandlerMethod<Mapper>, Handler.HandlerParameter<Mapper, Object, Object> {
        @Override
        public void check(Mapper mapper, Method m, Handler.DataCheckable data) throws Exception {
            if(m.getParameterCount() != 0)
                throw new UnsupportedOperationException("Mapper method must have no parameters");
            if(!AbstractTypeMapper.class.isAssignableFrom(m.getReturnType()))
                throw new UnsupportedOperationException("Mapper method must return AbstractTypeMapper");
            // Without an explicit name the mapper is keyed by a class, so a class must be
            // derivable. It comes from type() when that isn't void, otherwise from the method's
            // generic return type. When both exist, the declared type must be a supertype of the
            // generic one.
            if(mapper.value() == null || mapper.value().isEmpty()) {
                Optional<Class<?>> type = getGenericTypeOfReturn(m);
                if(mapper.type() == void.class) {
                    if(type.isEmpty())
                        throw new UnsupportedOperationException("Please supply a class type to the Mapper");
                } else {
                    if(type.isPresent() && !mapper.type().isAssignableFrom(type.get()))
                        throw new UnsupportedOperationException("Supplied type does not conform to actual type");
                }
            }
        }

        @Override
        public int getRunPriority() {
            return Integer.MIN_VALUE;
        }

        @Override
        public void run(Mapper mapper, Method m, Handler.DataWritable data) {
            AbstractTypeMapper<Object, Object> objectObjectTypeMapper = data.invoke(m);
            if(mapper.value() == null || mapper.value().isEmpty()) {
                Class<?> type = mapper.type();
                // The unchecked get relies on check having rejected a void type with no resolvable
                // generic type. If the resolved type is java.lang.Integer, the key becomes
                // "java.lang.Integer".
                if (type == void.class)
                    type = getGenericTypeOfReturn(m).get();
                data.addMapper(type.getName(), mapper.local(), objectObjectTypeMapper);
            } else {
                data.addMapper(mapper.value(), mapper.local(), objectObjectTypeMapper);
            }
        }

        @Override
        public void check(Mapper mapper, Parameter parameter, int parameterIndex, Handler.DataCheckable data) throws Exception {
            if(parameterIndex == 0)
                throw new UnsupportedOperationException("Mapper annotation cannot be used on first parameter");
            // Lookup uses value() only, so a mapper registered under a class name must be
            // referenced here by that full class name string.
            if(!data.hasMapper(mapper.value()))
                throw new UnsupportedOperationException("Mapper '" + mapper.value() + "' not found");
        }

        @Override
        public AbstractTypeMapper<Object, Object> getTypeMapper(Mapper mapper, Parameter parameter, int parameterIndex, Handler.DataReadable data, AbstractTypeMapper<Object, Object> parentTypeMapper) {
            String name = mapper.value();
            AbstractTypeMapper<Object, Object> typeMapper = data.getMapper(name);
            if(typeMapper == null)
                throw new IllegalArgumentException("No mapper found for " + name);
            return typeMapper;
        }
    }


}
