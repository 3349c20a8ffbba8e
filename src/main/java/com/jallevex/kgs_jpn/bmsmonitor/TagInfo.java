/*
 * Holds one tagged span parsed from a comma-separated record and classifies it by tag name,
 * comparing against forms such as "INPUT/text" or "TEXTAREA".
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class TagInfo {
    public int tagOrder;
    public String tagName;
    public int fromPos;
    public int toPos;
    public int tagIndex = -1;

    /**
     * Fields are order, name, start, length, index: "3,A,120,5,0" gives tagOrder 3, tagName "A",
     * fromPos 120, toPos 125, tagIndex 0. A non-numeric field throws NumberFormatException, which
     * the list setups catch to skip the record.
     */
    public TagInfo( String s ){
        String[] d = s.split(",",0);
        if( d.length > 0 ) tagOrder = Integer.parseInt(d[0]);
        if( d.length > 1 ) tagName = d[1];
        if( d.length > 2 ) fromPos = Integer.parseInt( d[2] );
        // Without a length field the span is empty, so isCoverPosition never reports it.
        if( d.length > 3 ) toPos = fromPos + Integer.parseInt(d[3]);
        else toPos = fromPos;
        if( d.length > 4 ) tagIndex = Integer.parseInt(d[4]);
    }

    /**
     * Returns the span length when p lies in the half-open range [fromPos, toPos), else 0; for
     * 120..125, p=124 gives 5 and p=125 gives 0.
     */
    public int isCoverPosition( int p ){
        if( fromPos <= p && p < toPos ) return toPos - fromPos;
        return 0;
    }

    public boolean tagCheck( String[] tags ){
        for( String tn : tags ) {
            if( tagName.equals(tn) ) return true;
        }
        return false;
    }

    public boolean isLinkTag(){
        if( tagName.equals("A") ) return true;
        else if( tagName.endsWith("/link") ) return true;
        return false;
    }

    public boolean isButtonTag(){
        if( tagCheck( new String[]{"INPUT/button","INPUT/reset","INPUT/image","BUTTON/button","BUTTON/reset"} ) ) return true;
        else if( tagName.endsWith("/button") ) return true;
        return false;
    }

    public boolean isSubmitTag(){
        if( tagCheck( new String[]{"INPUT/submit","BUTTON/submit"}) ) return true;
        return false;
    }

    public boolean isEditableTag(){
        if( tagCheck(new String[]{"INPUT/text","INPUT/password","INPUT/search","INPUT/tel","INPUT/url","INPUT/email","TEXTAREA"}) ) return true;
        return false;
    }
    public boolean isCheckableTag(){
        if( tagCheck( new String[]{"INPUT/checkbox","INPUT/radio","OPTION"}) ) return true;
        return false;
    }
    public boolean isChooseableTag(){
        if( tagCheck( new String[]{"SELECT"}) ) return true;
        return false;
    }
}
