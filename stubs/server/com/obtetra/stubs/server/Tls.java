/*
 * Stand-in for a gateway's (and the cloud's) server certificate: a self-signed certificate for
 * 127.0.0.1 (and any host names given), made at start with BouncyCastle. The app's own certificate challenge applies to it.
 */
package com.obtetra.stubs.server;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Each instance makes its own 2048-bit RSA key pair and self-signs a certificate that is valid
 * from a day before creation for 365 days, with the creation millis as serial. It keeps the key
 * and chain in an in-memory PKCS12 store under alias server and PASSWORD, and sha1Fingerprint
 * hashes that same certificate's encoding.
 */
public final class Tls {
    public static final String PASSWORD = "stand-in";
    public final KeyStore keyStore;
    public final X509Certificate certificate;

    public Tls(String commonName, String... hostNames) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            X500Name name = new X500Name("CN=" + commonName + ", O=Stand-in");
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 86_400_000L), new Date(now + 365L * 86_400_000L), name, kp.getPublic());
            b.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(altNames(hostNames)));
            certificate = new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("server", kp.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[]{certificate});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static GeneralName[] altNames(String... hostNames) {
        GeneralName[] names = new GeneralName[hostNames.length + 1];
        names[0] = new GeneralName(GeneralName.iPAddress, "127.0.0.1");
        for (int i = 0; i < hostNames.length; i++) names[i + 1] = new GeneralName(GeneralName.dNSName, hostNames[i]);
        return names;
    }

    /** SHA-1 of the certificate as the app shows it: upper-case hex bytes joined by ':'. */
    public String sha1Fingerprint() {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
