/*
 * Callback type through which a task hands over its result or its error.
 */
package com.talsano.surveys.utils;

/**
 * Receives a value, such as a task's result or error.
 */
public interface Consumer<T> {
    void accept(T t);
}
