/*
 * Builds a bundle of a parsed key/value config (GenericConfig) and a plugin registry
 * (PluginRegistry2) from a configuration.xml document, either as an entry inside a zip file or as
 * a raw app asset. The zip loaders open the same entry twice, once for each parser. They return
 * null for a missing file, a missing entry, an unreadable zip or malformed XML, while the asset
 * loader throws instead. Every loader returns null when the parsed config lacks the required
 * integer key. The internal-file loader serializes access through AppContainer.lock and an
 * exclusive file lock, and loadFromFile reads a file only after the AppContainer signature check
 * accepts it.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class Configuration2 {
    public final PluginRegistry2 pluginConfig;
    /**
     * Records where the data came from: the zip file's path, or the literal "assets" for
     * loadFromAssets.
     */
    final String source;
    public final GenericConfig genericConfig;

    /**
     * The constructor is private and rejects any null part, so the static loaders are the only way
     * to build an instance and every instance holds all three values.
     */
    private Configuration2(String source, GenericConfig genericConfig, PluginRegistry2 pluginConfig) {

        if (source == null) {
            throw new IllegalArgumentException("source cannot be null");
        }

        if (genericConfig == null) {
            throw new IllegalArgumentException("genericConfig cannot be null");
        }
        if (pluginConfig == null) {
            throw new IllegalArgumentException("pluginConfig cannot be null");
        }
        this.source = source;
        this.genericConfig = genericConfig;
        this.pluginConfig = pluginConfig;
    }

    static Configuration2 loadFromInternalFile(Context context) {

        // The monitor keeps threads of this process apart, and the FileLock below covers other
        // processes; both stay held until the finally blocks run, even on the early null returns.
        synchronized (AppContainer.lock) {

            // getFileStreamPath resolves the name inside the app's private files directory; if
            // nothing is there, or a directory is there, the method goes straight to the null
            // return.
            final File configurationFile = context.getFileStreamPath("configuration.zip");
            if (configurationFile.exists() && configurationFile.isFile()) {

                RandomAccessFile randomAccessFile = null;
                FileLock lock = null;
                try {
                    // Mode "rwd" opens the channel for writing, which FileChannel.lock() needs for
                    // an exclusive lock; the file is already known to exist, so nothing is
                    // created.
                    randomAccessFile = new RandomAccessFile(configurationFile, "rwd");
                    // lock() blocks until no other process holds a lock on the file.
                    lock = randomAccessFile.getChannel().lock();

                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(configurationFile);

                        final ZipEntry zipEntry = zipFile.getEntry("configuration.xml");

                        if (null != zipEntry) {
                            InputStream is = null;
                            GenericConfig genericConfig;

                            try {

                                is = zipFile.getInputStream(zipEntry);
                                // A RuntimeException from malformed XML is not caught by the inner
                                // catch clauses; it reaches the outer catch (Exception), so the
                                // method returns null.
                                genericConfig = new GenericConfig(is);
                                /*
                                 * Reject configurations without the required integer entry
                                 */
                                if (!genericConfig.hasInteger("lvMlH8bSWzmOqGoPSzusmtV4O")) {
                                    return null;
                                }
                            } finally {
                                if (null != is) {
                                    is.close();
                                    is = null;
                                }
                            }

                            /*
                             * Read the plugin configuration from a fresh stream
                             */
                            PluginRegistry2 pluginConfig;
                            // Each ZipFile.getInputStream call gives a new stream positioned at
                            // the start of the entry, so PluginRegistry2 parses the same XML from
                            // its beginning after GenericConfig has consumed the first stream.
                            try {
                                is = zipFile.getInputStream(zipEntry);
                                pluginConfig = new PluginRegistry2(is);
                            } finally {
                                if (null != is) {
                                    is.close();
                                }
                            }
                            // The source is the full path of configuration.zip inside the files
                            // directory.
                            return new Configuration2(configurationFile.getPath(), genericConfig, pluginConfig);
                        }

                    } catch (ZipException e) {
                        /* Fall through and return null */
                    } catch (IOException e) {
                        /* Fall through and return null */
                    } finally {

                        // This inner finally runs before the outer one, so the zip is closed while
                        // the file lock is still held.
                        if (null != zipFile) {
                            try {
                                zipFile.close();
                            } catch (IOException e) {
                                /*
                                 * Do nothing
                                 */
                            }
                        }
                    }

                } catch (FileNotFoundException e) {
                    /* Fall through and return null */
                } catch (IOException e) {
                    /* Fall through and return null */
                } catch (Exception e) {
                    /* Fall through and return null */
                } finally {

                    if (null != lock) {
                        try {
                            lock.release();
                        } catch (IOException e) {
                            /* Do nothing */
                        }
                    }

                    if (null != randomAccessFile) {
                        try {
                            randomAccessFile.close();
                        } catch (IOException e) {
                            /* Do nothing */
                        }
                    }
                }
            }

            // This return is reached when the file is absent, when no configuration.xml entry
            // exists, or when any step above threw.
            return null;
        }
    }

    /**
     * Reads the configAsset entry from the APK assets. Unlike the file loaders, failures throw
     * RuntimeException. Only a missing required integer key gives null. configAsset must be
     * non-null.
     */
    static Configuration2 loadFromAssets(Context context, String configAsset) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (null == configAsset) {
            throw new IllegalArgumentException("name cannot be null");
        }

        InputStream assetInputStream = null;
        try {

            // Both parsers below read this same stream, one after the other.
            assetInputStream = context.getAssets().open(configAsset, AssetManager.ACCESS_RANDOM);

            GenericConfig genericConfig = new GenericConfig(assetInputStream);
            if (!genericConfig.hasInteger("lvMlH8bSWzmOqGoPSzusmtV4O")) {
                return null;
            }
            /*
             * Rewind the stream to read the plugin configuration
             */
            assetInputStream.reset();
            // The source here is the literal "assets" rather than a path.
            return new Configuration2("assets", genericConfig, new PluginRegistry2(assetInputStream));
        } catch (Exception e) {
            // Any failure, such as a missing asset (FileNotFoundException) or malformed XML,
            // surfaces as an unchecked exception that wraps the cause.
            throw new RuntimeException(e);

        } finally {
            if (assetInputStream != null) {
                try {
                    assetInputStream.close();
                } catch (IOException e) {
                    /* Do nothing */
                }
            }
        }
    }

    public static Configuration2 loadFromFile(File configFile1) {

        if (null == configFile1) {
            throw new IllegalArgumentException("file cannot be null");
        }

        // A missing path or a directory gives null directly.
        if (configFile1.exists() && configFile1.isFile()) {

            // The file is read only when AppContainer.isTrustedFile returns true for it, checked
            // against the signatures that AppContainer.getSignatures returns for
            // AppContainer.signatureSource; otherwise the result is null.
            if (AppContainer.isTrustedFile(AppContainer.getSignatures(AppContainer.signatureSource), configFile1)) {

                // Unlike loadFromInternalFile, this path takes no monitor and no file lock.
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(configFile1);

                    final ZipEntry zipEntry = zipFile.getEntry("configuration.xml");

                    if (null != zipEntry) {
                        InputStream is = null;
                        GenericConfig genericConfig;

                        try {

                            is = zipFile.getInputStream(zipEntry);
                            // Malformed XML here throws RuntimeException, which the catch
                            // (Exception) below turns into a null result.
                            genericConfig = new GenericConfig(is);
                            /*
                             * Reject configurations without the required integer entry
                             */
                            if (!genericConfig.hasInteger("lvMlH8bSWzmOqGoPSzusmtV4O")) {
                                return null;
                            }
                        } finally {
                            if (null != is) {
                                is.close();
                                is = null;
                            }
                        }

                        /*
                         * Read the plugin configuration from a fresh stream
                         */
                        PluginRegistry2 pluginConfig;
                        try {
                            is = zipFile.getInputStream(zipEntry);
                            pluginConfig = new PluginRegistry2(is);
                        } finally {
                            if (null != is) {
                                is.close();
                            }
                        }
                        // getPath returns the path as the caller built the File, so it may be
                        // relative.
                        return new Configuration2(configFile1.getPath(), genericConfig, pluginConfig);
                    }

                } catch (ZipException e) {
                    /* Fall through and return null */
                } catch (IOException e) {
                    /* Fall through and return null */
                } catch (Exception e) {
                    /* Fall through and return null */
                } finally {

                    try {
                        if (null != zipFile) {
                            zipFile.close();
                        }
                    } catch (IOException e) {
                        /*
                         * Do nothing
                         */
                    }
                }
            }
        }

        return null;
    }
}
