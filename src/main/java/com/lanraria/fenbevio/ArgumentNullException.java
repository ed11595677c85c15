/*
 * Signals a null argument, with a message such as "eventBus is null".
 */
package com.lanraria.fenbevio;

public class ArgumentNullException extends IllegalArgumentException {
	public ArgumentNullException( String argumentName ) {
		super( String.format( "%s is null", argumentName ));
	}
}
