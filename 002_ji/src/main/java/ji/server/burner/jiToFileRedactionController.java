package ji.server.burner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import ji.server.burner.xml.jiBurnSpecNode;

public class jiToFileRedactionController implements HttpSessionBindingListener
{

	/**
	 * Redaction ids have the form sessionId + "_redact_" + n, for example "ABC123_redact_2". They
	 * are split again at the first occurrence of this prefix.
	 */
	private final String REDACT_PREFIX = "_redact_";

	// A hash to track users in order maintain session to redaction mapping
	private HashMap<String,HttpSession> map = new HashMap<String,HttpSession>();

	// Redaction ids handed out and not yet removed
	private HashSet<String> reserved = new HashSet<String>();

	public jiToFileRedactionController(){
		super();
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		// The session is registered when this controller is bound as a session attribute.
		// Unbinding it drops the session entry.
		map.put(session.getId(), session);
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// A plain session id contains no prefix, so redactId stays null and the whole session
		// mapping is removed.
		removeRedactionRequest(event.getSession().getId());
	}

	public void addBurnSpec(String redactionId, jiBurnSpecNode burnSpec) {
		// A null id throws IllegalArgumentException. An id without the prefix, or one for an
		// unknown session, leaves session null, and setAttribute then throws NullPointerException.
		RedactId rid = getRedactId(redactionId, false);
		rid.session.setAttribute(rid.redactId, burnSpec);
	}

	public void removeBurnSpec(String redactionId) {
		removeRedactionRequest(redactionId);
	}

	public jiBurnSpecNode getBurnSpec(String redactionId) {
		RedactId rid = getRedactId(redactionId, false);
		return rid.getBurnSpec();
	}

	private synchronized void removeRedactionRequest(String redactionId) {
		RedactId rid = getRedactId(redactionId);
		if (rid != null) {
			if (rid.redactId == null) {
				// In this case, the redaction controller is gone for this session
				map.remove(rid.sessionId);
				for (Iterator<String> it = reserved.iterator(); it.hasNext();) {
					if (it.next().startsWith(rid.sessionId + REDACT_PREFIX)) {
						it.remove();
					}
				}
			} else if (rid.session != null){
				// Only the redaction's attribute is removed; the session mapping stays
				rid.session.removeAttribute(rid.redactId);									
			}							
			reserved.remove(redactionId);
		}
	}
	
	// Creates a redaction id that is not yet used within the session
	synchronized String getRedactionId(HttpSession session) throws IllegalStateException{		
		// The id uses the lowest n whose attribute is still unset and that is not already handed out. A slot freed by removal is
		// therefore reused.
		int i = 1;
		String sessionId = session.getId();
		// Make sure the latest session for this id is in the map
		map.put(sessionId, session);
		String redact = REDACT_PREFIX+i;
		while(session.getAttribute(redact) != null || reserved.contains(sessionId + redact)){			
			i ++;
			redact = REDACT_PREFIX+i;
		}		
		reserved.add(sessionId + redact);
		return sessionId + redact;		
	}
	
	private RedactId getRedactId(String redactionId, boolean forceSession){
		if (!forceSession && redactionId == null){
			throw new IllegalArgumentException("Invalid redactionId: cannot be null");
		}
		return getRedactId(redactionId);
	}
	
	/**
	 * Returns null for a null id. Without the prefix, the whole string is treated as the session
	 * id and no session is looked up.
	 */
	private RedactId getRedactId(String redactionId){
		RedactId rid = null;
		if (redactionId != null){			
			rid = new RedactId();
			rid.sessionId = redactionId;			
			int redactLoc = redactionId.indexOf(REDACT_PREFIX);
			if (redactLoc != -1){
				rid.sessionId = redactionId.substring(0, redactLoc);
				rid.redactId = redactionId.substring(redactLoc);
				rid.session = map.get(rid.sessionId);
			}			
		}
		return rid;
	}

	private class RedactId{
		String sessionId;
		String redactId;
		HttpSession session;
		jiBurnSpecNode getBurnSpec(){
			if (session == null){
				return null;
			}
			return (jiBurnSpecNode) session.getAttribute(redactId);
		}
	}

}
