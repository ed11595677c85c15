/*
 * Serializable postal address with coordinates; latitude and longitude default to 0.0 when never
 * set.
 */
package com.lanraria.fenbevio;

import java.io.Serializable;

public class GeoAddress implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String street1;
	
	public String street2;
	
	public String city;
	
	public String state;
	
	public String postalCode;
	
	public String country;
	
	/**
	 * The latitude.
	 */
	public double latitude;
	
	/**
	 * The longitude.
	 */
	public double longitude;
	
}
