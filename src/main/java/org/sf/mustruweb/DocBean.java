package org.sf.mustruweb;

/**
 * Java Bean class to hold manipulated search results of documents 
 * 
 */
public final class DocBean
{
    private Doc[] documents;

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer out = new StringBuffer();
        // setDocuments must have been called first, because a null array fails on the length
        // access.
        for (int i = 0; i < documents.length; i++)
        {
            // Each Doc ends with a newline, so entries are separated by a blank line.
            out.append("Doc " + i + ":" + documents[i] + "\n");
        }
        return out.toString();
    }

    /**
     * @return Returns the documents
     */
    public Doc[] getDocuments()
    {
        return documents;
    }

    /**
     * @param documents The documents to set.
     */
    public void setDocuments(Doc[] documents)
    {
        this.documents = documents;
    }
}
