/*
 * Parses semicolon-separated TagInfo records into a list ordered by tagOrder and answers position
 * queries: where a named tag starts, which tag of a given name encloses another, and the nearest
 * matching tag after or before a position.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagList extends ArrayList<TagInfo> {

    public TagList(){}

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

    public int scanViewPos(String n, int ti ){
        for(TagInfo ta : this) if( ta.tagName.equals(n) && ta.tagIndex == ti ) return ta.fromPos;
        return -1;
    }

    /**
     * Walks backwards from ti's own slot in tagOrder order and returns the closest earlier entry
     * named nm whose range contains ti's range; null if ti is not in this list or nothing matches.
     */
    TagInfo findParentTagInfo(String nm, TagInfo ti ){
        int i,st = this.indexOf(ti);
        if( st < 0 ) return null;

        for( i = st-1; i >= 0; i--){
            TagInfo pití = this.get(i);
            if( pití.fromPos <= ti.fromPos && pití.toPos >= ti.toPos && pití.tagName.equals(nm) ) {
                return pití;
            }
        }
        return null;
    }

    /**
     * Scans every entry because the list is ordered by tagOrder, not position, and returns the
     * smallest fromPos above p among names in tags, or -1: with p 10 and matches at 5, 30, 15 it
     * gives 15.
     */
    public int nextTag( int p, String[] tags ){
        int i,id=-1;
        int fp = 0;
        for(i=0;i<this.size();i++){
            TagInfo ta = get(i);
            int fp2 = ta.fromPos;
            if( fp2 > p) {
                int j;
                for (j = 0; j < tags.length; j++) {
                    if( ta.tagName.equals(tags[j])) break;
                }
                if( j >= tags.length ) continue;
                if( id < 0 || fp > fp2 ) {
                    id = i;
                    fp = fp2;
                }
            }
        }
        if( id >= 0 ) return get(id).fromPos;
        return -1;
    }

    /**
     * Mirror of nextTag: the largest fromPos strictly below p, so with p 20 and matches at 5, 30,
     * 15 it returns 15.
     */
    public int previousTag( int p, String[] tags ){
        int i,id=-1;
        int fp = 0;
        for(i=0;i<this.size();i++){
            TagInfo ta = get(i);
            int fp2 = ta.fromPos;
            if( fp2 < p) {
                int j;
                for (j = 0; j < tags.length; j++) {
                    if( ta.tagName.equals(tags[j])) break;
                }
                if( j >= tags.length ) continue;
                if( id < 0 || fp < fp2 ) {
                    id = i;
                    fp = fp2;
                }
            }
        }
        if( id >= 0 ) return get(id).fromPos;
        return -1;
    }
}
