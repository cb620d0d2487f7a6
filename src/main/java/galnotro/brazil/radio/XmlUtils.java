/*
 * Reads an element's text and looks up attributes by name, ignoring case, on an XmlPullParser
 * positioned at a start tag.
 */
package galnotro.brazil.radio;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for reading XML with an {@link XmlPullParser}.
 */
public final class XmlUtils {

	public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String text = parser.nextText();
		// nextText normally ends on END_TAG; otherwise nextTag moves on to the next tag.
		if (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.nextTag();
		}
		return text;
	}

	public static String getAttributeValue(XmlPullParser parser, String attrName) {
		String value = "";
		// A null or empty name, or no match, returns an empty string rather than null; the first
		// matching attribute wins.
		if ((attrName != null) && !"".equals(attrName)) {
			int attrCount = parser.getAttributeCount();
			for (int i=0; i<attrCount; i++) {
				String cmp = parser.getAttributeName(i); // attribute names are matched case-insensitively.
				if (attrName.equalsIgnoreCase(cmp)) {
					return parser.getAttributeValue(i);
				}
			}
		}
		return value;
	}
}
