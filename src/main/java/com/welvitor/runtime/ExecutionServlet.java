/*
 * Serves POSTed XML calls through ExecutionFactory.execute, which gets the raw request and
 * response and returns the answer as XML text. A UOSException is logged at info level and answered
 * with status 500 and its message, with nothing else written.
 */
package com.welvitor.runtime;

import com.zterc.uos.UOSException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Web入口：将POST的XML调用交给ExecutionFactory执行，并按返回XML声明的编码写回
 */
@WebServlet("/execute")
public class ExecutionServlet extends HttpServlet
{
  private static final Logger _logger = Logger.getLogger(ExecutionServlet.class);
  private static final Pattern ENCODING = Pattern.compile("encoding=\"([^\"]+)\"");

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String returnXML;
    try {
      returnXML = ExecutionFactory.execute(request, response);
    }
    catch (UOSException ex) {
      _logger.info("调用失败:" + ex.getMessage());
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      return;
    }
    Matcher matcher = ENCODING.matcher(returnXML);
    // Must come before getWriter, whose charset is fixed from the content type at that call; an
    // answer declaring encoding="GBK" gives charset=GBK, one with no declaration gives UTF-8.
    response.setContentType("text/xml; charset=" + (matcher.find() ? matcher.group(1) : "UTF-8"));
    response.getWriter().write(returnXML);
  }
}
