/*
 * Signals a null or blank argument, with a message such as "searched is null or blank".
 */
package com.lanraria.fenbevio;

public class ArgumentNullOrBlankException extends IllegalArgumentException {
	
	public ArgumentNullOrBlankException( String argumentName ) {
		super( String.format( "%s is null or blank", argumentName ));		
	}
	
}
