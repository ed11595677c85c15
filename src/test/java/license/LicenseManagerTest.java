package license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private static final String SIGNED_LICENSE = "<license><data>"
            + "<createdDate>2024-01-01T00:00:00Z</createdDate><expirationDate>2099-01-01T00:00:00Z</expirationDate>"
            + "<trial>false</trial><key>AAAA</key></data>"
            + "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo>"
            + "<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
            + "<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512\"/>"
            + "<Reference URI=\"\"><Transforms><Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/></Transforms>"
            + "<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha512\"/><DigestValue>AAAA</DigestValue></Reference>"
            + "</SignedInfo><SignatureValue>AAAA</SignatureValue></Signature></license>";

    private LicenseService licenseService() {
        Application app = RuntimeEnvironment.getApplication();
        return RoboGuice.getOrCreateBaseApplicationInjector(app).getInstance(LicenseService.class);
    }

    @Test
    public void withoutLicenseTheAppIsUnlicensed() {
        LicenseService service = licenseService();
        service.Start();
        assertEquals(LicenseService.LicenseStatus.Unlicensed, service.getStatus());
    }

    @Test
    public void licenseWithBadSignatureIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "license.xml");
        Files.write(file.toPath(), SIGNED_LICENSE.getBytes(StandardCharsets.UTF_8));
        LicenseService service = licenseService();
        service.Start();
        service.storeLicense(new byte[148], new byte[128]);
        assertEquals(LicenseService.LicenseStatus.Unlicensed, service.getStatus());

        PublicKey someKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        LicenseFile license = new LicenseFile(file);
        assertFalse(license.verifyXmlSignature(someKey));
        assertFalse(license.verifySignature(someKey, "0123456789abcdef"));
    }
}
