/*
 * Enforces an upper bound taken from another, earlier argument of the same command, named by
 * Max.Reference. check confirms the parameter is numeric and that a preceding parameter with that
 * name exists with a compatible type. The tab-completion mapper and the validator both look the
 * referenced value up by name at use time. Each call builds a fresh comparator from it, since the
 * bound changes with what was entered earlier.
 */
package de.dorrodor.command.handler;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.AbstractTypeValidator;
import de.dorrodor.command.CommandUtils;
import de.dorrodor.command.Handler;
import de.dorrodor.command.PreviousArguments;
import de.dorrodor.command.annotations.Max;
import de.dorrodor.command.annotations.Name;
import de.dorrodor.command.graph.NodeData;
import de.dorrodor.command.mapper.internal.DelegatingMapper;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.ToIntFunction;

public final class MaxReferenceHandler {

    public static final class Impl implements Handler.HandlerParameter<Max.Reference, Object, Number> {

        @Override
        public void check(Max.Reference maxRef, Parameter parameter, int parameterIndex, Handler.DataCheckable data) throws Exception {
            if(parameterIndex == 0)
                throw new UnsupportedOperationException("Max.Reference annotation cannot be used on first parameter");

            Class<?> type = parameter.getType();
            if(type.isArray()) {
                type = type.getComponentType();
            }

            if(type != int.class && type != Integer.class &&
                    type != long.class && type != Long.class &&
                    type != float.class && type != Float.class &&
                    type != double.class && type != Double.class)
                throw new UnsupportedOperationException("Parameter " + parameterIndex + " of " + parameter.getDeclaringExecutable() + " is not a number.");

            Parameter[] parameters = parameter.getDeclaringExecutable().getParameters();

            // Only parameters before this one are searched, nearest first, and index 0 is never
            // considered. The first name match decides, so a duplicate name farther back is
            // ignored.
            for (int i = parameterIndex - 1; i >= 1; i--) {
                Parameter toCheck = parameters[i];
                Name name = toCheck.getAnnotation(Name.class);
                String varName;
                // Without a Name annotation the reflective parameter name is used, which is argN
                // unless the class was compiled with parameter names retained.
                if(name == null) {
                    varName = toCheck.getName();
                } else {
                    varName = name.value();
                }
                if(!varName.equals(maxRef.value()))
                    continue;

                Class<?> referenced = toCheck.getType();

                // The referenced parameter's type must be assignable to this parameter's element
                // type.
                if(!type.isAssignableFrom(referenced))
                    throw new UnsupportedOperationException("Parameter type being referenced cannot be assigned here!");

                return;
            }

            throw new UnsupportedOperationException("Parameter with name '" + maxRef.value() + "' does not exist.");
        }

        @Override
        public boolean needsParentTypeMapper() {
            return true;
        }

        @Override
        public AbstractTypeMapper<Object, Number> getTypeMapper(Max.Reference maxRef, Parameter parameter, int parameterIndex, Handler.DataReadable data, AbstractTypeMapper<Object, Number> parentTypeMapper) {
            Class<?> type = parameter.getType();
            if(type.isArray()) {
                type = type.getComponentType();
            }
            Class<?> finalType = type;

            String name = maxRef.value();

            // Threshold 0 drops only values above the referenced value; -1 also drops a value
            // equal to it.
            int minCompare = maxRef.inclusive() ? 0 : -1;

            return new DelegatingMapper<Object, Number>(parentTypeMapper, maxRef) {
                @Override
                public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
                    Number max = previousArguments.getByName(name);
                    // If getByName yields null, no completions are offered at all, not even the
                    // parent's.
                    if(max == null)
                        return Collections.emptyList();

                    ToIntFunction<Number> comparator = CommandUtils.createComparator("Max.Reference", finalType, max.intValue(), max.longValue(), max.floatValue(), max.doubleValue());

                    // As in the Max handler, a bound below zero (or zero when exclusive) means
                    // only candidates starting with a minus sign can qualify. Others are discarded
                    // before mapping.
                    boolean negativeOnly = comparator.applyAsInt(0) > minCompare;

                    Collection<String> tabCompletions = new ArrayList<>(super.tabComplete(sender, previousArguments, arg));
                    tabCompletions.removeIf(tabCompletion -> {
                        if(negativeOnly && !tabCompletion.startsWith("-"))
                            return true;
                        Number number = super.map(sender, previousArguments, tabCompletion);
                        if(number == null)
                            return false;
                        return comparator.applyAsInt(number) > minCompare;
                    });
                    // With nothing left, an inclusive reference offers the referenced value itself
                    // through the Number's own toString, so a referenced Integer 7 suggests "7".
                    if(tabCompletions.isEmpty() && maxRef.inclusive()) {
                        tabCompletions.add(max + "");
                    }
                    return tabCompletions;
                }
            };
        }

        @Override
        public int getValidatorPriority() {
            return 2;
        }

        @Override
        public AbstractTypeValidator<Object, Number> getValidator(Max.Reference maxRef, Parameter parameter, int parameterIndex, Handler.DataReadable data) {
            Class<?> type = parameter.getType();
            if(type.isArray()) {
                type = type.getComponentType();
            }
            Class<?> finalType = type;

            String name = maxRef.value();

            int compare = maxRef.inclusive() ? 0 : -1;

            return (sender, number, dataReadable) -> {
                // The lookup goes through NodeData, so the data passed in must be a NodeData or
                // the cast throws ClassCastException.
                Number maxNumber = ((NodeData) dataReadable).getByName(name);
                // A missing referenced value fails validation without any message, and this
                // happens before the null check on the value itself.
                if(maxNumber == null)
                    return false;

                ToIntFunction<Number> comparator = CommandUtils.createComparator("Max.Reference", finalType, maxNumber.intValue(), maxNumber.longValue(), maxNumber.floatValue(), maxNumber.doubleValue());

                if(number == null)
                    return true;
                if(comparator.applyAsInt(number) <= compare)
                    return true;
                String message = maxRef.error();
                if(message != null && !message.isEmpty()) {
                    dataReadable.send(message, number, maxNumber);
                }
                return false;
            };
        }
    }
}
