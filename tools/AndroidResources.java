/*
 * Runs once per build with the target directory as its only argument. It makes one pass over the
 * copied archives, unpacking jars and collecting res folders, assets and package names as it goes.
 * aapt runs only after every archive is read, since the -S folders and --extra-packages list are
 * complete only then, and lStar builds the overlay that the main command names with -I.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step (generate-sources): puts the classes of the AARs that Maven copied to target/aars/{main,test}
 * on the class paths, links their res/ with the app's own by Debian's aapt into target/resources.ap_
 * (with the AARs' assets), writes R for the AAR packages, and tells Robolectric where it all is.
 */
public class AndroidResources {
    /**
     * Linked against with -I, so android: references resolve without being packaged.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    // Their R.java is committed under src/main/java.
    static final Set<String> OWN_R = Set.of("app.calnotra", "ru.noties.jlatexmath.android");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path res = target.resolve("aar-res"), assets = target.resolve("assets");
        Files.createDirectories(assets);
        List<String> packages = new ArrayList<>();
        // -m with -J writes R.java into generated-sources/r, and -f overwrites an existing
        // resources.ap_.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-I", lStar(target).toString(),
            "-A", assets.toString(), "-S", "src/main/res", "-F", target.resolve("resources.ap_").toString(),
            "-J", Files.createDirectories(target.resolve("generated-sources/r")).toString()));
        // Names of archives already handled, so a library present in both scopes is unpacked only
        // once, into the main classes.
        Set<String> mainAars = new HashSet<>();
        for (String scope : List.of("main", "test")) {
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            File[] aars = target.resolve("aars/" + scope).toFile().listFiles();
            // Sorting by name keeps the -S order, and which package comes first, the same on every
            // run.
            Arrays.sort(aars);
            for (File aar : aars) {
                if (!scope.equals("main") && mainAars.contains(aar.getName())) continue;
                mainAars.add(aar.getName());
                Path aarRes = res.resolve(aar.getName()).resolve("res");
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (scope.equals("main") && n.startsWith("res/")) {
                            byte[] b = zip.getInputStream(e).readAllBytes();
                            if (n.startsWith("res/values")) {
                                // aapt v1 doesn't know aapt2's <id name="x"/>.
                                b = new String(b, "UTF-8").replaceAll("<id (name=\"[^\"]*\")\\s*/>", "<item type=\"id\" $1/>").getBytes("UTF-8");
                            }
                            // The "res/" prefix is dropped, giving one aar-res/<archive>/res
                            // folder per archive, each passed as its own -S.
                            write(aarRes.resolve(n.substring(4)), new ByteArrayInputStream(b));
                        } else if (scope.equals("main") && n.startsWith("assets/")) {
                            // The assets of all archives merge into one folder; a later file with
                            // the same path replaces an earlier one.
                            write(assets.resolve(n.substring(7)), zip.getInputStream(e));
                        } else if (scope.equals("main") && n.equals("AndroidManifest.xml")) {
                            String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                            String pkg = m.replaceAll("(?s).*?package=\"([^\"]+)\".*", "$1");
                            // Packages whose R is committed are skipped and repeats are dropped,
                            // keeping first-seen order.
                            if (!OWN_R.contains(pkg) && !packages.contains(pkg)) packages.add(pkg);
                        }
                    }
                }
                if (Files.isDirectory(aarRes)) aapt.addAll(List.of("-S", aarRes.toString()));
            }
        }
        // The first package gets R through --custom-package and the rest get copies through
        // colon-joined --extra-packages: for [a, b, c] that is --custom-package a --extra-packages
        // b:c. The list must not be empty here.
        aapt.addAll(List.of("--custom-package", packages.get(0),
            "--extra-packages", String.join(":", packages.subList(1, packages.size()))));
        run(aapt);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        write(config, new ByteArrayInputStream((
            "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n" +
            "android_resource_apk=" + target.resolve("resources.ap_") + "\n" +
            "android_custom_package=app.calnotra\n").getBytes("UTF-8")));
    }

    /** android:lStar (API 31), which androidx.core's styleable names, is missing from Debian's framework-res. */
    static Path lStar(Path target) throws Exception {
        Path dir = target.resolve("lstar");
        write(dir.resolve("AndroidManifest.xml"), new ByteArrayInputStream(
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>".getBytes()));
        // The public entry pins lStar to this fixed id instead of letting aapt assign one.
        write(dir.resolve("res/values/lstar.xml"), new ByteArrayInputStream((
            "<resources><attr name=\"lStar\" format=\"float\"/>" +
            "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>").getBytes()));
        Path apk = dir.resolve("lstar.apk");
        // -x makes aapt give the resources framework-style ids rather than app ones.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        // Every file entry lands at the same relative path under out, replacing any file an
        // earlier jar put there.
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (!e.isDirectory()) write(out.resolve(e.getName()), jar);
        }
    }

    static void write(Path p, InputStream in) throws IOException {
        Files.createDirectories(p.getParent());
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
