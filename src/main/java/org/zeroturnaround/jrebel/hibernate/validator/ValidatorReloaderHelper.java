/*
 * Holds one public string constant, MAPPINGS_STREAM_MONITOR, for shared use.
 */
package org.zeroturnaround.jrebel.hibernate.validator;

public class ValidatorReloaderHelper {
  public static final String MAPPINGS_STREAM_MONITOR = "HibernateValidatorMAPPINGS_STREAM_MONITOR";
}
