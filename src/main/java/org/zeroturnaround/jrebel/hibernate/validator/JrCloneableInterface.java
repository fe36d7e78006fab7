package org.zeroturnaround.jrebel.hibernate.validator;

/**
 * Added to the configuration; jrClone returns a shallow copy that the factory retains for
 * re-initialization.
 */
public interface JrCloneableInterface {
  /**
   * Declared as Object, so this interface needs no validator type.
   */
  Object jrClone();
}
