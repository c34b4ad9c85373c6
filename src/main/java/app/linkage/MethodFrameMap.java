package app.linkage;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * The methods of a class by name and descriptor, each with the frames (locals and stack before
 * every instruction) that ASM's analyzer computes for it on first use.
 */
public class MethodFrameMap {
    private final ClassNode classNode;
    private final Map<String, MethodNode> methods = new HashMap<>();
    private final Map<String, Frame<BasicValue>[]> frames = new HashMap<>();

    public MethodFrameMap(ClassNode classNode) {
        this.classNode = classNode;
        for (MethodNode method : classNode.methods) {
            methods.put(method.name + method.desc, method);
        }
    }

    /**
     * The frames of the method, one per instruction (null for unreachable ones), or null when
     * the class has no such method.
     */
    public Frame<BasicValue>[] getFrames(String name, String descriptor) throws AnalyzerException {
        String key = name + descriptor;
        MethodNode method = methods.get(key);
        if (method == null) {
            return null;
        }
        Frame<BasicValue>[] result = frames.get(key);
        if (result == null) {
            result = new Analyzer<>(new BasicInterpreter()).analyze(classNode.name, method);
            frames.put(key, result);
        }
        return result;
    }
}
