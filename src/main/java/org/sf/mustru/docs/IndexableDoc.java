/*
 * Holds one document's text and file details, and converts them to and from a Berkeley DB tuple
 * entry. Reading an entry fills the document that created the binding, which is how SearchTools
 * rebuilds stored text with new IndexableDoc().getBdbBinding().entryToObject(data).
 */
package org.sf.mustru.docs;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

/**
 * A document as the crawler stores it in the Berkeley DB store.
 */
public class IndexableDoc {
  private StringBuffer contents = new StringBuffer();

  private String fileName = "";

  private String title = "";

  private String fileType = "";

  private long fileLength = 0L;

  private long mdate = 0L;

  /**
   * Return a binding that writes a document to a database entry and reads
   * one back into this document.
   */
  public TupleBinding<IndexableDoc> getBdbBinding() {
    // The anonymous binding keeps a reference to the enclosing document, so every read through it
    // writes into that same instance.
    return new TupleBinding<IndexableDoc>() {
      public IndexableDoc entryToObject(TupleInput in) {
        // Fields are read in exactly the order objectToEntry writes them: contents, name, title,
        // type, length, then date. Changing one side without the other misreads every stored
        // entry.
        setContents(new StringBuffer(in.readString()));
        setFileName(in.readString());
        setTitle(in.readString());
        setFileType(in.readString());
        setFileLength(in.readLong());
        setMdate(in.readLong());
        return IndexableDoc.this;
      }

      // Writes the document passed in, not the enclosing one, and stores the contents buffer as a
      // plain string.
      public void objectToEntry(IndexableDoc doc, TupleOutput out) {
        out.writeString(doc.getContents().toString());
        out.writeString(doc.getFileName());
        out.writeString(doc.getTitle());
        out.writeString(doc.getFileType());
        out.writeLong(doc.getFileLength());
        out.writeLong(doc.getMdate());
      }
    };
  }

  public StringBuffer getContents() {
    return contents;
  }

  public void setContents(StringBuffer contents) {
    this.contents = contents;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getFileType() {
    return fileType;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  public long getFileLength() {
    return fileLength;
  }

  public void setFileLength(long fileLength) {
    this.fileLength = fileLength;
  }

  public long getMdate() {
    return mdate;
  }

  public void setMdate(long mdate) {
    this.mdate = mdate;
  }
}
