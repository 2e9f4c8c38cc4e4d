import com.garvolin.lib.crypto.CryptoUtils;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/** Keys to text and back, sign and check, and an AES encrypt/decrypt round trip. */
public class CryptoUtilsExample {
    public static void main(String[] args) {
        KeyPair pair = CryptoUtils.generateKeyPair();
        String publicText = CryptoUtils.getKeyAsString(pair.getPublic());
        System.out.println("==> public key as text:\n" + publicText.substring(0, 60) + "...");
        PublicKey publicKey = (PublicKey) CryptoUtils.getKeyFromString(publicText);
        PrivateKey privateKey = (PrivateKey) CryptoUtils.getKeyFromString(CryptoUtils.getKeyAsString(pair.getPrivate()));

        byte[] signature = CryptoUtils.sign(privateKey, "firmware 1.2.3");
        System.out.println("==> signature valid: " + CryptoUtils.checkSignature(publicKey, "firmware 1.2.3", signature));
        System.out.println("==> tampered data valid: " + CryptoUtils.checkSignature(publicKey, "firmware 1.2.4", signature));

        byte[] aesKey = "0123456789abcdef".getBytes();
        byte[] sealed = CryptoUtils.encryptAesWithEmbeddedIV(aesKey, "secret settings".getBytes());
        System.out.println("==> AES: " + sealed.length + " bytes (IV + cipher text), back to \""
                + new String(CryptoUtils.decryptAesWithEmbeddedIV(aesKey, sealed)) + "\"");
    }
}
