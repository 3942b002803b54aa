/*
 * Checked exception that carries only a message text, with no cause.
 */
package com.peltevex.hamsphere;

public class HamSphereException extends Exception {
	  static final long serialVersionUID = 0;
	  public HamSphereException(String message) {
	    super(message);
	  }
}
