package org.sf.mustru.docs;

/**
 * A plain text document, the default document class.
 */
public class TextDoc extends IndexableDoc {
  /**
   * Every new text document starts with the file type text.
   */
  public TextDoc() {
    setFileType("text");
  }
}
