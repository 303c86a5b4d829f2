package com.renririx.io.afp;

/**
 * One structured field of an AFP stream: its length and its three-byte type code as hex text
 * (for example "D3A8A8", Begin Document).
 */
public class StructuredField
{
    /**
     * This is a plain holder: length starts at 0 and code at null until they are set.
     */
    private int length;
    private String code;

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }
}
