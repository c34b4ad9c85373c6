/*
 * Compiles a small class with the system Java compiler into a temporary directory once, then runs
 * ClassFileDumper and FrameDumper on it through their main methods, capturing standard output and
 * checking it for expected fragments. The compiled Sample class is shared by the first two tests,
 * so it must exist before they run, which @BeforeAll ensures. The third test builds ConstantPool
 * entries directly and checks that equal constants share one index, that a long takes two slots,
 * and that copying an entry into another pool remaps what it refers to and is not repeated.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ClassFileDumper and FrameDumper through their mains, on a class compiled here, and the pool rules they rest on. */
class ClassFileToolsTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void compileSample() throws Exception {
		// Each part of Sample feeds a check: the static final int gives an Integer constant and a
		// ConstantValue attribute, the try/catch gives an exception handler with its own frame,
		// and the two list types in pick give FrameDumper two branch types to merge.
		Files.writeString(dir.resolve("Sample.java"), String.join("\n",
				"import java.util.*;",
				"public class Sample {",
				"    static final int LIMIT = 42;",
				"    private String name = \"s\";",
				"    int sum(int[] values) {",
				"        int total = 0;",
				"        for (int v : values) {",
				"            try { total += Integer.parseInt(name) / v; } catch (ArithmeticException e) { total = -1; }",
				"        }",
				"        return total;",
				"    }",
				"    Object pick(boolean array) {",
				"        List<String> list = array ? new ArrayList<>() : new LinkedList<>();",
				"        return list;",
				"    }",
				"}"));
		// With -g the compiler keeps debug data, which puts the LocalVariableTable in the class
		// file; with no -d option Sample.class lands beside the source in dir, where both tests
		// look for it.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g",
				dir.resolve("Sample.java").toString()));
	}

	/**
	 * The finally restores the old stream even when main throws, so a failing dumper does not
	 * leave later output going into a dropped buffer.
	 */
	private static String out(ThrowingRunnable main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	/**
	 * Runnable cannot throw checked exceptions, and the mains called here may, so the lambdas need
	 * this form.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	void classFileDumperPrintsThePoolThenEveryMemberWithItsAttributes() throws Exception {
		String text = out(() -> ClassFileDumper.main(new String[] { dir.resolve("Sample.class").toString() }));
		assertTrue(text.startsWith("*** constant pool ***"), text);
		// These are substring checks, so pool indices (the forms ending in #) and the order of
		// members after the first line are not pinned.
		for (String expected : new String[] { "UTF8 \"LIMIT\"", "Integer 42", "String #", "NameAndType #",
				"*** members ***", "public class Sample extends java.lang.Object", "field: static final int LIMIT",
				"ConstantValue #", "field: private java.lang.String name", "method: int sum(int[])",
				"catch java.lang.ArithmeticException", "LocalVariableTable", "StackMapTable", "SourceFile Sample.java" }) {
			assertTrue(text.contains(expected), expected + " in\n" + text);
		}
		// A missing file must reach the caller as FileNotFoundException rather than be caught and
		// printed.
		assertThrows(FileNotFoundException.class,
				() -> ClassFileDumper.main(new String[] { dir.resolve("Missing.class").toString() }));
	}

	@Test
	void frameDumperPrintsTheFramesOfEachMethodOfAClassOnTheClassPath() throws Exception {
		// FrameDumper takes a class name, not a path, so Sample is made reachable through the
		// thread's context class loader, with the old loader as parent; the finally puts the old
		// loader back for other tests.
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, old));
		String text;
		try {
			text = out(() -> FrameDumper.main(new String[] { "Sample" }));
		} finally {
			thread.setContextClassLoader(old);
		}
		assertTrue(text.startsWith("Frame Dump of Sample:"), text);
		assertTrue(text.contains("int sum(int[])"), text);
		// In the handler's frame the caught exception is the only value on the operand stack.
		assertTrue(text.contains("stack  [java.lang.ArithmeticException]"), "the handler's frame:\n" + text);
		assertTrue(text.contains("*java.util.AbstractList"), "ArrayList and LinkedList merge to their common types:\n" + text);
	}

	@Test
	void poolAddsEachConstantOnceAndCopiesEntriesIntoAnotherPool() {
		ConstantPool pool = new ConstantPool();
		int name = pool.addUtf8("name");
		// Adding the same text again returns the existing index, not a new entry.
		assertEquals(name, pool.addUtf8("name"));
		int nat = pool.addNameAndType("name", "I");
		int field = pool.addFieldRef(pool.addClass("Sample"), nat);
		assertEquals(nat, pool.addNameAndType("name", "I"));
		int wide = pool.addLong(7L);
		// A long takes two slots, so the next constant lands two past it: a long at index 10 puts
		// the Integer at 12.
		assertEquals(wide + 2, pool.addInteger(1), "a long takes two slots");

		ConstantPool copy = new ConstantPool();
		// With an extra entry in the copy, indices there differ from those in pool, so the class
		// name check below only passes if the field's class reference was remapped.
		copy.addUtf8("other");
		int copied = pool.copyEntry(field, copy, new HashMap<>());
		StringWriter printed = new StringWriter();
		copy.print(new PrintWriter(printed, true));
		assertTrue(printed.toString().contains("Field #"), printed.toString());
		assertEquals("Sample", copy.getClassNameAt(((MemberRefConstant) copy.getEntry(copied)).classIndex));
		// Even with a fresh, empty map, copying again returns the same index, so the target pool
		// itself finds the entry it already holds.
		assertEquals(copied, pool.copyEntry(field, copy, new HashMap<>()), "copied once");
	}
}
