/*
 * Wraps an HttpServletResponse so that text written through getWriter is kept in memory instead of
 * reaching the client, and toString returns it. Only getWriter is redirected, so getOutputStream
 * still writes to the wrapped response.
 */
package biz.lanrevik.sdk.util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Utilizada para enviar/modificar el response de un HttpServletResponse y que este quede en un buffer temporal
 */
public class ReplacementHttpServletResponse extends HttpServletResponseWrapper {
    private CharArrayWriter replacementWriter = new CharArrayWriter();
    public ReplacementHttpServletResponse(HttpServletResponse  response) {
        super(response);
    }
    @Override
	public PrintWriter  getWriter() throws IOException {
        // Each call makes a new PrintWriter, but all of them share one buffer, so text from
        // several calls accumulates in order.
        return new PrintWriter(replacementWriter);
    }
    @Override
    public String toString() {
        return replacementWriter.toString();
    }
}
