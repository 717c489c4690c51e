// Stand-in for the com.zterc.uos framework, which no registry serves: XML helpers on dom4j.
package com.zterc.uos.util.xml;

import com.zterc.uos.util.DateUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XMLDom4jUtils
{
  public static Document fromXML(InputStream in, String encoding) throws XMLDocException
  {
    SAXReader reader = new SAXReader();
    if (encoding != null) {
      reader.setEncoding(encoding);
    }
    try {
      return reader.read(in);
    }
    catch (DocumentException ex) {
      throw new XMLDocException(ex.getMessage());
    }
  }

  public static Document fromXML(String xml, String encoding) throws XMLDocException
  {
    try {
      return new SAXReader().read(new StringReader(xml));
    }
    catch (DocumentException ex) {
      throw new XMLDocException(ex.getMessage());
    }
  }

  /** The attribute's value; null when it is absent and may be, XMLDocException when it is absent and may not. */
  public static String getAttribute(Element element, String name, boolean nullable) throws XMLDocException
  {
    return required(element.attributeValue(name), "attribute " + name, nullable);
  }

  public static Date getAttributeAsDate(Element element, String name, boolean nullable) throws XMLDocException
  {
    return toDate(getAttribute(element, name, nullable));
  }

  public static String getContent(Element element, boolean nullable) throws XMLDocException
  {
    return required(element.getText(), "content of " + element.getName(), nullable);
  }

  public static Date getContentAsDate(Element element, boolean nullable) throws XMLDocException
  {
    return toDate(getContent(element, nullable));
  }

  public static List children(Element element, String name)
  {
    return element.elements(name);
  }

  public static Document createDocument()
  {
    return DocumentHelper.createDocument();
  }

  public static String toXML(Document document, String encoding) throws XMLDocException
  {
    OutputFormat format = OutputFormat.createCompactFormat();
    format.setEncoding(encoding);
    StringWriter out = new StringWriter();
    try {
      new XMLWriter(out, format).write(document);
    }
    catch (IOException ex) {
      throw new XMLDocException(ex.getMessage());
    }
    return out.toString();
  }

  public static Element appendChild(Element parent, String name)
  {
    return parent.addElement(name);
  }

  private static String required(String value, String what, boolean nullable) throws XMLDocException
  {
    if (value == null && !nullable) {
      throw new XMLDocException(what + " is required");
    }
    return value;
  }

  private static Date toDate(String text) throws XMLDocException
  {
    if (text == null) {
      return null;
    }
    try {
      return DateUtilities.getInstance().parse(text);
    }
    catch (ParseException ex) {
      throw new XMLDocException(ex.getMessage());
    }
  }
}
