package org.zeroturnaround.jrebel.hibernate.validator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessagesAndVersionIT extends HostTestSupport {

  @Test
  public void messagesFollowEditedBundle() throws Exception {
    for (String version : new String[] {"4.3", "5.4"}) {
      load(version);
      // Written to the folder, which the loader searches ahead of the jars.
      write("ValidationMessages.properties", "note.missing=first");
      // Plays the host, which clears the bundle cache for an edited bundle; the cache is kept for
      // each calling module, so the call is made from a class in the validator's loader.
      compile("public class Note { @NotNull(message = \"{note.missing}\") String text; }",
          "public class Bundles { public static void clear() { java.util.ResourceBundle.clearCache(Bundles.class.getClassLoader()); } }");
      Object factory = buildFactory();
      assertEquals(version, asList("text: first"), violations(factory, "Note"));

      write("ValidationMessages.properties", "note.missing=second");
      // The factory is kept, so only an emptied message cache makes the new text appear.
      call(null, "Bundles", "clear");
      // The same factory now gives the edited text.
      assertEquals(version, asList("text: second"), violations(factory, "Note"));
    }
  }

  @Test
  public void versionIsReportedWhenAnnotationsVersionIsInitialised() throws Exception {
    load("3.1");
    // Initialising the class runs its static code; only loading it would not.
    Class.forName("org.hibernate.cfg.annotations.Version", true, loader);
    assertTrue(hostOutput().contains("hibernate-validator version 3.x"));
  }
}
