/*
 * Forwards each of the three mapper calls unchanged to the wrapped mapper, so a subclass that
 * overrides one call keeps the wrapped behaviour for the others, including whether the next
 * argument's completions are appended.
 */
package de.dorrodor.command.mapper.internal;

import de.dorrodor.command.AbstractTypeMapper;
import de.dorrodor.command.PreviousArguments;

import java.lang.annotation.Annotation;
import java.util.Collection;

/**
 * Passes every call to the mapper it wraps; a handler's subclass overrides the one it changes
 * for its annotation.
 */
public class DelegatingMapper<K, T> implements AbstractTypeMapper<K, T> {

    /**
     * Protected so that an overriding subclass can still call the wrapped mapper around its own
     * change.
     */
    protected final AbstractTypeMapper<K, T> delegate;

    public DelegatingMapper(AbstractTypeMapper<K, T> delegate, Annotation annotation) {
        this.delegate = delegate;
    }

    @Override
    public T map(K sender, PreviousArguments previousArguments, String arg) {
        return delegate.map(sender, previousArguments, arg);
    }

    @Override
    public Collection<String> tabComplete(K sender, PreviousArguments previousArguments, String arg) {
        return delegate.tabComplete(sender, previousArguments, arg);
    }

    @Override
    public boolean appendNextElementTabCompletions() {
        return delegate.appendNextElementTabCompletions();
    }
}
