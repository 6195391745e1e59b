package de.dorrodor.command.graph;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.AbstractTypeValidator;
import de.dorrodor.command.annotations.AllowNull;
import de.dorrodor.command.annotations.Name;
import de.dorrodor.command.annotations.Supplier;
import de.dorrodor.command.annotations.TabFilterType;
import de.dorrodor.command.handler.TabFilterHandler;
import de.dorrodor.command.handler.UniqueHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.List;

/**
 * One parameter of a command after the sender: how its words are mapped, validated and
 * completed.
 */
public final class ArgumentNode {

    final String name;
    final AbstractTypeMapper<Object, Object> mapper;
    private final List<AbstractTypeValidator<Object, Object>> validators;
    /** The component type of an array or varargs parameter that takes every word left; else null. */
    final Class<?> arrayType;
    /** A @Supplier parameter takes no word. */
    final boolean supplied;
    final boolean allowNull;
    final boolean unique;
    private final TabFilterType tabFilterType;

    public ArgumentNode(Parameter parameter, AbstractTypeMapper<Object, Object> mapper, List<AbstractTypeValidator<Object, Object>> validators) {
        Name name = parameter.getAnnotation(Name.class);
        this.name = name == null ? parameter.getName() : name.value();
        this.mapper = mapper;
        this.validators = validators;
        this.supplied = parameter.isAnnotationPresent(Supplier.class);
        this.arrayType = supplied ? null : parameter.getType().getComponentType();
        this.allowNull = parameter.isAnnotationPresent(AllowNull.class);
        this.unique = UniqueHandler.isPresent(parameter);
        this.tabFilterType = TabFilterHandler.getTabFilterType(parameter);
    }

    /**
     * Array.set unboxes each element into a primitive component type, so an int... parameter gets
     * an int[] built from the mapped Integer values.
     */
    Object toArray(List<Object> values) {
        Object array = Array.newInstance(arrayType, values.size());
        for (int i = 0; i < values.size(); i++) {
            Array.set(array, i, values.get(i));
        }
        return array;
    }

    /** Runs the validators on the value, or on each element of an array, until one refuses. */
    boolean validate(Object executor, Object value, NodeData data) {
        // For an array, every validator runs on each element. An empty array runs none and passes.
        int count = arrayType == null ? 1 : Array.getLength(value);
        for (AbstractTypeValidator<Object, Object> validator : validators) {
            for (int i = 0; i < count; i++) {
                if (!validator.validate(executor, arrayType == null ? value : Array.get(value, i), data)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Adds the completions of the typed word that pass the filter and were not given already. */
    void complete(Object executor, NodeData data, String typed, List<Object> given, Collection<String> completions) {
        // A word is always being typed while completing, so mappers are told another word is
        // present.
        data.hasMoreArguments = true;
        for (String completion : mapper.tabComplete(executor, data, typed)) {
            // Under @Unique, a completion is dropped when it maps to a value already given. After
            // "buy apple " only pear is offered.
            if (tabFilterType.matches(completion, typed) && !(unique && given.contains(mapper.map(executor, data, completion)))) {
                completions.add(completion);
            }
        }
    }
}
