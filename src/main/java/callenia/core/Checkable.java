/*
 * Declares a single query reporting whether an implementing object is active.
 */
package callenia.core;

public interface Checkable {
  public abstract boolean isActive();
}
