/*
 * Holds browser settings and favorites as one Simple XML document in the file DataIOUtil resolves
 * from "WebBrowser", "Data" and "settings.xml". loadData reads and parses it, refills empty
 * favorites from the default asset, and uses defaultSettings when the file is missing or
 * unparsable; saveData serializes with toString and writes the result back. A serialization
 * failure yields null, which saveData skips rather than writing.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class WebData {

	@Element
	public WebData_Browser browser = new WebData_Browser();

	@Element
	public WebData_Favorites favorites = new WebData_Favorites();

	public WebData()
	{

	}

	public static WebData defaultSettings(Context context)
	{
		WebData data = new WebData();
		data.browser.setDefaultData();
		data.favorites.setDefaultData( context );
		return data;
	}

	/**
	 * Only an empty favorites list is refilled; a non-empty list stays as saved.
	 */
	public void checkData( Context context )
	{
		if ( this.favorites.size() == 0 )
			this.favorites.setDefaultData( context );
	}

	public static WebData loadData(Context context)
	{
		WebData data = null;

		DataIOUtil dataIOUtil = new DataIOUtil(context, false );
		File dataFile = dataIOUtil.setDataFile("WebBrowser", "Data", "settings.xml" );
		if ( dataFile != null )
		{
	     String resultStr = dataIOUtil.loadString( dataFile );
	     if ( resultStr != null )
	     {
	    	 data = WebData.parseString( resultStr );
	    	 if ( data != null )
	    		 data.checkData( context );
	     }
		}

		if ( data == null )
			data = WebData.defaultSettings( context );

		return data;
	}

	public void saveData( Context context ) {

		DataIOUtil dataIOUtil = new DataIOUtil( context, false );
		File dataFile = dataIOUtil.setDataFile("WebBrowser", "Data", "settings.xml" );

		if ( dataFile != null ) {
			String resultStr = toString();

		    if ( resultStr != null )
		    	dataIOUtil.saveString( dataFile, resultStr );
		}

	}

	/**
	 * Returns the XML form rather than a debug string, and null on any serializer error.
	 */
	@Override
	public String toString() {
		Serializer s = new Persister();
		StringWriter sw = new StringWriter();
		try
		{
			s.write( this, sw );
			return sw.toString();
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * Any parse error returns null, which loadData turns into default settings.
	 */
	public static WebData parseString( String xmlString ) {
		WebData obj = null;
		try
		{
			Serializer sr = new Persister();
			obj = sr.read( WebData.class, new StringReader( xmlString ) );

			return obj;
		}
		catch( Exception e )
		{
			obj = null;
		}

		return obj;
	}

}
