/*
 * Inserts a version report into the processed class's static initializer, passing the class's own
 * literal to VersionDetector.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.hibernate.validator.VersionDetector;

public class VersionCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(VersionDetector.class.getName());
    
    // insertAfterClinit places the call after the class's static initialization, so it runs once
    // when the class is initialized rather than once per instance as in the leaf-constructor
    // variants.
    CBPs.process(cp, ctClass).insertAfterClinit(
      "new VersionStats(\"hibernate-validator\", " +
      "  new VersionDetector(" + ctClass.getName() + ".class)).report();"
    );
  }
}
