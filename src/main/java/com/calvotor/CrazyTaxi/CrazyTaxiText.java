/*
 * Holds one public string constant, ABOUT_TEXT, for other code.
 */
package com.calvotor.CrazyTaxi;

public class CrazyTaxiText {

	public static final String ABOUT_TEXT =
	 "";

}
