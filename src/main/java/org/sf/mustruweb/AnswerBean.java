package org.sf.mustruweb;

/**
 * Java Bean class to hold manipulated search results to create answers from the knowledge base
 * 
 */
public final class AnswerBean
{
    private Answer[] answers;

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer out = new StringBuffer();
        // setAnswers must have been called first, because a null array fails on the length access.
        for (int i = 0; i < answers.length; i++)
        {
            // Each Answer already ends with a newline, so entries are separated by a blank line,
            // as in "Ans 0:Passage: x\n...Score: 1.0\n\n".
            out.append("Ans " + i + ":" + answers[i] + "\n");
        }
        return out.toString();
    }

    /**
     * @return Returns the answers.
     */
    public Answer[] getAnswers()
    {
        return answers;
    }

    /**
     * @param answers set the answers
     */
    public void setAnswers(Answer[] answers)
    {
        this.answers = answers;
    }
}
