package de.dorrodor.command.handler;

import de.dorrodor.command.Handler;
import de.dorrodor.command.annotations.TabFilter;
import de.dorrodor.command.annotations.TabFilterType;

import java.lang.reflect.Parameter;

/**
 * This class handles the `TabFilter` annotation and provides
 * control over the tab completion filter
 */
public final class TabFilterHandler {

    /**
     * Get the TabFilterType of this parameter
     * @param parameter The parameter that is annotated with the TabFilter annotation
     * @return The TabFilterType which is set using the TabFilter annotation
     * or if no annotation is present the STARTS_WITH tab complete filter is used
     */
    public static TabFilterType getTabFilterType(Parameter parameter) {
        if (!parameter.isAnnotationPresent(TabFilter.class)) {
            return TabFilterType.STARTS_WITH;
        }
        // The annotation's own value replaces the STARTS_WITH default.
        return parameter.getAnnotation(TabFilter.class).value();
    }

    /**
     * The handler that checks if the annotation can be used
     */
    public static final class Impl implements Handler.HandlerParameter<TabFilter, Object, Object> {
        @Override
        public void check(TabFilter annotation, Parameter parameter, int index, Handler.DataCheckable manager) throws Exception {
            // Index 0 receives the executor, so a tab filter cannot apply there.
            if (index == 0) {
                throw new UnsupportedOperationException("TabFilter annotation cannot be used on first parameter");
            }
        }
    }
}
