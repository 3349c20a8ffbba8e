/*
 * Builds a command request for a target by collecting CmdKeyReq entries in cmdList. After every
 * add, cmdCount is set to the list size, and both are serialized by Simple XML. The list-of-lines
 * overload parses comma-separated definitions: minimum SDK level, key name, modifiers, command,
 * name, operation and description. A key name is resolved by BMS_Key or, failing that, as a BRL or
 * BRW digit pattern.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class CmdUiReq {
	@ElementList public List<CmdKeyReq> cmdList = new ArrayList<CmdKeyReq>();
	@Attribute public String target;
	@Attribute public int cmdCount;
	/**
	 * These three attributes may be absent in the XML.
	 */
	@Attribute (required = false) public String message;
	@Attribute (required = false) public String title;
	@Attribute (required = false) public String purpose; 

	public void addKeyReq(CmdKeyReq cmdKeyReq)
	{
		this.cmdList.add(cmdKeyReq);
		this.cmdCount = this.cmdList.size();
	}
	
	public void addKeyReq(CmdKeyReq[] cmdKeyReqArray)
	{
		for (int i = 0; i < cmdKeyReqArray.length; i++)
			this.cmdList.add(cmdKeyReqArray[i]);
		this.cmdCount = this.cmdList.size();
	}
	
	public void addKeyReq(List<String> dataLines)
	{
		int vercode;
		int keycode;
		int modcode;
		
		for(String line:dataLines)
		{
			// Lines starting with ";" are skipped as comments.
			if (line.startsWith(";"))
				continue;
			String res[] = line.split(",");
			if (res == null)
				continue;
			// Exactly seven fields are required. String.split drops trailing empty strings, so a
			// line ending in an empty description yields fewer than seven and is skipped.
			if (res.length != 7)
				continue;
			// A first field of "-" means no level limit. Otherwise the line is skipped on devices
			// below that API level; for example, "23" is skipped on SDK 21. A non-numeric value
			// throws NumberFormatException out of the loop.
			if (!res[0].equals("-"))
			{
				vercode = Integer.parseInt(res[0]);
				if (Build.VERSION.SDK_INT < vercode)
					continue;
			}
			
			// Each resolver returns -1 when the name is not its kind, so the chain tries BMS_Key,
			// then BRL, then BRW, and drops the line if all three fail.
			keycode = BMS_Key.getBmsKeyCode(res[1]);
			if (keycode == -1)
				keycode = isBrlCodeSpecified(res[1]);
			if (keycode == -1)
				keycode = isBrowserCodeSpecified(res[1]);
			if (keycode == -1)
				continue;
			
			modcode = BMS_Key.getBmsModKeys(res[2]);
			cmdList.add(new CmdKeyReq(keycode, modcode, res[3], res[4], res[5], res[6]));
		}
		this.cmdCount = this.cmdList.size();
	}

    /**
     * Each digit 1 to 8 after "BRL" sets one bit and "0" adds nothing; 0x10000 is ORed on.
     * Example: "BRL125" gives 0x80|0x40|0x04 = 0xC4, so 0x100C4. Any other character returns 0
     * rather than -1, and the caller then keeps the entry with key code 0.
     */
    protected int isBrlCodeSpecified(String keyCode)
    {
        if (!keyCode.startsWith("BRL"))
            return -1;
        int bitPattern = 0;
        for (int i = 3; i < keyCode.length(); i++) {
            switch(keyCode.charAt(i)) {
                case '0':
                    break;
                case '1':
                    bitPattern |= 0x80;
                    break;
                case '2':
                    bitPattern |= 0x40;
                    break;
                case '3':
                    bitPattern |= 0x20;
                    break;
                case '4':
                    bitPattern |= 0x08;
                    break;
                case '5':
                    bitPattern |= 0x04;
                    break;
                case '6':
                    bitPattern |= 0x02;
                    break;
                case '7':
                    bitPattern |= 0x10;
                    break;
                case '8':
                    bitPattern |= 0x01;
                    break;
                default:
                    return 0;
            }
        }
        return (0x10000 | bitPattern);
    }

    /**
     * Uses the same digit-to-bit table as isBrlCodeSpecified for the "BRW" prefix, with base
     * 0x1010000; for example, "BRW7" gives 0x1010010.
     */
    protected int isBrowserCodeSpecified(String keyCode)
    {
        if (!keyCode.startsWith("BRW"))
            return -1;
        int bitPattern = 0;
        for (int i = 3; i < keyCode.length(); i++) {
            switch(keyCode.charAt(i)) {
                case '0':
                    break;
                case '1':
                    bitPattern |= 0x80;
                    break;
                case '2':
                    bitPattern |= 0x40;
                    break;
                case '3':
                    bitPattern |= 0x20;
                    break;
                case '4':
                    bitPattern |= 0x08;
                    break;
                case '5':
                    bitPattern |= 0x04;
                    break;
                case '6':
                    bitPattern |= 0x02;
                    break;
                case '7':
                    bitPattern |= 0x10;
                    break;
                case '8':
                    bitPattern |= 0x01;
                    break;
                default:
                    return 0;
            }
        }
        return (0x1010000 | bitPattern);
    }
}
