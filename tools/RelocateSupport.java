// Rewrites compiled classes that refer to the old support library so that they use AndroidX
// instead (what jetifier does for the few classes this build needs): android.support.v7.widget.
// RecyclerView* -> androidx.recyclerview.widget.RecyclerView*, android.support.annotation.* ->
// androidx.annotation.*. Called by the pom (antrun) on the expandablerecyclerview classes after
// they are unzipped into target/classes; rewriting twice changes nothing.
// usage: java -cp asm.jar:asm-commons.jar RelocateSupport.java <directory of .class files>
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * main walks the directory tree, collects every .class path, then reads each file, passes it
 * through a ClassRemapper using TO_ANDROIDX into a fresh ClassWriter and overwrites the file in
 * place, with one stateless remapper shared by all files.
 */
public class RelocateSupport {
    /**
     * Only the two listed prefixes change, and every other name comes back as given; for example,
     * android/support/v7/widget/RecyclerView$Adapter becomes
     * androidx/recyclerview/widget/RecyclerView$Adapter, while other v7 widget classes are left as
     * they are.
     */
    static final Remapper TO_ANDROIDX = new Remapper() {
        @Override
        public String map(String internalName) {
            if (internalName.startsWith("android/support/v7/widget/RecyclerView")) {
                return "androidx/recyclerview/widget/" + internalName.substring("android/support/v7/widget/".length());
            }
            if (internalName.startsWith("android/support/annotation/")) {
                return "androidx/annotation/" + internalName.substring("android/support/annotation/".length());
            }
            return internalName;
        }
    };

    public static void main(String[] args) throws IOException {
        List<Path> classes;
        // The paths are gathered into a list and the walk stream is closed before any file is
        // rewritten; args[0] is required.
        try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
            classes = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            ClassReader reader = new ClassReader(Files.readAllBytes(file));
            // With flags 0 nothing is recomputed, so renaming types keeps the existing frames and
            // stack sizes and the writer needs no class hierarchy lookups.
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassRemapper(writer, TO_ANDROIDX), 0);
            Files.write(file, writer.toByteArray());
        }
        System.out.println("RelocateSupport: " + classes.size() + " classes in " + args[0]);
    }
}
