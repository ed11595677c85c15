/*
 * StAX filter for both the event and the stream reader APIs. It accepts only the event types
 * switched on through allow, so every type is rejected until allowed.
 */
package app.xml.filter;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class EventTypeFilter implements EventFilter, StreamFilter {
  // Indexed by the StAX event type constant.
  protected boolean[] acceptedTypes;

  public EventTypeFilter() {
    // Every slot starts false, which means no type is accepted yet.
    acceptedTypes = new boolean[20];
  }

  public void allow(int eventType) {
    acceptedTypes[eventType] = true;
  }

  @Override
  public boolean accept(XMLEvent event) {
    return acceptedTypes[event.getEventType()];
  }

  @Override
  public boolean accept(XMLStreamReader reader) {
    // The stream variant looks up the reader's current event type in the same table.
    return acceptedTypes[reader.getEventType()];
  }
}
