package com.lanraria.core;

import lifecycle.Disposable;

/**
 * This interface describes functions needed to control screen and keyboard backlight.
 */
public interface ScreenPowerControl extends Disposable
{
	/**
	 * Reboots the device (needs root).
	 */
	void reboot();
	
	/**
	 * Notifies that a restart may take place now.
	 */
	void notifyRestartOpportunity();
	
	/**
	 * Shuts down the power control.
	 */
	void shutdown();
	
	/**
	 * Determines if the screen is on.
	 * @return true if the screen is on.
	 */
	boolean isScreenOn();
	
	/**
	 * Wakes the screen.
	 */ 
	void wakeUp();
	
	/**
	 * Reloads the power settings and reapplies the screen state.
	 */
	public void reloadSettings();
	
	/**
	 * Puts the screen to sleep, or dims it where the settings say so.
	 */
	void goToSleep();
	
	/**
	 * An enum representing states of the screen and keyboard.
	 */
	public static enum ScreenState
	{
		/**
		 * Represents a fully lit screen and keyboard.
		 */
		SCREEN_AND_KEYBOARD_BRIGHT(26),
		/**
		 * Represents the state when screen is fully lit but the keyboard has zero brightness.
		 */
		SCREEN_BRIGHT_KEYBOARD_OFF(10),
		/**
		 * Represents the state when screen is dimmed and the keyboard has zero brightness.
		 */
		SCREEN_DIMMED_KEYBOARD_OFF(6),
		/**
		 * Represents the state when screen and keyboard have zero brightness;
		 */
		SCREEN_AND_KEYBOARD_OFF(1),
		/**
		 * Represents the state used when no other state matches a code.
		 */
	    DEFAULT(-1);
		
		/**
		 * Gets an object that represents the correspondant state for an integer.
		 * @param value the state code.
		 * @return Returns the corresponding state for the given integer, or the DEFAULT state if no state matches the integer.
		 */
	    public static ScreenState fromCode(int value) 
        {
	    	// Linear scan over all constants. DEFAULT's own code, -1, also matches here, which
	    	// gives the same result as an unknown code.
	    	for(var enumVal : values()) 
	    	{ 
                if(enumVal.getCode() == value) 
                {
                	return enumVal;
                }
            }
            // An unlisted code, such as 0 or 5, falls back to DEFAULT rather than null, so callers
            // need no null check.
            return DEFAULT;
        }
		
		/**
		 * Gets the code for the corresponding SreeenState.
		 */
		public int getCode() 
		{
	        return code;
	    }
			
		/**
		 * Each constant has a fixed code. If two constants shared a code, fromCode would return
		 * the one declared first.
		 */
		private final int code;
		
	    private ScreenState(int code) 
	    {
	        this.code = code;
	    }
    }
}
