package org.sf.mustruweb;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.PropertyConfigurator;
import org.apache.lucene.index.Term;
import org.sf.mustru.search.SearchTools;
import org.sf.mustru.utils.Constants;
import org.sf.mustru.utils.StringTools;

/**
 * OpenBrowser is a servlet that sends a local file to the browser, with the content type
 * looked up from the file extension in the mime types file.
 */
public final class OpenBrowser extends HttpServlet
{
    static final long serialVersionUID = 7165780433333549461L;

    private org.apache.log4j.Logger logger;

    Properties mimeProps = null;

    CommonBean cbean = null;

    /**
     * Override the init method of the HttpServlet class.
     */
    public void init()
    {
        // Logging is configured before the logger is fetched so that the logger uses the settings
        // in that file.
        PropertyConfigurator.configure(Constants.LOG4J_FILE);
        logger = org.apache.log4j.Logger.getLogger(OpenBrowser.class.getName());

        cbean = new CommonBean();
        // If the file cannot be read, this stays empty, and every lookup then falls back to
        // application/octet-stream.
        mimeProps = new Properties();

        try
        {
            BufferedInputStream in = new BufferedInputStream(
                new FileInputStream(Constants.MIMETYPES_FILE));
            // The file maps an extension key to a mime type value.
            mimeProps.load(in);
            in.close();
        }
        catch (IOException e)
        {
            logger
                .error("Could not read mime types file " + e.getMessage());
        }
    }

    /**
     * Override the doGet method of the HttpServlet class.
     */
    public void doGet(HttpServletRequest request,
        HttpServletResponse response) throws ServletException
    {
        // Parameter p is the full path of the file to send. It also serves as the index key
        // checked below.
        String filename = request.getParameter("p");
        String extension = StringTools.getSuffix(filename);

        String mimeType = "";
        if ((null == extension) || (extension.length() == 0))
        {
            mimeType = "application/octet-stream";
        }
        
        mimeType = mimeProps.getProperty(extension);
        if (null == mimeType) mimeType = "application/octet-stream";

        DataInputStream dis = null;
        DataOutputStream dos = null;
        try
        {
            File file = new File(filename);
            // only a file that the crawler indexed is sent
            if (file.canRead() == false || SearchTools.reader().docFreq(
                new Term("key", filename)) == 0)
            {
                // a bean of its own: the servlet instance is shared
                CommonBean cbean = new CommonBean();
                // for error in JSP, if these are not set it is an error
                String q = request.getParameter("q");
                // Quotes are escaped so that q can be placed inside an HTML attribute in
                // error.jsp.
                q = q.replaceAll("\"", "&quot;");
                cbean.setQ(q);
                // error.jsp needs start and pageInc as integers, taken from the request.
                cbean.setStart(Integer.parseInt(request
                    .getParameter("start")));
                cbean.setPageInc(Integer.parseInt(request
                    .getParameter("pageInc")));
                cbean.setMessage("Could not read file: " + filename);
                request.setAttribute("cbean", cbean);

                RequestDispatcher dispatcher = request
                    .getRequestDispatcher("error.jsp");
                try
                {
                    dispatcher.forward(request, response);
                }
                catch (IOException ie)
                {
                    logger
                        .error("IO Error: Could not forward to error.jsp: "
                            + ie.getMessage());
                }

                // Returning after the forward keeps any file bytes from being written to the
                // forwarded response.
                return;
            }

            // The content type is set before the output stream is taken, while headers can still
            // change.
            response.setContentType(mimeType);
            dis = new DataInputStream(new FileInputStream(filename));

            // The whole file is held in memory in one array sized from file.length(). readFully
            // throws EOFException if fewer bytes remain.
            byte b[] = new byte[(int) (file.length())];
            dis.readFully(b);
            dos = new DataOutputStream(response.getOutputStream());
            dos.write(b);
        }
        catch (IOException ie)
        {
            logger.error("IO Error: Could not read/write  "
                + ie.getMessage());
        }
        finally
        {
            try
            {
                // streams stay null when the file could not be read or opened
                if (dis != null) dis.close();
                if (dos != null) dos.close();
            }
            catch (IOException ie)
            {
                // A failure while closing is only logged, after the response has already been
                // written.
                logger.error("Ignore");
            }
        }
    }
}
