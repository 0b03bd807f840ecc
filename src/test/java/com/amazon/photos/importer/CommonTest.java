/*
 * Unit checks of Common's album-name cleaning and file-size formatting.
 */
package com.amazon.photos.importer;

import static org.junit.Assert.assertEquals;

import com.amazon.photos.importer.util.Common;

import org.junit.Test;

public class CommonTest {

  @Test
  public void albumNamesLoseWhatAFolderNameCannotHold() {
    // The input is first trimmed to a/b\c:?d, then each of / \ : ? becomes '_', giving a_b_c__d.
    assertEquals("a_b_c__d", Common.cleanAlbumName("  a/b\\c:?d \n"));
    assertEquals("2026-12-16", Common.cleanAlbumName("2026-12-16"));
  }

  @Test
  public void fileSizesReadShort() {
    assertEquals("1023 B", Common.formattedFileSize(1023));
    assertEquals("1.5 KB", Common.formattedFileSize(1536));
    // 3L << 30 is 3 GiB, so unit 3 picks 'G', and 3.0 is printed with one decimal.
    assertEquals("3.0 GB", Common.formattedFileSize(3L << 30));
  }
}
