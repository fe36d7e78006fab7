/*
 * Patches Hibernate Validator's ConstraintHelper so it declares BeanCacheInterface and gains a
 * jrGetCacheMap method that returns its validator cache map. The map is looked for in a fixed
 * order: a field on the class itself under either spelling, then a field inside the type of
 * validatorClasses, then one inside the type of validatorDescriptors. For the two nested layouts,
 * the inner field is switched to package access before the accessor that reads it through the
 * holder field is generated.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.hibernate.validator.BeanCacheInterface;
import org.zeroturnaround.jrebel.hibernate.validator.HibernateValidatorPlugin;

/**
 * ConstraintHelper modification for Hibernate Bean Validation cache.
 */
public class ConstraintHelperCBP extends JavassistClassBytecodeProcessor {

  private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(
      HibernateValidatorPlugin.PRODUCT_PREFIX);

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the generated method source use the unqualified Map type.
    cp.importPackage("java.util");

    // At most one flag is set, since each later probe runs only while no map field has been found,
    // and the flag picks the accessor body below.
    boolean is50 = false;
    boolean is60 = false;

    CtField ctCacheCHMap = JavassistUtil.getDeclaredField(ctClass, "constraintValidatorDefinitions");
    if (ctCacheCHMap == null) {
      // field name spelled with a typo
      ctCacheCHMap = JavassistUtil.getDeclaredField(ctClass, "constraintValidatorDefinitons");
    }

    if (ctCacheCHMap == null) {
      // 5.0+
      CtField classesField = JavassistUtil.getDeclaredField(ctClass, "validatorClasses");
      if (classesField != null) {
        CtClass validatorClass = classesField.getType();
        // Unlike the JavassistUtil lookups, CtClass.getDeclaredField throws NotFoundException when
        // the inner field is absent, which aborts processing.
        ctCacheCHMap = validatorClass.getDeclaredField("constraintValidatorClasses");
        is50 = true;
      }
    }
    
    if (ctCacheCHMap == null) {
      // 6.0+
      CtField descriptorsField = JavassistUtil.getDeclaredField(ctClass, "validatorDescriptors");
      if (descriptorsField != null) {
        CtClass validatorClass = descriptorsField.getType();
        ctCacheCHMap = validatorClass.getDeclaredField("constraintValidatorDescriptors");
        is60 = true;
      }
    }

    if (ctCacheCHMap == null) {
      jrLogger.log("Incompatible version of Hibernate Validator: !cvd");
    }

    if (is60) {
      ctCacheCHMap.setModifiers(Modifier.setPackage(ctCacheCHMap.getModifiers()));
      
      ctClass.addMethod(CtNewMethod.make("public Map jrGetCacheMap() { "
        + "  return validatorDescriptors.constraintValidatorDescriptors; }", ctClass));
    } else if (is50) {
      ctCacheCHMap.setModifiers(Modifier.setPackage(ctCacheCHMap.getModifiers()));
      
      ctClass.addMethod(CtNewMethod.make("public Map jrGetCacheMap() { "
        + "  return validatorClasses.constraintValidatorClasses; }", ctClass));
    } else {
      // Covers a map field declared directly on the class, read by its own name. With no field,
      // string concatenation yields "return null;".
      ctClass.addMethod(CtNewMethod.make("public Map jrGetCacheMap() { " +
          "  return " + (ctCacheCHMap != null ? ctCacheCHMap.getName() : null) + "; " + "}", ctClass));
    }

    // The interface is added only after jrGetCacheMap exists on the class.
    ctClass.addInterface(cp.get(BeanCacheInterface.class.getName()));
  }
}
