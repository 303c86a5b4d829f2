package com.renririx.ooxml.dml;

/**
 * represent command of path
 */
public class PathCommand
{
    /** line */
    public static final String LINE = "lnTo";
    /** quad curve */
    public static final String QUAD_CURVE = "quadBezTo";
    /** cubic curve */
    public static final String CUBIC_CURVE = "cubicBezTo";
    /** move */
    public static final String MOVE = "moveTo";
    /** close */
    public static final String CLOSE = "close";
    /** arc */
    public static final String ARC =  "arcTo";
    
    /** the type of command (such as LINE) see values of this class */
    private String command = "";
    /** parameters of this command */
    private float params[] = null;

    /**
     * create new path command
     * @param cmd command name 
     * @param parameters 
     */
    public PathCommand(String cmd, float[] parameters)
    {
        // The array is stored without copying, so later changes made by the caller are visible
        // through getParameters.
        command = cmd;
        params = parameters;
    }
    /**
     * get type of command
     * @return 
     */
    public String getType()
    {
        return command;
    }
    /**
     * get parameters of command
     * @return 
     */
    public float[] getParameters()
    {
        return params;
    }
}
