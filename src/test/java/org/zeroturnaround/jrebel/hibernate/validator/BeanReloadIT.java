/*
 * Each test does the same steps. It loads one validator version's jars into a fresh loader and
 * folder, compiles classes there and builds a factory. It checks the sorted violations, then
 * recompiles and reloads, and checks again through the same factory. The new violations can only
 * appear if the factory's cached metadata and validators follow the reloaded classes. The loops
 * repeat this per version, and load gives each iteration new classes.
 */
package org.zeroturnaround.jrebel.hibernate.validator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

public class BeanReloadIT extends HostTestSupport {

  @Test
  public void editedBeanConstraintsApply() throws Exception {
    // Every version is run in turn; a failing assert names the version in its message.
    for (String version : new String[] {"4.2", "4.3", "5.4", "6.0", "6.2"}) {
      load(version);
      compile("public class Person { @NotNull(message = \"name null\") String name;"
          + " @Size(min = 2, message = \"code short\") String code = \"abc\";"
          + " public int getAge() { return 3; } }",
          "public class Account { @Min(value = 1, message = \"count low\") int count; }");
      Object factory = buildFactory();
      // name is null, so "name null"; code "abc" has length 3, so min 2 passes; getAge has no
      // constraint. Account's count is 0, under 1.
      assertEquals(version, asList("name: name null"), violations(factory, "Person"));
      assertEquals(version, asList("count: count low"), violations(factory, "Account"));

      compile("public class Person { String name;"
          + " @Size(min = 5, message = \"code short\") String code = \"abc\";"
          + " @Min(value = 18, message = \"age low\") public int getAge() { return 3; } }",
          "public class Account { int count; }");
      reload("Person", "Account");
      // code "abc" now fails min 5, and getAge returns 3, under 18; name has lost its constraint.
      // The getter's property path is "age".
      assertEquals(version, asList("age: age low", "code: code short"), violations(factory, "Person"));
      // Account keeps its class but has no constraints left, so none of the earlier metadata may
      // linger.
      assertEquals(version, Collections.emptyList(), violations(factory, "Account"));
    }
  }

  /**
   * First %s is the annotation name, second its default message; the type carries the message,
   * groups and payload members every Bean Validation constraint declares.
   */
  private static final String CONSTRAINT_TYPE = "@Target({ElementType.FIELD, ElementType.METHOD}) @Retention(RetentionPolicy.RUNTIME)"
      + " public @interface %s { String message() default \"%s\"; Class<?>[] groups() default {};"
      + " Class<? extends Payload>[] payload() default {}; }";

  @Test
  public void editedConstraintTypesApply() throws Exception {
    for (String version : new String[] {"4.2", "4.3", "5.4", "6.0", "6.2"}) {
      load(version);
      // Code has no validator of its own, so only its composed @Size checks the field. Shout is
      // checked by Upper. Lower is compiled now so it exists before the reload.
      compile(String.format("@Size(min = 3, message = \"short\") @Constraint(validatedBy = {}) " + CONSTRAINT_TYPE, "Code", "code"),
          String.format("@Constraint(validatedBy = Upper.class) " + CONSTRAINT_TYPE, "Shout", "shout"),
          "public class Upper implements ConstraintValidator<Shout, String> { public void initialize(Shout s) {}"
          + " public boolean isValid(String v, ConstraintValidatorContext c) { return v.equals(v.toUpperCase()); } }",
          "public class Lower implements ConstraintValidator<Shout, String> { public void initialize(Shout s) {}"
          + " public boolean isValid(String v, ConstraintValidatorContext c) { return v.equals(v.toLowerCase()); } }",
          "public class Word { @Code String code = \"abcd\"; @Shout String word = \"abc\"; }");
      Object factory = buildFactory();
      // "abcd" has length 4, which passes min 3; "abc" is not upper case, so Upper reports
      // "shout".
      assertEquals(version, asList("word: shout"), violations(factory, "Word"));

      // Only the two annotation types change and are reloaded. Word is not recompiled, so its
      // metadata must be rebuilt from the edited annotations.
      compile(String.format("@Size(min = 5, message = \"short\") @Constraint(validatedBy = {}) " + CONSTRAINT_TYPE, "Code", "code"),
          String.format("@Constraint(validatedBy = Lower.class) " + CONSTRAINT_TYPE, "Shout", "shout"));
      reload("Code", "Shout");
      // "abcd" now fails min 5, and Lower accepts the lower-case "abc".
      assertEquals(version, asList("code: short"), violations(factory, "Word"));
    }
  }

  @Test
  public void closedOrDestroyedFactoryIsNoLongerReset() throws Exception {
    for (String version : new String[] {"5.4", "6.0", "6.2"}) {
      load(version);
      compile("public class Item { @NotNull(message = \"id null\") String id; }");
      Object closed = buildFactory();
      Object destroyed = buildFactory();
      // One factory is closed through the API. The other gets the host's loader-destruction
      // callback, which requires the factory class to implement that listener.
      call(closed, "javax.validation.ValidatorFactory", "close");
      ((ClassLoaderDestructionListener) destroyed).onDestroy(loader);
      // Both still validate before the reload, so neither call breaks plain use.
      assertEquals(version, asList("id: id null"), violations(closed, "Item"));
      assertEquals(version, asList("id: id null"), violations(destroyed, "Item"));

      compile("public class Item { String id; }");
      reload("Item");
      // A new factory sees the reloaded Item with no constraint.
      assertEquals(version, Collections.emptyList(), violations(buildFactory(), "Item"));
      // The closed and destroyed factories are no longer reset on reload, so both keep their
      // cached "id null" constraint.
      assertEquals(version, asList("id: id null"), violations(closed, "Item"));
      assertEquals(version, asList("id: id null"), violations(destroyed, "Item"));
    }
  }

  @Test
  public void classMateResolvesReloadedBeanAfresh() throws Exception {
    for (String version : new String[] {"5.4", "6.0"}) {
      load(version);
      compile("public class Item { @NotNull String id; }");
      Object resolver = type("com.fasterxml.classmate.TypeResolver").getDeclaredConstructor().newInstance();
      Method resolve = resolver.getClass().getMethod("resolve", Type.class, Type[].class);
      Object before = resolve.invoke(resolver, type("Item"), new Type[0]);
      // Resolving the same type twice gives the same object, so the resolver caches its results.
      assertSame(version, before, resolve.invoke(resolver, type("Item"), new Type[0]));

      compile("public class Item { String id; }");
      reload("Item");
      // After the reload the cached result must be dropped, so a new object is returned.
      assertNotSame(version, before, resolve.invoke(resolver, type("Item"), new Type[0]));
    }
    load("6.2");
    // Creating the resolver is what produces the message below for this version.
    type("com.fasterxml.classmate.TypeResolver").getDeclaredConstructor().newInstance();
    assertTrue(hostOutput().contains("ResolvedTypeCache is not instrumented"));
  }

  @Test
  public void xmlMappingOutlivesReinit() throws Exception {
    load("4.2");
    // validation.xml names mapping.xml; the mapping puts a @NotNull with message "ref null" on
    // shop.Order.ref and keeps the class's annotations.
    write("META-INF/validation.xml", "<validation-config xmlns=\"http://jboss.org/xml/ns/javax/validation/configuration\">"
        + "<constraint-mapping>META-INF/mapping.xml</constraint-mapping></validation-config>");
    write("META-INF/mapping.xml", "<constraint-mappings xmlns=\"http://jboss.org/xml/ns/javax/validation/mapping\">"
        + "<bean class=\"shop.Order\" ignore-annotations=\"false\"><field name=\"ref\"><constraint annotation=\"javax.validation.constraints.NotNull\">"
        + "<message>ref null</message></constraint></field></bean></constraint-mappings>");
    // compile inserts its imports after the first ";", so they follow the package line.
    compile("package shop; public class Order { String ref; @NotNull(message = \"note null\") String note; int qty; }");
    Object factory = buildFactory();
    // ref fails through the XML mapping and note through its annotation; qty 0 has no constraint
    // yet.
    assertEquals(asList("note: note null", "ref: ref null"), violations(factory, "shop.Order"));

    compile("package shop; public class Order { String ref; String note; @Min(value = 5, message = \"qty low\") int qty; }");
    reload("shop.Order");
    // After the reload, note's annotation is gone and qty 0 fails min 5. The XML constraint on ref
    // must survive the re-initialization.
    assertEquals(asList("qty: qty low", "ref: ref null"), violations(factory, "shop.Order"));
  }
}
