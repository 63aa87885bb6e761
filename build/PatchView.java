// Build step: copies android/view/View.class out of android-all with the hidden method
// "void onActivityResult(int, int, Intent)" marked synthetic, so javac skips it in override checks
// against Page.onActivityResult. Only javac reads the copy (-Xbootclasspath/a); nothing of it runs.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;

public class PatchView {
    public static void main(String[] args) throws Exception {
        try (ZipFile jar = new ZipFile(args[0])) {
            ZipEntry entry = jar.getEntry("android/view/View.class");
            ClassReader reader = new ClassReader(jar.getInputStream(entry));
            ClassWriter writer = new ClassWriter(reader, 0);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                    if (name.equals("onActivityResult") && desc.equals("(IILandroid/content/Intent;)V")) {
                        access |= Opcodes.ACC_SYNTHETIC;
                    }
                    return super.visitMethod(access, name, desc, sig, ex);
                }
            }, 0);
            Path out = Paths.get(args[1], "android/view/View.class");
            Files.createDirectories(out.getParent());
            Files.write(out, writer.toByteArray());
        }
    }
}
