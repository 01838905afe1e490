import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by the pom (Java 11+ single-file source launch):
 *
 *   java -cp <jetifier-processor classpath> tools/UnpackAars.java <jetifyPrefixes> <inDir> <outDir> [<inDir> <outDir>]...
 *
 * Explodes every *.aar of inDir (a *.jar there, a support-library era jar to jetify, becomes
 * outDir/<name>/classes.jar) into outDir/<file name without .aar>/ (Maven's unpack goals have no
 * unarchiver for the 'aar' type). AARs whose file name starts with one of the comma-separated
 * jetifyPrefixes (copy-dependencies is run with prependGroupId, so a groupId works) are first
 * rewritten from android.support.* to androidx.* by Jetifier, like AGP's android.enableJetifier.
 * Two rewrites in res/values* let Debian's aapt 1 (framework-res of API 29) compile AAR resources:
 * the aapt2-only {@code <id name="x"/>} shorthand becomes {@code <item type="id" name="x"/>}, and
 * {@code <attr name="android:lStar"/>} (an API 31 attribute that androidx.core >= 1.7.0 puts into its
 * ColorStateListItem styleable) becomes a local attr {@code android_lStar}: the generated field keeps its
 * name (R.styleable.ColorStateListItem_android_lStar), it simply never matches, so android:lStar in
 * color state lists is ignored (no AAR resource uses it: aapt would have failed on it).
 * An AAR already exploded from the same bytes (CRC32 kept in <dir>/.source-crc32) is skipped;
 * exploded folders whose AAR is gone (a version changed) are deleted.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // A blank first argument turns jetifying off. The argument itself must still be present,
        // even if empty.
        List<String> jetify = args[0].isBlank() ? Collections.emptyList() : Arrays.asList(args[0].split(","));
        Processor jetifier = null;
        // Arguments after the prefixes are read as inDir/outDir pairs. A trailing inDir without an
        // outDir is ignored.
        for (int i = 1; i + 1 < args.length; i += 2) {
            Path in = Paths.get(args[i]);
            Path out = Paths.get(args[i + 1]);
            Files.createDirectories(out);
            // listFiles gives null when inDir is missing or not a directory, so that pair is
            // skipped.
            File[] aars = in.toFile().listFiles((dir, name) -> name.endsWith(".aar") || name.endsWith(".jar"));
            if (aars == null) {
                continue;
            }
            // Sorting makes the processing order and log output the same on every run.
            Arrays.sort(aars);
            java.util.Set<String> wanted = new java.util.HashSet<>();
            for (File aar : aars) {
                // ".aar" and ".jar" are both 4 characters, so stripping 4 gives the folder name
                // (for example, foo-1.2.aar becomes foo-1.2).
                wanted.add(aar.getName().substring(0, aar.getName().length() - 4));
            }
            File[] existing = out.toFile().listFiles(File::isDirectory);
            for (File dir : existing == null ? new File[0] : existing) {
                // Dot folders such as .jetified are working space, never exploded output, so the
                // cleanup keeps them.
                if (!dir.getName().startsWith(".") && !wanted.contains(dir.getName())) {
                    deleteTree(dir.toPath());
                }
            }
            for (File aar : aars) {
                String name = aar.getName().substring(0, aar.getName().length() - 4);
                Path dest = out.resolve(name);
                Path marker = dest.resolve(".source-crc32");
                String crc = crc32(aar.toPath());
                // The marker is written only after a complete unpack, so an interrupted run leaves
                // no marker and the AAR is redone.
                if (Files.isRegularFile(marker) && Files.readString(marker).equals(crc)) {
                    continue;
                }
                if (Files.isDirectory(dest)) {
                    // The old folder is removed first so that files dropped from the new archive
                    // do not linger.
                    deleteTree(dest);
                }
                File source = aar;
                // Prefixes are trimmed, so "a, b" works. Blank entries from ",," never match.
                if (jetify.stream().anyMatch(p -> !p.isBlank() && aar.getName().startsWith(p.trim()))) {
                    // The processor is only created once a file actually needs jetifying.
                    if (jetifier == null) {
                        jetifier = Processor.Companion.createProcessor4(
                                ConfigParser.INSTANCE.loadDefaultConfig(),
                                /* reversedMode */ false,
                                /* rewritingSupportLib */ false,
                                /* useFallbackIfTypeIsMissing */ true,
                                /* allowAmbiguousPackages */ false,
                                /* stripSignatures */ false,
                                /* dataBindingVersion */ null,
                                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
                    }
                    Path tmp = out.resolve(".jetified");
                    Files.createDirectories(tmp);
                    source = tmp.resolve(aar.getName()).toFile();
                    jetifier.transform2(Collections.singleton(new FileMapping(aar, source)), true, false);
                    System.out.println("[UnpackAars] jetified " + aar.getName());
                }
                if (aar.getName().endsWith(".jar")) {
                    // a plain jar that needs jetifying: it becomes the classes.jar of its folder
                    Files.createDirectories(dest);
                    Files.copy(source.toPath(), dest.resolve("classes.jar"), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    explode(source.toPath(), dest);
                }
                // This also runs for jar folders, which have no res, so it does nothing there.
                fixValuesForAapt1(dest.resolve("res"));
                // This must stay last: the marker is what certifies that dest is complete.
                Files.writeString(marker, crc);
            }
        }
    }

    /**
     * Group 1 is the id name. Both <id name="x"/> and <id name="x"></id> match.
     */
    private static final java.util.regex.Pattern ID_TAG =
            java.util.regex.Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");

    private static void fixValuesForAapt1(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        try (java.util.stream.Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Only XML directly inside a values* folder (values, values-v21, ...) is
                // rewritten.
                if (!f.getFileName().toString().endsWith(".xml")
                        || !f.getParent().getFileName().toString().startsWith("values")) {
                    continue;
                }
                String xml = Files.readString(f);
                String fixed = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>")
                        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                // Unchanged files are not rewritten, so their timestamps stay the same.
                if (!fixed.equals(xml)) {
                    Files.writeString(f, fixed);
                }
            }
        }
    }

    private static String crc32(Path file) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(Files.readAllBytes(file));
        // Hex without leading zeros. Only the marker compares it, and it is always written the
        // same way.
        return Long.toHexString(crc.getValue());
    }

    private static void deleteTree(Path dir) throws IOException {
        try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
            // Reverse path order visits children before their parent, so each directory is empty
            // when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    private static void explode(Path zip, Path dest) throws IOException {
        Files.createDirectories(dest);
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Normalizing first lets the check below catch entries whose ".." parts climb out
                // of dest.
                Path target = dest.resolve(e.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("bad zip entry " + e.getName() + " in " + zip);
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Archives may list a file without listing its folders, so parents are created
                    // here.
                    Files.createDirectories(target.getParent());
                    // Files.copy reads only the current entry from zin and leaves the stream open
                    // for the next one.
                    Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
