/*
 * An unchecked exception carrying the response that could not be parsed. It can only be created
 * inside this package.
 */
package com.lanraria.ui.view.web;

public class ParseException extends RuntimeException {

	public final String response;

	ParseException(String response) {
		this.response = response;
	}
}
