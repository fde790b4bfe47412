// Build helper: explodes the classes of each AAR (and its libs/*.jar) into a class folder, and
// copies its res/ (rewritten where Debian's aapt v1 cannot read it), R.txt and package name to a
// folder that GenerateR.java hands to aapt.
// Usage: java AarUnpack.java <dir with .aar files> <classes out> <res out>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarUnpack {
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), resOut = Paths.get(args[2]);
        Files.createDirectories(classes);
        Files.createDirectories(resOut);
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(files);
        Path done = resOut.resolve(".unpacked");
        String list = Arrays.toString(files);
        if (Files.exists(done) && Files.readString(done).equals(list)) return;
        for (File aar : files) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path lib = resOut.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        explodeJar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        // The folder is the part between res/ and the last slash:
                        // res/values-v31/values.xml gives values-v31, which tooNew drops.
                        String folder = n.substring(4, n.lastIndexOf('/'));
                        if (tooNew(folder)) continue;
                        Path out = lib.resolve(n);
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                    } else if (n.equals("R.txt")) {
                        Files.createDirectories(lib);
                        Files.copy(zip.getInputStream(e), lib.resolve("R.txt"), StandardCopyOption.REPLACE_EXISTING);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Only the package attribute is read, by a regex over the text, so the
                        // manifest must be plain-text XML; when nothing matches, no package.txt is
                        // written.
                        String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (p.find()) {
                            Files.createDirectories(lib);
                            Files.writeString(lib.resolve("package.txt"), p.group(1));
                        }
                    }
                }
            }
            // This runs only after all entries are copied, because a macro used in one file may be
            // defined in another.
            if (Files.isDirectory(lib.resolve("res"))) rewriteRes(lib.resolve("res"));
        }
        Files.writeString(done, list);
    }

    /**
     * The first -v followed by digits gives the level: drawable-v21 is kept, values-v30 is
     * skipped.
     */
    static boolean tooNew(String folder) {
        Matcher m = Pattern.compile("-v(\\d+)").matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static void explodeJar(InputStream in, Path classes) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Multi-release copies and module-info are skipped; a class at the same path in a
            // later jar replaces the earlier one.
            if (e.isDirectory() || e.getName().startsWith("META-INF/versions/") || e.getName().equals("module-info.class")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Only the current entry is copied, because the zip stream reports end of data at the
            // end of each entry.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // Rewrites what aapt v1 (Android 10 framework) rejects in newer library resources.
    static void rewriteRes(Path res) throws IOException {
        // Longest names come first, with ties in alphabetical order, so @macro/ab is replaced
        // before @macro/a can match its prefix.
        Map<String, String> macros = new TreeMap<>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));
        List<Path> xmls = new ArrayList<>();
        try (var walk = Files.walk(res)) { walk.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add); }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path p : xmls) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path p : xmls) {
            String s = Files.readString(p), t = s;
            t = macro.matcher(t).replaceAll("");
            // Three passes resolve macros whose values name other macros, up to three levels deep.
            for (int i = 0; i < 3; i++)
                for (var e : macros.entrySet()) t = t.replace("@macro/" + e.getKey(), e.getValue());
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // The format is removed from attributes redeclared under the android: namespace, in
            // either attribute order.
            t = t.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
            t = t.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            t = t.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
            // A dimen whose value ends in %, such as 50%, becomes a fraction item.
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // In layouts, plain id references become @+id/ so that an id first used there is also
            // declared.
            if (p.getParent().getFileName().toString().startsWith("layout")) t = t.replace("\"@id/", "\"@+id/");
            // A file is written back only when something in it changed.
            if (!t.equals(s)) Files.writeString(p, t);
        }
    }
}
