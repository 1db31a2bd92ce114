/*
 * Loads localized text from an XML stream into a map from string code to a map of culture to text,
 * then answers lookups for a culture with an en-GB fallback. The stream constructor parses at
 * once: readRoot walks the root element, readText pairs each strCode with its multiLang block, and
 * readMultiLang collects one entry per lang element. Unknown elements at any level are skipped
 * whole by skipElement. getString uses the culture stored by setCulture, and until that is called
 * it looks up the null culture key.
 */
package app.core;

import android.util.ArrayMap;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocalizedStringParser {
    private String culture;
    private ArrayMap strings;
    /**
     * Passed to require, a null namespace is not checked, so any namespace matches.
     */
    private static final String NO_NAMESPACE = null;

    /**
     * Parses nothing: every lookup returns the code unchanged.
     */
    public LocalizedStringParser() {
        strings = new ArrayMap();
    }

    public LocalizedStringParser(InputStream in) throws IOException, XmlPullParserException {
        parse(in);
    }

    private void parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the first start tag; require then throws unless that tag is named root.
            parser.nextTag();
            readRoot(parser);
        } finally {
            in.close();
        }
    }

    private void readRoot(XmlPullParser parser) throws IOException, XmlPullParserException {
        strings = new ArrayMap();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "root");
        // The loop ends at root's end tag because readText and skipElement each consume a child
        // through its own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("text")) {
                    readText(parser);
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    private void readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "text");
        String strCode = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("strCode")) {
                    strCode = readStrCode(parser);
                } else if (name.equals("multiLang")) {
                    ArrayMap multiLang = readMultiLang(parser);
                    // strCode must come before multiLang: the pair is stored under the code read
                    // so far, or null if none was read, and a repeated code replaces the earlier
                    // entry.
                    strings.put(strCode, multiLang);
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    private ArrayMap readMultiLang(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayMap multiLang = new ArrayMap();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "multiLang");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("lang")) {
                    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "lang");
                    // A missing culture attribute gives a null key, and a repeated culture keeps
                    // the last value.
                    String attributeValue = parser.getAttributeValue(null, "culture");
                    String value = readValue(parser);
                    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "lang");
                    multiLang.put(attributeValue, value);
                } else {
                    skipElement(parser);
                }
            }
        }
        return multiLang;
    }

    private String readStrCode(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "strCode");
        String value = readValue(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "strCode");
        return value;
    }

    private String readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // With text present, it reads the text and moves to the end tag, e.g.
        // <strCode>K1</strCode> gives K1; an empty element already sits on its end tag and gives
        // an empty string.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        // Tracks nesting depth: for <a><b/></a> depth goes 1, 2, 1, 0 and stops on </a>.
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public String getCulture() {
        return culture;
    }

    public String getString(String code) {
        ArrayMap multiLang = (ArrayMap) strings.get(code);
        if (multiLang != null) {
            String result = (String) multiLang.get(culture);
            // Empty text counts as missing and falls back to en-GB; if that is also missing the
            // method returns null, while an unknown code returns the code itself.
            if (result == null || result.length() == 0) {
                result = (String) multiLang.get("en-GB");
            }
            code = result;
        }
        return code;
    }

    /**
     * Same lookup as getString, but the culture comes from value on each call instead of the
     * stored one.
     */
    public String getStringForCulture(String code, String value) {
        ArrayMap multiLang = (ArrayMap) strings.get(code);
        if (multiLang != null) {
            String result = (String) multiLang.get(value);
            if (result == null || result.length() == 0) {
                result = (String) multiLang.get("en-GB");
            }
            code = result;
        }
        return code;
    }

    public void setCulture(String value) {
        culture = value;
    }
}
