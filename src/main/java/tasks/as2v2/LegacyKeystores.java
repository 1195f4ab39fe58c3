package tasks.as2v2;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import crushftp.server.as2v2.As2V2Log;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Properties;

/** Reads signer keys and partner certificates from keystores. */
public class LegacyKeystores {

    /** A keystore entry's key + certificate pair. */
    public static final class Signer {
        public java.security.PrivateKey key = null;
        public java.security.cert.X509Certificate certificate = null;
    }

    /** Loads the private key and certificate of a keystore entry (PFX forces the pkcs12 type);
        binary PKI material never reaches an error. */
    public static Signer signer(String path, String format, String stored_password, String stored_key_password, String alias) throws Exception {
        String where = where(path, alias);
        // A null alias is looked up as "". Messages still show it as "null" through safe().
        String alias2 = (alias == null) ? "" : alias;
        // The key password is decoded before the keystore is opened, so an undecodable value fails
        // without touching the file.
        String key_password = decode(stored_key_password, "key password", where);
        KeyStore ks = load(path, format, stored_password, where);
        java.security.Key k = null;
        java.security.cert.Certificate[] chain = null;
        try {
            k = ks.getKey(alias2, key_password.toCharArray());
        } catch (java.security.UnrecoverableKeyException e) {
            throw new Exception(where + ": the private key could not be read (wrong key password?)");
        } catch (Exception e) {
            throw new Exception(where + ": the private key could not be read (" + e.getClass().getSimpleName() + ")");
        }
        try {
            // The chain is checked before the key. A missing alias makes getKey return null, and
            // this order reports it as a missing alias rather than as "no private key".
            chain = ks.getCertificateChain(alias2);
        } catch (Exception e) {
            // chain stays null and is reported as a missing alias below
        }
        if (chain == null || chain.length == 0) {
            throw new Exception(missing(path, alias));
        }
        if (!(k instanceof java.security.PrivateKey)) {
            throw new Exception(where + ": the entry holds no private key");
        }
        if (!(chain[0] instanceof java.security.cert.X509Certificate)) {
            throw new Exception(where + ": the entry's certificate is not an X.509 certificate");
        }
        Signer s = new Signer();
        s.key = (java.security.PrivateKey) k;
        // Only the first chain element, the entry's own certificate, is kept.
        s.certificate = (java.security.cert.X509Certificate) chain[0];
        return s;
    }

    /** Loads a partner's X.509 certificate from a keystore entry. */
    public static java.security.cert.X509Certificate partnerCertificate(String path, String format, String stored_password, String alias) throws Exception {
        String where = where(path, alias);
        KeyStore ks = load(path, format, stored_password, where);
        java.security.cert.Certificate c = null;
        try {
            // a missing alias resolves to null and is reported as missing below
            c = ks.getCertificate((alias == null) ? "" : alias);
        } catch (Exception e) {
        }
        if (c == null) {
            throw new Exception(missing(path, alias));
        }
        if (!(c instanceof java.security.cert.X509Certificate)) {
            throw new Exception(where + ": the entry's certificate is not an X.509 certificate");
        }
        return (java.security.cert.X509Certificate) c;
    }

    // Loads the keystore from the cached bytes when present, else from the file; same error
    // wrapping either way.
    static KeyStore load(String path, String format, String stored_password, String where) throws Exception {
        if (path == null || path.equals("")) {
            throw new Exception(where + ": no keystore path is set");
        }
        String password = decode(stored_password, "keystore password", where);
        String type = format;
        // A ".pfx" path in any letter case forces pkcs12, overriding format. For example, "a.PFX"
        // with format "JKS" loads as pkcs12.
        if (path.toUpperCase().endsWith(".PFX")) {
            type = "pkcs12";
        }
        KeyStore ks = null;
        try {
            // A null format throws here, and the message reports it as "null".
            ks = KeyStore.getInstance(type);
        } catch (Exception e) {
            throw new Exception(where + ": the keystore format " + As2V2Log.clean(type == null ? "null" : type) + " is not supported");
        }
        java.io.InputStream in = null;
        try {
            // Cached bytes take precedence over the file on disk.
            byte[] cached = cached(path);
            if (cached != null) {
                in = new java.io.ByteArrayInputStream(cached);
            } else {
                try {
                    in = new FileInputStream(new File_S(path));
                } catch (Exception e) {
                    throw new Exception(where + ": the keystore file could not be read (" + e.getClass().getSimpleName() + ")");
                }
            }
            try {
                // An unset password decodes to "", which is passed as an empty char array rather
                // than null.
                ks.load(in, password.toCharArray());
            } catch (Exception e) {
                throw new Exception(where + ": the keystore could not be opened as " + As2V2Log.clean(type) + " (wrong keystore password, or not a " + As2V2Log.clean(type) + " keystore: " + e.getClass().getSimpleName() + ")");
            }
        } finally {
            // The stream is closed on success and on every failure above.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return ks;
    }

    // The keystore cache may hold the bytes as a byte[] or as a ByteArrayOutputStream;
    // normalize both.
    static byte[] cached(String path) {
        try {
            // The cache key is the uppercased path with backslashes turned into slashes. For
            // example, "c:\k\a.jks" is looked up as "crushftp.keystores.C:/K/A.JKS".
            Object o = com.crushftp.client.Common.System2.get("crushftp.keystores." + path.toUpperCase().replace('\\', '/'));
            if (!(o instanceof Properties)) {
                return null;
            }
            Object b = ((Properties) o).get("bytes");
            if (b instanceof byte[]) {
                return (byte[]) b;
            }
            if (b instanceof java.io.ByteArrayOutputStream) {
                return ((java.io.ByteArrayOutputStream) b).toByteArray();
            }
            return null;
        } catch (Throwable e) {
            // Any failure while reading the cache falls back to reading the file.
            return null;
        }
    }

    // Stored passwords are obfuscated; decode here and say nothing about the secret when it
    // cannot be decoded.
    static String decode(String stored, String what, String where) throws Exception {
        // Null or empty stored values mean an empty password and are not decoded.
        if (stored == null || stored.equals("")) {
            return "";
        }
        try {
            return Common.encryptDecrypt(stored, false);
        } catch (Throwable t) {
            // The stored value and the cause are left out of the message.
            throw new Exception(where + ": the " + what + " could not be decoded (it must be the stored, obfuscated task value)");
        }
    }

    // Missing-alias error, shown when the cert chain/certificate is absent or null.
    static String missing(String path, String alias) {
        return "Could not load key alias " + safe(alias) + " from specified keystore:" + safe(path);
    }

    static String where(String path, String alias) {
        return "keystore " + safe(path) + " alias " + safe(alias);
    }

    /**
     * Every path and alias placed in a message passes through here. Null is shown as "null".
     */
    static String safe(String s) {
        if (s == null) {
            return "null";
        }
        return As2V2Log.stripUserInfo(As2V2Log.clean(s));
    }
}
