package com.Sellerix.LRM;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Pull parsers over the XML files that the Qt side and the service keep in the files folder, and
 * the reading and writing of those files. A file is read whole, so no stream stays open.
 */
public class XmlParserFactory {

    static public XmlPullParser createForFile(File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        return createForString(bytes.toString("UTF-8"));
    }

    static public XmlPullParser createForString(String text) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        return parser;
    }

    /**
     * The parser stands on the first start tag with that name; a document without one throws.
     */
    static public XmlPullParser createForFileAtElement(File file, String tag) throws Exception {
        XmlPullParser parser = createForFile(file);
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG && parser.getName().equals(tag))
                return parser;
        }
        throw new Exception("ERROR: no " + tag + " element in " + file.getName());
    }

    static public String stringAttribute(XmlPullParser parser, String name, String defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return (value != null) ? value : defaultValue;
    }

    static public int intAttribute(XmlPullParser parser, String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return (value != null) ? Integer.parseInt(value.trim()) : defaultValue;
    }

    static public boolean booleanAttribute(XmlPullParser parser, String name, boolean defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return (value != null) ? (value.trim().equals("true") || value.trim().equals("1")) : defaultValue;
    }

    /**
     * Writes through a temporary file and a rename, so a reader never sees half a file.
     */
    static public void writeFile(File file, SerializerBody body) throws Exception {
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        body.write(serializer);
        serializer.endDocument();
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(writer.toString().getBytes("UTF-8"));
        }
        if (!tmp.renameTo(file))
            throw new Exception("ERROR: failed to write " + file.getName());
    }

    public interface SerializerBody {
        void write(XmlSerializer serializer) throws Exception;
    }
}
