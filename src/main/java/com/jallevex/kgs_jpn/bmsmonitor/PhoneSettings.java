package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

// Phone系設定データ
@Root
public class PhoneSettings {
    /**
     * required=false lets XML without this element parse; the field then keeps the QuickDialData
     * made here.
     */
    @Element(required=false)
    public QuickDialData quickDialData = new QuickDialData();

    static public PhoneSettings defaultSettings() {
        PhoneSettings phoneSettings = new PhoneSettings();
        // Differs from new PhoneSettings() only by the default quick-dial data.
        phoneSettings.quickDialData.setDefaultData();
        return phoneSettings;
    }

    @Override
    public String toString() {
        Serializer serializer = new Persister();
        StringWriter writer = new StringWriter();
        // Stays null if writing fails, so callers can get null.
        String xmlString = null;
        try {
            serializer.write(this, writer);
            xmlString = writer.toString();
        } catch (Exception e) {
        }

        return xmlString;
    }

    /**
     * Returns null for malformed XML or a null input rather than throwing.
     */
    static public PhoneSettings parseString(String xmlString) {
        PhoneSettings phoneSettings = null;
        try {
            Serializer serializer = new Persister();
            StringReader reader = new StringReader(xmlString);
            phoneSettings = serializer.read(PhoneSettings.class, reader);
        } catch (Exception e) {
        }
        return phoneSettings;
    }
}
