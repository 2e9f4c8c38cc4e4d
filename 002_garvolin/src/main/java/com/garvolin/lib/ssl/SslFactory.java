/*
 * Builds a TLSv1.2 SSLContext from a keystore and hands out its client or server socket factory.
 * The path-based getSslCtx opens the keystore as a file on disk or, failing that, as a classpath
 * resource. It then passes the stream to the stream-based overload and closes it afterwards. The
 * stream-based overload uses the one keystore for both the key managers and the trust managers.
 * Any failure while loading or initialising is printed and turns into a null context, which the
 * public getters use directly.
 */
package com.garvolin.lib.ssl;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.web.WebServerWithRedirect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslFactory {
    static final Logger LOG = Logger.getLogger(WebServerWithRedirect.class);

    protected static SSLContext getSslCtx(InputStream is, String keystorePass) {
        try {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The same password opens the keystore here and unlocks its private keys on the key
            // manager factory below.
            keystore.load(is, keystorePass.toCharArray());

            TrustManagerFactory trustMgrFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustMgrFactory.init(keystore);
            KeyManagerFactory keyMgrFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyMgrFactory.init(keystore, keystorePass.toCharArray());

            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            // A null SecureRandom makes JSSE use its default source of randomness.
            ctx.init(keyMgrFactory.getKeyManagers(), trustMgrFactory.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected static SSLContext getSslCtx(String keystorePath, String keystorePass) {
        InputStream is = null;
        try {
            is = new FileInputStream(new File(keystorePath));
        } catch (Exception ignore) {
            // Not a file on disk; fall back to a classpath resource below
        }
        // If neither a file nor a resource exists, is stays null, and KeyStore.load with a null
        // stream creates an empty keystore instead of failing.
        if (is == null) {
            is = SslFactory.class.getResourceAsStream(keystorePath);
        }
        // The stream-based overload does not close the stream, so the stream is closed here once
        // the context is built.
        try {
            return getSslCtx(is, keystorePass);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                    // Nothing useful to do if closing fails
                }
            }
        }
    }

    public static SSLSocketFactory getSocketFactory(String keystorePath, String keystorePass) {
        return getSslCtx(keystorePath, keystorePass).getSocketFactory();
    }

    public static SSLServerSocketFactory getServerSocketFactory(String keystorePath, String keystorePass) {
        return getSslCtx(keystorePath, keystorePass).getServerSocketFactory();
    }
}
