package org.sf.mustruweb;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Opening a result's file through the OpenBrowser servlet.
 */
public class OpenBrowserTest {
  @Test
  public void openFile() throws Exception {
    OpenBrowser open = new OpenBrowser();
    open.init();
    File file = new File("target/open-files/page.html");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "<p>Tolstoy</p>".getBytes("UTF-8"));

    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpServletResponse response = mock(HttpServletResponse.class);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
      public void write(int b) {
        out.write(b);
      }

      public boolean isReady() {
        return true;
      }

      public void setWriteListener(WriteListener listener) {
      }
    });
    when(request.getParameter("p")).thenReturn(file.getPath());
    open.doGet(request, response);
    verify(response).setContentType("text/html");
    assertEquals("<p>Tolstoy</p>", out.toString("UTF-8"));

    // a file that cannot be read forwards to the error page with the message
    request = mock(HttpServletRequest.class);
    RequestDispatcher dispatcher = mock(RequestDispatcher.class);
    when(request.getParameter("p")).thenReturn("target/open-files/gone.txt");
    when(request.getParameter("q")).thenReturn("war");
    when(request.getParameter("start")).thenReturn("0");
    when(request.getParameter("pageInc")).thenReturn("10");
    when(request.getRequestDispatcher("error.jsp")).thenReturn(dispatcher);
    open.doGet(request, response);
    verify(dispatcher).forward(request, response);
    ArgumentCaptor<Object> cbean = ArgumentCaptor.forClass(Object.class);
    verify(request).setAttribute(eq("cbean"), cbean.capture());
    assertEquals("Could not read file: target/open-files/gone.txt",
        ((CommonBean) cbean.getValue()).getMessage());
    assertEquals("war", ((CommonBean) cbean.getValue()).getQ());
  }
}
