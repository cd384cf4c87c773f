/*
 * Holds one event read from an XML pull parser and writes it back with an XML serializer under the
 * same attribute names, so a saved event reads back unchanged. The factory wraps the private
 * constructor and turns any parse failure into null after logging it. Only the unread flag changes
 * after construction, through markRead.
 */
package com.Sellerix.LRM;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * One camera server event, as an Event element: id, time (unix seconds), camera, text,
 * gotoArchive and unread. The same form is used in the events answer and in the saved state.
 */
public class Event {

    /**
     * The parser stands on the Event start tag; it is left on the matching end tag.
     */
    static public Event makeFromXmlElement_orNull_noThrow(XmlPullParser parser) {
        try {
            return new Event(parser);
        }
        catch (Exception e) {
            Log.w("LRM Error", "Event.makeFromXmlElement_orNull_noThrow: " + e);
            return null;
        }
    }

    public String id() { return m_id; }
    public long time() { return m_time; }
    public int camera() { return m_camera; }
    public String text() { return m_text; }
    public boolean gotoArchive() { return m_gotoArchive; }
    public boolean unread() { return m_unread; }
    public void markRead() { m_unread = false; }

    /**
     * All six attributes are written, unread included, so the read state survives a save and
     * reload. The element gets no children.
     */
    public void save(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "Event");
        xmlSerializer.attribute("", "id", m_id);
        xmlSerializer.attribute("", "time", String.valueOf(m_time));
        xmlSerializer.attribute("", "camera", String.valueOf(m_camera));
        xmlSerializer.attribute("", "text", m_text);
        xmlSerializer.attribute("", "gotoArchive", String.valueOf(m_gotoArchive));
        xmlSerializer.attribute("", "unread", String.valueOf(m_unread));
        xmlSerializer.endTag("", "Event");
    }

    private Event(XmlPullParser parser) throws Exception {
        m_id = parser.getAttributeValue(null, "id");
        // An id is required: a missing or empty one fails the whole event, and the factory returns
        // null.
        if (m_id == null || m_id.isEmpty())
            throw new Exception("ERROR: Event without id");
        // A missing time becomes 0, but a non-numeric one makes Long.parseLong throw, which drops
        // the event.
        m_time = Long.parseLong(XmlParserFactory.stringAttribute(parser, "time", "0").trim());
        m_camera = XmlParserFactory.intAttribute(parser, "camera", 0);
        m_text = XmlParserFactory.stringAttribute(parser, "text", "");
        m_gotoArchive = XmlParserFactory.booleanAttribute(parser, "gotoArchive", false);
        // An event without an unread attribute counts as unread.
        m_unread = XmlParserFactory.booleanAttribute(parser, "unread", true);
        // Skips any child elements by depth: each start tag raises it and each end tag lowers it.
        // For example, <Event><x/></Event> goes 1, 2, 1, 0 and stops on the Event end tag.
        for (int depth = 1; depth > 0; ) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG)
                ++depth;
            else if (type == XmlPullParser.END_TAG)
                --depth;
            else if (type == XmlPullParser.END_DOCUMENT)
                throw new Exception("ERROR: Event not closed");
        }
    }

    private String m_id;
    private long m_time;
    private int m_camera;
    private String m_text;
    private boolean m_gotoArchive;
    private boolean m_unread;
}
