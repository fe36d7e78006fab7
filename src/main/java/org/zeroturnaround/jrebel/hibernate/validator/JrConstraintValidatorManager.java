package org.zeroturnaround.jrebel.hibernate.validator;

/**
 * Added to the constraint validator manager; jrClear drops its cached validator instances.
 */
public interface JrConstraintValidatorManager {
  /**
   * Takes and returns nothing, so generated calls need no validator types.
   */
  void jrClear();
}
