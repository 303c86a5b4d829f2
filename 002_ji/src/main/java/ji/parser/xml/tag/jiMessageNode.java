/*
 * Represents a message as an XML node: an integer message code child, zero or more messageArg
 * children and an optional servermessage child, plus translateArgs and integerArgs attributes that
 * steer formatting. Constructors and setters fill these children, and the getters read them back
 * and hand the code and arguments to jiMsg.strRes, which produces the text for a language or a
 * parent context. Arguments are stored as text either way, and the integerArgs attribute decides
 * whether they are parsed back as ints. Equality and hashing use only the code and the argument
 * strings.
 */
package ji.parser.xml.tag;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ji.parser.xml.jiXMLNode;
import ji.res.jiMsg;
import ji.util.jiMessage;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

public class jiMessageNode extends jiXMLNode implements jiMessage
{
    private static final long serialVersionUID = 2430858367206819320L;
    /**
     * Registers the class used for each known child tag; each entry builds one instance only to
     * obtain its class.
     */
    private final static Object[][] classArgs =
    {
        {"messageArg", new jiMessageArg().getClass()},
        {"messageCode", new jiMessageCode().getClass()},
        {"servermessage",	new jiServerMessageNode().getClass()}
    };
    private static final String INTERNAL_ERROR = "Internal Error";
    public static final String TAGNAME = "message";

    public static final String TRANSLATE_ARGS = "translateArgs";
    public static final String INTEGER_ARGS = "integerArgs";
    public static final String TYPE_LABEL = "label";
    public static final String TYPE_MESSAGE = "message";

    /**
     * Base constructor: every other constructor chains here, so the node is marked multiple and
     * the child classes are registered before any child is added.
     */
    public jiMessageNode()
    {
        super(TAGNAME);
        setMultiple(true);
        setTagClasses(classArgs);
    }

    /**
     * @param constant
     */
    public jiMessageNode(int constant)
    {
        this(constant, (String[]) null);
    }

    /**
     * @param constant
     * @param args
     * @param serverMessage
     */
    public jiMessageNode(int constant, String[] args, String serverMessage)
    {
        this(constant, args, serverMessage, false);
    }

    /**
     * Allow arguments to the message to be translated from a message
     * constant.
     *
     * @param constant
     * @param serverMessage
     */
    public jiMessageNode(int constant, String[] args, String serverMessage, boolean translateArgs)
    {
        // Arguments are added before the code and the server message; if any setText fails, the
        // exception is logged and the node keeps whatever was already set.
        this();

        if(translateArgs)
        {
            this.addAttribute(TRANSLATE_ARGS, "true");
        }

        try
        {
            this.setMessageArgs(args);
            this.setText(jiMessageCode.TAGNAME, Integer.toString(constant));
            this.setText("servermessage", serverMessage);
        }
        catch(Exception e)
        {
            jiLogManager.handleException("", e);
        }
    }

    public jiMessageNode(int constant, int[] args, String serverMessage)
    {
        this();
        // Flags the arguments as integers so getIntegerArgs parses them back;
        // setMessageArgs(int[]) sets the same attribute again.
        this.addAttribute(INTEGER_ARGS, "true");
        try
        {
            this.setMessageArgs(args);
            this.setText(jiMessageCode.TAGNAME, Integer.toString(constant));
            this.setText("servermessage", serverMessage);
        }
        catch(Exception e)
        {
            jiLogManager.handleException("", e);
        }
    }

    /**
     * constructor
     * @param constant
     * @param args
     */
    public jiMessageNode(int constant, String args)
    {
        // Wraps the single string in a one-element argument array.
        this(constant, new String[] {args}, null, false);
    }

    /**
     *
     * @param constant
     * @param args
     */
    public jiMessageNode(int constant, String[] args)
    {
        this(constant, args, null, false);
    }

    /**
     *
     * @param constant
     * @param args
     */
    public jiMessageNode(int constant, String[] args, boolean translateArgs)
    {
        this(constant, args, null, translateArgs);
    }

    public void setType(String type)
    {
        this.setAttribute("type", type);
    }

    /**
     * setMessageConstant.
     *
     * @param constant
     */
    public void setMessageConstant(String constant)
    {
        try
        {
            setText(jiMessageCode.TAGNAME, constant);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getMessageConstant()
    {
        // Returns -1 when jiUtil.isEmpty reports the code text empty; non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        int ret = -1;
        String code = getTextString(jiMessageCode.TAGNAME);
        if( ! jiUtil.isEmpty(code))
        {
            ret = Integer.parseInt(code);
        }

        return ret;
    }

    /**
     * setMessageArgs.
     *
     * @param args
     */
    public void setMessageArgs(String[] args)
    {
        jiMessageArg     arg;

        // A null array adds nothing; otherwise one messageArg is added per element, in array
        // order.
        if(args != null)
        {
            arg = null;
            for(int i = 0; i < args.length; i++)
            {
                arg = new jiMessageArg();
                arg.setText(args[i]);
                this.addNode(arg);
            }
        }
    }

    public void setMessageArgs(int[] args)
    {
        jiMessageArg     arg;

        if(args != null)
        {
            arg = null;
            for(int i = 0; i < args.length; i++)
            {
                arg = new jiMessageArg();
                arg.setText(Integer.toString(args[i]));
                this.addNode(arg);
            }
        }
        // Runs even for a null array, so the integerArgs attribute is set to true whenever this
        // overload is called.
        this.setTranslateArgs(true);
    }

    /**
     * getMessageArgs.
     *
     * @return String[]
     */
    @Override
    public String[] getMessageArgs()
    {
       return this.getNodeValues(jiMessageArg.TAGNAME);
    }

    /**
     * getIntegerArgs.
     *
     * @return int[]
     */
    public int[] getIntegerArgs()
    {
        // Parses each argument's text back to an int, e.g. texts "3" and "12" give {3, 12}; text
        // that is not an integer makes parseInt throw.
        List messages = this.getNodeList(jiMessageArg.TAGNAME);
        int[] ret = new int[messages.size()];
        jiMessageArg arg;

        for(int i = 0; i < ret.length; i++)
        {
            arg = (jiMessageArg)messages.get(i);
            ret[i] = Integer.parseInt(arg.getText());
        }

       return ret;
    }

    /**
     * setServerMessage.
     *
     * @param message
     */
    public void setServerMessage(String message)
    {
        try
        {
            setText("servermessage", message);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * isServerMessagePresent.
     *
     * @return boolean
     */
    public boolean isServerMessagePresent()
    {
        // True when at least one servermessage child exists, whatever its text.
        return getNodeCount("servermessage") > 0;
    }

    /**
     * @see ji.util.jiMessage#getMessageWithParentId(java.lang.String)
     */
    @Override
    public String getMessageWithParentId(String parent)
    {
        String ret = null;
        try
        {
            // Integer-flagged arguments go to the int[] overload of strRes; otherwise the string
            // arguments are passed with the translateArgs flag. The language is null and parent is
            // the context. Any exception is logged against parent, and null is returned.
            if(this.getAttributeBoolean(INTEGER_ARGS))
            {
                ret = jiMsg.strRes(this.getMessageConstant(), this.getIntegerArgs(), null, parent);
            }
            else
            {
                ret = jiMsg.strRes(this.getMessageConstant(), this.getMessageArgs(), this.getAttributeBoolean(TRANSLATE_ARGS), null, parent);
            }
        }
        catch(Exception e)
        {
           jiLogManager.handleException(parent, e);
        }
        return ret;
    }

    /**
     * Does this node hold integer arguments?
     */
    public boolean isTranslateArgs()
    {
        // Reads the integerArgs attribute, the same one setTranslateArgs writes and the int[]
        // constructor sets.
        return this.getAttributeBoolean(INTEGER_ARGS);
    }

    /**
     * @see jiMessageNode#isTranslateArgs()
     */
    public void setTranslateArgs(boolean b)
    {
        this.setAttribute(INTEGER_ARGS, b);
    }

    /**
     * getMessage.
     */
    @Override
    public String getMessageWithLanguage(String language)
    {
        String ret = null;

        try
        {
            // Selects the int[] path when isTranslateArgs reports true, otherwise the string path
            // with the translateArgs flag; here the language is given and parent is null.
            if(this.isTranslateArgs())
            {
                ret = jiMsg.strRes(this.getMessageConstant(), this.getIntegerArgs(), language, null);
            }
            else
            {
                ret = jiMsg.strRes(this.getMessageConstant(), this.getMessageArgs(), this.getAttributeBoolean(TRANSLATE_ARGS), language, null);
            }
        }
        catch(Exception e)
        {
           jiLogManager.handleException("unknown", e);
        }
        
        return ret;
    }

    @Override
    public String getLogMessage()
    {
        return this.getTextString("servermessage");
    }

    @Override
    public boolean isArgsPresent()
    {
        return getNodeCount(jiMessageArg.TAGNAME) > 0;
    }

    public String toString(Locale locale, String parent)
    {
        // Only the language code of the locale is used; the country is dropped.
        return this.toString(locale.getLanguage(), parent);
    }

    public String toString(String lang, String parent)
    {
        // Falls back to "Internal Error" when strRes throws; this path uses string arguments
        // regardless of the integerArgs attribute.
        String retVal = INTERNAL_ERROR;

        try
        {
            retVal = jiMsg.strRes(this.getMessageConstant(), this.getMessageArgs(), this.getAttributeBoolean(TRANSLATE_ARGS), lang, parent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return  retVal;
    }

    @Override
    public String toString()
    {
        // Serializes the node as XML through toXML at indent 0 into a byte buffer; the writer and
        // the String both use the platform default charset. Returns null if toXML throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(out);
        String ret = null;
        try
        {
            this.toXML(pw, 0);
            pw.flush();
            ret = new String(out.toByteArray());
        }
        catch(Exception e)
        {
            jiLogManager.handleException("", e);
        }
        finally
        {
            pw.close();
        }
        return ret;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Mixes the argument strings and the code, the same fields equals compares; e.g. args
        // {"a"} and code 5 give 31*1+97=128, then 31*1+128=159, then 31*159+5=4934.
        result = prime * result + hashCode(this.getMessageArgs());
        result = prime * result + this.getMessageConstant();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals a plain
        // jiMessageNode.
        if(this.getClass() != obj.getClass())
            return false;
        jiMessageNode other = (jiMessageNode)obj;
        if( !Arrays.equals(this.getMessageArgs(), other.getMessageArgs()))
            return false;
        if(this.getMessageConstant() != other.getMessageConstant())
            return false;
        return true;
    }

    /**
     * Order-sensitive hash of an array that returns 0 for null and counts null elements as 0.
     */
    private static int hashCode(Object[] array)
    {
        final int prime = 31;
        if(array == null)
            return 0;
        int result = 1;
        for (int index = 0; index < array.length; index++) {
            result = prime * result + (array[index] == null ? 0 : array[index].hashCode());
        }
        return result;
    }

    public static jiMessageNode dataStoreError(Throwable t)
    {
        // The throwable's message becomes the server message; t must be non-null, since getMessage
        // is called on it.
        return new jiMessageNode(jiMsgConstants.DATA_STORE_ERROR, (String[])null, t.getMessage(), false);
    }

    public static jiMessageNode createMessageNode(jiMessage message)
    {
        jiMessageNode msg = null;
        // An existing jiMessageNode is returned as is, not copied; any other jiMessage is rebuilt
        // from its constant, arguments and log message.
        if(message instanceof jiMessageNode)
        {
            msg = (jiMessageNode)message;
        }
        else
        {
            msg = new jiMessageNode(message.getMessageConstant(), message.getMessageArgs(), message.getLogMessage());
        }
        return msg;
    }
}
