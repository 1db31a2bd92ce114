/*
 * Abstract class with no members; it can only be subclassed, never instantiated.
 */
package app.core;

public abstract class EmptyBase {
}
