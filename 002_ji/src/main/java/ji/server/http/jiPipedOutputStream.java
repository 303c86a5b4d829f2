package ji.server.http;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 *     A jiPipedOutputStream only really closes when created with allowClose set.
 *     Otherwise close attempts are ignored silently, apart from waking threads
 *     waiting on this stream.
 */

class jiPipedOutputStream extends PipedOutputStream
{
    private boolean allowClose;

    public jiPipedOutputStream(boolean value, PipedInputStream snk) throws IOException
    {
        super(snk);
        allowClose=value;
    }

    @Override
    public String toString()
    {
        // The label reflects allowClose: closable streams print as "request", the others as
        // "response".
        return "jiPipedOutputStream: "+(allowClose
                ?"request"
                :"response"
                );
    }

    @Override
    public void close() throws IOException
    {
        // With allowClose unset the pipe stays open, so the reader never sees end of stream; only
        // threads blocked in wait on this object are woken.
        if (allowClose) super.close();
        else
        {
            synchronized(this)
            {
                notifyAll();
            }
        }
    }



}
