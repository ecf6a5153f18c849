/*
 * One-method test on an item, used here to find scheduled tasks.
 */
package com.daldalia.capi.interfaces;

public interface Predicate<T> {
    boolean match(T item);
}
