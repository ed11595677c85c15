/*
 * Log severities with numeric codes spaced by ten; All is -1, below Noise.
 */
package com.lanraria.fenbevio.client.commands;

public enum LogLevel {
	
	All(-1),
	Noise(0),
	Debug(10),
	Notification(20),
	Warning(30),
	Error(40),
	FatalError(50);
	
	private int value;
	
	private LogLevel(int value)
	{
		this.value = value;
	}
	
	public int getValue() {return this.value; }

}
