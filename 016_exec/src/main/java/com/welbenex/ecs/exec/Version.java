/*
 * Holds the build's version numbers as strings and parses them into ints once, when the class
 * loads. It reports them as one formatted string or as separate numbers, and running the class
 * prints that string.
 */
package com.welbenex.ecs.exec;

public class Version {

  private static final String BUILD_VERSION_MAJOR    = "17";
  private static final String BUILD_VERSION_MINOR    = "8";
  private static final String BUILD_VERSION_SUBMINOR = "24";
  private static final String PRODUCT_NAME           = "Elastic COBOL";
  private static int VERSION_MAJOR = 0;
  private static int VERSION_MINOR = 0;
  private static int VERSION_SUBMINOR = 0;

  static {
    // If a string fails to parse, the empty catch stops the remaining parses, so that part and any
    // later parts stay 0; a bad minor would give V17.0.0.
    try {
      VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
      VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
      VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
    }
    catch(Exception e) {}
  }

  public static void main(String[] args) {
    outputVersion();
  }

  public static void outputVersion() {
    System.out.println(getVersion());
  }

  public static String getVersion() {
    // With the values above, this gives the product name followed by " V17.8.24".
    return(PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR);
  }

  public static int getMajor() {
    return(VERSION_MAJOR);
  }

  public static int getMinor() {
    return(VERSION_MINOR);
  }

  public static int getSubMinor() {
    return(VERSION_SUBMINOR);
  }
}
