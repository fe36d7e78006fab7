/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

public class JavassistUtil {
  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    return getDeclaredField(ctClass, name) != null;
  }

  /** The field, or null when the class declares none of that name. */
  public static CtField getDeclaredField(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredField(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** The first declared method of that name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredMethod(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** The first of the named fields that the class declares, or null. */
  public static CtField getFirstExistingField(CtClass ctClass, String[] names) {
    for (String name : names) {
      CtField f = getDeclaredField(ctClass, name);
      if (f != null) return f;
    }
    return null;
  }
}
