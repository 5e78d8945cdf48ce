// Stand-in for the device keystore (Android's "AndroidKeyStore" provider, which the host has not
// got): a java.security Provider of that name with the KeyStore and the RSA KeyPairGenerator
// that the keychain calls. Each pair is kept with a self-signed certificate, made from
// KeyPairGeneratorSpec's alias, subject, serial number and dates, for the life of the process,
// as the device keeps it. The start registers it with install(), as the device does before any
// app runs.
package androidkeystore;

import android.security.KeyPairGeneratorSpec;

import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreProvider extends Provider
{
    static final Map<String, KeyStore.PrivateKeyEntry> ms_entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider()
    {
        super("AndroidKeyStore", "1.0", "device keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    public static void install()
    {
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static class RsaGenerator extends KeyPairGeneratorSpi
    {
        private KeyPairGeneratorSpec m_spec;

        @Override
        public void initialize(int keysize, SecureRandom random)
        {
            throw new UnsupportedOperationException("a KeyPairGeneratorSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyPairGeneratorSpec))
                throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is needed");
            m_spec = (KeyPairGeneratorSpec)params;
        }

        @Override
        public KeyPair generateKeyPair()
        {
            try
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // The key is always 2048-bit RSA here and the spec's key size is ignored, while
                // Android's generator uses the size set on KeyPairGeneratorSpec.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();

                X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
                certificate.setSerialNumber(m_spec.getSerialNumber());
                certificate.setSubjectDN(m_spec.getSubjectDN());
                certificate.setIssuerDN(m_spec.getSubjectDN());
                certificate.setNotBefore(m_spec.getStartDate());
                certificate.setNotAfter(m_spec.getEndDate());
                certificate.setPublicKey(pair.getPublic());
                certificate.setSignatureAlgorithm("SHA256WithRSAEncryption");
                Certificate[] chain = { certificate.generate(pair.getPrivate(), "SC") };

                ms_entries.put(m_spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
                return pair;
            }
            catch (Exception e)
            {
                throw new IllegalStateException("could not make the key pair", e);
            }
        }
    }

    public static class Store extends KeyStoreSpi
    {
        @Override
        public void engineLoad(InputStream stream, char[] password) { }

        @Override
        public void engineStore(OutputStream stream, char[] password) { }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return ms_entries.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
        {
            return ms_entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            KeyStore.PrivateKeyEntry entry = ms_entries.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            KeyStore.PrivateKeyEntry entry = ms_entries.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            KeyStore.PrivateKeyEntry entry = ms_entries.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            // Always null in this stub; Android's keystore gives the date the entry was made.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            // Storing a private key from outside throws here, unlike Android's keystore, which
            // accepts a private key with its certificate chain.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            // Android's keystore accepts a trusted certificate entry; this stub throws instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            ms_entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(ms_entries.keySet());
        }

        @Override
        public int engineSize()
        {
            return ms_entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return ms_entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }
    }
}
