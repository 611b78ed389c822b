/*
 * Starts CobolPlugin on proxy OSGi objects and feeds ProjectLabelDecorator proxy projects,
 * recording every call made on the decoration. A project with the COBOL nature is expected to get
 * the no-build overlay and the " [Build Disabled]" suffix when its build spec lacks either the
 * COBOL builder or the Java builder. It is expected to get nothing when both builders are there or
 * when the nature is absent.
 */
package com.welbenex.ecd.uitest;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.ui.ProjectLabelDecorator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jface.viewers.IDecoration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** ProjectLabelDecorator on COBOL projects with and without the COBOL builder. */
class ProjectLabelDecoratorTest {

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
    // The dynamic proxy answers toString with the interface's simple name, and every other call
    // with answer applied to the method name and arguments.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (p, m, a) -> m.getName().equals("toString") ? type.getSimpleName() : answer.apply(m.getName(), a));
  }

  @BeforeAll
  static void startPlugin() throws Exception {
    // the plug-in started on a bundle whose root is this module's directory (icons/ below it)
    Bundle bundle = proxy(Bundle.class, (m, a) -> m.equals("getEntry") ? url(new File(".")) : m.equals("getSymbolicName") ? "com.welbenex.ecd.ui" : null);
    new CobolPlugin().start(proxy(BundleContext.class, (m, a) -> m.equals("getBundle") ? bundle : null));
  }

  private static Object url(File f) {
    try {
      return f.getAbsoluteFile().toURI().toURL();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Every call on each command returns its builder name, and every call on the description returns
   * the spec. The project answers hasNature with true only for the COBOL nature when cobolNature
   * is set, and returns desc for any other call. The decoration keeps the first argument of each
   * call, so overlays and suffixes appear in call order.
   */
  private static List<Object> decorate(boolean cobolNature, String... builders) {
    ICommand[] spec = new ICommand[builders.length];
    for (int i = 0; i < builders.length; i++) {
      String name = builders[i];
      spec[i] = proxy(ICommand.class, (m, a) -> name);
    }
    IProjectDescription desc = proxy(IProjectDescription.class, (m, a) -> spec);
    IProject project = proxy(IProject.class, (m, a) -> m.equals("hasNature")
        ? (Object) (cobolNature && a[0].equals("com.welbenex.ecd.core.cobolnature")) : desc);
    List<Object> added = new ArrayList<>();
    new ProjectLabelDecorator().decorate(project, proxy(IDecoration.class, (m, a) -> added.add(a[0])));
    return added;
  }

  @Test
  void marksACobolProjectThatLacksAComponentOfTheBuild() {
    assertEquals(List.of(), decorate(true, "com.welbenex.ecd.core.cobolbuilder", "org.eclipse.jdt.core.javabuilder"));
    assertEquals(List.of(CobolPluginImages.DESC_NO_BUILD, " [Build Disabled]"), decorate(true, "org.eclipse.jdt.core.javabuilder"));
    assertEquals(List.of(CobolPluginImages.DESC_NO_BUILD, " [Build Disabled]"), decorate(true, "com.welbenex.ecd.core.cobolbuilder"));
    assertEquals(List.of(), decorate(false), "projects without the COBOL nature are left alone");
    // Reading the image data shows the icon file was found under the bundle root.
    assertNotNull(CobolPluginImages.DESC_NO_BUILD.getImageData(100), "the overlay's icon is in the bundle");
  }
}
