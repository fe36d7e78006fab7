/*
 * When the processed class declares a configuredBeans field, its getBeanConfiguration method is
 * rewritten to clear that field before its own body runs, so entries from earlier calls are
 * dropped first.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationMetaDataProviderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without the field are left unchanged, which also keeps the inserted source from
    // referring to a field that does not exist.
    if (!JavassistUtil.hasDeclaredField(ctClass, "configuredBeans")) return;

    CtMethod getBeanConfiguration = ctClass.getDeclaredMethod("getBeanConfiguration");

    getBeanConfiguration.insertBefore("configuredBeans.clear();");
  }
}
