/*
 * Creates parsers and serializers over streams for a given encoding, and reads or writes an
 * element's text as a string or integer. It also closes streams while ignoring errors.
 */
package org.belbevio.WifiManager.util;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/*
 * Helpers for XML pull parsing and serialization. The parse functions
 * make sure the parser is advanced past the element's end tag.
 */
public class XmlUtil {
	
    public static final String UTF_8 = "UTF-8";
	
	public static XmlPullParser newParser(InputStream stream, String encoding) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, encoding);
		return parser;		
	}
	
	public static XmlSerializer newSerializer(OutputStream stream, String encoding) throws IOException {
		XmlSerializer s = Xml.newSerializer();
		s.setOutput(stream, encoding);
		return s;
	}

	public static int parseInteger(XmlPullParser parser, int defValue) throws IOException, XmlPullParserException {
		int result;
		
    	String text = parser.nextText();
		// If nextText did not stop on the end tag, nextTag moves the parser there before the value
		// is checked.
		if (parser.getEventType() != XmlPullParser.END_TAG) {   				
	          parser.nextTag();
	    }
		if (TextUtils.isEmpty(text)) {
			result =  defValue;
		} else {
			try {
				// Example: "42" gives 42, while "4x2", an empty text, or a number beyond int range
				// gives defValue.
				result = Integer.parseInt(text);
			} catch (Exception e) {
				result =  defValue;
			}					
		}
		return result;
    }

	public static String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
    	String result = parser.nextText();
		if (parser.getEventType() != XmlPullParser.END_TAG) {   				
	          parser.nextTag();
	    }
		return result;
    }

	public static String parseTextOrNull(XmlPullParser parser)  throws IOException, XmlPullParserException {
    	String result = parser.nextText();
		if (parser.getEventType() != XmlPullParser.END_TAG) {   				
	          parser.nextTag();
	    }
		// Empty text becomes null here, while parseText returns it unchanged.
		if (TextUtils.isEmpty(result)) {
			result =  null;
		}
		return result;
    }
	
	public static void writeText(XmlSerializer s, String text) throws IOException {
		// Null or empty text writes no text node, and parseTextOrNull reads such an element back
		// as null.
		if (!TextUtils.isEmpty(text)) {
			s.text(text);
		}
    }
	
	public static void writeInteger(XmlSerializer s, int value) throws IOException {
		// Decimal form, which parseInteger reads back.
		s.text(String.valueOf(value));		
    }
	
	// close helpers that ignore errors
	public static void closeStream(InputStream is) {
		// Accepts null, so a finally block can call it even when opening the stream failed.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}						
		
	}
	public static void closeStream(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}						
	}
    
   
}
