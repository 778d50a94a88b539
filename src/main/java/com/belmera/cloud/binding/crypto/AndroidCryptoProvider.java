/*
 * Supplies the client certificate and private key from memory, else from two files in the app's
 * files folder, else by making a new RSA key pair with a self-signed certificate and writing both
 * out. Every public getter goes through ready(), which runs that chain under a lock shared by all
 * instances. Callers therefore need no set-up call, and any failure reaches them as null.
 */
package com.belmera.cloud.binding.crypto;

import android.content.Context;

import com.belmera.cloud.LimeLog;
import com.belmera.cloud.nvstream.http.LimelightCryptoProvider;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

/** The client's key pair and self-signed certificate, made once and kept in the app's files. */
public class AndroidCryptoProvider implements LimelightCryptoProvider {
    private static final Object globalCryptoLock = new Object();

    /**
     * Holds the DER bytes that generateAndSave writes with cert.getEncoded() and loadFromFiles
     * parses back.
     */
    private final File certFile;
    /**
     * Holds the private key's PKCS#8 bytes, which is what key.getEncoded() gives for RSA and what
     * PKCS8EncodedKeySpec reads.
     */
    private final File keyFile;
    private X509Certificate cert;
    private PrivateKey key;

    public AndroidCryptoProvider(Context c) {
        File dir = c.getFilesDir();
        certFile = new File(dir, "client.crt");
        keyFile = new File(dir, "client.key");
    }

    private boolean loadFromFiles() {
        // Both files are needed; with only one present a new pair is made and both files are
        // overwritten.
        if (!certFile.exists() || !keyFile.exists()) return false;
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certFile.toPath())));
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            return true;
        } catch (Exception e) {
            LimeLog.warning("Client key unreadable, making a new one: " + e);
            // false makes ready() go on to generate a new pair, which replaces the unreadable
            // files.
            return false;
        }
    }

    private boolean generateAndSave() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            Date now = new Date();
            X500Name name = new X500Name("CN=StreamClient");
            // Issuer and subject are the same name, so the certificate is self-signed with the new
            // key, and its serial is a random non-negative 64-bit number. The 20L keeps the
            // lifetime in long arithmetic: 20·365·24·3600·1000 is 630,720,000,000 ms, far beyond
            // int range, which is about twenty years ignoring leap days.
            cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    new BigInteger(64, new SecureRandom()), now, new Date(now.getTime() + 20L * 365 * 24 * 3600 * 1000),
                    name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            key = pair.getPrivate();
            try (FileOutputStream out = new FileOutputStream(certFile)) {
                out.write(cert.getEncoded());
            }
            try (FileOutputStream out = new FileOutputStream(keyFile)) {
                out.write(key.getEncoded());
            }
            return true;
        } catch (Exception e) {
            LimeLog.severe("Client key could not be made: " + e);
            // Clearing both fields keeps ready() from taking a half-made or unsaved pair as
            // present.
            cert = null;
            key = null;
            return false;
        }
    }

    private boolean ready() {
        // One lock for every instance, so two callers never make two different keys.
        synchronized (globalCryptoLock) {
            // The order is short-circuit: fields already set end the check, else the files are
            // tried, and a new pair is made only when both fail.
            return cert != null && key != null || loadFromFiles() || generateAndSave();
        }
    }

    @Override
    public X509Certificate getClientCertificate() {
        return ready() ? cert : null;
    }

    @Override
    public PrivateKey getClientPrivateKey() {
        return ready() ? key : null;
    }

    @Override
    public byte[] getPemEncodedClientCertificate() {
        if (!ready()) return null;
        try {
            // The MIME encoder splits the Base64 into 64-character lines joined by "\n" and adds
            // no trailing newline, hence the "\n" before the END line.
            return ("-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                    + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            return null;
        }
    }
}
