/*
 * Keeps a list of PageUrl entries as a Simple XML root. toString writes the object as XML text and
 * parseString reads such text back into a new instance, so parseString(toString()) rebuilds the
 * list.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class DefaultFavoritesData {
    @ElementList
    public List<PageUrl> favoritesList;

    public DefaultFavoritesData() {
        favoritesList = new ArrayList<PageUrl>();
    }

    @Override
    public String toString() {
        Serializer serializer = new Persister();

        StringWriter stringWriter = new StringWriter();

        String ret = null;

        // Any serialization error is swallowed, and null is returned instead of a string.
        try {
            serializer.write(this, stringWriter);

            ret = stringWriter.toString();
        } catch (Exception ex) {
        }

        return ret;
    }

    /**
     * Returns null when dataStr does not read as this class or any other read error occurs; a null
     * dataStr makes StringReader throw, which is caught the same way.
     */
    public static DefaultFavoritesData parseString(String dataStr) {
        DefaultFavoritesData ret = null;
        try {
            Serializer serializer = new Persister();
            StringReader stringReader = new StringReader(dataStr);
            ret = serializer.read(DefaultFavoritesData.class, stringReader);
        } catch (Exception ex) {
        }
        return ret;
    }
}
