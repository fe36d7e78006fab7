/*
 * Patches `getMappings` so that while the mappings stream monitor is active it returns the
 * `mappings` field at once, skipping the rest of the method. Classes without that method are
 * logged and left unchanged.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hibernate.validator.HibernateValidatorPlugin;
import org.zeroturnaround.jrebel.hibernate.validator.ValidatorReloaderHelper;

public class ValidationBootstrapParametersCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(HibernateValidatorPlugin.PRODUCT_PREFIX);

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This lets the inserted code name `MonitorUtil` without a package prefix.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      // The monitor name is spliced into source as a string literal, so it must contain no quotes
      // or backslashes.
      ctClass.getDeclaredMethod("getMappings").insertBefore("if (MonitorUtil.isActive(\"" + ValidatorReloaderHelper.MAPPINGS_STREAM_MONITOR + "\")) " +
          "  return mappings;");
    } catch (NotFoundException e) {
      jrLogger.log("Old version of ValidationBootstrapParameters, it does not have getMappings");
    }
  }
}
