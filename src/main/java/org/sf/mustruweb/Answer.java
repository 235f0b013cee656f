package org.sf.mustruweb;

/**
 * Java Bean class to hold information about a specific passage.
 */
public final class Answer
{
    /**
     * This represents data about the passage, this can be HTML
     */
    private String passage;
    
    /**
     * This represents the fully qualified filename where the passage is located
     */
    private String fileName;
    
    /**
     * The score of the passage
     */
    private double score;

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Each field goes on its own line ending in a newline, so a printed Answer always ends
        // with a line break. A field that was never set prints as "null".
        StringBuffer out = new StringBuffer();
        out.append("Passage: " + getPassage() + "\n");
        out.append("File Location: " + getFileName() + "\n");
        out.append("Score: " + getScore() + "\n");
    
        return out.toString();
    }

    /**
     * @return Returns the fileName.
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
        // The name is stored as given, with no check for null or for the file existing.
        this.fileName = fileName;
    }

    /**
     * @return Returns the passage.
     */
    public String getPassage()
    {
        return passage;
    }

    /**
     * @param passage The passage to set.
     */
    public void setPassage(String passage)
    {
        this.passage = passage;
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
        // Any double is accepted. No range is enforced here.
        this.score = score;
    }

}
