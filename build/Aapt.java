// Build step run at generate-sources: unpacks the AARs that Maven copied into target/aar, compiles
// the resources with Debian's aapt into R classes and a resource package, and writes Robolectric's
// test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aapt {
    /**
     * Captures the value of the first package attribute in an AAR manifest's text. Only the first
     * match is read.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Runs as a plain main method. args[0] is the build's target directory, and its parent is
     * taken as the project root that holds src/main.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath(), root = target.getParent();
        // The app's own res directory is the first -S entry. Each AAR's res root is appended after
        // it below, and --auto-add-overlay lets those later directories add resources that the app
        // does not define. -m writes R sources under gen, and -F writes the resource package.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", root.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", target.resolve("gen").toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", root.resolve("src/main/res").toString()));
        // Colon-separated list for --extra-packages. It starts with one fixed package and gains
        // each AAR package that qualifies below. Example: two qualifying AARs with packages a.b
        // and c.d give com.just.agentweb:a.b:c.d.
        StringBuilder packages = new StringBuilder("com.just.agentweb");
        // Classes from main AARs go to target/classes and classes from test AARs to
        // target/test-classes. Resources from both scopes feed the same aapt run.
        for (String scope : new String[] {"main", "test"}) {
            File[] aars = target.resolve("aar/" + scope).toFile().listFiles();
            // listFiles returns null when the scope directory does not exist, so a scope with no
            // copied AARs is skipped.
            if (aars == null) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (File aar : aars) {
                // Each AAR's resources are extracted into a directory named after the AAR file,
                // which becomes its own -S root.
                Path res = target.resolve("aar-res/" + aar.getName());
                boolean hasR = false;
                String manifest = "";
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        String name = entry.getName();
                        if (entry.isDirectory()) continue;
                        // Every file entry is read fully into memory before its kind is checked.
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // && binds tighter than ||, so this matches classes.jar or any libs/ entry
                        // ending in .jar. Those jars are unpacked as loose class files.
                        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                            unjar(data, classes);
                        } else if (name.startsWith("res/")) {
                            String text = new String(data, "UTF-8");
                            if (name.startsWith("res/values")) {
                                // Only values files are rewritten. Self-closing id tags take the
                                // item form, so <id name="foo" /> becomes <item type="id"
                                // name="foo"/>. Other res files are written byte for byte.
                                data = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>").getBytes("UTF-8");
                            }
                            Files.createDirectories(res.resolve(name).getParent());
                            Files.write(res.resolve(name), data);
                        } else if (name.equals("R.txt")) {
                            // Only whether R.txt has content matters. An empty one keeps the AAR's
                            // package out of --extra-packages.
                            hasR = data.length > 0;
                        } else if (name.equals("AndroidManifest.xml")) {
                            manifest = new String(data, "UTF-8");
                        }
                    }
                }
                // An AAR with no res/ entries creates no directory here and adds no -S entry.
                if (Files.isDirectory(res.resolve("res"))) {
                    command.add("-S");
                    command.add(res.resolve("res").toString());
                }
                Matcher m = PACKAGE.matcher(manifest);
                // The package is added only when R.txt had content and a package attribute was
                // found. An AAR without a manifest leaves the text empty, so find fails.
                if (hasR && m.find()) packages.append(':').append(m.group(1));
            }
        }
        command.add("--extra-packages");
        command.add(packages.toString());
        // Created here so the -J output directory exists when aapt runs.
        Files.createDirectories(target.resolve("gen"));
        // inheritIO sends aapt's output to the build log. A non-zero exit stops the step before
        // the properties file is written.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Written under test-classes so the file lands on the test classpath. It names the app
        // manifest, the resource package just built and the package of the app's R class.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + root.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_") + "\nandroid_custom_package=com.news.today199\n");
    }

    /**
     * Copies only the .class entries of an in-memory jar into a directory tree, keeping their
     * paths. Other entries are skipped, and an existing class file at the same path is
     * overwritten.
     */
    static void unjar(byte[] jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                Path out = into.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, in.readAllBytes());
            }
        }
    }
}
