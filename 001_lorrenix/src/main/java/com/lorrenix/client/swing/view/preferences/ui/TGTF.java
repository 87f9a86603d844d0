/*
 * Builds a Swing panel from an XML form definition loaded as a class resource, placing each tr
 * element as a grid row and each td as a cell. Components registered with assign replace cells
 * whose text matches their key, so assign must be called before generate. Any other text becomes a
 * plain label.
 */
package com.lorrenix.client.swing.view.preferences.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * LorreNix Form parser
 */
public class TGTF
{
  /**
   * Resolved with TGTF.class.getResource, so a relative path is looked up next to this class's
   * package.
   */
  private String definition;

  /**
   * Maps cell text to its component; assigning the same key twice keeps the last component.
   */
  private Map<String, JComponent> map = new HashMap<String, JComponent>();

  public TGTF(String definition)
  {
    this.definition = definition;
  }

  public void assign(String key, JComponent value)
  {
    map.put(key, value);
  }

  public JPanel generate()
  {
    GridBagLayout layout = new GridBagLayout();
    JPanel panel = new JPanel(layout);
    GridBagConstraints gbc = new GridBagConstraints();

    // get document
    URL url = TGTF.class.getResource(definition);
    Document doc = null;
    try
    {
      doc = parse(url);
    }
    catch (DocumentException e)
    {
      // Parse errors are rethrown unchecked, so generate() itself declares no exceptions.
      throw new RuntimeException("Error while trying to load TGTF Form!", e);
    }

    // process document
    Element root = doc.getRootElement();
    // Both counters start at -1 and are incremented before use, so the first row and cell get
    // index 0; col restarts for each row.
    int row = -1, col = -1;
    for (Iterator rowIterator = root.elementIterator("tr"); rowIterator.hasNext();)
    {
      Element rowElement = (Element) rowIterator.next();
      row++;
      col = -1;
      gbc.gridy = row;
      for (Iterator cellIterator = rowElement.elementIterator("td"); cellIterator.hasNext();)
      {
        Element element = (Element) cellIterator.next();
        col++;
        JComponent cell = null;
        if (element.getData() instanceof String)
        {
          String key = (String) element.getData();
          cell = map.get(key);
          if (cell == null)
          {
            cell = new JLabel(key);
          }
        }
        // A cell whose data is not a String is filled with an empty panel.
        if (cell == null)
        {
          cell = new JPanel();
        }
        Attribute colspan = element.attribute("colspan");
        // The constraints object is reused for every cell, so width and weight are reset to 1 each
        // time; otherwise a previous cell's colspan of, say, 2 would carry over.
        gbc.gridwidth = 1;
        if (colspan != null)
        {
          gbc.gridwidth = Integer.valueOf(colspan.getValue());
        }
        Attribute weight = element.attribute("weight");
        gbc.weightx = 1;
        if (weight != null)
        {
          gbc.weightx = Integer.valueOf(weight.getValue());
        }

        gbc.gridx = col;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(cell, gbc);
      }
    }

    return panel;
  }

  /**
   * External general and parameter entities and external DTD loading are switched off before
   * reading; a parser that rejects one of these features causes a DocumentException.
   */
  public Document parse(URL url) throws DocumentException
  {
    SAXReader reader = new SAXReader();
    // do not resolve external entities
    try
    {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (SAXException e)
    {
      throw new DocumentException(e);
    }
    return reader.read(url);
  }

  public static void main(String[] args) throws MalformedURLException, DocumentException
  {
    TGTF form = new TGTF("compnetwork.tgtf");
    form.generate();
    System.out.println("Done");
  }

}
