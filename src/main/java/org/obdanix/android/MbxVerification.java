/*
 * Checks that an Android app's code and runtime files match a signed bootstrap document listing
 * their SHA-256 digests. bootDocument checks the RSA signature and the app's identity. It then
 * returns the payload, whose apk_files, runtime_files and framework_files maps are the inputs for
 * verifyArchive, verifyRuntime and verifyCodeTree. The boolean helpers report failure by returning
 * false, and the other checks throw SecurityException. The class holds no state, and every member
 * is static.
 */
package org.obdanix.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/** Stateless runtime verification. */
public final class MbxVerification {
    /**
     * Cap of 2 MiB (2,097,152 bytes), applied to the decoded bootstrap payload before its
     * signature is checked.
     */
    private static final int MAX_ASSET_BYTES = 2 * 1024 * 1024;

    private MbxVerification() {}

    /**
     * The document is JSON holding a base64 "payload" and its "signature". The signature is
     * checked over the decoded payload bytes, not over the base64 text. Missing keys raise
     * JSONException, and malformed base64 raises IllegalArgumentException from the decoder.
     */
    public static JSONObject bootDocument(
        byte[] document,
        String modulus,
        int exponent,
        String packageName,
        String version
    ) throws JSONException {
        JSONObject signed = new JSONObject(new String(document, StandardCharsets.UTF_8));
        byte[] payload = Base64.getDecoder().decode(signed.getString("payload"));
        // The || short-circuits, so an oversized payload is rejected without running the RSA
        // check.
        if (payload.length > MAX_ASSET_BYTES || !verifySignature(payload, signed.getString("signature"), modulus, exponent)) {
            throw new SecurityException("Invalid signed bootstrap document");
        }
        JSONObject boot = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // The schema must be exactly 2, and package and version must equal the caller's values
        // exactly, case included.
        if (boot.getInt("schema") != 2
            || !packageName.equals(boot.getString("package"))
            || !version.equals(boot.getString("version"))) {
            throw new SecurityException("Bootstrap identity/version mismatch");
        }
        JSONObject apk = boot.getJSONObject("apk_files");
        JSONObject files = boot.getJSONObject("runtime_files");
        JSONObject framework = boot.getJSONObject("framework_files");
        // Requiring exactly two keys, together with the loop below that requires both names, means
        // no other architecture key can be present.
        if (framework.length() != 2) throw new SecurityException("Unexpected framework architectures");
        for (String abi : new String[]{"arm64-v8a", "armeabi-v7a"}) {
            JSONObject frameworkFiles = framework.optJSONObject(abi);
            if (frameworkFiles == null || !frameworkFiles.has("_python_bundle/stdlib.zip")) {
                throw new SecurityException("Incomplete extracted framework coverage");
            }
        }
        // Only presence is checked here; the digests are compared later, when these maps are
        // passed to the archive and runtime checks.
        if (!apk.has("assets/private.tar") || !apk.has("classes.dex") || !apk.has("AndroidManifest.xml")
            || !files.has("main.pyc") || !files.has("mobile_service.pyc") || !files.has("sitecustomize.pyc")
            || !files.has("__init__.pyc") || !files.has("assets/integrity_manifest.json")) {
            throw new SecurityException("Incomplete bootstrap coverage");
        }
        return boot;
    }

    /**
     * Reads the stream to its end without closing it, so the caller owns the stream. The result is
     * 64 lowercase hex characters.
     */
    public static String digest(InputStream stream) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        int count;
        while ((count = stream.read(buffer)) != -1) digest.update(buffer, 0, count);
        return hex(digest.digest());
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as "ff" instead
        // of a sign-extended value.
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    /**
     * The size is checked before each write, so the result never exceeds limit, though exactly
     * limit bytes is accepted. With limit 100, chunks of 60 and then 50 give 110 > 100, which
     * throws.
     */
    public static byte[] readBounded(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new SecurityException("Security document too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * MessageDigest.isEqual compares in time that does not depend on where the bytes differ. A
     * null on either side yields false. The comparison is case-sensitive, so listed digests must
     * be lowercase to match digest's output.
     */
    public static boolean same(String actual, String expected) {
        return actual != null && expected != null
            && MessageDigest.isEqual(actual.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Upper-casing first makes the match case-insensitive; for example "meta-inf/cert.rsa" counts
     * as signing metadata.
     */
    public static boolean signingMetadata(String name) {
        String entry = name.toUpperCase(Locale.ROOT);
        return entry.startsWith("META-INF/") && (
            entry.endsWith(".RSA") || entry.endsWith(".DSA") || entry.endsWith(".EC")
                || entry.endsWith(".SF") || entry.endsWith("MANIFEST.MF")
        );
    }

    /**
     * Every file entry except signing metadata and the bootstrap document must be listed in
     * expected with a matching digest. After the scan, every listed name must have appeared in the
     * archive.
     */
    public static void verifyArchive(File archive, JSONObject expected) throws IOException, NoSuchAlgorithmException, JSONException {
        HashSet<String> seen = new HashSet<>();
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Names are added to seen before the skip below, so the completeness check also
                // counts skipped entries.
                if (!seen.add(name)) throw new SecurityException("Duplicate APK entry");
                if (entry.isDirectory() || signingMetadata(name) || name.equals("assets/mbx-bootstrap.json")) continue;
                if (!expected.has(name)) throw new SecurityException("Unexpected APK entry: " + name);
                try (InputStream input = zip.getInputStream(entry)) {
                    if (!same(digest(input), expected.getString(name))) {
                        throw new SecurityException("APK content changed: " + name);
                    }
                }
            }
        }
        // Completeness pass: a listed name that no entry carried means a component was removed.
        Iterator<String> names = expected.keys();
        while (names.hasNext()) if (!seen.contains(names.next())) throw new SecurityException("Missing APK component");
    }

    /**
     * Passes no install directory, so the interpreter stays null and any .bin/python entry fails
     * in verifyInterpreterLink.
     */
    public static void verifyCodeTree(
        File directory,
        JSONObject apkFiles,
        JSONObject runtimeFiles
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        verifyCodeTree(directory, apkFiles, runtimeFiles, null, new JSONObject(), "");
    }
    public static void verifyCodeTree(
        File directory,
        JSONObject apkFiles,
        JSONObject runtimeFiles,
        File installDirectory,
        JSONObject installedNativeFiles,
        String abi
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        // The root is canonicalized so that the prefix tests in verifyCodeDirectory compare
        // resolved paths. The interpreter is verified before the walk so that the launcher link
        // has a known target.
        File root = directory.getCanonicalFile();
        File interpreter = installDirectory == null ? null : verifyInstalledInterpreter(
            installDirectory, installedNativeFiles, abi
        );
        verifyCodeDirectory(root, root, apkFiles, runtimeFiles, interpreter, 0);
    }

    /**
     * Walks the tree recursively, allowing depth up to 32. Files ending .py, .pyc, .pyo, .pth, .so
     * or .kv must be listed in either map. Their digests are not checked here, and files with
     * other extensions pass.
     */
    private static void verifyCodeDirectory(
        File root,
        File current,
        JSONObject apkFiles,
        JSONObject runtimeFiles,
        File interpreter,
        int depth
    ) throws IOException {
        if (depth > 32) {
            throw new SecurityException("Unexpected runtime directory depth");
        }
        // The trailing separator stops "/x/app" from prefix-matching a sibling such as "/x/app2".
        String rootPath = root.getCanonicalPath() + File.separator;
        File[] children = current.listFiles();
        if (children == null) throw new SecurityException("Code directory unavailable");
        for (File child : children) {
            // The child path starts with rootPath, so stripping it gives a slash-separated
            // relative name, for example /x/app/lib/a.py → "lib/a.py".
            String relative = child.getAbsolutePath().substring(rootPath.length())
                .replace(File.separatorChar, '/');
            // Entries under .bin are handled before the symlink rejection because .bin/python must
            // itself be a link. Any other name there is refused.
            if (relative.startsWith(".bin/")) {
                if (!relative.equals(".bin/python")) {
                    throw new SecurityException("Unexpected runtime launcher: " + relative);
                }
                verifyInterpreterLink(child, interpreter);
                continue;
            }
            if (Files.isSymbolicLink(child.toPath())) {
                throw new SecurityException("Unexpected runtime symbolic link: " + relative);
            }
            if (!child.getCanonicalPath().startsWith(rootPath)) {
                throw new SecurityException("Runtime path escapes application directory");
            }
            if (relative.equals(".bin") && !child.isDirectory()) {
                throw new SecurityException("Runtime launcher directory is not a directory");
            }
            // The regex anchors on the final suffix, so "m.pyc" matches but "m.pyc.bak" does not.
            if (child.isDirectory()) {
                verifyCodeDirectory(root, child, apkFiles, runtimeFiles, interpreter, depth + 1);
            } else if (child.getName().matches(".*\\.(py|pyc|pyo|pth|so|kv)$")
                && !apkFiles.has(relative) && !runtimeFiles.has(relative)) {
                throw new SecurityException("Unexpected executable runtime component: " + relative);
            }
        }
    }
    /**
     * The interpreter must sit directly in the canonical install directory and be a regular file.
     * The equality with its own canonical form fails if it is a symlink. Its digest is looked up
     * under a key such as "lib/arm64-v8a/libpythonbin.so".
     */
    private static File verifyInstalledInterpreter(
        File directory,
        JSONObject nativeFiles,
        String abi
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        if (!"arm64-v8a".equals(abi) && !"armeabi-v7a".equals(abi)) {
            throw new SecurityException("Unexpected runtime architecture");
        }
        File root = directory.getCanonicalFile();
        File interpreter = new File(root, "libpythonbin.so");
        String name = "lib/" + abi + "/libpythonbin.so";
        if (!interpreter.getCanonicalFile().equals(interpreter) || !interpreter.isFile()
            || !nativeFiles.has(name)) {
            throw new SecurityException("Installed runtime interpreter is missing or unsafe");
        }
        try (InputStream stream = new FileInputStream(interpreter)) {
            if (!same(digest(stream), nativeFiles.getString(name))) {
                throw new SecurityException("Installed runtime interpreter content changed");
            }
        }
        return interpreter;
    }

    /**
     * Passes only when the entry is a symlink whose resolved path is exactly the interpreter
     * already verified.
     */
    private static void verifyInterpreterLink(File entry, File expectedTarget) throws IOException {
        if (expectedTarget == null || !Files.isSymbolicLink(entry.toPath())
            || !entry.getCanonicalFile().equals(expectedTarget)) {
            throw new SecurityException("Runtime interpreter target does not match installed APK");
        }
    }

    /**
     * The signature is checked over the raw UTF-8 body before parsing. "valid" must be a JSON
     * boolean true, so the string "true" fails. The nonce must match. The server time must be
     * within 300 seconds either way, so with now=1000, a server time of 1301 fails.
     */
    public static void verifyLicense(
        String body,
        String signature,
        String nonce,
        long now,
        String modulus,
        int exponent
    ) throws JSONException {
        if (!verifySignature(body.getBytes(StandardCharsets.UTF_8), signature, modulus, exponent)) {
            throw new SecurityException("Invalid server license signature");
        }
        JSONObject response = new JSONObject(body);
        Object valid = response.opt("valid");
        if (!(valid instanceof Boolean) || !Boolean.TRUE.equals(valid)
            || !nonce.equals(response.optString("client_nonce", ""))
            || Math.abs(now - response.getLong("server_time_unix")) > 300) {
            throw new SecurityException("Unverified, mismatched or stale license response");
        }
    }

    /**
     * Each listed name must be a forward-slash relative path with no ".." segment; for example
     * "a/../b" is rejected. It must then resolve inside the root to a regular file whose digest
     * matches.
     */
    public static void verifyRuntime(File root, JSONObject files) throws IOException, NoSuchAlgorithmException, JSONException {
        String rootPath = root.getCanonicalPath() + File.separator;
        Iterator<String> names = files.keys();
        while (names.hasNext()) {
            String name = names.next();
            // The -1 limit keeps trailing empty segments, so every segment of the name is tested.
            if (name.indexOf('\\') >= 0 || name.startsWith("/") || Arrays.asList(name.split("/", -1)).contains("..")) {
                throw new SecurityException("Invalid runtime path");
            }
            File file = new File(root, name);
            if (!file.getCanonicalPath().startsWith(rootPath) || !file.isFile()) {
                throw new SecurityException("Missing or unsafe runtime component: " + name);
            }
            try (InputStream stream = new FileInputStream(file)) {
                if (!same(digest(stream), files.getString(name))) {
                    throw new SecurityException("Runtime content changed: " + name);
                }
            }
        }
    }

    /**
     * The key is built from a hex modulus and an int exponent. Any exception, such as bad hex, bad
     * base64 or an unusable key, yields false, so callers cannot tell a malformed input from a bad
     * signature.
     */
    public static boolean verifySignature(byte[] content, String signature, String modulus, int exponent) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey key = factory.generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulus, 16), BigInteger.valueOf(exponent))
            );
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(content);
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception ignored) {
            return false;
        }
    }
}
