package org.sf.mustruweb;

/**
 * Java Bean class to hold manipulated search results of a Lucene Document
 * 
 */
public final class Doc
{

    /**
     * field: contents the document text field.
     */
    private StringBuffer contents;

    /*  
     * field: author - the document author 
     */
    private String author = "";

    /**
     * field: contextFile - the document context file 
     */
    private String contextFile = "";

    /**
     * field: fileLength - the document size 
     */
    private long fileLength = 0L;

    /**
     * field: formatFileLength - the formatted document size 
     */
    private String formatFileLength = "";

    /**
     * field: fileLocation - the document location
     */
    private String fileLocation = "";

    /**
     * field: fileName - the document name
     */
    private String fileName = "";
    
    /**
     * field: fileType - the document type
     */
    private String fileType = "";

    /**
     * field: language - the document language
     */
    private String language = "";

    /**
     * field: mdate - the modification date 
     */
    private long mdate = 0L;
    
    /**
     * field: formatMdate - the formatted modification date 
     */
    private String formatMdate = "";

    /**
     * field: metadata - the document metadata 
     */
    private String metadata = "";
    
    /**
     * field: summary - the document summary 
     */
    private String summary = "";
    
    /**
     * field: title - the document title 
     */
    private String title = "";
    
    /**
     * field: textType - the type of text
     */
    private String textType = "";

    /**
     * field: score - the search score
     */
    private double score;

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Only the string fields are printed. Contents, metadata, score, mdate and the two
        // formatted values are left out.
        StringBuffer out = new StringBuffer();

        // Text fields start as "", so a Doc that was never filled prints empty values, not "null".
        // A setter given null replaces that default, and toString then prints "null".
        out.append("Author: " + getAuthor() + "\n");
        out.append("Context File: " + getContextFile() + "\n");
        // This prints the raw byte count, not formatFileLength.
        out.append("Length: " + getFileLength() + "\n");
        out.append("Location: " + getFileLocation() + "\n");
        out.append("Name: " + getFileName() + "\n");
        out.append("Type: " + getFileType() + "\n");
        out.append("Language: " + getLanguage() + "\n");
        out.append("Summary: " + getSummary() + "\n");
        out.append("Text Type: " + getTextType() + "\n");
        out.append("Title: " + getTitle() + "\n");

        return out.toString();
    }

    /**
     * @return Returns the author
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * @param author The author to set.
     */
    public void setAuthor(String author)
    {
        this.author = author;
    }

    /**
     * @return Returns the contents.
     */
    public StringBuffer getContents()
    {
        // Contents has no default, so this returns null until setContents is called. The returned
        // buffer is the same object the Doc holds, so appending to it changes this Doc.
        return contents;
    }

    /**
     * @param contents The contents.
     */
    public void setContents(StringBuffer contents)
    {
        // The given buffer is kept by reference, not copied. Later appends by the caller show up
        // here.
        this.contents = contents;
    }

    /**
     * @return Returns the contextFile
     */
    public String getContextFile()
    {
        return contextFile;
    }

    /**
     * @param contextFile The contextFile to set.
     */
    public void setContextFile(String contextFile)
    {
        this.contextFile = contextFile;
    }

    /**
     * @return Returns the fileLength
     */
    public long getFileLength()
    {
        return fileLength;
    }

    /**
     * @param fileLength The fileLength to set.
     */
    public void setFileLength(long fileLength)
    {
        // FileLength and formatFileLength are set separately, and setting one never updates the
        // other.
        this.fileLength = fileLength;
    }

    /**
     * @return Returns the fileLocation
     */
    public String getFileLocation()
    {
        return fileLocation;
    }

    /**
     * @param fileLocation The fileLocation to set.
     */
    public void setFileLocation(String fileLocation)
    {
        this.fileLocation = fileLocation;
    }

    /**
     * @return Returns the fileName
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @param fileName The fileName to set.
     */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * @return Returns the fileType.
     */
    public String getFileType()
    {
        return fileType;
    }

    /**
     * @param fileType The fileType to set.
     */
    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    /**
     * @return Returns the language
     */
    public String getLanguage()
    {
        return language;
    }

    /**
     * @param language The language to set.
     */
    public void setLanguage(String language)
    {
        this.language = language;
    }

    /**
     * @return Returns the mdate
     */
    public long getMdate()
    {
        return mdate;
    }

    /**
     * @param mdate The mdate to set.
     */
    public void setMdate(long mdate)
    {
        // Mdate and formatMdate are independent. A caller that changes one must set the other to
        // keep them in step.
        this.mdate = mdate;
    }

    /**
     * @return Returns the metadata.
     */
    public String getMetadata()
    {
        return metadata;
    }

    /**
     * @param metadata The metadata to set.
     */
    public void setMetadata(String metadata)
    {
        this.metadata = metadata;
    }

    /**
     * @return Returns the summary
     */
    public String getSummary()
    {
        return summary;
    }

    /**
     * @param summary The summary to set.
     */
    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    /**
     * @return Returns the title.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @param title The title to set.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    /**
     * @return Returns the score.
     */
    public double getScore()
    {
        return score;
    }

    /**
     * @param score The score to set.
     */
    public void setScore(double score)
    {
        // The score is stored only for callers to read. It never appears in toString.
        this.score = score;
    }

    /**
     * @return Returns the textType
     */
    public String getTextType()
    {
        return textType;
    }

    /**
     * @param textType The textType to set.
     */
    public void setTextType(String textType)
    {
        this.textType = textType;
    }

    /**
     * @return Returns the formatFileLength
     */
    public String getFormatFileLength()
    {
        return formatFileLength;
    }

    /**
     * @param formatFileLength The formatFileLength to set.
     */
    public void setFormatFileLength(String formatFileLength)
    {
        this.formatFileLength = formatFileLength;
    }

    /**
     * @return Returns the formatMdate
     */
    public String getFormatMdate()
    {
        return formatMdate;
    }

    /**
     * @param formatMdate The formatMdate to set.
     */
    public void setFormatMdate(String formatMdate)
    {
        this.formatMdate = formatMdate;
    }
}
