/*
 * Parses semicolon-separated TagInfo records into a list sorted by tagOrder, dropping any that
 * fail to parse; a null string leaves it empty, and unlike TagList it offers no lookups.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagTextList extends ArrayList<TagInfo> {

    public TagTextList(){}

    public void setup(String s){
        clear();
        if( s == null ) return;
        String[] tags = s.split(";",0);
        for(int i=0;i<tags.length;i++ ) {
            try {
                add( new TagInfo( tags[i] ));
            }catch (Exception e){
                continue;
            }
        }
        Collections.sort( this,new Comparator<TagInfo>() {
                    @Override
                    public int compare(TagInfo o1, TagInfo o2) {
                        return o1.tagOrder - o2.tagOrder;
                    }
                });
    }
}
