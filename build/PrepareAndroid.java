/*
 * Build step run by Maven (exec-maven-plugin) before kotlinc: Maven puts no AAR on a class path
 * and Debian's aapt (v1) can't read every AAR resource as shipped, so this
 *  - unzips each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
 *  - extracts each AAR's res/ with the two rewrites aapt v1 needs,
 *  - runs aapt over the app's and the libraries' resources into target/resources.ap_ for Robolectric,
 *  - keeps aapt's library R classes for javac; the app's R.java is the project's own file.
 * Usage: java build/PrepareAndroid.java <basedir> <target>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path resRoot = target.resolve("aar-res");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (String kind : List.of("main", "test")) {
            Path aars = target.resolve("aars").resolve(kind);
            if (!Files.isDirectory(aars)) continue;
            Path classes = target.resolve(kind.equals("main") ? "classes" : "test-classes");
            List<Path> list;
            try (Stream<Path> s = Files.list(aars)) { list = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
            for (Path aar : list) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    String pkg = null;
                    boolean hasSymbols = false, hasRes = false;
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                        } else if (n.startsWith("res/") && kind.equals("main")) {
                            hasRes = true;
                            Path out = resRoot.resolve(name).resolve(n);
                            Files.createDirectories(out.getParent());
                            try (InputStream in = zip.getInputStream(e)) {
                                byte[] bytes = in.readAllBytes();
                                if (n.startsWith("res/values") && n.endsWith(".xml")) bytes = rewriteValues(bytes);
                                Files.write(out, bytes);
                            }
                        } else if (n.equals("R.txt")) {
                            hasSymbols = e.getSize() != 0;
                        } else if (n.equals("AndroidManifest.xml")) {
                            try (InputStream in = zip.getInputStream(e)) {
                                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                                if (m.find()) pkg = m.group(1);
                            }
                        }
                    }
                    if (kind.equals("main") && hasRes) resDirs.add(resRoot.resolve(name).resolve("res").toString());
                    if (kind.equals("main") && hasSymbols && pkg != null) packages.add(pkg);
                }
            }
        }
        Path generated = target.resolve("generated-sources/aapt");
        Path symbols = target.resolve("aapt-symbols");
        Files.createDirectories(generated);
        Files.createDirectories(symbols);
        // The application's package (the manifest's) is not the code's: R stays in com.talnolin.app.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--custom-package", "com.talnolin.app",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-J", generated.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        // Library R classes go to javac; the app's own R.java stays the project's file.
        Path libraryR = target.resolve("generated-sources/library-r");
        try (Stream<Path> s = Files.walk(generated)) {
            for (Path r : s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                Path rel = generated.relativize(r);
                if (rel.toString().equals("com/talnolin/app/R.java".replace('/', File.separatorChar))) continue;
                Path out = libraryR.resolve(rel);
                Files.createDirectories(out.getParent());
                Files.copy(r, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = classes.resolve(e.getName()).normalize();
            if (!out.startsWith(classes)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** aapt v1 reads neither the short id form nor API 31's android:lStar attribute. */
    static byte[] rewriteValues(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8)
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"lStarCompat\" format=\"float\"/>");
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
