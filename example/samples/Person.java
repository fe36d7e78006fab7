/*
 * A new instance gives two violations: name is null, and code "x" has length 1, under 2.
 */
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class Person {
  @NotNull
  private String name;

  @Size(min = 2)
  private String code = "x";

  private int age = 16;

  public int getAge() {
    return age;
  }
}
