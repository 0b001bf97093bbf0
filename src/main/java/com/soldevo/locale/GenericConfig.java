/*
 * Parses a small XML key/value document into a map from String keys to Boolean, Integer or String
 * values, then answers typed lookups on it. The constructor walks the stream once with a pull
 * parser, and the map cannot change after that. Parse and I/O failures surface as
 * RuntimeException.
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

public final class GenericConfig {
    /**
     * An unmodifiable view, so callers can read it but not change it.
     */
    public final Map<String, Object> values;

    GenericConfig(InputStream inputStream) {

        if (null == inputStream) {
            throw new IllegalArgumentException("stream cannot be null");
        }

        final Map<String, Object> map = new HashMap<String, Object>();

        try {
            XmlPullParserFactory parserFactor = XmlPullParserFactory.newInstance();
            parserFactor.setNamespaceAware(true);
            XmlPullParser parser = parserFactor.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(inputStream, null);

            // The outer loop skips everything until an <entries> start tag; the contents of
            // several <entries> blocks all end up in the one map.
            while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {

                if (XmlPullParser.START_TAG == parser.getEventType() && "entries".equals(parser.getName())) {

                    // This loop scans the children of <entries> up to its end tag, handling each
                    // <entry> and ignoring any other tags and text.
                    while (XmlPullParser.END_TAG != parser.getEventType() || !"entries".equals(parser.getName())) {
                        if (XmlPullParser.START_TAG == parser.getEventType() && "entry".equals(parser.getName())) {

                            String key = null;
                            Object entry = null;

                            // Inside one <entry>, reads a <key> and a typed value element; for
                            // example <entry><key>a</key><integer>5</integer></entry> stores a ->
                            // 5. If several value elements appear, the last one wins, and unknown
                            // elements are skipped.
                            while (XmlPullParser.END_TAG != parser.getEventType() || !"entry".equals(parser.getName())) {
                                if ("key".equals(parser.getName())) {
                                    // nextText leaves the parser on the matching end tag, which
                                    // the second require checks before parser.next() advances.
                                    parser.require(XmlPullParser.START_TAG, "", "key");

                                    key = parser.nextText();

                                    parser.require(XmlPullParser.END_TAG, "", "key");
                                } else if ("boolean".equals(parser.getName())) {
                                    parser.require(XmlPullParser.START_TAG, "", "boolean");

                                    // Boolean.valueOf gives true only for "true" in any letter
                                    // case, so "yes" or "1" become false.
                                    entry = Boolean.valueOf(parser.nextText());

                                    parser.require(XmlPullParser.END_TAG, "", "boolean");
                                } else if ("integer".equals(parser.getName())) {
                                    parser.require(XmlPullParser.START_TAG, "", "integer");

                                    // Non-numeric text such as "abc" throws NumberFormatException,
                                    // which is not one of the caught types, so it leaves the
                                    // constructor unwrapped.
                                    entry = Integer.valueOf(parser.nextText());

                                    parser.require(XmlPullParser.END_TAG, "", "integer");
                                } else if ("string".equals(parser.getName())) {
                                    parser.require(XmlPullParser.START_TAG, "", "string");

                                    entry = parser.nextText();

                                    parser.require(XmlPullParser.END_TAG, "", "string");
                                }
                                parser.next();
                            }

                            // An entry without a key or without a value, such as one holding only
                            // <key>a</key>, fails the whole parse.
                            if (null == key || null == entry) {
                                throw new RuntimeException(String.format("Bad entry {%s -> %s}", key, entry));
                            } else {
                                // A duplicate key replaces the earlier value.
                                map.put(key, entry);
                            }
                        }

                        parser.next();
                    }
                }

                parser.next();
            }

        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        values = Collections.unmodifiableMap(map);
    }

    /**
     * Returns false both when the key is absent and when it maps to an Integer or a String.
     */
    public final boolean hasBoolean(String key) {
        if (null == key) {
            throw new IllegalArgumentException("key cannot be null");
        }
        Object o = values.get(key);
        if (null == o) {
            return false;
        } else {
            return o instanceof Boolean;
        }
    }

    /**
     * Returns the fallback when the key is absent or its value is not a Boolean.
     */
    public final boolean getBoolean(String key, boolean fallback) {

        if (null == key) {
            throw new IllegalArgumentException("key cannot be null");
        }

        if (hasBoolean(key)) {
            return (Boolean) values.get(key);
        } else {
            return fallback;
        }
    }

    public final boolean hasInteger(String key) {
        if (null == key) {
            throw new IllegalArgumentException("key cannot be null");
        }
        Object o = values.get(key);
        if (null == o) {
            return false;
        } else {
            return o instanceof Integer;
        }
    }

    /**
     * There is no fallback, so callers must check hasInteger first: an absent key makes unboxing
     * throw NullPointerException, and a Boolean or String value makes the cast throw
     * ClassCastException.
     */
    public final int getInteger(String key) {
        if (null == key) {
            throw new IllegalArgumentException("key cannot be null");
        }

        return (Integer) values.get(key);
    }
}
