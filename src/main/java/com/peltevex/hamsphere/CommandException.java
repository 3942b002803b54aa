/*
 * Checked exception that carries only a message text, with no cause.
 */
package com.peltevex.hamsphere;

public class CommandException extends Exception {
	  static final long serialVersionUID = 0;
	  public CommandException(String message) {
	    super(message);
	  }
}
