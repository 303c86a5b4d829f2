/*
 * Wraps an InputStream so bytes can be pushed back with unread and returned by the next array
 * read. It can also echo bytes read from the underlying stream to a jiDataReceiver. Echo starts on
 * only when a receiver is given and filtered echo is not requested; echoOn and echoOff switch it,
 * and stopEcho drops the receiver. Only array reads are supported.
 */
package ji.io;

import java.io.IOException;
import java.io.InputStream;

public class jiPushbackInputStream extends InputStream
{
    private static final boolean DEBUG=false;

    private InputStream inStream;
    private byte[] unread;
    private jiDataReceiver echoStream;
    private boolean echoOn;
    private boolean filteredEcho;

    public jiPushbackInputStream(InputStream in,jiDataReceiver echo,boolean useFiltered)
    {
        this.inStream=in;
        this.echoStream=echo;
        this.filteredEcho=useFiltered;
        echoOn=(!filteredEcho && echoStream!=null);
    }

    public jiPushbackInputStream(InputStream in,jiDataReceiver echo)
    {
        this(in,echo,false);
    }

    public int read(byte[] b) throws IOException
    {
        return read(b,0,b.length);
    }

    public int read(byte[] b,int s,int e) throws IOException
    {
        int retval=-1;

        if(unread==null) {
            retval=inStream.read(b,s,e);

            // Bytes that were pushed back are never echoed; only bytes fresh from the underlying
            // stream reach the receiver.
            if(echoOn && echoStream!=null)
                echoStream.write(b,s,retval);
        } else
            retval=reread(b,s,e);

        return retval;
    }

    public int read() throws IOException
    {
        throw new IOException("Don't use this method.");
    }

    /**
     * Replaces any bytes already pushed back instead of adding to them; e is a count, so e bytes
     * are copied from offset s.
     */
    public void unread(byte[] b,int s,int e)
    {
        unread=new byte[e];
        System.arraycopy(b,s,unread,0,e);
    }

    public void flush() throws IOException
    {
    }

    public void stopEcho()
    {
        echoStream=null;
    }

    public void echoOn()
    {
        echoOn=true;
    }

    public void echoOff()
    {
        echoOn=false;
    }

    /**
     * Serves reads from the pushed-back bytes alone and never tops up from the underlying stream,
     * so it may return fewer bytes than len.
     */
    private int reread(byte[] b,int off,int len)
    {
        int retval=0;

        if(b==null) throw new NullPointerException();
        if(off<0 || off>b.length || len<0 || off+len>b.length || off+len<0)
            throw new IndexOutOfBoundsException();

        if(len==0) retval=0;
        else {
            int i=0;
            int ptr=off;

            while(i<unread.length && i<len) {
                b[ptr++]=unread[i++];
                retval++;
            }

            // Leftover pushed-back bytes are kept for the next read; e.g. 10 unread bytes and len
            // 4 return 4 bytes and keep the last 6.
            if(i<unread.length) unread(unread,i,unread.length-i);
            else unread=null;
        }

        return retval;
    }

    public void close() throws IOException
    {
        super.close();
    }
}
