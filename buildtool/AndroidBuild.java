/*
 * Turns a list of Android library archives, plus the app's manifest, res and assets, into what a
 * plain Java build needs: library classes copied onto the main or test class path, one resource
 * package with its generated R sources, and a properties file for the tests. main drives every
 * step in order. unpack and fixResources prepare each archive under target/aar, and attrsApk
 * supplies an extra include package. One aapt call through run builds the resource package and
 * R.txt, and writeLibraryR derives each library's R class from that output. Marker files (.done,
 * .aar-classes) and the timestamp check in upToDate let repeated runs skip finished work, and the
 * static base and target must be set by main before any other method runs.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin) before compilation: what the Android Gradle plugin
 * does for an app, done with plain Java and Debian's aapt.
 *
 * Unpacks each AAR, puts its classes on the class path (target/classes, or target/test-classes
 * for test-only AARs), makes the resource APK and the R classes of the app and of each library
 * with one aapt run, and writes the Robolectric test configuration.
 *
 * Arguments: base dir, framework-res.apk, file with the runtime AARs, file with the test AARs.
 */
public class AndroidBuild {
    /**
     * Absolute project folder and its target folder, set at the start of main and read by unpack,
     * copyClasses callers and attrsApk.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        String frameworkRes = args[1];
        List<Path> mainAars = readList(Paths.get(args[2]));
        // Copied into a mutable list so removeAll works; an archive named in both lists stays only
        // in the main list, so its classes go to target/classes alone.
        List<Path> testAars = new ArrayList<>(readList(Paths.get(args[3])));
        testAars.removeAll(mainAars);

        List<Path> unpacked = new ArrayList<>();
        for (Path aar : mainAars) {
            unpacked.add(unpack(aar));
        }
        copyClasses(unpacked, target.resolve("classes"));
        List<Path> testUnpacked = new ArrayList<>();
        for (Path aar : testAars) {
            testUnpacked.add(unpack(aar));
        }
        copyClasses(testUnpacked, target.resolve("test-classes"));

        Path attrsApk = attrsApk();
        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-symbols");
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path res = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        // The aapt call and R generation are skipped when resources.ap_ is newer than every file
        // under the manifest, res and assets; a change to the library archives alone does not
        // trigger a rebuild here.
        if (!upToDate(apk, manifest, res, assets)) {
            // Clearing gen first drops the R.java of any library that left the list, since
            // writeLibraryR only writes files and never deletes them.
            deleteTree(gen);
            Files.createDirectories(gen);
            Files.createDirectories(symbols);
            // -m makes aapt write R.java under gen in the folder of its package, and
            // --auto-add-overlay lets resources that exist only in a later -S folder be added
            // instead of rejected.
            List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                    "--auto-add-overlay", "--no-version-vectors", "-M", manifest.toString()));
            if (Files.isDirectory(res)) {
                cmd.add("-S");
                cmd.add(res.toString());
            }
            if (Files.isDirectory(assets)) {
                cmd.add("-A");
                cmd.add(assets.toString());
            }
            // The app's own res comes first, then each library's rewritten copy in archive order;
            // archives without a res folder add nothing.
            for (Path dir : unpacked) {
                Path libRes = dir.resolve("res-fixed");
                if (Files.isDirectory(libRes)) {
                    cmd.add("-S");
                    cmd.add(libRes.toString());
                }
            }
            // Two -I packages are given, the framework resources and the small attrs package, so
            // references to lStar resolve; --output-text-symbols writes the R.txt in symbols that
            // writeLibraryR reads.
            cmd.addAll(Arrays.asList("-I", frameworkRes, "-I", attrsApk.toString(), "-J", gen.toString(),
                    "--output-text-symbols", symbols.toString(), "-F", apk.toString()));
            run(cmd);
            // Must follow run, because it reads the R.txt that aapt has just written.
            writeLibraryR(unpacked, symbols.resolve("R.txt"), gen);
        }

        // Written on every run, even when aapt was skipped, so the test configuration always names
        // the current manifest, resource package and assets paths.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + manifest,
                "android_resource_apk=" + apk,
                "android_merged_assets=" + assets,
                "android_custom_package=jp.co.rapidplayer"), StandardCharsets.UTF_8);
    }

    /**
     * Reads paths joined by the platform path separator, e.g. "a.aar:b.aar" on Unix gives two
     * paths. Surrounding whitespace is trimmed and empty pieces, as in "a.aar::b.aar", are
     * dropped, so an empty file yields an empty list.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        for (String p : text.split(File.pathSeparator)) {
            if (!p.isEmpty()) {
                list.add(Paths.get(p));
            }
        }
        return list;
    }

    static Path unpack(Path aar) throws IOException {
        // Only a trailing ".aar" is stripped, so foo-1.0.aar unpacks into target/aar/foo-1.0; two
        // archives with the same file name share one folder.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar/" + name);
        Path done = dir.resolve(".done");
        // .done is created last, so an unpack that stopped midway leaves no marker and is redone
        // from scratch after deleteTree.
        if (Files.exists(done)) {
            return dir;
        }
        deleteTree(dir);
        unzip(aar, dir);
        if (Files.isDirectory(dir.resolve("res"))) {
            fixResources(dir.resolve("res"), dir.resolve("res-fixed"));
        }
        Files.createFile(done);
        return dir;
    }

    static void copyClasses(List<Path> dirs, Path out) throws IOException {
        Path done = out.resolve(".aar-classes");
        if (Files.exists(done)) {
            return;
        }
        Files.createDirectories(out);
        for (Path dir : dirs) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) {
                jars.add(dir.resolve("classes.jar"));
            }
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (DirectoryStream<Path> libs = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                    for (Path jar : libs) {
                        jars.add(jar);
                    }
                }
            }
            for (Path jar : jars) {
                try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                            continue;
                        }
                        Path f = out.resolve(e.getName());
                        if (!Files.exists(f)) {
                            Files.createDirectories(f.getParent());
                            // Files.copy reads only the current entry from the zip stream, so the
                            // stream stays positioned for the next getNextEntry.
                            Files.copy(in, f);
                        }
                    }
                }
            }
        }
        Files.createFile(done);
    }

    /** aapt 1 (Android 10) rejects some newer resource forms: rewrite the library's copy. */
    static void fixResources(Path res, Path out) throws IOException {
        // The first pass collects every macro definition across all kept folders, so a macro used
        // in one file but defined in another is still replaced in the second pass.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path d : dirs) {
                Matcher v = Pattern.compile("-v(\\d+)").matcher(d.getFileName().toString());
                // Folders qualified with a version above 29, e.g. values-v31, are skipped and not
                // copied at all, while values-v21 or plain values stay; only the first -vN in the
                // name counts.
                if (v.find() && Integer.parseInt(v.group(1)) > 29) {
                    continue;
                }
                try (DirectoryStream<Path> fs = Files.newDirectoryStream(d)) {
                    for (Path f : fs) {
                        files.add(f);
                        if (f.toString().endsWith(".xml")) {
                            Matcher m = macro.matcher(read(f));
                            while (m.find()) {
                                macros.put(m.group(1), m.group(2));
                            }
                        }
                    }
                }
            }
        }
        for (Path f : files) {
            // relativize keeps the folder and file layout, e.g. res/values/values.xml goes to
            // res-fixed/values/values.xml.
            Path dest = out.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, dest);
                continue;
            }
            String s = read(f);
            // Macro definitions are removed, and each @macro/name reference followed by a quote or
            // '<' (an attribute value or element text) is replaced by that macro's text.
            s = macro.matcher(s).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet()) {
                s = s.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                        .replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            }
            // Rewrites forms aapt 1 rejects into ones it takes: id elements become item type="id",
            // the format attribute is dropped from redeclared android: attrs, and a dimen whose
            // value ends in %, e.g. 50%, becomes a fraction item.
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id name=\"([^\"]+)\">([^<]*)</id>", "<item type=\"id\" name=\"$1\">$2</item>")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                    .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"")
                    .replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                            "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // In layout folders every "@id/ reference becomes "@+id/, so an id that a layout only
            // references is declared there instead of having to exist elsewhere.
            if (dest.getParent().getFileName().toString().startsWith("layout")) {
                s = s.replaceAll("\"@id/", "\"@+id/");
            }
            Files.write(dest, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A one-attribute android package that declares attr lStar (API 31) for aapt's -I. */
    static Path attrsApk() throws IOException, InterruptedException {
        // Built once and reused on later runs; deleting target/android-attrs makes it be built
        // again.
        Path dir = target.resolve("android-attrs");
        Path apk = dir.resolve("attrs.apk");
        if (Files.exists(apk)) {
            return apk;
        }
        Files.createDirectories(dir.resolve("res/values"));
        // The package name android makes the declared attribute resolve as android:lStar, and the
        // public line fixes its resource id.
        Files.write(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n"
                        .getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("res/values/attrs.xml"), ("<resources>\n"
                + "    <attr name=\"lStar\" format=\"float\"/>\n"
                + "    <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n"
                + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        run(Arrays.asList("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Each library's R class, with just its own symbols and the values of the merged table. */
    static void writeLibraryR(List<Path> dirs, Path merged, Path gen) throws IOException {
        // Maps "type name" to its value from the merged R.txt, whose lines look like "int string
        // title 0x7f010002"; splitting with a limit of 4 keeps an array value such as "{ 0x1, 0x2
        // }" whole in the fourth part.
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(merged, StandardCharsets.UTF_8)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) {
                values.put(p[1] + " " + p[2], p[3]);
            }
        }
        Set<String> done = new HashSet<>();
        // The app's own package is marked done first, so a library declaring it gets no R written
        // over the one aapt made; a package shared by two libraries is written only once, by the
        // first.
        done.add("jp.co.rapidplayer");
        for (Path dir : dirs) {
            Path rtxt = dir.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) {
                continue;
            }
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
            if (!m.find() || !done.add(m.group(1))) {
                continue;
            }
            String pkg = m.group(1);
            // TreeMap orders the nested classes by type name, e.g. attr before string, so the
            // output is the same on each run.
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
                String[] p = line.split(" ", 4);
                // Symbols missing from the merged table are dropped, so each library R holds only
                // names present in the merged build, carrying the merged values.
                if (p.length < 3) {
                    continue;
                }
                String value = values.get(p[1] + " " + p[2]);
                if (value == null) {
                    continue;
                }
                // int[] lines become array fields and all others int fields, declared public
                // static without final.
                String decl = p[0].equals("int[]")
                        ? "        public static int[] " + p[2] + " = new int[] " + value + ";\n"
                        : "        public static int " + p[2] + " = " + value + ";\n";
                classes.computeIfAbsent(p[1], k -> new StringBuilder()).append(decl);
            }
            StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> e : classes.entrySet()) {
                src.append("    public static final class ").append(e.getKey()).append(" {\n")
                        .append(e.getValue()).append("    }\n");
            }
            src.append("}\n");
            Path file = gen.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.write(file, src.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns false if out is missing or any file or folder under an existing input is newer than
     * out; inputs that don't exist are ignored, so with none present the output counts as up to
     * date.
     */
    static boolean upToDate(Path out, Path... inputs) throws IOException {
        if (!Files.exists(out)) {
            return false;
        }
        long built = Files.getLastModifiedTime(out).toMillis();
        for (Path in : inputs) {
            if (!Files.exists(in)) {
                continue;
            }
            try (java.util.stream.Stream<Path> s = Files.walk(in)) {
                if (s.anyMatch(p -> p.toFile().lastModified() > built)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * File entries overwrite existing files, and directory entries are created even when empty.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    Files.createDirectories(f);
                } else {
                    Files.createDirectories(f.getParent());
                    Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static String read(Path f) throws IOException {
        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    }

    /**
     * Sorting paths in reverse puts children before their parents, so each folder is already empty
     * when it is deleted; a failed delete is ignored.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout so one reader drains all output and the process cannot
        // block on a full pipe; each line is echoed except the filtered warnings.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                // aapt warns for the lStar attribute (API 31) that framework-res (API 29) lacks
                if (!line.contains("0x01010647") && !line.contains("entry count inconsistent")) {
                    System.out.println(line);
                }
            }
        }
        // A nonzero exit stops the build with the full command line in the message.
        if (p.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", cmd));
        }
    }
}
