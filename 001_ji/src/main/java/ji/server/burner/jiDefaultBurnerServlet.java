/*
 * Extends Redaction without adding any behaviour, only a fixed serialization ID.
 */
package ji.server.burner;

import com.ibm.dv.server.Redaction;

/**
 * Empty burner servlet
 *
 */
public class jiDefaultBurnerServlet extends Redaction {

  private static final long serialVersionUID = 3542569554492808667L;
}
