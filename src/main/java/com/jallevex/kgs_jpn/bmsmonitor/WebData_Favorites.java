/*
 * Keeps the ordered favorites list stored inside WebData, with lookups by URL and short name,
 * de-duplicated adds, bounds-checked removal, string conversion through WebData_PageInfo, and
 * defaults from an XML asset. Lookups scan in order and return the first match.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

//WebBrowser お気に入り設定用
public class WebData_Favorites {

	@ElementList
	public List<WebData_PageInfo> favoritesList = new ArrayList<WebData_PageInfo>();

	public WebData_Favorites()
	{
	}

	public List<WebData_PageInfo> getList()
	{
		return favoritesList;
	}

	public int size()
	{
		return favoritesList.size();
	}

	public String hasUrl( String url )
	{
		for ( WebData_PageInfo favorite : favoritesList )
		{
			if ( favorite.url.equals( url ) )
				return favorite.title;
		}
		return null;
	}

	/**
	 * A page is a duplicate only when both title and URL match, so the same URL under a new title
	 * is added.
	 */
	public boolean add( WebData_PageInfo pageInfo )
	{
		for ( WebData_PageInfo favorite : favoritesList )
		{
			if ( favorite.title.equals( pageInfo.title) && favorite.url.equals( pageInfo.url) )
				return false;
		}

		favoritesList.add( pageInfo );
		return true;
	}

	/**
	 * An out-of-range index is ignored rather than thrown.
	 */
	public void remove( int index )
	{
		if ( index < 0 || index >= favoritesList.size() )
			return;
		favoritesList.remove( index );
	}

	public void clear() {
		favoritesList.clear();
	}

	public String isShortName( String shortName )
	{
		for ( WebData_PageInfo favorite : favoritesList )
		{
			if ( favorite.shortName.equals( shortName ) )
				return favorite.url;
		}
		return null;
	}

	public List<String> getStrList()
	{
		List<String> result = new ArrayList<String>();
		for ( WebData_PageInfo favorite : favoritesList )
		{
			result.add( favorite.toString() );
		}

		return result;
	}

	/**
	 * Replaces the whole list, keeping the order given.
	 */
	public void setStrList( List<String> sets )
	{
		favoritesList.clear();
		for ( String set : sets )
		{
			favoritesList.add( WebData_PageInfo.parseData( set ) );
		}
	}

	/**
	 * Appends the defaults to any existing entries; an unreadable or unparsable asset leaves the
	 * list unchanged.
	 */
	public void setDefaultData( Context context )
	{
		ReadFromAssets readFromAssets = new ReadFromAssets(context );
		String xmlString = readFromAssets.readText("data/DefaultFavoritesPages.xml");
		if ( xmlString == null )
			return;

		DefaultFavoritesData data = DefaultFavoritesData.parseString( xmlString );
		if ( data == null )
			return;

	     for ( PageUrl page : data.favoritesList )
	     {
	    	 favoritesList.add( new WebData_PageInfo( page.title,  page.url,  page.shortName ) );
	     }

	     return;
	}


}
