/*
 * Reads a signed text descriptor from a stream and checks its signature against a public key built
 * into the class. Only when the check passes does it fill a map of known attributes from the
 * descriptor's "Name: value" lines. Everything before the first "Signature" text is the signed
 * part, and what follows it is the Base64 signature. A mismatch leaves the map empty, and any
 * exception or mismatch leaves isValid() false.
 */
package com.garvolin.lib.devices.firmware;

import com.garvolin.lib.crypto.CryptoUtils;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.utils.Converter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

public class FwEncrypted
{
    private static final Logger LOG = Logger.getLogger(FwEncrypted.class);
    private Map<FwAttribute, String> mAttributes = new HashMap<FwAttribute, String>();
    private boolean mIsValid = false;

    public FwEncrypted(InputStream is)
    {
        try
        {

            String content = new String(Converter.getByteArrayFromStream(is), StandardCharsets.UTF_8);

            String pubKeyStr = "X.509\n"
                    + "RSA\n"
                    + "PublicKey\n"
                    + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAidFY+EUWFmP5ADXKVBw8a5V+eBeUiFaUR/QdgzQWIw6JGeUL/atj2Ign7fszFM3xH67UncemiHUlgQMtB/GYgg9jmKNbGfQQBhKrYKfNN25XEl4tVZq4xinz2pmWH6angtDVOS2UhMnoaiddbURfoBjUND1D5QuUlYJVIZz8pcxj67YNdgddnU/jm1QxpQ6hBWh4nmuOBlbc0+C796gtHWdwv/pXOZpH3QNmHnbNZ59YhfVqtfkKQRJj2yNQpvg1ifONaRq7FAeInoRzJDK6nc3hCMja7jHyP4Yxf3HFotr3bK0tgDYn+X9RDEZPv90WpNAOXfLrnOQETkJz0cXS9QIDAQAB";
            PublicKey pubKey = (PublicKey) CryptoUtils.getKeyFromString(pubKeyStr);

            // If the marker is missing, indexOf gives -1 and substring throws, which the catch
            // turns into an invalid result.
            int signIndex = content.indexOf(FwAttribute.SIGNATURE.getName());
            String data = content.substring(0, signIndex);
            // Carriage returns are stripped before verifying, so the checked text has bare LF line
            // ends whatever the file used.
            data = data.replaceAll("\\r", "");
            // Skips the marker plus two characters, the separator after it; for "Signature: ABC="
            // the Base64 text starts at "ABC=".
            String signatureStr = content.toString().substring(signIndex + FwAttribute.SIGNATURE.getName().length() + 2);
            byte[] signature = Converter.fromBase64(signatureStr);
            if (!CryptoUtils.checkSignature(pubKey, data, signature))
            {
                LOG.info("Signature doesn't match");
                return;
            }

            String line;
            BufferedReader reader = new BufferedReader(new StringReader(data));
            while ((line = reader.readLine()) != null)
            {
                // Only the text between the first and second ": " is kept as the value; lines
                // without the separator are skipped.
                String[] split = line.split(": ");
                if (split.length < 2)
                {
                    continue;
                }
                FwAttribute attribute = FwAttribute.lookup(split[0]);
                if (attribute == FwAttribute.UNDEFINED)
                {
                    continue;
                }
                mAttributes.put(attribute, split[1]);
            }
            reader.close();
            // The signature is stored last because it lies outside the data that was parsed line
            // by line.
            mAttributes.put(FwAttribute.SIGNATURE, signatureStr.trim());
            mIsValid = true;
        }
        catch (Exception e)
        {
        }
    }

    public boolean isValid()
    {
        return mIsValid;
    }

    /**
     * Returns null for attributes the descriptor didn't contain, and for every attribute while
     * invalid.
     */
    public String getAttribute(FwAttribute attribute)
    {
        return mAttributes.get(attribute);
    }

    @Override
    public String toString()
    {
        return mAttributes.toString();
    }
}
