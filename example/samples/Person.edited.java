/*
 * A new instance gives one violation: getAge returns 16, under its @Min(18); code "x" passes.
 */
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class Person {
  private String name;

  @Size(min = 1)
  private String code = "x";

  private int age = 16;

  @Min(18)
  public int getAge() {
    return age;
  }
}
