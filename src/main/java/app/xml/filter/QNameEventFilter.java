/*
 * StAX filter, usable with both event and stream readers, that accepts only start and end elements
 * whose qualified name equals the target. Every other event, such as text, comments or other
 * elements, is rejected.
 */
package app.xml.filter;

import javax.xml.namespace.QName;
import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class QNameEventFilter implements EventFilter, StreamFilter {
  private QName targetName;

  public QNameEventFilter(QName targetName) {
    this.targetName = targetName;
  }

  @Override
  public boolean accept(XMLEvent event) {
    if(!(event.isStartElement() || event.isEndElement())) {
      return false;
    }

    QName name;
    if(event.isStartElement()) {
      name = ((StartElement)event).getName();
    }
    else {
      name = ((EndElement)event).getName();
    }

    // QName equality compares the namespace URI and local part but not the prefix, so the same
    // element under different prefixes still matches.
    if(targetName.equals(name)) {
      return true;
    }

    return false;
  }

  @Override
  public boolean accept(XMLStreamReader reader) {
    if(!(reader.isStartElement() || reader.isEndElement())) {
      return false;
    }

    // Builds the name from the namespace URI and local name only, so matching ignores prefixes
    // just as in the event variant.
    QName name = new QName(reader.getNamespaceURI(), reader.getLocalName());

    if(targetName.equals(name)) {
      return true;
    }

    return false;
  }
}
