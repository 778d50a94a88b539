/*
 * Supplies the client's X.509 certificate, its PEM encoding and its matching private key.
 */
package com.belmera.cloud.nvstream.http;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface LimelightCryptoProvider {
    X509Certificate getClientCertificate();

    byte[] getPemEncodedClientCertificate();

    PrivateKey getClientPrivateKey();
}
