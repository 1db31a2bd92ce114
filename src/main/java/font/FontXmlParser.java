/*
 * Parses a font-family XML resource into one of two FontFamilyResult forms. The result is a
 * ProviderFontFamily wrapping a FontRequest when the root carries provider authority, package and
 * query attributes, and otherwise a FontFileList with one FontFileEntry per nested font element.
 * parse finds the root start tag, readFontFamily checks it, readFontFamilyElement picks the form,
 * and readFont reads each font's attributes, while skipElement consumes unneeded subtrees.
 * Provider certificates come from readCertificates, which turns Base64 string-array resources into
 * lists of decoded byte arrays through decodeCertificates. Each TypedArray obtained is recycled
 * after its values are read.
 */
package font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import androidx.core.R;
import androidx.core.provider.FontRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser class to support parsing font family resources from XML files.
 */
public abstract class FontXmlParser {

    /**
     * Thin wrapper over TypedArray.getType, used to tell references from strings in a certificates
     * array.
     */
    private static int getTypeAt(TypedArray obtainAttributes, int index) {
        return obtainAttributes.getType(index);
    }
    /**
     * The result of parsing a font family. If this is a provider font, Result will contain
     * a {@link FontRequest}. If it describes multiple font files, Result will contain
     * an array of {@link FontFileEntry}.
     */
    public interface FontFamilyResult { }

    /**
     * Describes one font file of a font family.
     */
    public static final class FontFileEntry {
        private final String fileName;
        /**
         * Weight from the font element, 400 when the attribute is absent.
         */
        private int weight;
        /**
         * True when the style attribute's integer value is 1.
         */
        private boolean italic;
        private String variationSettings;
        private int ttcIndex;
        /**
         * Font resource id, 0 when the font attribute is not a resource.
         */
        private int resourceId;

        public FontFileEntry(String fileName, int weight, boolean italic,
                             String variationSettings, int ttcIndex,
                             int resourceId) {
            this.fileName = fileName;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }

        public int getResourceId() { return resourceId; }
        public String getFileName() {
            return fileName;
        }
        public String getVariationSettings() {
            return variationSettings;
        }
        public int getTtcIndex() {
            return ttcIndex;
        }
        public int getWeight() { return weight; }
        public boolean isItalic() { return italic; }
    }

    /**
     * Result object for the parsed font family containing a {@link FontRequest}.
     */
    public static final class ProviderFontFamily implements FontFamilyResult {
        private final FontRequest providerRequest;
        /**
         * Provider fetch strategy read from the family element, default 1.
         */
        private final int fetchStrategy;
        /**
         * Fetch timeout from the family element, default 500.
         */
        private final int timeout;

        public ProviderFontFamily(FontRequest requests,
                                  int strategy, int timeout) {
            this.providerRequest = requests;
            this.fetchStrategy = strategy;
            this.timeout = timeout;
        }

        public FontRequest getRequest() {
            return providerRequest;
        }

        public int getFetchStrategy() { return fetchStrategy; }

        public int getTimeout() { return timeout; }
    }

    /**
     * Result object for the parsed font family containing an array of {@link FontFileEntry}.
     */
    public static final class FontFileList implements FontFamilyResult {
        /**
         * Holds the array as given; getFonts returns that same array, not a copy.
         */
        private final FontFileEntry[] fonts;

        public FontFileList(FontFileEntry[] fontfontFileEntries) {
            this.fonts = fontfontFileEntries;
        }
        public FontFileEntry[] getFonts() { return this.fonts; }
    }

    // Parsing xml resource.
    public static FontFamilyResult parse(XmlPullParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        int type;
        // Skips events before the first element, stopping at its start tag or at the document end.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        // Reaching END_DOCUMENT first means the document has no element, which is reported as an
        // exception rather than null.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        return readFontFamily(parser, resources);
    }

    public static List readCertificates(Resources resources, int certificatesId) {
        // A missing certificates attribute was read with default 0, which equals ID_NULL, so it
        // yields no certificates.
        if (certificatesId == Resources.ID_NULL) {
            return Collections.emptyList();
        }
        final TypedArray typedArray = resources.obtainTypedArray(certificatesId);
        try {
            // An empty array returns here, and the finally block still recycles it.
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }

            List set = new ArrayList();
            // A reference in slot 0 means an array of string-array references, each one a
            // certificate set; otherwise the id is itself a single string array.
            if (getTypeAt(typedArray, 0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < typedArray.length(); i++) {
                    final int certId = typedArray.getResourceId(i, 0);
                    // Entries that do not resolve to a resource id return 0 and are skipped.
                    if (certId == 0) {
                        continue;
                    }
                    set.add(decodeCertificates(resources.getStringArray(certId)));
                }
            } else {
                set.add(decodeCertificates(resources.getStringArray(certificatesId)));
            }
            return set;
        } finally {
            // Runs on every exit, including the early return and decode exceptions.
            typedArray.recycle();
        }
    }

    // Start of element parsing methods.

    private static FontFamilyResult readFontFamily(XmlPullParser parser,
                                                   Resources resources)
            throws IOException, XmlPullParserException {
        // Throws unless the current event is a start tag named font-family in any namespace.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        final String tag = parser.getName();
        if (tag.equals("font-family")) {
            return readFontFamilyElement(parser, resources);
        } else {
            skipElement(parser);
            return null;
        }
    }

    private static FontFamilyResult readFontFamilyElement(XmlPullParser parser,
                                                          Resources resources)
            throws IOException, XmlPullParserException {
        // Provider attributes are read before the parser moves, because Xml.asAttributeSet
        // reflects the parser's current element.
        TypedArray array = resources.obtainAttributes(
                Xml.asAttributeSet(parser), R.styleable.FontFamily);
        final String authority = array.getString(
                R.styleable.FontFamily_fontProviderAuthority);
        final String providerPackage = array.getString(
                R.styleable.FontFamily_fontProviderPackage);
        final String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
        final int certificatesArray = array.getResourceId(
                R.styleable.FontFamily_fontProviderCerts, 0);
        final int strategy = array.getInteger(
                R.styleable.FontFamily_fontProviderFetchStrategy, 1);
        final int timeout = array.getInteger(
                R.styleable.FontFamily_fontProviderFetchTimeout, 500);
        array.recycle();

        // All three provider attributes are needed; with any one missing, the element is read as a
        // file list.
        if (authority != null && providerPackage != null && query != null) {
            // Nested content is consumed with skipElement up to the family's end tag, since a
            // provider family ignores it.
            while (parser.next() != XmlPullParser.END_TAG) {
                skipElement(parser);
            }
            // Certificates are resolved only for provider families, from the id read earlier.
            final List certs = readCertificates(resources, certificatesArray);
            // The family is defined as a provider font. Return early.
            return new ProviderFontFamily(
                    new FontRequest(
                            authority, providerPackage, query, certs),
                    strategy, timeout);
        }

        final List filesEntries = new ArrayList();;
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and other non-start events between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            final String tagName = parser.getName();
            // Only font children become entries, and any other child element is skipped whole.
            if (tagName.equals("font")) {
                filesEntries.add(readFont(parser, resources));
            } else {
                skipElement(parser);
            }
        }
        // The file list entry contains no file so that it doesn't have any font file to display, so
        // returning null.
        if (filesEntries.isEmpty()) return null;
        // A typed array is passed so toArray returns FontFileEntry[] in document order.
        return new FontFileList((FontFileEntry[]) filesEntries.toArray(
                new FontFileEntry[filesEntries.size()]));
    }

    private static FontFileEntry readFont(XmlPullParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        final TypedArray array = resources.obtainAttributes(
                Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);
        // Use the app namespace attribute first, fall back to the android one if it isn't found.
        final int weightAttr = array.hasValue(R.styleable.FontFamilyFont_fontWeight)
                ? R.styleable.FontFamilyFont_fontWeight
                : R.styleable.FontFamilyFont_android_fontWeight;
        final int weight = array.getInt(weightAttr, 400);
        final int styleAttr = array.hasValue(R.styleable.FontFamilyFont_fontStyle)
                ? R.styleable.FontFamilyFont_fontStyle
                : R.styleable.FontFamilyFont_android_fontStyle;
        // Style value 1 maps to italic; an absent or any other value is upright.
        final boolean isItalic = 1 == array.getInt(styleAttr, 0);
        final int ttcIndexAttr = array.hasValue(R.styleable.FontFamilyFont_ttcIndex)
                ? R.styleable.FontFamilyFont_ttcIndex
                : R.styleable.FontFamilyFont_android_ttcIndex;
        final int variationSettingsAttr = array.hasValue(R.styleable.FontFamilyFont_fontVariationSettings)
                ? R.styleable.FontFamilyFont_fontVariationSettings
                : R.styleable.FontFamilyFont_android_fontVariationSettings;

        String variationSettings = array.getString(variationSettingsAttr);
        final int ttcIndex = array.getInt(ttcIndexAttr, 0);
        final int resourceAttr = array.hasValue(R.styleable.FontFamilyFont_font)
                ? R.styleable.FontFamilyFont_font
                : R.styleable.FontFamilyFont_android_font;
        // The same attribute is read twice: as a resource id, 0 if it is not one, and as its
        // string value.
        int resourceId = array.getResourceId(resourceAttr, 0);
        String file = array.getString(resourceAttr);
        array.recycle();
        // Consumes anything nested in the font element so the caller's loop resumes at the next
        // sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
            skipElement(parser);
        }
        return new FontFileEntry(
                file, weight, isItalic, variationSettings, ttcIndex, resourceId);
    }

    // Start of helper methods.
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Assumes the parser is on a start tag; e.g. for <a><b/></a> it sees START b (2), END b
        // (1), END a (0) and stops on a's end tag.
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            switch (type) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                default:
                    break;
            }
        }
    }

    private static List decodeCertificates(String[] cert) {
        List ret = new ArrayList();
        for (String c : cert) {
            // Uses Base64.DEFAULT decoding, and a malformed string throws
            // IllegalArgumentException.
            byte[] data = Base64.decode(c, Base64.DEFAULT);
            ret.add(data);
        }
        // Holds one byte array per string, in array order.
        return ret;
    }
}
