/*
 * Widens the declared field constraintValidatorDescriptors of the processed class to package
 * access by clearing its public, private and protected bits, leaving its other modifiers as they
 * were.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ValidatorDescriptorMapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    // getDeclaredField throws NotFoundException when the class lacks this field, which fails the
    // whole process call.
    CtField field = ctClass.getDeclaredField("constraintValidatorDescriptors");
    // Make the field package-private so injected code can reach it
    field.setModifiers(Modifier.setPackage(field.getModifiers()));
  }

}
