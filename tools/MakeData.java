/*
 * Packs the bundled copy of the main web bundle (R.raw.data) as HttpUpdater unpacks it: a zip of
 * the folder's files with their .dir.files.meta and .dir.hash.meta, encrypted with BuildAesKey.
 * Usage: java MakeData FOLDER OUTPUT (run by tools/prepare-android.sh)
 */
import com.landedor.httpupdater.BuildAesKey;
import com.landedor.updateserver.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public final class MakeData {
    public static void main(String[] args) throws Exception {
        Path folder = new File(args[0]).toPath();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, BuildAesKey.build());
        String filesMeta = UpdateServer.filesMeta(folder.toFile());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new CipherOutputStream(new FileOutputStream(args[1]), cipher))) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
            }
            zip.putNextEntry(new ZipEntry(UpdateServer.FILES_META));
            zip.write(filesMeta.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(UpdateServer.HASH_META));
            zip.write(UpdateServer.hashMeta(filesMeta).getBytes(StandardCharsets.UTF_8));
        }
    }
}
