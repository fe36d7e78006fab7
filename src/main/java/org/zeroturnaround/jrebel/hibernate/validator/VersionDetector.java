/*
 * Reports which Hibernate Validator version the target class's loader can see, by probing marker
 * resources newest-first so the first match wins.
 */
package org.zeroturnaround.jrebel.hibernate.validator;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;

public class VersionDetector implements FrameworkVersionDetector {

  private final Class<?> target;
  public VersionDetector(final Class<?> target) {
    this.target = target;

  }

  public String detectVersion() {
    if (hasResource("org/hibernate/validator/internal/engine/valueextraction/ValueExtractorManager.class")) {
      // Within the 6.x+ branch, finding the 3.0 validation configuration schema raises the answer
      // to 7.x+.
      if (hasResource("META-INF/validation-configuration-3.0.xsd")) {
        return "7.x+";
      }

      return "6.x+";
    } else if (hasResource("org/hibernate/validator/internal/engine/DefaultParameterNameProvider.class")) {
      return "5.x";
    } else if (hasResource("org/hibernate/validator/HibernateValidator.class")) {
      return "4.x";
    } else if (hasResource("org/hibernate/validator/ClassValidator.class")) {
      return "3.x";
    }
    // Null means no marker resource was found.
    return null;
  }

  private boolean hasResource(String resource) {
    // Lookup goes through the target class's own loader.
    return target.getClassLoader().getResource(resource) != null;
  }
}
