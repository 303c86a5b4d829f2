/*
 * Collects ticket elements from an XML parse into a map from each ticket's value attribute to its
 * refresh flag; the other callbacks do nothing. Element names match without regard to case.
 */
package ji.server.control;

import java.util.LinkedHashMap;
import java.util.Map;

import ji.parser.xml.jiXMLDocHandler;

public class TicketParser implements jiXMLDocHandler {
    
    private final String TICKET_ELEMENT_TAG = "ticket";
    private final Map<String, Boolean> tickets;
    private final String REFRESH_ATTRIB_TAG = "refresh";

    public TicketParser() {
        tickets = new LinkedHashMap<String, Boolean>();
    }

    public void endDocument() throws Exception {
    }

    public void startElement(String name, Map<String, String> attr)
            throws Exception {
        
        if(name.equalsIgnoreCase(TICKET_ELEMENT_TAG)) {
            Boolean refresh;
            try {
                // Boolean.valueOf yields true only for "true" in any case, so a missing or other
                // refresh value gives false.
                refresh = Boolean.valueOf(attr.get(REFRESH_ATTRIB_TAG));
            } catch (Exception e) {
                refresh = Boolean.FALSE;
            }
            
            // The LinkedHashMap keeps document order; a repeated value overwrites the earlier flag
            // but keeps its first position.
            tickets.put(attr.get("value"), refresh);
        }
    }

    public void startDocument() throws Exception {
    }

    public Map<String, Boolean> getTickets() {
        return tickets;
    }

    public void endElement(String name) throws Exception {
    }

    public void text(String text) throws Exception {
    }

}
