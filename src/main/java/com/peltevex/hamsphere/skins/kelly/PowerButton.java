package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;
import com.peltevex.hamsphere.UserData;
import com.peltevex.hamsphere.skins.ClickButton;

/**
 * The button labelled LOGOUT: a click sends REAL_LOGOUT, which takes the main window back to the
 * front one.
 */
public class PowerButton extends ClickButton {
	static final long serialVersionUID = 0L;

	public PowerButton(InputHandler inputHandler, UserData userData) {
		super(inputHandler, "REAL_LOGOUT", 55, 28);
	}
}
