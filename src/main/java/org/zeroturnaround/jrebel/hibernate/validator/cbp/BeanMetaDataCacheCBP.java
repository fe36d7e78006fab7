/*
 * Rewrites a class with Javassist so its metadataProviders map is reachable from outside.
 * Constructors get a trailing read of the map, a public jrGetCacheMap method returns the field,
 * and the class is marked as implementing BeanCacheInterface.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hibernate.validator.BeanCacheInterface;

/**
 * CBP to expose the metadataProviders cache map through BeanCacheInterface.
 */
public class BeanMetaDataCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Lets the source snippet below write Map without qualifying it.
    cp.importPackage("java.util");
    for(CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      // Constructors that delegate through this() are skipped, so the inserted code runs once per
      // object.
      if(ctor.callsSuper()) {
        // The result is discarded; the statement only reads the field.
        ctor.insertAfter("metadataProviders.keySet().contains(new Object());");
      }
    }
    // Returns the field itself as a raw Map.
    ctClass.addMethod(CtNewMethod.make("public Map jrGetCacheMap() { " +
                                         "  return metadataProviders; }", ctClass));
    ctClass.addInterface(cp.get(BeanCacheInterface.class.getName()));
  }
}
