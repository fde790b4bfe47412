// Build helper: makes a Kotlin compiler plugin that is published only for the embeddable compiler
// (IntelliJ classes relocated to org.jetbrains.kotlin.com.intellij) load in kotlin-maven-plugin,
// which runs the plain compiler (com.intellij). Every class's constant pool gets the relocated
// package names written back; all other bytes and entries of the jar are copied as they are.
// Usage: java UnshadePlugin.java <plugin jar in> <plugin jar out>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class UnshadePlugin {
    static final String[][] RENAMES = {
        {"org/jetbrains/kotlin/com/intellij/", "com/intellij/"},
        {"org.jetbrains.kotlin.com.intellij.", "com.intellij."},
    };

    public static void main(String[] args) throws Exception {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(in)) >= 0) return;
        Files.createDirectories(out.toAbsolutePath().getParent());
        Path tmp = Paths.get(out + ".tmp");
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] data = zin.readAllBytes();
                if (!e.isDirectory() && e.getName().endsWith(".class")) data = rewriteClass(data);
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(data);
                zout.closeEntry();
            }
        }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
    }

    static byte[] rewriteClass(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());      // magic
        out.writeInt(in.readInt());      // minor, major
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: out.writeUTF(rename(in.readUTF())); break;                 // Utf8
                case 7: case 8: case 16: case 19: case 20: out.write(in.readNBytes(2)); break;
                case 15: out.write(in.readNBytes(3)); break;                       // MethodHandle
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.write(in.readNBytes(4)); break;
                case 5: case 6: out.write(in.readNBytes(8)); i++; break;           // Long, Double: two slots
                default: throw new IOException("unknown constant pool tag " + tag);
            }
        }
        in.transferTo(out);              // the rest of the class refers to the pool by index
        out.flush();
        return bytes.toByteArray();
    }

    static String rename(String s) {
        for (String[] r : RENAMES) s = s.replace(r[0], r[1]);
        return s;
    }
}
