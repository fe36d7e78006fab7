package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Empties the resolved-message cache at the start of interpolateMessage, so messages are resolved
 * again from the current resource bundles.
 */
public class ResourceBundleMessageInterpolatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only the class that declares the cache is changed; a subclass without it is left as it is.
    if (!JavassistUtil.hasDeclaredField(ctClass, "resolvedMessages")) return;

    // Every overload clears, so the cache is emptied whichever one is called.
    for (CtMethod m : ctClass.getDeclaredMethods("interpolateMessage")) {
      // The code runs ahead of the method body; the null check keeps an unset field from throwing.
      m.insertBefore("if (resolvedMessages != null) resolvedMessages.clear();");
    }
  }
}
