/*
 * Switches the processed class's constraintValidatorClasses field to package access.
 * CtClass.getDeclaredField throws NotFoundException if the field is missing.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ValidatorClassMapCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      CtField f = ctClass.getDeclaredField("constraintValidatorClasses");
      // Modifier.setPackage clears only the access bits, so static or final are kept.
      f.setModifiers(Modifier.setPackage(f.getModifiers()));
  }

}
