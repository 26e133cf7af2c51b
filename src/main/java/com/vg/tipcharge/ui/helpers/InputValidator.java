/*
 * Static form-input checks: the blank and length tests ignore surrounding whitespace, and the
 * email test matches the whole string against Android's EMAIL_ADDRESS pattern.
 */
package com.vg.tipcharge.ui.helpers;

import android.util.Patterns;

public final class InputValidator 
{
	public static boolean isBlank(String field)
	{
		// A null field throws NullPointerException from trim.
		if (field.trim().equals(""))
		{
			return true;
		}
		return false;
	}
	
	public static boolean isShorterThan(String field, int length)
	{
		if (field.trim().length() < length)
		{
			return true;
		}
		return false;
	}
	
	public static boolean isValidEmail(String field)
	{
		return Patterns.EMAIL_ADDRESS.matcher(field).matches();		
	}
}
