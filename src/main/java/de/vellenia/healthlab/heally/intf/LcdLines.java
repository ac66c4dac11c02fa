package de.vellenia.healthlab.heally.intf;

/** Interface um Lcd Zeilen Daten vom Heally/USBMonitor zu bekommen */
public interface LcdLines {
	/** erste Zeile des LCD-Display */
	String getLCDLine1();
	/** zweite Zeile des LCD-Display */
	String getLCDLine2();
}
