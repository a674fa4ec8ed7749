// Build step of the game stand-in (not part of the game): some names the bridges look up cannot be
// declared in Java source (keywords, names with dots, a class and a package of one name). The
// stand-in declares them under plain names and this step, run after compiling, renames them in the
// compiled classes with ASM. Names are kept in the form the bridges write them.
package org.ixnedex.port.stubs.game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

public final class RenameMembers {
    private RenameMembers() {
    }

    static Map<String, String> names() {
        Map<String, String> names = new HashMap<>();
        // Classes (internal names).
        names.put("com/fs/starfarer/util/ZoomTracker", "com/fs/starfarer/util/A");
        names.put("com/fs/starfarer/util/A/EventList", "com/fs/starfarer/util/A/new");
        names.put("com/fs/starfarer/combat/tactical/b", "com/fs/starfarer/combat/new/b");
        names.put("com/fs/starfarer/holo/I", "com/fs/starfarer/class/I");
        // Methods: owner.name + descriptor, owners by their source names.
        names.put("com/fs/starfarer/util/ZoomTracker.set(F)V", "new");
        names.put("com/fs/starfarer/coreui/A/A.entityAt(FF)Lcom/fs/starfarer/campaign/Entity;", "null");
        names.put("com/fs/starfarer/combat/ai/OO0O.nearby(Ljava/lang/Object;ZLorg/lwjgl/util/vector/Vector2f;[Lcom/fs/starfarer/api/combat/CollisionClass;)Lcom/fs/starfarer/api/combat/ShipAPI;", "super");
        names.put("com/fs/starfarer/combat/ai/OO0O.inside(Ljava/lang/Object;ZLorg/lwjgl/util/vector/Vector2f;)Lcom/fs/starfarer/api/combat/ShipAPI;", "super");
        names.put("com/fs/starfarer/combat/Warroom$Selection.selected()Ljava/util/List;", "super");
        // Fields: owner.name.
        names.put("com/fs/starfarer/settings/StarfarerSettings.toggle", "class");
        names.put("com/fs/starfarer/coreui/A/O0Oo.resumeButton", "void.interface$class");
        names.put("com/fs/starfarer/coreui/A/O0Oo.stopButton", "private.interface$class");
        names.put("com/fs/starfarer/ui/g.showScrollbars", "void.new$public");
        names.put("com/fs/starfarer/campaign/ui/N.userAdjustable", "String.while$for");
        names.put("com/fs/starfarer/coreui/refit/oOOO.scale", "String.do");
        names.put("com/fs/starfarer/coreui/refit/oOOO.max", "if.for");
        return names;
    }

    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[0]);
        SimpleRemapper remapper = new SimpleRemapper(names());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : files) {
            ClassReader reader = new ClassReader(Files.readAllBytes(file));
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassRemapper(writer, remapper), 0);
            String name = remapper.map(reader.getClassName());
            Path target = name == null ? file : classes.resolve(name + ".class");
            Files.delete(file);
            Files.createDirectories(target.getParent());
            Files.write(target, writer.toByteArray());
        }
    }
}
