package com.fenvibex.packets;

/**
 * XML escaping of the five special characters for values spliced into packets, and its reverse.
 * Both give null for null.
 */
public class XmlUtil {

	public static String EncodeXml(String text) {
		if (text == null) {
			return null;
		}
		// & is replaced first, so the & of each entity added after it is not escaped a second
		// time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String DecodeXml(String text) {
		if (text == null) {
			return null;
		}
		// &amp; is replaced last, so "&amp;lt;" comes back as "&lt;" and not as "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
