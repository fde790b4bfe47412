// Build helper: runs Debian's aapt over the app's res and the unpacked AAR res (AarUnpack.java),
// writes R for the app's own R packages, an R of its own for each library (only the symbols of its
// R.txt, valued from aapt's final symbols), and Robolectric's test_config.properties.
// Usage: java GenerateR.java <manifest> <app res> <aar res dir> <gen dir> <out dir> <assets dir> <pkg:pkg:...>
import java.io.*;
import java.nio.file.*;
import java.util.*;

public class GenerateR {
    public static void main(String[] a) throws Exception {
        Path manifest = Paths.get(a[0]).toAbsolutePath(), appRes = Paths.get(a[1]).toAbsolutePath();
        Path libs = Paths.get(a[2]).toAbsolutePath(), gen = Paths.get(a[3]).toAbsolutePath();
        Path out = Paths.get(a[4]).toAbsolutePath(), assets = Paths.get(a[5]).toAbsolutePath();
        String packages = a[6];
        Files.createDirectories(gen);
        Files.createDirectories(out);
        Path apk = out.resolve("resources.ap_"), symbols = out.resolve("symbols");
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", symbols.toString(),
                "--extra-packages", packages, "-S", appRes.toString()));
        File[] dirs = libs.toFile().listFiles(File::isDirectory);
        Arrays.sort(dirs);
        // The legacy support library defines the same attrs as AndroidX in older formats: its R is
        // written from its R.txt below, its res is left to the AndroidX copies.
        for (File d : dirs)
            if (new File(d, "res").isDirectory() && !d.getName().startsWith("com.android.support.")) {
                cmd.add("-S");
                cmd.add(new File(d, "res").toString());
            }
        // The assets go into the resource package too: Robolectric reads them from it.
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[3]);
        }
        Set<String> own = new HashSet<>(Arrays.asList(packages.split(":")));
        String manifestText = Files.readString(manifest);
        String appPackage = manifestText.replaceAll("(?s).*package=\"([^\"]+)\".*", "$1");
        own.add(appPackage);
        Map<String, Map<String, Map<String, String[]>>> byPackage = new TreeMap<>();
        for (File d : dirs) {
            File rtxt = new File(d, "R.txt"), pkg = new File(d, "package.txt");
            if (!rtxt.isFile() || !pkg.isFile() || rtxt.length() == 0) continue;
            String name = Files.readString(pkg.toPath()).trim();
            if (own.contains(name)) continue;
            var types = byPackage.computeIfAbsent(name, k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt.toPath())) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], new String[] {f[0], f[3]});
            }
        }
        for (var e : byPackage.entrySet()) {
            StringBuilder s = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                s.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (var f : t.getValue().entrySet()) {
                    String v = values.get(t.getKey() + " " + f.getKey());
                    if (v == null && t.getKey().equals("styleable")) v = values.get("styleable " + f.getKey().replace("_android_", "_"));
                    boolean array = f.getValue()[0].equals("int[]");
                    if (v == null) v = array ? "{ }" : "0";
                    s.append("    public static ").append(array ? "int[] " : "int ").append(f.getKey()).append(" = ")
                            .append(array ? "new int[] " + v : v).append(";\n");
                }
                s.append("  }\n");
            }
            s.append("}\n");
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, s);
        }
        Properties config = new Properties();
        config.setProperty("android_merged_manifest", manifest.toString());
        config.setProperty("android_resource_apk", apk.toString());
        config.setProperty("android_merged_assets", assets.toString());
        config.setProperty("android_custom_package", appPackage);
        Path cfg = out.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        try (Writer w = Files.newBufferedWriter(cfg)) { config.store(w, null); }
    }
}
