package com.renririx.ooxml.dml;

/**
 * One child of a shape tree or group, kept with its kind: 1 shape, 2 group, 3 picture,
 * 5 graphic frame, 6 connector.
 */
public class Content
{
    private int type;
    private Object object;

    /**
     * Nothing here checks that the object fits the kind code; the pair is kept as given.
     */
    public Content(int type, Object object)
    {
        this.type = type;
        this.object = object;
    }

    public int getType()
    {
        return type;
    }

    public Object getObject()
    {
        return object;
    }
}
