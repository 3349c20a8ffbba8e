/*
 * Turns an exception's stack trace into a String by printing it into a StringWriter through a
 * PrintWriter.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.PrintWriter;
import java.io.StringWriter;

//----------------------------------------------------------------------------
// class ErrorString
//	Utility class that support execution of error string out
//----------------------------------------------------------------------------
public class ErrorString {

	//----------------------------------------------------------------------------
	// StackTrace
	//----------------------------------------------------------------------------
	public static String StackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter  pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// Flushing makes sure everything printed has reached the StringWriter before its text is
		// read.
		pw.flush();
		return sw.toString();
	}
}
