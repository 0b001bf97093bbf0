/*
 * Accepts a name only when it starts with the prefix, case-sensitively, ignoring the directory;
 * "log1" passes for prefix "log", and an empty prefix accepts every name.
 */
package com.soldevo.locale;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Returns only files with a given prefix.
 */
public final class PrefixFilenameFilter implements FilenameFilter {
   private String prefix;

   public PrefixFilenameFilter(final String prefix) {
      this.prefix = prefix;
   }

   @Override
   public final boolean accept(final File dir, final String filename) {
      return filename.startsWith(prefix);
   }
}
