/*
 * Opens an existing zip through the JDK zip file system and copies files in as entries. Changes
 * are only written when the writer is closed, so it is used in try-with-resources.
 */
package com.welbenex.ece.internal.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

// adds files to an archive that exists (the export's zip), stored or compressed
public class JarWriter implements AutoCloseable {

   private final FileSystem fArchive;

   public JarWriter(File archive, boolean compress) throws IOException {
      // Without a create option, the archive must already exist. When compress is false,
      // noCompression stores the entries uncompressed.
      fArchive = FileSystems.newFileSystem(URI.create("jar:" + archive.toURI()), Map.of("noCompression", !compress));
   }

   public void write(File file, String entryName) throws IOException {
      // An entry with the same name is replaced rather than duplicated.
      Files.copy(file.toPath(), fArchive.getPath(entryName), StandardCopyOption.REPLACE_EXISTING);
   }

   public void close() throws IOException {
      fArchive.close();
   }
}
