package de.dorrodor.command;

/**
 * Supplies a parameter's value without a typed word: the framework calls map with a null word.
 */
public interface AbstractTypeSupplier<K, T> extends AbstractTypeMapper<K, T> {
}
