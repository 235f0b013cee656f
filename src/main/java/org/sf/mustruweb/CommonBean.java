package org.sf.mustruweb;

/**
 * Java Bean class to hold the query, paging and error information shared by the pages
 */
public final class CommonBean
{
    /**
     * field: q - the query string
     */
    private String q = "";

    /**
     * field: numHits - the number of hits
     */
    private int numHits;

    /**
     * field: alt - the spelling alternative of the query
     */
    private String alt = "";

    /**
     * field: pageInc - the number of hits on a page
     */
    private int pageInc;

    /**
     * field: numPages - the number of pages
     */
    private int numPages;

    /**
     * field: startPage - the first page of the page links
     */
    private int startPage;

    /**
     * field: currentPage - the page shown
     */
    private int currentPage;

    /**
     * field: start - the index of the first hit on the page
     */
    private int start;

    /**
     * field: end - the index after the last hit on the page
     */
    private int end;

    /**
     * field: type - the request type: SEARCH, EXPAND, SIMILAR or ASK
     */
    private String type = "";

    /**
     * field: message - the error message
     */
    private String message = "";

    /**
     * @return Returns the q
     */
    public String getQ()
    {
        // Like the other strings it starts as "", so a page shows no null before a setter runs.
        return q;
    }

    /**
     * @param q The q to set.
     */
    public void setQ(String q)
    {
        this.q = q;
    }

    /**
     * @return Returns the numHits
     */
    public int getNumHits()
    {
        return numHits;
    }

    /**
     * @param numHits The numHits to set.
     */
    public void setNumHits(int numHits)
    {
        this.numHits = numHits;
    }

    /**
     * @return Returns the alt
     */
    public String getAlt()
    {
        return alt;
    }

    /**
     * @param alt The alt to set.
     */
    public void setAlt(String alt)
    {
        this.alt = alt;
    }

    /**
     * @return Returns the pageInc
     */
    public int getPageInc()
    {
        return pageInc;
    }

    /**
     * @param pageInc The pageInc to set.
     */
    public void setPageInc(int pageInc)
    {
        this.pageInc = pageInc;
    }

    /**
     * @return Returns the numPages
     */
    public int getNumPages()
    {
        return numPages;
    }

    /**
     * @param numPages The numPages to set.
     */
    public void setNumPages(int numPages)
    {
        this.numPages = numPages;
    }

    /**
     * @return Returns the startPage
     */
    public int getStartPage()
    {
        return startPage;
    }

    /**
     * @param startPage The startPage to set.
     */
    public void setStartPage(int startPage)
    {
        this.startPage = startPage;
    }

    /**
     * @return Returns the currentPage
     */
    public int getCurrentPage()
    {
        return currentPage;
    }

    /**
     * @param currentPage The currentPage to set.
     */
    public void setCurrentPage(int currentPage)
    {
        this.currentPage = currentPage;
    }

    /**
     * @return Returns the start
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @param start The start to set.
     */
    public void setStart(int start)
    {
        this.start = start;
    }

    /**
     * @return Returns the end
     */
    public int getEnd()
    {
        return end;
    }

    /**
     * @param end The end to set.
     */
    public void setEnd(int end)
    {
        // start is inclusive and end exclusive, so a page holds end - start hits. For example,
        // start 10 and end 20 is ten hits.
        this.end = end;
    }

    /**
     * @return Returns the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @param type The type to set.
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return Returns the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @param message The message to set.
     */
    public void setMessage(String message)
    {
        // The error page shows this message, and q is kept alongside it.
        this.message = message;
    }
}
