package com.peltevex.hamsphere;

/**
 * One queued command: its name, its value and an optional error text. InputHandler keeps a fixed
 * ring of these and overwrites them in place through the setters.
 */
public class Command {
	private String cmd;
	private String value;
	private String error;

	public Command(String cmd, String value, String error) {
		this.cmd = cmd;
		this.value = value;
		this.error = error;
	}

	public String getCmd() { return cmd; }
	public String getValue() { return value; }
	public String getError() { return error; }

	public void setCmd(String cmd) { this.cmd = cmd; }
	public void setValue(String value) { this.value = value; }
	public void setError(String error) { this.error = error; }
}
