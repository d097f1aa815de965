/*
 * Maps the three button captions to small codes so a switch can dispatch on caption text; any
 * other text yields -1.
 */
package com.selbetec.p4demo;

public class CommonConstants {
	public static final String STR_LOG_IN 			= "Login";
	public static final String STR_LOG_OUT 			= "Logout";
	public static final String STR_CL_COUNT 		= "Total Submitted CL";
	
	public static int getValue(String text){
		if (text.equals(STR_LOG_IN)) 
			return 0;
		if (text.equals(STR_LOG_OUT)) 
			return 1;
		if (text.equals(STR_CL_COUNT)) 
			return 2;
		return -1;
	}
}
