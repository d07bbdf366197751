// Stand-in for the maker's com.reve.websocket.ssl.SSLConfiguration, which no registry serves: the
// TLS settings of a connection, and the SSLContext they make.
package com.reve.websocket.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
public class SSLConfiguration {
    private boolean useKeystoreFile;
    private String keyStoreType;
    private boolean trustAllCerts;
    private boolean needClientAuth;
    @Setter
    private String keyStoreFilePath;
    @Setter
    private String keyStoreFilePassword;
    @Setter
    private String keyStoreKeyPassword;

    /**
     * Built from the settings as they stand now: the key store file gives the key and, unless
     * trustAllCerts, the certificates to trust.
     */
    public SSLContext createSSLContext() throws GeneralSecurityException, IOException {
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;
        if (useKeystoreFile) {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            try (FileInputStream in = new FileInputStream(keyStoreFilePath)) {
                keyStore.load(in, chars(keyStoreFilePassword));
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, chars(keyStoreKeyPassword));
            keyManagers = keyManagerFactory.getKeyManagers();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            trustManagers = trustManagerFactory.getTrustManagers();
        }
        if (trustAllCerts) {
            trustManagers = new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }
}
