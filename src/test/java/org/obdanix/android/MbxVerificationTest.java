/*
 * Exercises MbxVerification's checks with data built on the spot. A fresh RSA key pair signs the
 * documents, a second pair stands in for a foreign signer, and the hex modulus with the public
 * exponent is the key material given to the verifier. Helpers build signed boot documents, zip
 * archives and file trees under a JUnit temporary folder, and assertRefused expects a
 * SecurityException whose message starts with a given prefix. Each test first shows an accepted
 * case, then changes one thing at a time and checks the refusal message.
 */
package org.obdanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class MbxVerificationTest {
    /**
     * The keys are generated once per class load, so every test shares them; OTHER_KEYS signs the
     * cases that must fail the signature check.
     */
    private static final KeyPair KEYS = keys();
    private static final KeyPair OTHER_KEYS = keys();
    private static final RSAPublicKey KEY = (RSAPublicKey) KEYS.getPublic();
    /**
     * BigInteger.toString(16) gives plain hex without a prefix, and every verifier call receives
     * it in this form.
     */
    private static final String MODULUS = KEY.getModulus().toString(16);
    private static final int EXPONENT = KEY.getPublicExponent().intValue();

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * The checked exception is wrapped so that the static field initializers can call this method.
     */
    private static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs SHA-256 over the exact bytes given and Base64-encodes the result. Callers pass the
     * very bytes the verifier will check, because re-serialising the JSON could change them.
     */
    private static String sign(byte[] content, KeyPair keys) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(content);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * Expected digests come from MbxVerification.digest itself, so the tests stay in step with
     * whatever format it returns.
     */
    private static String sha(String content) throws Exception {
        return MbxVerification.digest(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Only a prefix is compared, so a refusal may append detail such as a path; on failure, the
     * full message becomes the assertion text.
     */
    private static void assertRefused(String message, ThrowingRunnable check) {
        String refusal = assertThrows(SecurityException.class, check).getMessage();
        assertTrue(refusal, refusal.startsWith(message));
    }

    /**
     * Parent directories are created first, so a nested path such as lib/native.so can be written
     * in one call; any existing content is replaced.
     */
    private static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * This is a minimal boot document that passes. Every digest is the placeholder "00", and the
     * accepted case shows that bootDocument does not compare these against files. Both listed
     * architectures share one stdlib object.
     */
    private static JSONObject boot() throws Exception {
        JSONObject stdlib = new JSONObject().put("_python_bundle/stdlib.zip", "00");
        return new JSONObject().put("schema", 2).put("package", "vn.elverix.ttctoolnative").put("version", "1.0")
            .put("apk_files", new JSONObject().put("assets/private.tar", "00").put("classes.dex", "00")
                .put("AndroidManifest.xml", "00"))
            .put("runtime_files", new JSONObject().put("main.pyc", "00").put("mobile_service.pyc", "00")
                .put("sitecustomize.pyc", "00").put("__init__.pyc", "00").put("assets/integrity_manifest.json", "00"))
            .put("framework_files", new JSONObject().put("arm64-v8a", stdlib).put("armeabi-v7a", stdlib));
    }

    /**
     * Wraps the document as a payload and a signature: the payload is the Base64 of the JSON text,
     * and the signature covers those same bytes.
     */
    private static byte[] signed(JSONObject boot, KeyPair keys) throws Exception {
        byte[] payload = boot.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", sign(payload, keys)).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The check always uses this build's key, package and version, so only the document and its
     * signer vary from case to case.
     */
    private static void assertBootRefused(String message, JSONObject boot, KeyPair keys) {
        assertRefused(message, () -> MbxVerification.bootDocument(
            signed(boot, keys), MODULUS, EXPONENT, "vn.elverix.ttctoolnative", "1.0"));
    }

    @Test
    public void bootDocumentReadBoundedIsAcceptedWhenSignedForThisBuild() throws Exception {
        byte[] document = signed(boot(), KEYS);
        // A limit equal to the document length is accepted, while the check below shows that one
        // byte fewer is refused, so the bound is inclusive.
        byte[] read = MbxVerification.readBounded(new ByteArrayInputStream(document), document.length);
        JSONObject boot = MbxVerification.bootDocument(read, MODULUS, EXPONENT, "vn.elverix.ttctoolnative", "1.0");
        // The returned object must equal the signed payload, compared through toString.
        assertEquals(boot().toString(), boot.toString());
        assertRefused("Security document too large",
            () -> MbxVerification.readBounded(new ByteArrayInputStream(document), document.length - 1));
    }

    @Test
    public void bootDocumentIsRefusedWhenUnsignedOversizedForeignOrIncomplete() throws Exception {
        assertBootRefused("Invalid signed bootstrap document", boot(), OTHER_KEYS);
        // A 2 MiB padding field makes the signed document too large. It is refused with the same
        // message as a bad signature.
        assertBootRefused("Invalid signed bootstrap document", boot().put("padding", "x".repeat(2 * 1024 * 1024)), KEYS);
        assertBootRefused("Bootstrap identity/version mismatch", boot().put("package", "vn.elverix.other"), KEYS);
        assertBootRefused("Bootstrap identity/version mismatch", boot().put("version", "1.1"), KEYS);
        JSONObject third = boot();
        // An extra architecture is refused even though both expected ones remain.
        third.getJSONObject("framework_files").put("x86_64", new JSONObject());
        assertBootRefused("Unexpected framework architectures", third, KEYS);
        JSONObject missing = boot();
        missing.getJSONObject("framework_files").remove("armeabi-v7a");
        // Swapping armeabi-v7a for a complete x86_64 entry keeps two architectures, but a required
        // one is no longer covered.
        missing.getJSONObject("framework_files").put("x86_64", new JSONObject().put("_python_bundle/stdlib.zip", "00"));
        assertBootRefused("Incomplete extracted framework coverage", missing, KEYS);
        JSONObject incomplete = boot();
        incomplete.getJSONObject("runtime_files").remove("mobile_service.pyc");
        assertBootRefused("Incomplete bootstrap coverage", incomplete, KEYS);
    }

    /**
     * Arguments alternate between name and content, and entries are written in the given order.
     */
    private File zip(String... namesAndContents) throws Exception {
        File archive = temporary.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return archive;
    }

    @Test
    public void verifyArchiveAcceptsListedEntriesAndRefusesDuplicateUnexpectedChangedAndMissingOnes() throws Exception {
        // The directory entry is listed with an empty digest.
        JSONObject expected = new JSONObject().put("classes.dex", sha("dex")).put("assets/", "");
        // The META-INF files, in either case, and assets/mbx-bootstrap.json are not in expected,
        // yet this archive is accepted.
        File archive = zip("assets/", "", "classes.dex", "dex", "META-INF/CERT.RSA", "signature",
            "meta-inf/manifest.mf", "manifest", "assets/mbx-bootstrap.json", "{}");
        MbxVerification.verifyArchive(archive, expected);

        assertRefused("Unexpected APK entry: extra.so", () -> MbxVerification.verifyArchive(
            zip("assets/", "", "classes.dex", "dex", "extra.so", "elf"), expected));
        assertRefused("APK content changed: classes.dex", () -> MbxVerification.verifyArchive(
            zip("assets/", "", "classes.dex", "changed"), expected));
        // Without the assets/ entry, a listed component is missing.
        assertRefused("Missing APK component", () -> MbxVerification.verifyArchive(zip("classes.dex", "dex"), expected));
        // ZipOutputStream refuses a repeated name, so the second entry is renamed in the bytes.
        File repeated = zip("assets/", "", "classes.dex", "dex", "classes.dey", "dex");
        // ISO-8859-1 maps each byte to one char and back, so the replace changes only the name
        // bytes. The two names have equal length, so every offset stays valid.
        String bytes = Files.readString(repeated.toPath(), StandardCharsets.ISO_8859_1);
        Files.writeString(repeated.toPath(), bytes.replace("classes.dey", "classes.dex"), StandardCharsets.ISO_8859_1);
        assertRefused("Duplicate APK entry", () -> MbxVerification.verifyArchive(repeated, expected));
    }

    @Test
    public void verifyCodeTreeAcceptsListedComponentsAndRefusesUnlistedLinksAndLaunchers() throws Exception {
        File code = temporary.newFolder("code");
        write(new File(code, "main.pyc"), "code");
        write(new File(code, "lib/native.so"), "elf");
        File data = write(new File(code, "data/readme.txt"), "text");
        // apk and runtime list allowed paths only by name here, with empty digests.
        JSONObject apk = new JSONObject().put("lib/native.so", "");
        JSONObject runtime = new JSONObject().put("main.pyc", "");
        // data/readme.txt is unlisted yet accepted, so plain data files need no entry.
        MbxVerification.verifyCodeTree(code, apk, runtime);

        // A .py file must be listed even outside the top level.
        File unlisted = write(new File(code, "data/extra.py"), "code");
        assertRefused("Unexpected executable runtime component: data/extra.py",
            () -> MbxVerification.verifyCodeTree(code, apk, runtime));
        unlisted.delete();
        // The link is refused although it points inside the tree at an accepted file.
        Path link = Files.createSymbolicLink(new File(code, "link.txt").toPath(), data.toPath());
        assertRefused("Unexpected runtime symbolic link: link.txt", () -> MbxVerification.verifyCodeTree(code, apk, runtime));
        Files.delete(link);
        // Even an empty file under .bin is refused as a launcher.
        File launcher = write(new File(code, ".bin/sh"), "");
        assertRefused("Unexpected runtime launcher: .bin/sh", () -> MbxVerification.verifyCodeTree(code, apk, runtime));
        launcher.delete();

        File install = temporary.newFolder("install");
        File interpreter = write(new File(install, "libpythonbin.so"), "python");
        JSONObject natives = new JSONObject().put("lib/arm64-v8a/libpythonbin.so", sha("python"));
        // The four-argument form refuses a .bin/python link, because it has no install directory
        // to match the link against.
        Path python = Files.createSymbolicLink(new File(code, ".bin/python").toPath(), interpreter.toPath());
        assertRefused("Runtime interpreter target does not match installed APK",
            () -> MbxVerification.verifyCodeTree(code, apk, runtime));
        // Accepted because the link resolves to install/libpythonbin.so, whose digest matches the
        // lib/arm64-v8a entry for the given ABI.
        MbxVerification.verifyCodeTree(code, apk, runtime, install, natives, "arm64-v8a");

        // An ABI with no entry in natives is refused.
        assertRefused("Unexpected runtime architecture",
            () -> MbxVerification.verifyCodeTree(code, apk, runtime, install, natives, "x86_64"));
        JSONObject changed = new JSONObject().put("lib/arm64-v8a/libpythonbin.so", sha("other"));
        assertRefused("Installed runtime interpreter content changed",
            () -> MbxVerification.verifyCodeTree(code, apk, runtime, install, changed, "arm64-v8a"));
        Files.delete(python);
        // Retargeted at a file outside the install directory, the link is refused even with
        // matching arguments.
        Files.createSymbolicLink(python, data.toPath());
        assertRefused("Runtime interpreter target does not match installed APK",
            () -> MbxVerification.verifyCodeTree(code, apk, runtime, install, natives, "arm64-v8a"));
    }

    @Test
    public void verifyRuntimeAcceptsListedFilesAndRefusesChangedMissingEscapingOnes() throws Exception {
        File root = temporary.newFolder("runtime");
        write(new File(root, "main.pyc"), "code");
        write(new File(root, "assets/integrity_manifest.json"), "{}");
        // Here each listed file's content is compared with its digest.
        JSONObject files = new JSONObject().put("main.pyc", sha("code")).put("assets/integrity_manifest.json", sha("{}"));
        MbxVerification.verifyRuntime(root, files);

        // Only listed names are checked, so a one-entry map is enough for each case.
        assertRefused("Runtime content changed: main.pyc",
            () -> MbxVerification.verifyRuntime(root, new JSONObject().put("main.pyc", sha("other"))));
        assertRefused("Missing or unsafe runtime component: gone.pyc",
            () -> MbxVerification.verifyRuntime(root, new JSONObject().put("gone.pyc", sha("code"))));
        // Parent segments, absolute paths and backslashes are all refused as invalid paths.
        for (String name : new String[]{"assets/../main.pyc", "/main.pyc", "assets\\integrity_manifest.json"}) {
            assertRefused("Invalid runtime path", () -> MbxVerification.verifyRuntime(root, new JSONObject().put(name, "")));
        }
        File outside = write(temporary.newFile(), "code");
        // A link leaving the root counts as missing or unsafe even though its target's content
        // matches.
        Files.createSymbolicLink(new File(root, "outside.pyc").toPath(), outside.toPath());
        assertRefused("Missing or unsafe runtime component: outside.pyc",
            () -> MbxVerification.verifyRuntime(root, new JSONObject().put("outside.pyc", sha("code"))));
    }

    /**
     * The expected nonce "nonce" and server time 1000 are fixed; only the body and the signature
     * change.
     */
    private static void assertLicenseRefused(String message, String body, String signature) {
        assertRefused(message, () -> MbxVerification.verifyLicense(body, signature, "nonce", 1000, MODULUS, EXPONENT));
    }

    @Test
    public void verifyLicenseRefusesForeignOrChangedSignaturesAndWrongFields() throws Exception {
        String body = "{\"valid\":false,\"client_nonce\":\"nonce\",\"server_time_unix\":1000}";
        assertLicenseRefused("Invalid server license signature", body, sign(body.getBytes(StandardCharsets.UTF_8), OTHER_KEYS));
        // The body is edited after signing, so the signature no longer covers it.
        assertLicenseRefused("Invalid server license signature", body.replace("false", "true"),
            sign(body.getBytes(StandardCharsets.UTF_8), KEYS));
        // Each body here is correctly signed, so refusal must come from its fields: valid set to
        // false, valid given as a string, a different nonce, and a server time 301 seconds past
        // 1000.
        for (String refused : new String[]{
            body,
            "{\"valid\":\"true\",\"client_nonce\":\"nonce\",\"server_time_unix\":1000}",
            "{\"valid\":true,\"client_nonce\":\"other\",\"server_time_unix\":1000}",
            "{\"valid\":true,\"client_nonce\":\"nonce\",\"server_time_unix\":1301}",
        }) {
            assertLicenseRefused("Unverified, mismatched or stale license response", refused,
                sign(refused.getBytes(StandardCharsets.UTF_8), KEYS));
        }
    }
}
