/*
 * Parses an XML plugin list into two read-only maps, keyed by the flattened package and activity
 * names, and then answers whether a given plugin version is flagged malicious. Entries whose type
 * is 0 go into conditions, and any other type goes into settings. Parser and I/O failures leave
 * the constructor as RuntimeException.
 */
package com.soldevo.locale;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PluginRegistry2 {
	public final Map conditions;
	public final Map settings;

	public PluginRegistry2(InputStream stream) {
		if (stream == null) {
			throw new IllegalArgumentException("stream cannot be null");
		}
		Map map = new HashMap();
		Map map1 = new HashMap();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the pull parser detect the stream's encoding itself.
			parser.setInput(stream, null);
			// The outer loop skips events until a plugins start tag. The inner do-loop then reads
			// up to the matching plugins end tag, so every plugins element in the document adds
			// entries.
			for (; XmlPullParser.END_DOCUMENT != parser.getEventType(); parser.next()) {
				if (XmlPullParser.START_TAG != parser.getEventType() || !"plugins".equals(parser.getName())) {
					continue;
				}
				do {
					if (XmlPullParser.END_TAG == parser.getEventType() && "plugins".equals(parser.getName())) {
						break;
					}
					if (XmlPullParser.START_TAG == parser.getEventType() && "plugin".equals(parser.getName())) {
						// Integer.MIN_VALUE marks a missing type or max_version_code. A missing
						// type is nonzero, so the entry goes into settings. With a missing
						// max_version_code, the check j <= max holds only for j equal to MIN_VALUE
						// itself.
						int i = 0x80000000;
						String s = null;
						String s1 = null;
						int j = 0x80000000;
						boolean flag = false;
						boolean flag1 = false;
						boolean flag2 = false;
						boolean flag3 = false;
						boolean flag4 = false;
						boolean flag5 = false;
						boolean flag6 = false;
						String s2 = null;
						// Reads children until the plugin end tag. nextText leaves the parser on
						// each child's end tag, which require checks and the trailing next steps
						// past. Unknown tags and text are skipped.
						while (XmlPullParser.END_TAG != parser.getEventType() || !"plugin".equals(parser.getName())) {
							if ("type".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "type");
								// A non-numeric type raises NumberFormatException, which neither
								// catch handles, so it escapes the constructor.
								i = Integer.parseInt(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "type");
							} else if ("package".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "package");
								s = parser.nextText();
								parser.require(XmlPullParser.END_TAG, "", "package");
							} else if ("activity".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "activity");
								s1 = parser.nextText();
								parser.require(XmlPullParser.END_TAG, "", "activity");
							} else if ("max_version_code".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "max_version_code");
								j = Integer.parseInt(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "max_version_code");
							} else if ("allow_non_internal_install_location".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "allow_non_internal_install_location");
								// Boolean.parseBoolean is true only for the text "true" in any
								// case; empty or other text gives false.
								flag = Boolean.parseBoolean(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "allow_non_internal_install_location");
							} else if ("allow_missing_activity_icon".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "allow_missing_activity_icon");
								flag1 = Boolean.parseBoolean(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "allow_missing_activity_icon");
							} else if ("allow_extras_in_edit_result_intent".equals(parser
									.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "allow_extras_in_edit_result_intent");
								flag2 = Boolean.parseBoolean(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "allow_extras_in_edit_result_intent");
							} else if ("allow_extras_in_broadcast_intent".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "allow_extras_in_broadcast_intent");
								flag3 = Boolean.parseBoolean(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "allow_extras_in_broadcast_intent");
							} else if ("allow_extras_in_edit_intent".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "allow_extras_in_edit_intent");
								flag4 = Boolean.parseBoolean(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "allow_extras_in_edit_intent");
							} else if ("malicious".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "malicious");
								flag5 = Boolean.parseBoolean(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "malicious");
							} else if ("buggy".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "buggy");
								flag6 = Boolean.parseBoolean(parser.nextText());
								parser.require(XmlPullParser.END_TAG, "", "buggy");
							} else if ("duplicate_of".equals(parser.getName())) {
								parser.require(XmlPullParser.START_TAG, "", "duplicate_of");
								s2 = parser.nextText();
								parser.require(XmlPullParser.END_TAG, "", "duplicate_of");
							}
							parser.next();
						}
						// Package or activity may be null here if its tag was missing. A later
						// plugin with the same key replaces the earlier entry in its map.
						String s3 = PluginComponent.flattenName(s, s1);
						PluginRegistryEntry blacklistentry = new PluginRegistryEntry(j, flag1, flag, flag2, flag3, flag4, flag5, flag6, s2);
						if (i == 0) {
							map.put(s3, blacklistentry);
						} else {
							map1.put(s3, blacklistentry);
						}
					}
					parser.next();
				} while (true);
			}

		} catch (XmlPullParserException xmlpullparserexception) {
			// Checked parser and I/O exceptions are wrapped so that callers need not declare them.
			throw new RuntimeException(xmlpullparserexception);
		} catch (IOException ioexception) {
			throw new RuntimeException(ioexception);
		}
		// Copying into unmodifiable maps keeps the public fields from being changed after
		// construction.
		conditions = Collections.unmodifiableMap(new HashMap(map));
		settings = Collections.unmodifiableMap(new HashMap(map1));
	}

	/**
	 * Looks up s in conditions when i is 0, otherwise in settings. It returns the entry's
	 * malicious flag only when version j is at or below maxVersionCode. For example, with max 5
	 * and malicious true, j 5 gives true and j 6 gives false. An unknown name gives false.
	 */
	public final boolean isMalicious(int i, String s, int j) {
		if (s == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		PluginRegistryEntry blacklistentry;
		if (i == 0) {
			blacklistentry = (PluginRegistryEntry) conditions.get(s);
		} else {
			blacklistentry = (PluginRegistryEntry) settings.get(s);
		}
		if (blacklistentry != null) {
			Object aobj[] = new Object[3];
			aobj[0] = s;
			aobj[1] = blacklistentry.maxVersionCode;
			aobj[2] = j;
			if (j <= blacklistentry.maxVersionCode) {
				Object aobj1[] = new Object[1];
				aobj1[0] = blacklistentry.malicious;
				return blacklistentry.malicious;
			}
		} else {
			Object aobj2[] = new Object[2];
			aobj2[0] = s;
			aobj2[1] = j;
		}
		return false;
	}
}
