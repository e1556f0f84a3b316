/*
 * Holds one shared set of server settings and a table of users keyed by address, and loads and
 * saves them as XML with the StAX event API. The constructor seeds the defaults (auto off, max 0,
 * port 6464), stores the users map in the settings map under "users" and passes the same map to
 * Net.ServerSession.SS. read walks the events of a document, filling settings and building users
 * between each user start and end tag. write emits a fixed, indented layout of a config element
 * holding server and users. read(String) falls back to a bundled copy under /META-INF/ when the
 * local file cannot be read, then saves the result locally.
 */
package org.ixrotor.j64.etc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.ixrotor.j64.net.Net;

public enum Config {
    
    CONFIG;
    
    /**
     * Keys are "serverAuto" (Boolean), "serverMax" and "serverPort" (Integer) and "users" (the
     * users map itself), so callers of getConfig must cast by key.
     */
    private final Map<String, Object> config = new HashMap<>();
    /**
     * Keyed by user address: a second user with the same address replaces the first, and reading
     * never clears entries, so repeated reads merge.
     */
    private final Map<String, Net.User> users = new HashMap<>();
    /**
     * Element names looked up by index: 0 server, 1 auto, 2 port, 3 users, 4 user, 5 address, 6
     * name, 7 max; read and write must agree on these.
     */
    private final String[] TAGS = {"server", "auto", "port", "users", "user", "address", "name", "max"};
    private final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
    /**
     * These DTD events are used only for their text, which the writer emits verbatim, giving the
     * newlines and tabs that indent the written file.
     */
    private final XMLEvent dtdLF = eventFactory.createDTD("\n");
    private final XMLEvent dtdTab = eventFactory.createDTD("\t");
    
    private Config() {
        config.put("serverAuto", false);
        config.put("serverMax", 0);
        config.put("serverPort", 6464);
        config.put("users", users);
        Net.ServerSession.SS.setUsers(users);
    }
    
    /**
     * Returns the live map rather than a copy, so changes made through it are what write later
     * saves.
     */
    public Map<String, Object> getConfig() {
        return config;
    }
    
    public void read(InputStream is) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader er = factory.createXMLEventReader(is);
            // Set by a user start tag, so address and name elements are expected only inside a
            // user element.
            Net.User user = null;
            while (er.hasNext()) {
                XMLEvent event = er.nextEvent();
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    if (startElement.getName().getLocalPart().equals(TAGS[4])) {
                        user = new Net.User();
                        continue;
                    }
                    // Each getValue call checks the same start element against one tag name and
                    // consumes its text only on a match, so at most one branch below fires;
                    // container elements such as config, server and users match none and fall
                    // through.
                    String field = getValue(event, er, TAGS[1]);
                    // Only a case-insensitive "true" changes the setting; "false" leaves whatever
                    // value the map already holds.
                    if (!field.isEmpty() && field.equalsIgnoreCase("true")) {
                        config.put("serverAuto", true);
                        continue;
                    }
                    field = getValue(event, er, TAGS[2]);
                    if (!field.isEmpty()) {
                        // A non-numeric port or max throws NumberFormatException, which the
                        // XMLStreamException handler does not catch.
                        config.put("serverPort", Integer.parseInt(field));
                        continue;
                    }
                    field = getValue(event, er, TAGS[7]);
                    if (!field.isEmpty()) {
                        int max = Integer.parseInt(field);
                        config.put("serverMax", max);
                        // The limit is also pushed straight into the server session, unlike port
                        // and auto, which stay only in the map.
                        Net.ServerSession.SS.setMaxCon(max);
                        continue;
                    }
                    field = getValue(event, er, TAGS[5]);
                    if (!field.isEmpty()) {
                        user.setAddress(field);
                        continue;
                    }
                    field = getValue(event, er, TAGS[6]);
                    if (!field.isEmpty()) {
                        user.setName(field);
                        continue;
                    }
                }
                if (event.isEndElement()) {
                    EndElement endElement = event.asEndElement();
                    // The finished user is stored under its address when its end tag arrives; for
                    // example <user><address>a</address><name>b</name></user> yields the entry "a"
                    // mapped to a user named "b".
                    if (endElement.getName().getLocalPart().equals(TAGS[4])) {
                        users.put(user.getAddress(), user);
                    }
                }
            }
        } catch (XMLStreamException ex) {
            // A parse error is logged and ends the read, keeping whatever settings and users were
            // taken before it.
            Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void read(String file) {
        try (InputStream is = new FileInputStream(file)) {
            read(is);
        } catch (IOException ex) {
            // fall back to the bundled default and save it as the local file
            try (InputStream def = Utils.getResourceStream(Config.class, "/META-INF/" + file)) {
                read(def);
            } catch (IOException ex1) {
                Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex1);
            }
            // The local file is written from what the map now holds, either the bundled values or
            // the constructor defaults, so the next run reads it directly.
            try {
                write(file);
            } catch (Exception ex1) {
                Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
    }
    
    public void write(OutputStream os) throws Exception {
        XMLEventWriter ew = XMLOutputFactory.newInstance().createXMLEventWriter(os);
        ew.add(eventFactory.createStartDocument());
        writeEvent(ew, dtdLF, 2);
        ew.add(eventFactory.createStartElement("", "", "config"));
        writeEvent(ew, dtdLF, 1);
        writeEvent(ew, dtdTab, 1);
        ew.add(eventFactory.createStartElement("", "", TAGS[0]));
        writeEvent(ew, dtdLF, 1);
        // Children of server get two tabs, one written here and one inside createNode.
        writeEvent(ew, dtdTab, 1);
        createNode(ew, "auto", String.valueOf(config.get("serverAuto")));
        writeEvent(ew, dtdTab, 1);
        createNode(ew, "max", String.valueOf(config.get("serverMax")));
        writeEvent(ew, dtdTab, 1);
        createNode(ew, "port", String.valueOf(config.get("serverPort")));
        writeEvent(ew, dtdTab, 1);
        ew.add(eventFactory.createEndElement("", "", TAGS[0]));
        writeEvent(ew, dtdLF, 2);
        writeEvent(ew, dtdTab, 1);
        ew.add(eventFactory.createStartElement("", "", TAGS[3]));
        writeEvent(ew, dtdLF, 1);
        // Each user gets two tabs before its tag and three before address and name; users come out
        // in map iteration order, not the order they were read.
        for (Net.User u: users.values()) {
            writeEvent(ew, dtdTab, 2);
            ew.add(eventFactory.createStartElement("", "", TAGS[4]));
            writeEvent(ew, dtdLF, 1);
            writeEvent(ew, dtdTab, 2);
            createNode(ew, "address", u.getAddress());
            writeEvent(ew, dtdTab, 2);
            createNode(ew, "name", u.getName());
            writeEvent(ew, dtdTab, 2);
            ew.add(eventFactory.createEndElement("", "", TAGS[4]));
            writeEvent(ew, dtdLF, 1);
        }
        writeEvent(ew, dtdTab, 1);
        ew.add(eventFactory.createEndElement("", "", TAGS[3]));
        writeEvent(ew, dtdLF, 1);
        ew.add(eventFactory.createEndElement("", "", "config"));
        writeEvent(ew, dtdLF, 1);
        ew.add(eventFactory.createEndDocument());
        // The writer is closed here so every event reaches os before write(String) closes the file
        // stream.
        ew.close();
    }
    
    /**
     * I/O and XML errors propagate to the caller.
     */
    public void write(String file) throws Exception {
        try (OutputStream os = new FileOutputStream(file)) {
            write(os);
        }
    }
    
    /**
     * Writes a tab, start tag, text, end tag and newline; callers add further tabs for deeper
     * levels.
     */
    private void createNode(XMLEventWriter ew, String name, String value) throws XMLStreamException {
        writeEvent(ew, dtdTab, 1);
        ew.add(eventFactory.createStartElement("", "", name));
        ew.add(eventFactory.createCharacters(value));
        ew.add(eventFactory.createEndElement("", "", name));
        writeEvent(ew, dtdLF, 1);
    }
    
    // returns the text of the element if it is named field, otherwise an empty string
    private String getValue(XMLEvent event, XMLEventReader eventReader, String field) throws XMLStreamException {
        // Expects a start element. On a match it consumes the next event when that is text; an
        // element with no text reads as empty.
        if (event.asStartElement().getName().getLocalPart().equals(field)) {
            // peek leaves a non-text event in place, so for an empty element read still sees its
            // end tag.
            if (!eventReader.peek().isCharacters()) {
                return "";
            }
            event = eventReader.nextEvent();
            return event.asCharacters().getData();
        }
        return "";
    }
    
    /**
     * Adds the same event n times; n of zero or less adds nothing.
     */
    private void writeEvent(XMLEventWriter ew, XMLEvent ev, int n) throws XMLStreamException {
        for (int i = 0; i < n; i++) {
            ew.add(ev);
        }
    }
    
}
