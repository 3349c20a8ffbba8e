/*
 * Builds a list of TagIdInfo entries from one semicolon-separated string, kept sorted by fromPos,
 * and looks up an entry's fromPos by its id, returning -1 when no id matches.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagIdList extends ArrayList<TagIdInfo>{

    public TagIdList(){}

    public void setup(String s){
        // Clearing first means a null string, or one whose entries all fail to construct, leaves
        // the list empty instead of holding the previous setup.
        clear();
        if( s == null ) return;
        String[] ids = s.split(";",0);
        for(int i=0;i<ids.length;i++ ) {
            try {
                add( new TagIdInfo( ids[i] ));
            }catch (Exception e){
                continue;
            }
        }
        Collections.sort( this,new Comparator<TagIdInfo>() {
                @Override
                public int compare(TagIdInfo o1, TagIdInfo o2) {
                    return o1.fromPos - o2.fromPos;
                }
            });
    }

    public int scanViewPos( String idx ){
        for(TagIdInfo ti : this) if( ti.id.equals(idx) ) return ti.fromPos;
        return -1;
    }
}
