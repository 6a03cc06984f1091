/*
 * Base for pull-parsing an XML response. initAndValidateResult stores the reader, moves to the
 * RWResult start tag and checks its result code. After that, skipTo, currentTag and
 * getAttributeValue walk the rest of the stream through the shared parser field. process is an
 * empty hook.
 */
package com.telrira.bibliotech.remote;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.math.NumberUtils;

public class StreamProcessor {

    /**
     * Set only by initAndValidateResult, and every helper below dereferences it, so that call must
     * come first.
     */
    protected XMLStreamReader parser;

    public void process() throws Exception {}

    public long initAndValidateResult(XMLStreamReader parser) throws Exception {
        this.parser = parser;
        skipTo("RWResult");

        if (!"RWResult".equals(currentTag()))
            throw new Exception("No RWResult was found, current tag is: " + currentTag());

        // Both 200 and 404 count as success. A missing or non-numeric result attribute becomes 0
        // and falls through to RWException.
        int code = NumberUtils.toInt(getAttributeValue("result"));
        if (code == ResponseCode.SUCCESS.getResponseCode() || code == ResponseCode.NOT_FOUND.getResponseCode()) {
            long processTime = 0;

            try {
                String pt = getAttributeValue("processTime");
                // For example "35ms" yields 35. A missing attribute (null.substring) or text under
                // two characters throws inside the try, so the result stays 0.
                processTime = NumberUtils.toLong(pt.substring(0, pt.length() - 2), 0);  // ignore "ms" at the end
            } catch (Exception ignored) {}

            return processTime;
        }

        throw new RWException(getAttributeValue("resultMsg"), NumberUtils.toInt(getAttributeValue("resultMsgCode")));
    }

    /**
     * Moves the parser to the start tag specified.
     *
     * @return whether the start tag was found
     */
    public boolean skipTo(String name) throws Exception {
        boolean found = false;

        // The current event is checked before advancing, so a parser already on the wanted tag
        // stays put. On failure the loop runs until hasNext is false, leaving the parser at end of
        // input.
        while (!found && parser.hasNext()) {
            if (parser.getEventType() == XMLStreamConstants.START_ELEMENT && currentTag().equals(name)) {
                found = true;
            } else {
                int event = parser.next();
                found = event == XMLStreamConstants.START_ELEMENT && currentTag().equals(name);
            }
        }

        return found;
    }

    public String currentTag() {
        // Only element events carry a name, so text, comments and document events give null.
        if (parser.isStartElement() || parser.isEndElement())
            return parser.getName().getLocalPart();

        return null;
    }

    public String getAttributeValue(String name) {
        // Matches by local name only, ignoring namespaces, and the first match wins. StAX allows
        // attribute access only on a start element.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeLocalName(i).equals(name))
                return parser.getAttributeValue(i);
        }

        return null;
    }

}
