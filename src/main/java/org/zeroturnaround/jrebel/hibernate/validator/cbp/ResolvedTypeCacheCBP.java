/*
 * Instruments a ClassMate resolved-type cache class with Javassist so that its `_map` is cleared
 * when any class it has cached is reloaded. The cache is made a class event listener and gets a
 * set of the classes recorded by `put`. Each instance registers itself weakly with the reloader
 * after construction. `find` first asks the reloader to check the key's type. The injected code
 * reads the key type through `getType`, which is added to the nested `Key` class here or by
 * `KeyCBP`.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * com.fasterxml.classmate.util.ResolvedTypeCache changes
 */
public class ResolvedTypeCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // ignore abstract cache classes (probably ClassMate 1.4.0+)
    if(Modifier.isAbstract(ctClass.getModifiers())) {
      LoggerFactory.getLogger("Classmate").info("ClassMate " + ctClass.getName() + " is not instrumented, probably 1.4.0+");
      return;
    }

    // These imports let the injected source strings name `Set`, `HashSet`, `ReloaderFactory`,
    // `WeakUtil` and `ReloaderUtil` without package prefixes, so they must come before any make or
    // insert call.
    cp.importPackage("java.util");
    cp.importPackage("com.fasterxml.classmate.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The inserted `put` and `find` code calls `$1.getType()`, so the `Key` class needs this
    // accessor.
    implementTypeGetter(cp.get(ctClass.getName()+"$Key"));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    ctClass.addField(CtField.make("private final Set cachedClasses = new HashSet();", ctClass));
    ctClass.addMethod(CtMethod.make("public int priority() { return 0;}", ctClass));
    // Any event type clears the whole map, provided the class is one of those recorded.
    ctClass.addMethod(CtMethod.make("public synchronized void onClassEvent(int eventType, Class klass) { " +
        " if (cachedClasses.contains(klass)) _map.clear();" +
        "}", ctClass));

    // The weak wrapper keeps the reloader's listener list from holding the cache alive.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));");
    // Recording the whole reloadable hierarchy means a reload of a supertype also clears the map.
    ctClass.getDeclaredMethod("put").insertBefore("cachedClasses.addAll(ReloaderUtil.getReloadableClassHierarchy($1.getType()));");
    // A pending change thus gets its chance to fire `onClassEvent` and empty the map before the
    // lookup reads it.
    ctClass.getDeclaredMethod("find").insertBefore("ReloaderFactory.getInstance().checkAndReload($1.getType());");
  }
  
  public static void implementTypeGetter(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make("public Class getType() { return _erasedType; }", ctClass));
  }

  public static class KeyCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      implementTypeGetter(ctClass);
    }
  }
}
