/*
 * Stores text snapshots of web pages and their differences as files keyed by page title, and
 * computes which lines of a new snapshot are new. loadPage/savePage and loadPageDiff/savePageDiff
 * share one directory and differ only in the file name prefix. compare splits both texts into
 * lines, uses compareSub to recursively match the longest runs of identical consecutive lines, and
 * returns the current lines that were left unmatched.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageHistory {
    protected Context m_context;

    /**
     * Working arrays for compare. compareSub reads and fills them, so compare must set them up
     * before recursing.
     */
    String[] previous;
    String[] current;
    int[] moveTo;
    int[] moveFrom;

    public PageHistory(Context context) {
        m_context = context;
    }

    public String loadPage(String title) {
        DataIOUtil io = new DataIOUtil(m_context, false);
        // A null file means the data file could not be set up, and load returns null while save
        // returns false.
        File file = io.setDataFile("WebBrowser", "PageHistory", "Page_" + makeFileName(title));
        if (file != null) {
            return io.loadString(file);
        }
        return null;
    }

    public boolean savePage(String title, String page) {
        DataIOUtil io = new DataIOUtil(m_context, false);
        File file = io.setDataFile("WebBrowser", "PageHistory", "Page_" + makeFileName(title));
        if (file != null) {
            io.saveString(file, page);
            return true;
        }
        return false;
    }

    public String loadPageDiff(String title) {
        DataIOUtil io = new DataIOUtil(m_context, false);
        File file = io.setDataFile("WebBrowser", "PageHistory", "PageDiff_" + makeFileName(title));
        if (file != null) {
            return io.loadString(file);
        }
        return null;
    }

    public boolean savePageDiff(String title, String diff) {
        DataIOUtil io = new DataIOUtil(m_context, false);
        File file = io.setDataFile("WebBrowser", "PageHistory", "PageDiff_" + makeFileName(title));
        if (file != null) {
            io.saveString(file, diff);
            return true;
        }
        return false;
    }

    /**
     * The split with limit 0 drops trailing empty lines. An entry of -1 in moveTo or moveFrom
     * marks a line with no match. For example, prev "a\nb\nc" and cur "a\nx\nb\nc" match "b,c"
     * first and then "a", so the result is ["x"].
     */
    public List<String> compare(String prev, String cur) {
        previous = prev.split("\n",0);
        current = cur.split("\n",0);
        moveTo = new int[previous.length];
        for (int i=0; i<previous.length; i++) {
            moveTo[i] = -1;
        }
        moveFrom = new int[current.length];
        for (int i=0; i<current.length; i++) {
            moveFrom[i] = -1;
        }
        compareSub(0, previous.length, 0, current.length);

        List<String> addition = new ArrayList<>();
        for (int icur=0; icur<current.length; icur++) {
            if (moveFrom[icur] == -1) {
                addition.add(current[icur]);
            }
        }
        return addition;
    }

    /**
     * Works on the half-open windows [s0,m0) of previous and [s1,m1) of current. It finds the
     * longest run of equal lines, records it in both maps, and then recurses separately on the
     * regions before and after it, so matches never cross.
     */
    protected void compareSub(int s0, int m0, int s1, int m1) {
        int maxLen = 0;
        int ps0=-1, ps1=-1;
        // Start positions with fewer than maxLen+1 lines left cannot beat the best run so far, so
        // they are skipped.
        for (int i=s1; i+maxLen<m1; i++) {
            for (int h=s0; h+maxLen<m0; h++) {
                int len = 0;
                while (i+len < m1 && h+len < m0) {
                    if (current[i+len].equals(previous[h+len]) == false) {
                        break;
                    }
                    len++;
                }
                // The strict comparison keeps the first run found when several runs have the same
                // length.
                if (len>maxLen) {
                    maxLen = len;
                    ps0 = h;
                    ps1 = i;
                }
            }
        }
        if (maxLen > 0) {
            for (int i=0; i<maxLen; i++) {
                moveTo[ps0+i] = ps1 + i;
                moveFrom[ps1 + i] = ps0 + i;
            }
            if (s1<ps1 && s0 < ps0) {
                compareSub(s0, ps0, s1, ps1);
            }
            if (ps1+maxLen < m1 && ps0+maxLen < m0) {
                compareSub(ps0+maxLen, m0, ps1+maxLen, m1);
            }
        }
    }

    /**
     * Digits and lowercase ASCII letters are kept. Every other byte becomes two characters, 64
     * plus its high nibble and 64 plus its low nibble, so 'A' (0x41) becomes "DA". The buffer is
     * sized for two output bytes per input byte.
     */
    protected String makeFileName(String str) {
        byte[] srcb = str.getBytes();
        byte[] tmpb = new byte[srcb.length*2];
        int idst = 0;
        for (int i=0; i<srcb.length; i++) {
            byte ch = srcb[i];
            if ((('0'<=ch) && (ch<='9'))
            || (('a'<=ch) && (ch<='z'))
            ) {
                tmpb[idst++] = ch;
            }
            else {
                ch = srcb[i];
                byte cu = (byte)(64 + ((ch & 0xf0) >> 4));
                tmpb[idst++] = cu;
                byte cl = (byte) (64 + (ch & 0x0f));
                tmpb[idst++] = cl;
            }
        }
        // Titles whose encoded forms share the first 240 characters map to the same file.
        int len = (idst > 240) ? 240 : idst; //最大240文字
        byte[] dstb = new byte[len];
        for (int i=0; i<dstb.length; i++) {
            dstb[i] = tmpb[i];
        }
        return new String(dstb) + ".txt";
    }}
