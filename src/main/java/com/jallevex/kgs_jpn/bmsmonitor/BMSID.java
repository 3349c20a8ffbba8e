/*
 * Integer ID constants: two small values and a group offset from 12000.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class BMSID {
	public final static int IDC_WINDOWS_IDOK = 1;
	public final static int IDC_WINDOWS_IDCANCEL = 2;
	// mx
	public final static int IDC_MX_STATUS = 12000+41;
	public final static int IDC_MX_PURPOSE = 12000+43;
	public final static int IDC_MX_GUIDANCE = 12000+45;
	public final static int IDC_MX_MSGBODY = 12000+401;
}
