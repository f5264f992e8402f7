// Stands in for Android's AndroidKeyStore JCA provider, which Robolectric lacks; only the host's part (tests and the example) registers it.
package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this static in-memory map, shared by every instance; Android's
     * AndroidKeyStore keeps them in the system keystore, beyond the process.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "in-memory stand-in");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Gen(); }
        });
    }

    /** Adds the provider once (replacing one from another class loader); adds BC if nothing serves AES/CBC/PKCS7Padding. */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() != AndroidKeyStoreStandIn.class) { Security.removeProvider(NAME); p = null; }
        if (p == null) Security.addProvider(new AndroidKeyStoreStandIn());
        try {
            Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (GeneralSecurityException e) {
            if (Security.getProvider("BC") == null) Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] pw) { return KEYS.get(a); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { KEYS.put(a, (SecretKey) k); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
        /**
         * Stream and password are ignored here; Android's AndroidKeyStore rejects a non-null
         * stream or password.
         */
        @Override public void engineLoad(InputStream in, char[] pw) { }
    }

    public static final class Gen extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("use KeyGenParameterSpec"); }
        @Override protected void engineInit(int size, SecureRandom r) { engineInit(r); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec s)) throw new InvalidAlgorithmParameterException("need KeyGenParameterSpec");
            alias = s.getKeystoreAlias();
            bits = s.getKeySize() == -1 ? 256 : s.getKeySize();
            if (bits != 128 && bits != 192 && bits != 256) throw new InvalidAlgorithmParameterException("AES key size " + bits);
            random = r;
        }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialized");
            byte[] raw = new byte[bits / 8];
            (random != null ? random : new SecureRandom()).nextBytes(raw);
            // A plain SecretKeySpec whose getEncoded exposes the raw bytes, bound to no purpose,
            // block mode or padding from the spec; Android's keystore keys return null from
            // getEncoded and enforce those limits.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
