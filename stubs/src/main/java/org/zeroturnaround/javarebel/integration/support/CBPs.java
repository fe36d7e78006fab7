/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

/** Inserts code into a class being processed. */
public class CBPs {
  private final CtClass ctClass;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  /** After each constructor that calls super (not this), so the code runs once an instance. */
  public CBPs insertAfterLeafCtors(String code) throws CannotCompileException {
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (ctor.callsSuper()) ctor.insertAfter(code);
    }
    return this;
  }

  public CBPs insertAfterClinit(String code) throws CannotCompileException {
    ctClass.makeClassInitializer().insertAfter(code);
    return this;
  }
}
