package com.lanraria.fenbevio.sitecaster;

/**
 * A SiteCaster command as the server writes it to the blackboard, as JSON {"Id": ..., "Content": ...}.
 */
public class SiteCasterCommand {

	public String Id;

	public String Content;
}
