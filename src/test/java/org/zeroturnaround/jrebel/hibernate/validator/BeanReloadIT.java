package org.zeroturnaround.jrebel.hibernate.validator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.Test;

public class BeanReloadIT extends HostTestSupport {

  @Test
  public void editedBeanConstraintsApply() throws Exception {
    for (String version : new String[] {"4.2", "4.3", "5.4", "6.0", "6.2"}) {
      load(version);
      compile("public class Person { @NotNull(message = \"name null\") String name;"
          + " @Size(min = 2, message = \"code short\") String code = \"abc\";"
          + " public int getAge() { return 3; } }",
          "public class Account { @Min(value = 1, message = \"count low\") int count; }");
      Object factory = buildFactory();
      assertEquals(version, asList("name: name null"), violations(factory, "Person"));
      assertEquals(version, asList("count: count low"), violations(factory, "Account"));

      compile("public class Person { String name;"
          + " @Size(min = 5, message = \"code short\") String code = \"abc\";"
          + " @Min(value = 18, message = \"age low\") public int getAge() { return 3; } }",
          "public class Account { int count; }");
      reload("Person", "Account");
      assertEquals(version, asList("age: age low", "code: code short"), violations(factory, "Person"));
      assertEquals(version, Collections.emptyList(), violations(factory, "Account"));
    }
  }

  private static final String CONSTRAINT_TYPE = "@Target({ElementType.FIELD, ElementType.METHOD}) @Retention(RetentionPolicy.RUNTIME)"
      + " public @interface %s { String message() default \"%s\"; Class<?>[] groups() default {};"
      + " Class<? extends Payload>[] payload() default {}; }";

  @Test
  public void editedConstraintTypesApply() throws Exception {
    for (String version : new String[] {"4.2", "4.3", "5.4", "6.0", "6.2"}) {
      load(version);
      compile(String.format("@Size(min = 3, message = \"short\") @Constraint(validatedBy = {}) " + CONSTRAINT_TYPE, "Code", "code"),
          String.format("@Constraint(validatedBy = Upper.class) " + CONSTRAINT_TYPE, "Shout", "shout"),
          "public class Upper implements ConstraintValidator<Shout, String> { public void initialize(Shout s) {}"
          + " public boolean isValid(String v, ConstraintValidatorContext c) { return v.equals(v.toUpperCase()); } }",
          "public class Lower implements ConstraintValidator<Shout, String> { public void initialize(Shout s) {}"
          + " public boolean isValid(String v, ConstraintValidatorContext c) { return v.equals(v.toLowerCase()); } }",
          "public class Word { @Code String code = \"abcd\"; @Shout String word = \"abc\"; }");
      Object factory = buildFactory();
      assertEquals(version, asList("word: shout"), violations(factory, "Word"));

      compile(String.format("@Size(min = 5, message = \"short\") @Constraint(validatedBy = {}) " + CONSTRAINT_TYPE, "Code", "code"),
          String.format("@Constraint(validatedBy = Lower.class) " + CONSTRAINT_TYPE, "Shout", "shout"));
      reload("Code", "Shout");
      assertEquals(version, asList("code: short"), violations(factory, "Word"));
    }
  }
}
