/*
 * Stands in for the maker of anDeliveryCore archives: packs a document folder into an archive of
 * the stand-in's format (see DeliveryCore). The folder holds info.properties (the archive's
 * info), document.pdf, optionally thumbnails/<page index>.jpg and xmlcontentv3/ (packed as the
 * ZIP xmlcontentv3.dat); anything else in it (cover, catalogue metadata) stays out.
 * Usage: java ... com.elvavia.adeliverycore.stub.Packer <folder> <archive>
 */
package com.elvavia.adeliverycore.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Packer {
    private Packer() {
    }

    public static void pack(File folder, File archive) throws IOException {
        File info = new File(folder, "info.properties");
        File pdf = new File(folder, DeliveryCore.PDF);
        if (!info.isFile() || !pdf.isFile()) {
            throw new IOException("No info.properties or document.pdf in " + folder);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            add(zip, DeliveryCore.INFO, Files.readAllBytes(info.toPath()));
            add(zip, DeliveryCore.PDF, Files.readAllBytes(pdf.toPath()));
            addFolder(zip, new File(folder, "thumbnails"), "thumbnails/");
            File xml = new File(folder, "xmlcontentv3");
            if (xml.isDirectory()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try (ZipOutputStream inner = new ZipOutputStream(content)) {
                    addFolder(inner, xml, "");
                }
                add(zip, "xmlcontentv3.dat", content.toByteArray());
            }
        }
    }

    /** Every file under the folder, by its path below it after the prefix, in name order. */
    private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFolder(zip, file, prefix + file.getName() + "/");
            } else {
                add(zip, prefix + file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static void add(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    public static void main(String[] args) throws IOException {
        pack(new File(args[0]), new File(args[1]));
    }
}
