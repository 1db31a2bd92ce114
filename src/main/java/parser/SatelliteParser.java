package parser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import satellitedata.UserInfo;

/**
 * Parses root/satellite XML, one satellite element per orbital slot, into UserInfo rows: the name
 * attribute is the display name and the position attribute the slot, e.g. "019.2E".
 */
public class SatelliteParser {
    private static final String NO_NAMESPACE = null;
    private final InputStream in;

    public SatelliteParser(InputStream in) {
        this.in = in;
    }

    /**
     * Reads and always closes the stream. The rows keep the order of the file.
     */
    public List<UserInfo> parse() throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readRoot(parser);
        } finally {
            in.close();
        }
    }

    private List<UserInfo> readRoot(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<UserInfo> satellites = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "root");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("satellite")) {
                    satellites.add(new UserInfo(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "position")));
                }
                skipElement(parser);
            }
        }
        return satellites;
    }

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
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
}
