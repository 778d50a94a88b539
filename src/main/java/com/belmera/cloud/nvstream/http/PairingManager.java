/*
 * Runs a one-request pairing exchange. pair() obtains an authorization for the client's PEM
 * certificate and installs it on the shared HTTP connection. It then sends the hex-encoded
 * certificate with a getservercert phrase and passes the reply to acceptPairingResponse. The reply
 * is accepted only when it is marked paired and its embedded certificate equals the one the
 * authorization carries; that certificate is then kept in serverCert.
 */
package com.belmera.cloud.nvstream.http;

import com.belmera.cloud.utils.StreamSessionApi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.xmlpull.v1.XmlPullParserException;

public class PairingManager {
    public final NvHTTP http;

    public final byte[] pemCertBytes;

    public X509Certificate serverCert;

    /**
     * Masking with 0xFF stops negative bytes from sign-extending, and each byte becomes two
     * uppercase digits, high nibble first; for example 0xA5 is 165, giving 'A' from 165>>>4=10 and
     * '5' from 165&15=5.
     */
    public static String bytesToHex(byte[] data) {
        final char[] hexCode = "0123456789ABCDEF".toCharArray();
        char[] r = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            int v = data[i] & 0xFF;
            r[i * 2] = hexCode[v >>> 4];
            r[i * 2 + 1] = hexCode[v & 0x0F];
        }
        return new String(r);
    }

    public static X509Certificate extractPlainCert(String text) throws IOException, XmlPullParserException {
        // Given a string like <plaincert>ABABAB</plaincert>
        // this function returns the certificate decoded bytes
        String certText = NvHTTP.getXmlString(text, "plaincert", true);
        if (certText.isEmpty() ||
                certText.length() > 32768 ||
                (certText.length() & 1) != 0) {
            // Expect a non-empty, even-length hex string of at most 32768 characters
            throw new IOException("Invalid pairing certificate");
        }

        // Convert the hex string to a byte string
        byte[] certBytes = new byte[certText.length() / 2];
        // Character.digit returns -1 for non-hex characters, so one bad pair rejects the whole
        // certificate, while lowercase digits are accepted; for example "a7" gives high 10 and low
        // 7, so the byte is 0xA7.
        for (int i = 0; i < certBytes.length; i++) {
            int high = Character.digit(certText.charAt(i * 2), 16);
            int low = Character.digit(certText.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IOException("Invalid pairing certificate");
            }
            certBytes[i] = (byte) ((high << 4) | low);
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (CertificateException e) {
            // Cert is malformed
            throw new IOException("Invalid pairing certificate");
        }
    }

    public PairingManager(NvHTTP httpConn, LimelightCryptoProvider cryptoProvider) {
        http = httpConn;
        pemCertBytes = cryptoProvider.getPemEncodedClientCertificate();
    }

    /**
     * Null until acceptPairingResponse succeeds, and reset to null when each new attempt starts.
     */
    public X509Certificate getPairedCert() {
        return serverCert;
    }

    /**
     * Clears any earlier result first, so if any step throws, getPairedCert returns null.
     */
    public PairState pair(StreamSessionApi.Session session) throws IOException, XmlPullParserException {
        this.serverCert = null;
        String response;

        StreamSessionApi.Authorization authorization = StreamSessionApi.authorize(
                session, "pair", pemCertBytes, null
        );
        http.setAuthorization(authorization);

        // Stage 1: Get the server cert
        response = http.executePairingCommand(
                "phrase=getservercert&clientcert=" +
                        bytesToHex(pemCertBytes)
        );

        return acceptPairingResponse(response, authorization.serverCertificate);
    }

    /**
     * A paired flag other than "1" returns FAILED before the certificate is parsed; a certificate
     * that fails to parse or does not match throws instead.
     */
    public PairState acceptPairingResponse(String response, X509Certificate serverCert) throws IOException, XmlPullParserException {
        this.serverCert = null;
        if (!"1".equals(NvHTTP.getXmlString(response, "paired", true))) {
            return PairState.FAILED;
        }

        X509Certificate plainServerCert = extractPlainCert(response);
        // A null expected certificate counts as a mismatch, so the check is never skipped.
        if (serverCert == null || !serverCert.equals(plainServerCert)) {
            throw new IOException("Pairing certificate mismatch");
        }
        this.serverCert = serverCert;
        return PairState.PAIRED;
    }

    public enum PairState {
        NOT_PAIRED,
        PAIRED,
        PIN_WRONG,
        FAILED,
        ALREADY_IN_PROGRESS,
    }
}
