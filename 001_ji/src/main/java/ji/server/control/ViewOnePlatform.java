/*
 * Subclass of Platform that adds no members other than a fixed serialization version ID.
 */
package ji.server.control;

import com.ibm.dv.server.Platform;

//--------------------------------------------------------------------------------------------
/**
 * ViewOnePlatform
 *
 */
public class ViewOnePlatform extends Platform {

    private static final long serialVersionUID = -8692714834596257871L;


}
