/*
 * Compiles small Sample sources with javac at run time, drops the class files into class/, and
 * checks through Sample.value() that HotUpdateManager redefined the Sample class this JVM already
 * loaded. setUp gives both manager logs the test logger once and makes sure class/ exists. The
 * polling test lowers HotUpdateThread.SLEEP_TIME before init and joins the thread after closeAll,
 * while the other tests call checkClassFile directly.
 */
package com.prirotor.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.tools.ToolProvider;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in target/, where the build leaves lib/hotUpateAgent.jar; attaches to this JVM through
 * the real agent. Each test removes the files it drops into class/, and the polling test stops
 * the thread it starts, so the tests hold in any order.
 */
public class HotUpdateManagerTest {

	private static final Logger log = Logger.getLogger(HotUpdateManagerTest.class);

	/**
	 * Set by callback() when the manager reflectively calls the class and method named in
	 * successfulPassCallsBackAndWritesTheList.
	 */
	private static String callbackMessage;

	public static void callback(String message) {
		callbackMessage = message;
	}

	@BeforeClass
	public static void setUp() throws IOException {
		HotUpdateManager.setConsole(log);
		HotUpdateManager.setExceptionLog(log);
		Files.createDirectories(Paths.get("class"));
	}

	/** Compiles the source at test time, returning the folder javac wrote the class file to. */
	private static Path compile(String fileName, String source) throws IOException {
		// Each call gets its own temporary folder under the working directory, so compiled outputs
		// from different tests never overwrite one another.
		Path dir = Files.createTempDirectory(Paths.get("."), "javac");
		Path file = Files.write(dir.resolve(fileName), source.getBytes(StandardCharsets.UTF_8));
		// Passing null streams makes javac use the standard streams, and a result of 0 means the
		// compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), file.toString()));
		return dir;
	}

	/** Drops into class/ a Sample whose value() returns the given text. */
	private static Path dropSample(String fileName, String value) throws IOException {
		// The source uses Sample's package and name, so its class file redefines the Sample below;
		// the value is pasted into a string literal, so it must contain no quote or backslash.
		Path dir = compile("Sample.java", "package com.prirotor.hotupdate; class Sample { static String value() { return \"" + value + "\"; } }");
		// Each test passes its own file name; Files.copy throws if that file is already in class/.
		return Files.copy(dir.resolve("com/prirotor/hotupdate/Sample.class"), Paths.get("class", fileName));
	}

	@Test
	public void initStartsPollingThatAppliesADroppedClass() throws Exception {
		HotUpdateThread.SLEEP_TIME = 100;
		Path file = dropSample("Polled.class", "polled");
		try {
			assertTrue(HotUpdateManager.init(log, log));
			// Waits up to 100 polls of 100 ms, about 10 s, for the thread to redefine Sample.
			for (int i = 0; i < 100 && !"polled".equals(Sample.value()); i++) {
				Thread.sleep(100);
			}
			assertEquals("polled", Sample.value());
		} finally {
			HotUpdateThread.closeAll();
			// The timed join keeps a thread that does not stop from hanging the suite; the
			// assertion after the finally block reports it instead.
			HotUpdateThread.thread.join(5000);
			Files.delete(file);
		}
		assertFalse(HotUpdateThread.thread.isAlive());
	}

	@Test
	public void initRefusesAWrongLib() throws IOException {
		// Init must fail both with an extra hotswap jar in lib/ and with the agent jar moved out;
		// the finally blocks put lib/ back for the other tests.
		Path hotswap = Files.createFile(Paths.get("lib/hotswap-1.0.jar"));
		try {
			assertFalse(HotUpdateManager.init(log, log));
		} finally {
			Files.delete(hotswap);
		}
		Path agent = Paths.get("lib/hotUpateAgent.jar");
		Path aside = Files.move(agent, Paths.get("hotUpateAgent.jar"));
		try {
			assertFalse(HotUpdateManager.init(log, log));
		} finally {
			Files.move(aside, agent);
		}
	}

	@Test
	public void checkClassFileRedefinesChangedClasses() throws IOException {
		Path file = dropSample("Checked.class", "checked");
		Path broken = Paths.get("class/Broken.class");
		try {
			// Changed files come back each prefixed by a comma; the second pass returns null
			// because nothing changed.
			assertEquals(",./class/Checked.class", HotUpdateManager.checkClassFile());
			assertEquals("checked", Sample.value());
			assertNull(HotUpdateManager.checkClassFile());

			Files.write(broken, "not a class file".getBytes(StandardCharsets.UTF_8));
			assertNull(HotUpdateManager.checkClassFile());
			// A file that is not a valid class yields null and is recorded as the last failure
			// instead.
			assertEquals(",./class/Broken.class", HotUpdateManager.getLastUpdateFailClass());
		} finally {
			Files.delete(file);
			Files.deleteIfExists(broken);
		}
	}

	@Test
	public void successfulPassCallsBackAndWritesTheList() throws IOException {
		HotUpdateManager.setCallBackClassName(HotUpdateManagerTest.class.getName());
		HotUpdateManager.setCallBackMethod("callback");
		// A fresh buffer makes updateClass.txt hold only this pass, where each entry is followed
		// by a comma.
		HotUpdateManager.setUpdateClassBuff(new StringBuffer());
		Files.deleteIfExists(Paths.get("updateClass.txt"));
		Path file = dropSample("Callback.class", "callback");
		try {
			HotUpdateManager.checkClassFile();
		} finally {
			Files.delete(file);
			HotUpdateManager.setCallBackClassName("");
		}
		assertEquals("热更,./class/Callback.class 成功 ", callbackMessage);
		assertEquals("./class/Callback.class,", new String(Files.readAllBytes(Paths.get("updateClass.txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void getClassNameFromClassFileReadsTheFirstEntry() throws IOException {
		Path dir = compile("Named.java", "package p; public interface Named {}");
		// The name is returned with slashes, as stored in the class file, not with dots.
		assertEquals("p/Named", HotUpdateManager.getClassNameFromClassFile(dir.resolve("p/Named.class").toString()));
		Path junk = Files.write(dir.resolve("Junk.class"), "not a class file".getBytes(StandardCharsets.UTF_8));
		assertNull(HotUpdateManager.getClassNameFromClassFile(junk.toString()));
	}

	@Test
	public void deleteAllClassEmptiesClassFolder() throws IOException {
		Files.createFile(Paths.get("class/Stale.class"));
		HotUpdateManager.deleteAllClass();
		assertEquals(0, new File("class").list().length);
	}
}

/**
 * Loaded from the test classes, so value() returns "original" until a dropped class file redefines
 * it.
 */
class Sample {
	static String value() {
		return "original";
	}
}
