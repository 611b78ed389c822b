/*
 * Declares an empty class with no fields or methods.
 */
package com.welbenex.ecs.exec;

public class CobolExceptionPause {

}
