/*
 * Declares nothing beyond what Redaction provides except a fixed serialization ID.
 */
package ji.server.burner;

import com.ibm.dv.server.Redaction;

/**
 * Empty redaction servlet
 *
 */
public class jiDefaultRedactionServlet extends Redaction {

  private static final long serialVersionUID = -6427483983949309336L;
}
