/*
 * Turns Locale's situations (name, enabled flag and components) and its Wi-Fi access points into
 * one XML document, checks whether a stream holds a backup this app can read, and restores one
 * into the provider. writeBackup walks a situation cursor in priority order and opens a component
 * cursor for each situation, then an access point cursor. restoreBackup parses the whole document
 * with DOM, rebuilds ContentValues through parseSituations and parseAccessPoints, and sends
 * everything to the provider in one batch. Priorities are not written; the order of the situation
 * elements carries them, so the write order and the parse order have to match.
 */
package com.soldevo.locale;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.soldevo.locale.storage.provider.LocaleProvider;
import com.soldevo.locale.ui.activities.WallpaperSettingActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes Locale's situations, their components and the Wi-Fi access points to
 * an XML backup, and restores them from one.
 */
public final class SituationBackup
{
    /**
     * The ORDER BY clause (without ORDER BY) for components: type, package,
     * activity class, then blurb.
     */
    private static final String sQuerySortOrderFormatter = String.format("%s COLLATE LOCALIZED ASC, %s COLLATE LOCALIZED ASC, %s COLLATE LOCALIZED ASC, %s COLLATE LOCALIZED ASC", //$NON-NLS-1$
            "type", "package", "activity_class", "blurb"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * The WHERE clause for fetching components belonging to a situation. It
     * requires a situation id as a String argument.
     */
    private static final String sComponentsSelection = String.format("%s = ?", "situation_id"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The ORDER BY clause (without ORDER BY) for access points, sorted by MAC.
     */
    private static final String sAccessPointsSortOrder = String.format("%s COLLATE LOCALIZED ASC", "mac"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Written as ignorable whitespace after the XML declaration and after the warning comment, so
     * each lands on its own line even without pretty printing.
     */
    private static final String sLineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * @param context application context
     * @param dataVersion The locale_version_code of the app that wrote the
     *            XML file.
     * @param situationNodes NodeList of situations to parse
     * @return map of situation values to the list of their component values,
     *         in document order.
     */
    private static LinkedHashMap parseSituations(Context context, int dataVersion, NodeList situationNodes)
    {
        // Insertion order is kept, so restoreBackup inserts situations in document order; each key
        // has its own priority value, so situations with equal names and flags still get separate
        // entries.
        final LinkedHashMap situations = new LinkedHashMap();

        // Counts every situation element restoreBackup found anywhere in the document, including
        // ones that are later dropped for missing fields.
        final int situationCount = situationNodes.getLength();

        final Object[] logArgs = { Long.valueOf(situationCount) };
        for (int situationNodeIndex = 0; situationNodeIndex < situationCount; situationNodeIndex++)
        {
            // Set only by position, so the last situation element is treated as the default even
            // if it is later rejected; it decides both the default name and the exclusion of type
            // 0 components.
            final boolean isLastSituation = (situationNodeIndex == situationCount - 1);

            // Sized for the three keys set below: priority, name and enabled.
            final ContentValues situation = new ContentValues(3);
            final Node situationNode =
                    situationNodes.item(situationNodeIndex);

            // Child nodes include whitespace text nodes between elements; their names match none
            // of the checks below, so they are skipped.
            final NodeList situationProperties = situationNode.getChildNodes();

            /*
             * Priorities follow the order of the <situation> blocks in the XML.
             * The last situation is the default one and gets the lowest
             * priority (the highest index).
             */
            situation.put("priority", Long.valueOf(isLastSituation ? Integer.MAX_VALUE : situationNodeIndex)); //$NON-NLS-1$

            // Collects this situation's accepted components in document order; it becomes the map
            // value for the situation.
            final List componentsList =
                    new LinkedList();

            for (int situationPropertyNodeIndex = 0,
                    situationPropertyNodeCount = situationProperties
                            .getLength(); situationPropertyNodeIndex < situationPropertyNodeCount; ++situationPropertyNodeIndex)
            {
                final Node situationPropertyNode =
                        situationProperties.item(situationPropertyNodeIndex);

                // The default situation's name comes from a string resource instead of the stored
                // text, but a name element must still be present for the situation to be kept.
                if ("name".equals(situationPropertyNode.getNodeName())) //$NON-NLS-1$
                {
                    if (isLastSituation)
                    {
                        situation.put("name", context.getString(R.string.editsituation_defaults_name)); //$NON-NLS-1$
                    }
                    else
                    {
                        situation.put("name", situationPropertyNode.getTextContent()); //$NON-NLS-1$
                    }
                }

                // parseBoolean gives true only for "true" in any case, so "1" or "yes" restores as
                // disabled.
                if ("enabled".equals(situationPropertyNode.getNodeName())) //$NON-NLS-1$
                {
                    situation.put("enabled", //$NON-NLS-1$
                            Boolean.valueOf(Boolean.parseBoolean(situationPropertyNode
                                    .getTextContent())));
                }

                /*
                 * The <components>...</components> section
                 */
                if ("components".equals(situationPropertyNode.getNodeName())) //$NON-NLS-1$
                {
                    // Includes whitespace text nodes; a text node has no children, so its
                    // ContentValues stay empty and fail the completeness check.
                    final NodeList componentListNodes =
                            situationPropertyNode.getChildNodes();

                    for (int component = 0,
                            componentCount = componentListNodes.getLength(); component < componentCount; component++)
                    {
                        // Sized for the five fields read below.
                        final ContentValues componentProperties =
                                new ContentValues(5);
                        final NodeList componentPropertiesNodes =
                                componentListNodes.item(component)
                                .getChildNodes();
                        for (int componentProperty = 0; componentProperty < componentPropertiesNodes
                                .getLength(); componentProperty++)
                        {
                            final Node componentPropertyNode =
                                    componentPropertiesNodes.item(componentProperty);

                            /*
                             * Node names match the column names.
                             */
                            final String nodeName = componentPropertyNode.getNodeName();

                            // A repeated field element overwrites the earlier value, because put
                            // replaces the key.
                            if ("package".equals(nodeName)) //$NON-NLS-1$
                            {
                                componentProperties.put("package", //$NON-NLS-1$
                                        componentPropertyNode.getTextContent());
                            }
                            else if ("activity_class".equals(nodeName)) //$NON-NLS-1$
                            {
                                componentProperties.put("activity_class", //$NON-NLS-1$
                                        componentPropertyNode.getTextContent());
                            }
                            else if ("blurb".equals(nodeName)) //$NON-NLS-1$
                            {
                                componentProperties.put("blurb", //$NON-NLS-1$
                                        componentPropertyNode.getTextContent());
                            }
                            else if ("type".equals(nodeName)) //$NON-NLS-1$
                            {
                                // parseInt is not caught here, so a non-numeric type leaves
                                // parseSituations and ends the whole restore through
                                // restoreBackup's catch.
                                componentProperties.put("type", //$NON-NLS-1$
                                        Integer.parseInt(componentPropertyNode
                                                .getTextContent()));
                            }
                            else if ("serialized_bundle".equals(nodeName)) //$NON-NLS-1$
                            {
                                // The text is what serializeToString produced in writeBackup,
                                // decoded back into the raw bytes of the serialized_bundle column.
                                try
                                {
                                    componentProperties
                                    .put("serialized_bundle", //$NON-NLS-1$
                                            (byte[]) LocaleHelper.deserializeObject(componentPropertyNode.getTextContent(), byte[].class));
                                }
                                catch (final Exception e)
                                {
                                    // a bundle that can't be read leaves the component incomplete, so it is skipped
                                }
                            }
                        }

                        /*
                         * Keep only complete components. The default situation
                         * takes no components of type 0.
                         */
                        if (componentProperties.containsKey("package") //$NON-NLS-1$
                                && componentProperties.containsKey("activity_class") //$NON-NLS-1$
                                && componentProperties.containsKey("serialized_bundle") && componentProperties.containsKey("blurb") //$NON-NLS-1$ //$NON-NLS-2$
                                && componentProperties.containsKey("type") //$NON-NLS-1$
                                && !(isLastSituation && (0 == componentProperties.getAsInteger("type") //$NON-NLS-1$
                                        .intValue())))
                        {
                            // Stays null both when the upgrade returns null and when it throws,
                            // and the two cases are handled the same way below.
                            ContentValues[] upgradedComponent = null;
                            try
                            {
                                // Passes the backup's locale_version_code and this app's version
                                // code together with the parsed fields; deserializeBundle runs
                                // first, so a bundle that cannot be turned into a Bundle also
                                // leaves the parsed values in use.
                                upgradedComponent =
                                        LocaleHelper.upgradeComponentValues(context,
                                                componentProperties.getAsInteger("type") //$NON-NLS-1$
                                                .intValue(),
                                                componentProperties.getAsString("package"), //$NON-NLS-1$
                                                componentProperties.getAsString("activity_class"), //$NON-NLS-1$
                                                componentProperties.getAsString("blurb"), //$NON-NLS-1$
                                                LocaleHelper.deserializeBundle(componentProperties.getAsByteArray("serialized_bundle")), //$NON-NLS-1$
                                                dataVersion,
                                                PluginUtils.getVersionCode(context));
                            }
                            catch (final Exception e)
                            {
                                // the parsed values are used as they are
                            }

                            if (null == upgradedComponent)
                            {
                                /*
                                 * The upgrade returns null, or an array of
                                 * values. An empty array drops the component.
                                 */
                                componentsList.add(componentProperties);
                            }
                            else if (0 != upgradedComponent.length)
                            {
                                final int upgradedComponentCount =
                                        upgradedComponent.length;
                                // Each returned ContentValues gets the original type copied in
                                // over any type it had, so one parsed component can become several
                                // rows of the same type.
                                for (int i = 0; i < upgradedComponentCount; i++)
                                {
                                    final ContentValues upgradedComponentValues =
                                            upgradedComponent[i];
                                    upgradedComponentValues.put("type", //$NON-NLS-1$
                                            componentProperties.getAsInteger("type")); //$NON-NLS-1$
                                    componentsList.add(upgradedComponentValues);
                                }
                            }
                        }
                    }
                }
            }

            /*
             * If parsed a good enough situation, go ahead and add components,
             * otherwise ignore it completely.
             */
            if (situation.containsKey("name") //$NON-NLS-1$
                    && situation.containsKey("enabled")) //$NON-NLS-1$
            {
                // Situations without both name and enabled are dropped along with any components
                // parsed for them.
                situations.put(situation, componentsList);
            }
        }
        // For example, three valid situation elements give priorities 0, 1 and Integer.MAX_VALUE,
        // in that map order.
        return situations;
    }

    /**
     * Writes a backup of Locale's data to the provided OutputStream. This does
     * not close the stream.
     *
     * @param prettyPrint whether to indent the output and add each bundle as
     *            a readable comment.
     */
    public static void writeBackup(final Context context, final OutputStream output, final boolean prettyPrint)
    {
        // Assigned only inside the try; every serializer failure goes to the catch blocks at the
        // end.
        final XmlSerializer serializer;
        Cursor situationCursor = null;

        try
        {
            // Throws XmlPullParserException when no pull parser implementation is available, which
            // the catch below wraps.
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            serializer = factory.newSerializer();
            // The same encoding name is also written into the XML declaration by startDocument.
            serializer.setOutput(output, "UTF-8"); //$NON-NLS-1$
            // The TRUE argument writes standalone="yes" into the declaration.
            serializer.startDocument(
                    "UTF-8" //$NON-NLS-1$
                    , Boolean.TRUE
                    );

            serializer.ignorableWhitespace(sLineSeparator);
            // The warning text comes from a string resource, so it is written in the device's
            // language.
            serializer.comment(context.getString(R.string.backup_warning_comment));

            // start situations
            serializer.ignorableWhitespace(sLineSeparator);
            // Root element; restoreBackup reads locale_version_code from it, and isRestorable
            // looks for a start tag with this name.
            serializer.startTag(null, "locale_data"); //$NON-NLS-1$
            {
                /*
                 * Version of the app writing the backup
                 */
                serializer.attribute(null, "locale_version_code", //$NON-NLS-1$
                        Integer.toString(PluginUtils.getVersionCode(context)));

                /*
                 * Device SDK level
                 */
                serializer.attribute(null, "device_sdk", Integer.toString(Build.VERSION.SDK_INT)); //$NON-NLS-1$

                /*
                 * Installation id; the device identifiers are only written as
                 * SHA-256 hashes
                 */

                serializer.attribute(null, "locale_installation_id", DeviceIdentifiers.getInstallationId(context)); //$NON-NLS-1$

                // Null when no telephony identifier is available, in which case the attribute is
                // left out.
                final String deviceId = DeviceIdentifiers.getDeviceIdentifier(context);
                if (null != deviceId)
                {
                    // Only the SHA-256 hash of the identifier is written.
                    serializer.attribute(null, "device_telephony_id_hash", HashUtils.hash(deviceId, HashAlgorithm.SHA256)); //$NON-NLS-1$
                }

                // Same handling as the device id: the attribute is written only when a serial
                // number is returned.
                final String serialNo = DeviceIdentifiers.getSerialNumber();
                if (null != serialNo)
                {
                    serializer.attribute(null, "device_serial_number_hash", //$NON-NLS-1$
                            HashUtils.hash(serialNo, HashAlgorithm.SHA256));
                }
                // The indentation feature is set after the root attributes are written and before
                // the first child tag.
                if (prettyPrint)
                {
                    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true); //$NON-NLS-1$
                }
                // Only situation elements are read back by restoreBackup; this wrapper is not
                // checked.
                serializer.startTag(null, "situations"); //$NON-NLS-1$

                try
                {
                    // Ascending priority gives document order, and parseSituations turns that
                    // order into priorities 0, 1 and so on, so the row with the highest priority
                    // value is written last and restored as the default situation.
                    situationCursor = context.getContentResolver().query(SituationUris.CONTENT_URI, null, null, null, "priority ASC"); //$NON-NLS-1$

                    // getColumnIndexOrThrow throws IllegalArgumentException for a missing column;
                    // that is not one of the caught types, so it reaches the caller after the
                    // finally closes the cursor.
                    final int situationIdColumnIndex = situationCursor.getColumnIndexOrThrow("_id"); //$NON-NLS-1$
                    final int situationNameColumnIndex = situationCursor.getColumnIndexOrThrow("name"); //$NON-NLS-1$
                    final int situationEnabledColumnIndex = situationCursor.getColumnIndexOrThrow("enabled"); //$NON-NLS-1$

                    // Each row becomes one situation element with name, enabled and components
                    // children, in that order.
                    while (situationCursor.moveToNext())
                    {
                        serializer.startTag(null, "situation"); //$NON-NLS-1$
                        {
                            // start name
                            serializer.startTag(null, "name"); //$NON-NLS-1$
                            serializer.text(situationCursor.getString(situationNameColumnIndex));
                            serializer.endTag(null, "name"); //$NON-NLS-1$

                            // finish name
                            serializer.startTag(null, "enabled"); //$NON-NLS-1$
                            // The column holds an integer; any non-zero value is written as
                            // "true", which parseBoolean reads back.
                            serializer.text(Boolean.toString(situationCursor.getInt(situationEnabledColumnIndex) != 0));
                            serializer.endTag(null, "enabled"); //$NON-NLS-1$

                            // start components
                            serializer.startTag(null, "components"); //$NON-NLS-1$

                            // Kept null until the query returns, so the finally can tell whether
                            // there is a cursor to close.
                            Cursor componentCursor = null;

                            try
                            {
                                // Binds this situation's _id as the selection argument and sorts
                                // with LOCALIZED collation, so the same data is written in the
                                // same component order.
                                componentCursor = context.getContentResolver().query(ComponentColumns.componentsUri, null, sComponentsSelection, new String[]
                                {
                                    Long.toString(situationCursor.getLong(situationIdColumnIndex))
                                }, sQuerySortOrderFormatter);

                                final int componentTypeColumnIndex = componentCursor.
                                        getColumnIndexOrThrow("type"); //$NON-NLS-1$
                                final int componentPackageColumnIndex = componentCursor.
                                        getColumnIndexOrThrow("package"); //$NON-NLS-1$
                                final int componentActivityClassColumnIndex = componentCursor.
                                        getColumnIndexOrThrow("activity_class"); //$NON-NLS-1$
                                final int componentBlurbColumnIndex = componentCursor.
                                        getColumnIndexOrThrow("blurb"); //$NON-NLS-1$
                                final int componentBundleColumnIndex = componentCursor.
                                        getColumnIndexOrThrow("serialized_bundle"); //$NON-NLS-1$

                                // A situation with no components still gets an empty components
                                // element.
                                while (componentCursor.moveToNext())
                                {
                                    serializer.startTag(null, "component"); //$NON-NLS-1$
                                    {
                                        // start type
                                        serializer.startTag(null, "type"); //$NON-NLS-1$
                                        // Written as a decimal integer, which parseSituations
                                        // reads back with Integer.parseInt.
                                        serializer.text(Integer.toString(componentCursor.getInt(componentTypeColumnIndex)));
                                        serializer.endTag(null, "type"); //$NON-NLS-1$
                                        // finish type

                                        // start package
                                        serializer.startTag(null, "package"); //$NON-NLS-1$
                                        serializer.text(componentCursor.getString(componentPackageColumnIndex));
                                        serializer.endTag(null, "package"); //$NON-NLS-1$
                                        // finish package

                                        // start activity_class
                                        serializer.startTag(null, "activity_class"); //$NON-NLS-1$
                                        serializer.text(componentCursor.getString(componentActivityClassColumnIndex));
                                        serializer.endTag(null, "activity_class"); //$NON-NLS-1$
                                        // finish activity_class

                                        // start blurb
                                        serializer.startTag(null,
                                                "blurb"); //$NON-NLS-1$
                                        // A null blurb is written as an empty element, so restore
                                        // still finds a blurb key with empty text and keeps the
                                        // component.
                                        serializer
                                                .text(componentCursor.getString(componentBlurbColumnIndex) == null
                                                ? "" : //$NON-NLS-1$
                                                        componentCursor
                                                .getString(componentBlurbColumnIndex));
                                        serializer.endTag(null,
                                                "blurb"); //$NON-NLS-1$
                                        // finish blurb

                                        /*
                                         * When pretty printing, also write the
                                         * bundle as a readable comment, except
                                         * for this app's wallpaper setting.
                                         */
                                        if (prettyPrint
                                                && (
                                                !context.getPackageName().equals(componentCursor.
                                                        getString(componentPackageColumnIndex))
                                                || !WallpaperSettingActivity.class.getName().equals(componentCursor.
                                                getString(componentActivityClassColumnIndex))))
                                        {
                                            // The comment is written inside the component before
                                            // serialized_bundle; on restore its node name matches
                                            // none of the fields, so it is ignored.
                                            try
                                            {
                                                // Any failure turning the blob into a Bundle or text
                                                // skips only the comment, never the component.
                                                serializer.comment(LocaleHelper.bundleToString(LocaleHelper.deserializeBundle(componentCursor.getBlob(componentBundleColumnIndex))));
                                            }
                                            catch (final Exception e)
                                            {
                                                // the comment is optional
                                            }
                                        }

                                        // start serialized bundle, written as CDATA
                                        serializer.startTag(null, "serialized_bundle"); //$NON-NLS-1$
                                        // The raw blob is passed as a Serializable and written as
                                        // text in a CDATA section; parseSituations reverses this
                                        // with deserializeObject for byte[].
                                        serializer.cdsect(LocaleHelper.serializeToString((Serializable) componentCursor
                                                .getBlob(componentBundleColumnIndex)));
                                        serializer.endTag(null, "serialized_bundle"); //$NON-NLS-1$
                                        // end serialized bundle
                                    }
                                    serializer.endTag(null, "component"); //$NON-NLS-1$
                                }
                            }
                            finally
                            {
                                // The nested finally clears the reference even if close throws.
                                try
                                {
                                    if (null != componentCursor)
                                    {
                                        componentCursor.close();
                                    }
                                }
                                finally
                                {
                                    // The reference is cleared so the cursor is not reused for the
                                    // next situation.
                                    componentCursor = null;
                                }
                            }

                            serializer.endTag(null, "components"); //$NON-NLS-1$
                            // finish components
                        }
                        serializer.endTag(null, "situation"); //$NON-NLS-1$
                        // finish situation
                    }
                }
                finally
                {
                    try
                    {
                        if (null != situationCursor)
                        {
                            situationCursor.close();
                        }
                    }
                    finally
                    {
                        situationCursor = null;
                    }
                }

                // All situations are closed before the Wi-Fi section, so the two lists never
                // interleave.
                serializer.endTag(null, "situations"); //$NON-NLS-1$

                // The Wi-Fi section is written even when there are no access points, as an empty
                // element.
                serializer.startTag(null, "wifi"); //$NON-NLS-1$
                {
                    Cursor accessPointCursor = null;
                    try
                    {
                        // Sorted by MAC with LOCALIZED collation, so the order is stable from one
                        // backup to the next.
                        accessPointCursor = context.getContentResolver().query(WifiUris.CONTENT_URI,
                                null, null, null, sAccessPointsSortOrder);

                        final int accessPointBssidColumnIndex = accessPointCursor.getColumnIndexOrThrow("mac"); //$NON-NLS-1$

                        final int accessPointLatitudeColumnIndex = accessPointCursor.getColumnIndexOrThrow("latitude"); //$NON-NLS-1$
                        final int accessPointLongitudeColumnIndex = accessPointCursor.getColumnIndexOrThrow("longitude"); //$NON-NLS-1$

                        while (accessPointCursor.moveToNext())
                        {
                            serializer.startTag(null, "access_point"); //$NON-NLS-1$
                            {
                                serializer.startTag(null, "mac"); //$NON-NLS-1$
                                serializer.text(accessPointCursor.getString(accessPointBssidColumnIndex));
                                serializer.endTag(null, "mac"); //$NON-NLS-1$

                                // Both coordinates are read as long integers and written as
                                // decimal text; parseAccessPoints keeps them as strings.
                                final long latitude = accessPointCursor.getLong(accessPointLatitudeColumnIndex);
                                final long longitude = accessPointCursor.getLong(accessPointLongitudeColumnIndex);

                                serializer.startTag(null, "latitude"); //$NON-NLS-1$
                                serializer.text(Long.toString(latitude));
                                serializer.endTag(null, "latitude"); //$NON-NLS-1$

                                serializer.startTag(null, "longitude"); //$NON-NLS-1$
                                serializer.text(Long.toString(longitude));
                                serializer.endTag(null, "longitude"); //$NON-NLS-1$
                            }
                            serializer.endTag(null, "access_point"); //$NON-NLS-1$
                        }
                    }
                    finally
                    {
                        // The access point cursor is closed even when writing fails, so the
                        // exception is not hidden by a leaked cursor.
                        if (null != accessPointCursor)
                        {
                            accessPointCursor.close();
                        }
                    }
                }
                serializer.endTag(null, "wifi"); //$NON-NLS-1$
            }
            // The root is closed last, after the situations and wifi sections.
            serializer.endTag(null, "locale_data"); //$NON-NLS-1$
            serializer.endDocument();
            // Pushes buffered output into the stream before returning, because the caller keeps
            // the stream open.
            serializer.flush();
        }
        catch (final XmlPullParserException e)
        {
            // Checked exceptions are wrapped in RuntimeException; uncaughtExceptionThrow always
            // throws, so its return value is never used.
            uncaughtExceptionThrow(new RuntimeException(e));
        }
        catch (final IOException e)
        {
            uncaughtExceptionThrow(new RuntimeException(e));
        }
    }

    /**
     * Checks if the stream holds a Locale backup this app can read.
     * 
     * @param context App Context
     * @param input the backup to be checked
     * @return <code>true</code> if this is a Locale backup and is restorable,
     *         <code>false</code> otherwise.
     */
    public static boolean isRestorable(Context context, InputStream input)
    {
        // Becomes true once a locale_data start tag is seen; without it the stream is not treated
        // as a backup.
        boolean reachedDocumentElement = false;
        try
        {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name, so a prefixed root still
            // matches.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // A null encoding lets the parser pick the encoding from the stream itself.
            xpp.setInput(input, null);

            // The label lets a version check inside the attribute loop leave the outer event loop
            // at once.
            documentLoop:
            while (XmlPullParser.END_DOCUMENT != xpp.getEventType())
            {
                // The check runs on each event until the end of the document, so the root may sit
                // anywhere.
                if ((XmlPullParser.START_TAG == xpp.getEventType())
                        && "locale_data".equals(xpp.getName())) //$NON-NLS-1$
                {
                    reachedDocumentElement = true;

                    /*
                     * The backup's app version must not be newer than this
                     * app's version code.
                     */
                    final int attributeCount = xpp.getAttributeCount();

                    for (int i = 0; i < attributeCount; i++)
                    {
                        if (xpp.getAttributeName(i).equals("locale_version_code")) //$NON-NLS-1$
                        {
                            final int version =
                                    Integer.parseInt(xpp.getAttributeValue(i));
                            // For example, a backup written by version code 30 and read by an app
                            // with version code 25 is rejected, while 25 or lower is accepted.
                            if (version > PluginUtils.getVersionCode(context))
                            {
                                final Object[] logArgs = { Integer.valueOf(version) };
                                return false;
                            }

                            /*
                             * A supported version code ends parsing early.
                             */
                            break documentLoop;
                        }
                    }
                }

                // When locale_data has no locale_version_code attribute, parsing continues to the
                // end of the document and the method returns true.
                xpp.next();
            }

            /*
             * We made it to the end of the document without reaching the
             * document element
             */
            if (!reachedDocumentElement)
            {
                return false;
            }
        }
        catch (final Exception e)
        {
            // Malformed XML, read errors and a non-numeric version code all end here as false
            // instead of an exception.
            return false;
        }

        return true;
    }

    /**
     * Throws {@code t} without declaring it.
     */
    private static <T extends Throwable> RuntimeException uncaughtExceptionThrow(Throwable t) throws T
    {
        // The cast is unchecked; at both call sites T is inferred as RuntimeException, so no
        // throws clause is needed, and t itself is thrown unchanged.
        throw (T) t;
    }

    /**
     * Turns each access_point element into ContentValues with mac, latitude and longitude,
     * skipping incomplete ones.
     */
    private static ContentValues[] parseAccessPoints(NodeList wifiAccessPointNodeList)
    {
        final List result = new LinkedList();

        // The list comes from getElementsByTagName, so access_point elements anywhere in the
        // document are included.
        for (int node = 0; node < wifiAccessPointNodeList.getLength(); ++node)
        {
            // Sized for the three keys set below.
            final ContentValues extracts = new ContentValues(4);
            final Node wifiAccessPointNode = wifiAccessPointNodeList.item(node);

            // Child nodes include whitespace text nodes, which match none of the names and are
            // ignored.
            final NodeList wifiAccessPointChildren = wifiAccessPointNode.getChildNodes();

            for (int valueField = 0; valueField < wifiAccessPointChildren.getLength(); valueField++)
            {
                final Node wifiAccessPointValueNode = wifiAccessPointChildren.item(valueField);

                final String nodeName = wifiAccessPointValueNode.getNodeName();

                // Values are kept as text; a repeated element overwrites the earlier value.
                if ("mac".equals(nodeName)) //$NON-NLS-1$
                {
                    extracts.put("mac", wifiAccessPointValueNode.getTextContent()); //$NON-NLS-1$
                }
                if ("latitude".equals(nodeName)) //$NON-NLS-1$
                {
                    extracts.put("latitude", wifiAccessPointValueNode.getTextContent()); //$NON-NLS-1$
                }
                if ("longitude".equals(nodeName)) //$NON-NLS-1$
                {
                    extracts.put("longitude", wifiAccessPointValueNode.getTextContent()); //$NON-NLS-1$
                }
            }

            // An access point missing any of the three values is left out, not partly inserted.
            if (extracts.containsKey("latitude") //$NON-NLS-1$
                    && extracts.containsKey("longitude") //$NON-NLS-1$
                    && extracts.containsKey("mac")) //$NON-NLS-1$
            {
                result.add(extracts);
            }
        }
        // An empty document section gives an empty array, so restoreBackup adds no Wi-Fi inserts.
        return (ContentValues[]) result.toArray(new ContentValues[result.size()]);
    }

    /**
     * Restores a backup into the provider. The batch fails unless the
     * situation, active situation, component and access point tables are
     * empty.
     */
    public static void restoreBackup(Context context, InputStream stream)
    {
        // DOM is used here because the whole document is needed to collect situations and access
        // points.
        final DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
        try
        {
            // When supported, the parser rejects any document with a DOCTYPE; a
            // ParserConfigurationException means the feature is not available and parsing goes on
            // without it.
            fabrique.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
        }
        catch (final ParserConfigurationException e)
        {
            // this parser does not support the feature
        }

        try
        {
            // Builder or parse failures, including SAXException and IOException, are wrapped by
            // the catch at the end.
            final DocumentBuilder analyseur = fabrique.newDocumentBuilder();

            final Document document = analyseur.parse(stream);

            // The root's name is not checked here; only its locale_version_code attribute is read.
            final Element docEle = document.getDocumentElement();

            /*
             * Makes sure this isn't a backup from a newer version that we
             * don't understand
             */
            final int dataVersion = Integer.parseInt(docEle.getAttribute("locale_version_code")); //$NON-NLS-1$

            // For example, a backup written by version code 30 restored into an app with version
            // code 25 returns here without changing anything and without an exception.
            if (dataVersion > PluginUtils.getVersionCode(context))
            {
                final Object[] logArgs = { Integer.valueOf(dataVersion) };
                return;
            }

            final ContentResolver mResolver = context.getContentResolver();
            // Every assertion and insert goes into this one list, so they are sent in a single
            // applyBatch call.
            ArrayList<ContentProviderOperation> ACTION_LIST = new ArrayList<ContentProviderOperation>();
            int batchIndex = 0;

            // These four assertions sit at indexes 0 to 3, ahead of every insert; each fails
            // unless its query finds no rows, so the batch stops before any insert when data
            // already exists.
            ACTION_LIST.add(ContentProviderOperation.newAssertQuery(SituationUris.CONTENT_URI).withExpectedCount(0).build());
            ACTION_LIST.add(ContentProviderOperation.newAssertQuery(SituationMetadataUris.CONTENT_URI).withExpectedCount(0).build());
            ACTION_LIST.add(ContentProviderOperation.newAssertQuery(ComponentColumns.componentsUri).withExpectedCount(0).build());
            ACTION_LIST.add(ContentProviderOperation.newAssertQuery(WifiUris.CONTENT_URI).withExpectedCount(0).build());

            // index of the next situation insert, used for back references
            batchIndex = ACTION_LIST.size();

            // Any situation element in the document is parsed, in document order, with the
            // backup's version code passed on for component upgrades.
            final Map situations = parseSituations(context, dataVersion, document.getElementsByTagName("situation")); //$NON-NLS-1$

            for (final Iterator i = situations.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry) i.next();
                // The back references below resolve to the id returned by the insert at this
                // index.
                final int situationInsertIndex = batchIndex;

                ACTION_LIST.add(ContentProviderOperation.newInsert(SituationUris.CONTENT_URI).withValues((ContentValues) entry.getKey()).build());
                // Each restored situation gets a metadata row marked inactive and linked to the
                // new situation's id.
                ACTION_LIST.add(ContentProviderOperation.newInsert(SituationMetadataUris.CONTENT_URI).withValue("is_active", Boolean.FALSE) //$NON-NLS-1$
                        .withValueBackReference("situation_id", situationInsertIndex).build()); //$NON-NLS-1$

                for (final Iterator iter = ((List) entry.getValue()).iterator(); iter.hasNext();)
                {
                    // Each component row takes its situation_id from the same situation insert.
                    ACTION_LIST.add(ContentProviderOperation.newInsert(ComponentColumns.componentsUri).withValues((ContentValues) iter.next())
                            .withValueBackReference("situation_id", situationInsertIndex).build()); //$NON-NLS-1$
                }

                // For example, the first situation at index 4 with its metadata at 5 and two
                // components at 6 and 7 makes the list size 8, so batchIndex becomes 4 + (8 - 4) =
                // 8, the index of the next situation insert.
                batchIndex += ACTION_LIST.size() - situationInsertIndex;
            }

            // Access point inserts come after all situations and need no back references.
            for (ContentValues v : parseAccessPoints(document.getElementsByTagName("access_point"))) //$NON-NLS-1$
            {
                // Each access point is inserted with its mac, latitude and longitude exactly as
                // parsed.
                ACTION_LIST.add(ContentProviderOperation.newInsert(WifiUris.CONTENT_URI).withValues(v).build());
            }


            // A failed assertion makes applyBatch throw OperationApplicationException, which the
            // catch below wraps.
            mResolver.applyBatch(LocaleProvider.CONTENT_URI.getAuthority(), ACTION_LIST);
        }
        catch (Exception ouch)
        {
            // Every failure, including parse errors and a non-numeric version code, reaches the
            // caller as an unchecked RuntimeException.
            throw new RuntimeException(ouch);
        }
    }
}
