// Build step of an Android module in the plain Maven build (run by exec-maven-plugin at
// generate-sources): puts the classes of the module's AAR dependencies on the class path, links
// its res/ and assets (with those of the library modules and AARs it uses) by Debian's aapt into R
// and a resource apk, and writes Robolectric's config that points at them.
// Arguments: <module dir> <framework-res.apk> [<library module dir>,...]

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The steps in main run in a fixed order: collect the library modules, unpack every AAR, run aapt
 * once over all resource and asset directories, then write the Robolectric config that names
 * aapt's outputs.
 */
public class AndroidResources {
    static final int MAX_API = 29; // the API level of Debian's framework-res.apk

    public static void main(String[] args) throws Exception {
        Path module = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        List<Path> libraries = new ArrayList<>();
        // The third argument is optional, and a blank value means no library modules. Each
        // comma-separated entry is resolved against the module directory, so "../core" names a
        // sibling module.
        if (args.length > 2 && !args[2].isBlank()) {
            for (String lib : args[2].split(",")) libraries.add(module.resolve(lib.trim()).normalize());
        }
        Path target = module.resolve("target");
        Path manifest = module.resolve("src/main/AndroidManifest.xml");
        Path gen = target.resolve("generated-sources/r");
        Path testClasses = target.resolve("test-classes");
        Files.createDirectories(gen);
        Files.createDirectories(target.resolve("classes"));

        // With -m, aapt writes R.java under the -J directory (generated-sources/r) alongside the
        // resource apk. --auto-add-overlay lets later -S directories add resources that earlier
        // ones lack instead of failing.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--no-crunch",
                "--non-constant-id", "--auto-add-overlay", "-M", manifest.toString(), "-I", framework,
                "-J", gen.toString(), "-F", target.resolve("resources.apk").toString()));
        // A TreeSet drops duplicate package names and keeps them sorted, so the --extra-packages
        // value is the same on every run.
        Set<String> packages = new TreeSet<>();
        addDir(command, "-S", module.resolve("src/main/res"));
        for (Path lib : libraries) {
            addDir(command, "-S", lib.resolve("src/main/res"));
            packages.add(packageOf(Files.readString(lib.resolve("src/main/AndroidManifest.xml"))));
        }
        // Every AAR in aar-all has its classes unpacked. Only those also present in aar-main count
        // as main dependencies: their classes go to target/classes and their res is linked. The
        // others are test-only, and their classes go to test-classes.
        for (Path aar : list(target.resolve("aar-all"))) {
            boolean main = Files.exists(target.resolve("aar-main").resolve(aar.getFileName()));
            // For example, aar-all/foo-1.0.aar unpacks to target/aar/foo-1.0.
            Path out = target.resolve("aar").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            String aarPackage = unpack(aar, out, main ? target.resolve("classes") : testClasses);
            if (main && Files.isDirectory(out.resolve("res"))) {
                addDir(command, "-S", out.resolve("res"));
                Path rTxt = out.resolve("R.txt");
                // An AAR gets its own R class only when its R.txt exists and is non-empty, meaning
                // it declares resources.
                if (Files.exists(rTxt) && Files.size(rTxt) > 0) packages.add(aarPackage);
            }
        }
        addDir(command, "-A", module.resolve("src/main/assets"));
        for (Path lib : libraries) addDir(command, "-A", lib.resolve("src/main/assets"));
        // aapt takes the extra packages as one colon-separated list, for example a.b:c.d.
        if (!packages.isEmpty()) command.addAll(List.of("--extra-packages", String.join(":", packages)));

        // inheritIO sends aapt's messages to the build log. A non-zero exit prints the full
        // command and exits with status 1, which fails the build step.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            System.err.println("aapt failed: " + String.join(" ", command));
            System.exit(1);
        }

        // The file is written under test-classes so that it sits on the test class path at the
        // resource path Robolectric reads its config from.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + target.resolve("resources.apk") + "\n"
                + "android_custom_package=" + packageOf(Files.readString(manifest)) + "\n");
    }

    static void addDir(List<String> command, String option, Path dir) {
        if (Files.isDirectory(dir)) command.addAll(List.of(option, dir.toString()));
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory yields an empty list, so a module without AARs skips the unpack
        // loop. Sorting keeps the unpack and -S order stable.
        if (!Files.isDirectory(dir)) return List.of();
        try (var stream = Files.list(dir)) {
            return stream.sorted().toList();
        }
    }

    static String packageOf(String manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        // Returns the first package attribute it finds, or "" when there is none.
        return m.find() ? m.group(1) : "";
    }

    /** Unzips an AAR: its jars' classes into classesDir, res/ (rewritten for aapt v1) and R.txt into out. */
    static String unpack(Path aar, Path out, Path classesDir) throws IOException {
        String aarPackage = "";
        // Clearing the output first means resources left by an earlier unpack of the same AAR do
        // not reach aapt.
        deleteTree(out);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                byte[] data = zip.getInputStream(entry).readAllBytes();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzipClasses(data, classesDir);
                } else if (name.equals("AndroidManifest.xml")) {
                    aarPackage = packageOf(new String(data, StandardCharsets.UTF_8));
                } else if (name.equals("R.txt")) {
                    write(out.resolve(name), data);
                } else if (name.startsWith("res/")) {
                    String[] parts = name.split("/");
                    if (parts.length != 3 || apiOf(parts[1]) > MAX_API) continue;
                    if (name.endsWith(".xml")) {
                        data = rewrite(new String(data, StandardCharsets.UTF_8), parts[1].startsWith("values"))
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    write(out.resolve(name), data);
                }
            }
        }
        // Expansion runs after every file is written because a macro defined in one file may be
        // used in another.
        expandMacros(out.resolve("res"));
        return aarPackage;
    }

    static int apiOf(String folder) {
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(folder);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** What aapt v1 can't read in newer AAR resources, rewritten to what it can. */
    static String rewrite(String xml, boolean values) {
        if (values) {
            // For example, <id name="x"/> becomes <item type="id" name="x"/>.
            xml = xml.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>");
            // Removes the format from attr elements that refer to android: attributes, whether
            // format comes before or after name.
            xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]*\")", "<attr $1")
                    .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1");
            // lStar is declared as a local float attribute named android_lStar instead of a
            // reference to an android: attribute.
            xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            // For example, <dimen name="a">50%</dimen> becomes an item of type dimen with fraction
            // format holding 50%.
            xml = xml.replaceAll("<dimen name=(\"[^\"]*\")>([0-9.]+%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=$1>$2</item>");
        } else {
            // In layouts and other non-values files, "@id/x" becomes "@+id/x", so the id is
            // created even where no values file declares it.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /** material's {@code <macro>} values: each {@code @macro/x} gets the macro's value in place. */
    static void expandMacros(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        Map<String, String> macros = new HashMap<>();
        // The leading \s* makes removing a macro element also remove its indentation.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> files;
        try (var walk = Files.walk(res)) {
            files = walk.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path file : files) {
            String xml = Files.readString(file);
            Matcher m = macro.matcher(xml);
            // Files without macros are left untouched. reset rewinds the matcher past the match
            // that the check consumed.
            if (!m.find()) continue;
            m.reset();
            while (m.find()) macros.put(m.group(1), m.group(2));
            Files.writeString(file, m.replaceAll(""));
        }
        if (macros.isEmpty()) return;
        for (Path file : files) {
            String xml = Files.readString(file);
            if (!xml.contains("@macro/")) continue;
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            // quoteReplacement makes a $ or \ in a macro's value literal in the output instead of
            // a group reference.
            Files.writeString(file, m.replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1)))));
        }
    }

    static void unzipClasses(byte[] jar, Path classesDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Only .class entries are copied. Writing overwrites any existing file, so a class
                // in a later jar replaces one of the same name.
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    write(classesDir.resolve(entry.getName()), in.readAllBytes());
                }
            }
        }
    }

    static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts each child before its parent directory, so every directory is
            // already empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
