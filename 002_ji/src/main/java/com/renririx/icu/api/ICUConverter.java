package com.renririx.icu.api;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Decodes bytes of a named character set into text. Bytes that do not decode become U+FFFD, so
 * damaged input still yields text; an unknown character set name is an error.
 */
public class ICUConverter
{
    /**
     * The loader is only held and returned; decoding below uses the JDK charsets.
     */
    private final ICUDataLoader loader;

    public ICUConverter(ICUDataLoader loader)
    {
        this.loader = loader;
    }

    public ICUDataLoader getDataLoader()
    {
        return loader;
    }

    public String toUnicode(byte[] bytes, String charsetName) throws UnsupportedEncodingException
    {
        Charset charset;
        try
        {
            // An illegal name, an unknown one and a null name each throw differently, and all
            // three become UnsupportedEncodingException.
            charset = Charset.forName(charsetName);
        }
        catch (IllegalCharsetNameException e)
        {
            throw new UnsupportedEncodingException(charsetName);
        }
        catch (UnsupportedCharsetException e)
        {
            throw new UnsupportedEncodingException(charsetName);
        }
        catch (IllegalArgumentException e)
        {
            // A null name is reported as the text "null".
            throw new UnsupportedEncodingException(String.valueOf(charsetName));
        }
        // Replacing instead of reporting means every byte sequence decodes; for example, an
        // invalid UTF-8 byte becomes one U+FFFD.
        CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith("\uFFFD");
        try
        {
            // An empty array gives an empty string.
            return decoder.decode(ByteBuffer.wrap(bytes)).toString();
        }
        catch (CharacterCodingException e)
        {
            // cannot happen with REPLACE; decode leniently all the same
            return new String(bytes, charset);
        }
    }
}
