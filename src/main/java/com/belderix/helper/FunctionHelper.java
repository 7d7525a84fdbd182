package com.belderix.helper;

/**
 * function helper class
 */
public class FunctionHelper {
	// check all param is not empty
	public static boolean checkPara(String... param) {
		// Returns true only when at least one argument is given and none is null or empty; a call
		// with no arguments returns false.
		if (param == null) return false;
		if (param.length > 0) {
			for (String p : param) {
				if (p == null || p.equals("")) return false;
			}
		} else return false;
		return true;
	}
}
