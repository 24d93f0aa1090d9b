/*
 * Stands in for the native library anDeliveryCore (archives, DRM, device signature): the work
 * behind the JNI functions of stubs/anDeliveryCore/anDeliveryCore.c, on an archive format of its
 * own.
 *
 * Archive (.dly, made by Packer): a ZIP holding
 *   info                 properties: uid, title, leftToRight, summary (1-based TOC page),
 *                        password (empty: the PDF has none), scrambling (major*100+minor), and
 *                        once a DRM block was applied, activation (that block, Base64)
 *   document.pdf         the document
 *   thumbnails/<i>.jpg   optional, one per page index (0-based)
 *   xmlcontentv3.dat     optional, itself a ZIP: toc.json, Entities/Entity<id>.xml, Images/<name>
 *                        and the bonus files under each bonus path
 *
 * DRM block (text): "ADC-DRM 1\narchive=<archive id>\ndevice=<device signature>\nsig=<Base64>\n",
 * sig being the Ed25519 signature of the three lines before it by the issuer's private key. The
 * archive id is the SHA-256 of the uid and the PDF. Only the public key is here, so only the
 * issuer (the stand-in server) can make a block that verifies. An archive opens only while its
 * info holds a block that verifies for it.
 */
package com.elvavia.adeliverycore.stub;

import com.elvavia.adeliverycore.OpeningResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class DeliveryCore {
    private static final String ISSUER_PUBLIC_KEY = "MCowBQYDK2VwAyEAaOSu2fl9BZl9dev8m4/YHL3if0mTepUlkiMks6OAVgY=";
    private static final String BLOCK_HEADER = "ADC-DRM 1";
    private static final byte[] JDLY_KEY = "anDeliveryCore/jdly".getBytes(StandardCharsets.UTF_8);

    public static final String INFO = "info";
    public static final String PDF = "document.pdf";

    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Archive> archives = new ConcurrentHashMap<>();
    private static final Map<Long, SubFile> subFiles = new ConcurrentHashMap<>();

    private DeliveryCore() {
    }

    // region Device and transport

    /** A signature derived from the device id (hex SHA-256), null without an id. */
    public static byte[] generateDeviceSignature(String deviceId) {
        return deviceId == null ? null : hex(sha256(("anDeliveryCore device " + deviceId).getBytes(StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The text XORed with a fixed key, in Base64: text-safe, and reversed by decryptJdly. */
    public static byte[] encryptJdly(String content) {
        return Base64.getEncoder().encode(xor(content.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptJdly(String crypted) {
        return new String(xor(Base64.getDecoder().decode(crypted.trim())), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ JDLY_KEY[i % JDLY_KEY.length]);
        }
        return result;
    }

    /** The file's MD5 in lower-case hex, null when it can't be read. */
    public static byte[] fileMd5(String path) {
        try (InputStream input = Files.newInputStream(new File(path).toPath())) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            return hex(md5.digest()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The archive's scrambling version (major*100+minor), 0 when it has none. */
    public static int getScramblingVersion(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            Properties info = readInfo(zip);
            return info == null ? 0 : Integer.parseInt(info.getProperty("scrambling", "0").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // endregion

    // region DRM

    /** The id a DRM block names its archive by: SHA-256 of the uid and the PDF, in hex. */
    public static String archiveId(ZipFile zip, Properties info) throws IOException {
        MessageDigest digest = sha256Digest();
        digest.update(info.getProperty("uid", "").getBytes(StandardCharsets.UTF_8));
        byte[] pdf = read(zip, PDF);
        digest.update(pdf == null ? new byte[0] : pdf);
        return hex(digest.digest());
    }

    /** A DRM block for the archive and the device signature, signed with the issuer's key. */
    public static byte[] issueDrmBlock(PrivateKey issuerKey, File archive, String deviceSignature) throws Exception {
        try (ZipFile zip = new ZipFile(archive)) {
            Properties info = readInfo(zip);
            if (info == null) {
                throw new IOException("Not an archive: " + archive);
            }
            String body = BLOCK_HEADER + "\narchive=" + archiveId(zip, info) + "\ndevice=" + deviceSignature + "\n";
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(issuerKey);
            signature.update(body.getBytes(StandardCharsets.UTF_8));
            return (body + "sig=" + Base64.getEncoder().encodeToString(signature.sign()) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Checks the block (issuer's signature, this archive, one of the machine ids) and then writes
     * it into the archive's info, rewriting the archive through a file in tmpPath.
     */
    public static boolean applyDRMblock(String path, byte[] block, int length, String[] machineIds, String tmpPath) {
        if (block == null || machineIds == null || length < 0) {
            return false;
        }
        Block drm = Block.parse(Arrays.copyOf(block, Math.min(length, block.length)));
        if (drm == null || !Arrays.asList(machineIds).contains(drm.device)) {
            return false;
        }
        File archive = new File(path);
        File tmp = null;
        try {
            try (ZipFile zip = new ZipFile(archive)) {
                Properties info = readInfo(zip);
                if (info == null || !drm.archive.equals(archiveId(zip, info))) {
                    return false;
                }
                info.setProperty("activation", Base64.getEncoder().encodeToString(drm.text));
                tmp = File.createTempFile("dly", ".tmp", new File(tmpPath));
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
                    out.putNextEntry(new ZipEntry(INFO));
                    info.store(out, null);
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        if (!entry.getName().equals(INFO)) {
                            out.putNextEntry(new ZipEntry(entry.getName()));
                            try (InputStream input = zip.getInputStream(entry)) {
                                input.transferTo(out);
                            }
                        }
                    }
                }
            }
            Files.move(tmp.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            if (tmp != null) {
                tmp.delete();
            }
            return false;
        }
    }

    /** A DRM block whose signature verifies with the issuer's public key. */
    private static final class Block {
        final byte[] text;
        final String archive;
        final String device;

        private Block(byte[] text, String archive, String device) {
            this.text = text;
            this.archive = archive;
            this.device = device;
        }

        static Block parse(byte[] text) {
            String[] lines = new String(text, StandardCharsets.UTF_8).split("\n");
            if (lines.length != 4 || !lines[0].equals(BLOCK_HEADER) || !lines[1].startsWith("archive=")
                    || !lines[2].startsWith("device=") || !lines[3].startsWith("sig=")) {
                return null;
            }
            try {
                Signature signature = Signature.getInstance("Ed25519");
                signature.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(ISSUER_PUBLIC_KEY))));
                signature.update((lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n").getBytes(StandardCharsets.UTF_8));
                if (!signature.verify(Base64.getDecoder().decode(lines[3].substring(4)))) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            return new Block(text, lines[1].substring(8), lines[2].substring(7));
        }
    }

    // endregion

    // region Archives

    private static final class Archive {
        final int result;
        final ZipFile zip;
        final Properties info;

        Archive(String path) {
            int result;
            ZipFile zip = null;
            Properties info = null;
            if (path == null || !new File(path).isFile()) {
                result = OpeningResult.DOCOPEN_FILE_NOT_FOUND.getValue();
            } else {
                try {
                    zip = new ZipFile(path);
                    info = readInfo(zip);
                    if (info == null) {
                        result = OpeningResult.DOCOPEN_NOT_AN_ARCHIVE.getValue();
                    } else if (!isActivated(zip, info)) {
                        result = OpeningResult.DOCOPEN_NOT_ACTIVATED.getValue();
                    } else {
                        result = OpeningResult.DOCOPEN_OK.getValue();
                    }
                } catch (IOException e) {
                    result = OpeningResult.DOCOPEN_NOT_AN_ARCHIVE.getValue();
                }
                if (result != OpeningResult.DOCOPEN_OK.getValue() && zip != null) {
                    close(zip);
                    zip = null;
                }
            }
            this.result = result;
            this.zip = zip;
            this.info = info;
        }

        private static boolean isActivated(ZipFile zip, Properties info) throws IOException {
            String activation = info.getProperty("activation");
            if (activation == null) {
                return false;
            }
            Block block = Block.parse(Base64.getDecoder().decode(activation));
            return block != null && block.archive.equals(archiveId(zip, info));
        }
    }

    /**
     * Every open type opens the same way: a ZIP's directory is read at once. The handle is kept
     * until closeArchive, even when the archive did not open (openResult tells why).
     */
    public static long openArchive(String path, int openType) {
        long handle = lastHandle.incrementAndGet();
        archives.put(handle, new Archive(path));
        return handle;
    }

    /** The OpeningResult value of the handle; an unknown handle (0 too) reads as file not found. */
    public static int openResult(long handle) {
        Archive archive = archives.get(handle);
        return archive == null ? OpeningResult.DOCOPEN_FILE_NOT_FOUND.getValue() : archive.result;
    }

    /** Closes the archive and drops the sub-files taken from it. */
    public static void closeArchive(long handle) {
        Archive archive = archives.remove(handle);
        if (archive != null && archive.zip != null) {
            close(archive.zip);
        }
        subFiles.values().removeIf(subFile -> subFile.archive == handle);
    }

    /** The archive if it is open, else null: nothing is read from an archive that did not open. */
    private static Archive open(long handle) {
        Archive archive = archives.get(handle);
        return archive != null && archive.zip != null ? archive : null;
    }

    private static String info(long handle, String key, String fallback) {
        Archive archive = open(handle);
        return archive == null ? fallback : archive.info.getProperty(key, fallback).trim();
    }

    public static byte[] getUid(long handle) {
        Archive archive = open(handle);
        return archive == null ? null : info(handle, "uid", "").getBytes(StandardCharsets.UTF_8);
    }

    public static int getSummary(long handle) {
        return Integer.parseInt(info(handle, "summary", "0"));
    }

    public static boolean getIsLeftToRight(long handle) {
        return Boolean.parseBoolean(info(handle, "leftToRight", "true"));
    }

    public static byte[] getPassword(long handle) {
        Archive archive = open(handle);
        return archive == null ? null : info(handle, "password", "").getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isUncrypt(long handle) {
        return open(handle) != null && info(handle, "password", "").isEmpty();
    }

    public static int getFileSize(long handle) {
        Archive archive = open(handle);
        ZipEntry entry = archive == null ? null : archive.zip.getEntry(PDF);
        return entry == null ? 0 : (int) entry.getSize();
    }

    /** Up to size bytes of the PDF from offset (fewer at its end), null if it can't be read. */
    public static byte[] getFileReadBlock(long handle, int offset, int size) {
        Archive archive = open(handle);
        ZipEntry entry = archive == null ? null : archive.zip.getEntry(PDF);
        if (entry == null || offset < 0 || size < 0) {
            return null;
        }
        try (InputStream input = archive.zip.getInputStream(entry)) {
            input.skipNBytes(Math.min(offset, entry.getSize()));
            return input.readNBytes(size);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] getThumbNail(long handle, int pageIndex) {
        return getFile(handle, "thumbnails/" + pageIndex + ".jpg");
    }

    public static byte[] getFile(long handle, String name) {
        Archive archive = open(handle);
        try {
            return archive == null ? null : read(archive.zip, name);
        } catch (IOException e) {
            return null;
        }
    }

    // endregion

    // region Sub-archives (a ZIP inside the archive)

    private static final class SubFile {
        final long archive;
        final byte[] data;
        List<String> names;
        List<byte[]> contents;

        SubFile(long archive, byte[] data) {
            this.archive = archive;
            this.data = data;
        }
    }

    /** A handle on the named file of an open archive, 0 if there is none. */
    public static long getZipSubFile(long handle, String name) {
        byte[] data = getFile(handle, name);
        if (data == null) {
            return 0;
        }
        long subHandle = lastHandle.incrementAndGet();
        subFiles.put(subHandle, new SubFile(handle, data));
        return subHandle;
    }

    /** Reads the sub-file as a ZIP: 0 when done, -1 if it is unknown or no ZIP. */
    public static int zipSubFileOpen(long subHandle) {
        SubFile subFile = subFiles.get(subHandle);
        if (subFile == null) {
            return -1;
        }
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(subFile.data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                    contents.add(zip.readAllBytes());
                }
            }
        } catch (IOException e) {
            return -1;
        }
        if (names.isEmpty()) {
            return -1;
        }
        subFile.names = names;
        subFile.contents = contents;
        return 0;
    }

    /** The index of the path in the open sub-archive (a leading "/" is ignored), -1 if absent. */
    public static int zipSubFileGetFileIndex(long subHandle, String path) {
        SubFile subFile = subFiles.get(subHandle);
        if (subFile == null || subFile.names == null || path == null) {
            return -1;
        }
        return subFile.names.indexOf(path.startsWith("/") ? path.substring(1) : path);
    }

    public static byte[] zipSubFileReadFile(long subHandle, int index) {
        SubFile subFile = subFiles.get(subHandle);
        return subFile == null || subFile.contents == null || index < 0 || index >= subFile.contents.size()
                ? null : subFile.contents.get(index);
    }

    /** Drops what zipSubFileOpen read; the handle stays until releaseSubFile or closeArchive. */
    public static void subFileClose(long subHandle) {
        SubFile subFile = subFiles.get(subHandle);
        if (subFile != null) {
            subFile.names = null;
            subFile.contents = null;
        }
    }

    public static int releaseSubFile(long subHandle) {
        return subFiles.remove(subHandle) == null ? -1 : 0;
    }

    // endregion

    // region Helpers

    /** The archive's info, null when the ZIP has none (not an archive of this format). */
    public static Properties readInfo(ZipFile zip) throws IOException {
        byte[] bytes = read(zip, INFO);
        if (bytes == null) {
            return null;
        }
        Properties info = new Properties();
        info.load(new ByteArrayInputStream(bytes));
        return info;
    }

    private static byte[] read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        try (InputStream input = zip.getInputStream(entry)) {
            return input.readAllBytes();
        }
    }

    private static void close(ZipFile zip) {
        try {
            zip.close();
        } catch (IOException ignored) {
            // nothing more to release
        }
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] bytes) {
        return sha256Digest().digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    // endregion
}
