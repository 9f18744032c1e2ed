/*
 * Holds fixed build version numbers and a stage letter as static constants, and info() joins them
 * into a short tag; the private constructor keeps other classes from creating instances.
 */
package quicktime.util;

import java.util.Calendar;

public final class QTBuild {
  public static final int version = 3;
  public static final int subVersion = 0;
  public static final int qualifyingSubVersion = 1;
  public static final int build = 0;
  public static final String buildStage = "g";
  
  public static final void expired() {
    // the expiry check is disabled for this build stage
    if ("g".equals("g")) return;
    Calendar max = Calendar.getInstance();
    max.set(1999, 7, 15);
    if (Calendar.getInstance().after(max)) {
      System.out.println("This version of QTJava has expired");
      throw new SecurityException("QTJava has expired.");
    }
  }
  
  private QTBuild() {
  }
  
  public static String info() {
    // Numbers are joined with dots and the stage letter follows directly, so 3, 0, 1 and "g" give
    // "[QTJava:3.0.1g]".
    return "[QTJava:"+version+"."+subVersion+"."+qualifyingSubVersion+buildStage+"]";
  }
}
