/*
 * Runs the updater's Cleanup entry point the way its main program does, as a separate java process
 * whose working directory is a fresh install folder under the JUnit temporary folder, then checks
 * its exit status and the files it leaves. The helpers install, failingInstall and macInstall lay
 * out each starting folder, updater builds the child command line, and run waits for the process
 * while await polls for effects that come later. Small shell scripts written by script play the
 * program to restart or the browser and leave marks in the temp root. macInstall also runs
 * stubs/UpdateServer.java in its own process and routes the updater's HTTP traffic to it through
 * proxy settings.
 */
package com.torberel.win_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test runs the updater as the main program does: its own java process, started in an install folder.
public class CleanupTest {
	/**
	 * Handed to the child JVM as its main class.
	 */
	private static final String CLEANUP = Cleanup.class.getName();
	/**
	 * The launcher of the JDK running the tests, so each child process runs on the same Java.
	 */
	private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

	/**
	 * A new folder for each test, deleted afterwards; every helper creates "install" in it, so a
	 * test may call only one of them.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// ==========================================================================
	// Runs the updater as its main program does, and clicks the installer link
	// once the "Update Failed" dialog shows it.
	// ==========================================================================
	public static class ClickInstallerLink {
		/**
		 * Runs inside the child JVM. The watcher thread starts before Cleanup.main so it is
		 * already polling while the updater works, and it polls every 100 ms with no limit; the
		 * test ends the process.
		 */
		public static void main(String[] args) {
			new Thread() {
				public void run() {
					while (!Cleanup.btnDownloadInstaller.isShowing()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) {}
					}
					// Clicks on the event dispatch thread, as Swing components require.
					EventQueue.invokeLater(Cleanup.btnDownloadInstaller::doClick);
				}
			}.start();
			Cleanup.main(args);
		} // endmethod main
	}

	// ==========================================================================
	// ==========================================================================
	@Test
	public void cleanupOnlyPutsUpdatedAndNewFilesInPlace() throws Exception {
		File dir = install();
		// A new file with no old version, expected to appear as added.txt.
		write(dir, "added.txt_tmp", "added");

		assertEquals(0, run(updater(dir, CLEANUP, "cleanup_only")));
		assertEquals("new", read(dir, "a.txt"));
		assertEquals("added", read(dir, "added.txt"));
		// The test expects b_tmp.part to be gone and c_tmp.log, whose name only contains _tmp, to
		// stay untouched.
		assertEquals(Set.of("a.txt", "added.txt", "c_tmp.log"), Set.of(dir.list()));
	} // endmethod cleanupOnlyPutsUpdatedAndNewFilesInPlace

	// ==========================================================================
	// ==========================================================================
	@Test
	public void cleanupAndRestartStartsTheProgramAfterwards() throws Exception {
		File dir = install();
		File mark = new File(temp.getRoot(), "restarted");

		// The extra argument is the program to start; the status can come back before that program
		// has run, so the mark is awaited.
		assertEquals(0, run(updater(dir, CLEANUP, "cleanup_and_restart", program(mark))));
		assertEquals("new", read(dir, "a.txt"));
		await(mark::exists);
	} // endmethod cleanupAndRestartStartsTheProgramAfterwards

	// ==========================================================================
	// ==========================================================================
	@Test
	public void restartOnlyTouchesNoFile() throws Exception {
		File dir = install();
		File mark = new File(temp.getRoot(), "restarted");

		assertEquals(0, run(updater(dir, CLEANUP, "restart_only", program(mark))));
		await(mark::exists);
		assertEquals("old", read(dir, "a.txt"));
		// Four is the number of files install wrote, so nothing was added or removed.
		assertEquals(4, dir.list().length);
	} // endmethod restartOnlyTouchesNoFile

	// ==========================================================================
	// ==========================================================================
	@Test
	public void unknownCommandEndsWithStatusOne() throws Exception {
		File dir = install();

		// An unknown command given an argument must exit with status 1 and change nothing.
		assertEquals(1, run(updater(dir, CLEANUP, "clean_everything", "x")));
		assertEquals("old", read(dir, "a.txt"));
		assertEquals(4, dir.list().length);
	} // endmethod unknownCommandEndsWithStatusOne

	// ==========================================================================
	// ==========================================================================
	@Test
	public void macPutsHotfixForLoggedVersionInPlace() throws Exception {
		// The server serves temp/server/<version>/torberel.jar as the hotfix for that version.
		write(temp.newFolder("server", "2.5.1"), "torberel.jar", "hotfix jar");
		File dir = macInstall("2.5.1");

		assertEquals("hotfix jar", read(dir, "torberel.jar"));
		assertEquals(Set.of("torberel.jar", "torberel.jar.log"), Set.of(dir.list()));
	} // endmethod macPutsHotfixForLoggedVersionInPlace

	// ==========================================================================
	// ==========================================================================
	@Test
	public void macKeepsJarWhenServerAnswersNoUpdate() throws Exception {
		write(temp.newFolder("server", "2.5.1"), "torberel.jar", "hotfix jar");
		// The server has no folder for 2.6.0, so it answers NO_UPDATE.
		File dir = macInstall("2.6.0");

		assertEquals("old jar", read(dir, "torberel.jar"));
		assertEquals(2, dir.list().length);
	} // endmethod macKeepsJarWhenServerAnswersNoUpdate

	// ==========================================================================
	// ==========================================================================
	@Test
	public void failedUpdateLinkOpensInstallerPage() throws Exception {
		File opened = new File(temp.getRoot(), "opened");
		// The a.txt.bak folder makes the update fail, so the dialog with the installer link comes
		// up and ClickInstallerLink clicks it.
		ProcessBuilder builder = updater(failingInstall(), ClickInstallerLink.class.getName(), "cleanup_only");
		// The script writes its first argument to the file opened, so the test can read the
		// address that was handed on.
		builder.environment().put("BROWSER", script("browser", "echo \"$1\" > " + opened).getPath());

		// Started directly rather than through run, because the dialog keeps the process alive;
		// finally ends it.
		Process process = builder.start();
		try {
			// length() is 0 while the file does not exist, so this waits for written content.
			await(() -> opened.length() > 0);
			assertEquals("http://www.vendor.example/website/download-now.php", read(opened).trim());
		} finally {
			process.destroy();
		}
	} // endmethod failedUpdateLinkOpensInstallerPage

	// ==========================================================================
	// ==========================================================================
	@Test
	public void failedUpdateOnVistaClearsVirtualStore() throws Exception {
		File dir = failingInstall();
		// The VirtualStore copy of the install folder, under the folder given as LOCALAPPDATA
		// below.
		File store = temp.newFolder("VirtualStore", "Program Files", "TorbeRel", dir.getName());
		File tmp = write(store, "a.txt_tmp", "stale");
		File bak = write(store, "a.txt.bak", "stale");
		File other = write(store, "settings.xml", "kept");
		// The os.name override makes the updater take its Vista path on this machine.
		ProcessBuilder builder = updater(dir, "-Dos.name=Linux (Windows Vista)", CLEANUP, "cleanup_only");
		builder.environment().put("LOCALAPPDATA", temp.getRoot().getPath());

		Process process = builder.start();
		try {
			await(() -> !tmp.exists() && !bak.exists());
			assertTrue(other.exists());
			// The test expects the stale _tmp and .bak copies to be removed, other files kept and
			// the process still running, with its dialog open.
			assertTrue(process.isAlive());
		} finally {
			process.destroy();
		}
	} // endmethod failedUpdateOnVistaClearsVirtualStore

	// ==========================================================================
	// An install folder with an update for a.txt, other _tmp files and a log
	// ==========================================================================
	private File install() throws Exception {
		File dir = temp.newFolder("install");
		write(dir, "a.txt", "old");
		write(dir, "a.txt_tmp", "new");
		write(dir, "b_tmp.part", "partial");
		write(dir, "c_tmp.log", "log");
		return dir;
	} // endmethod install

	// ==========================================================================
	// An install folder whose old backup of a.txt is a folder that can't be removed
	// ==========================================================================
	private File failingInstall() throws Exception {
		File dir = temp.newFolder("install");
		write(dir, "a.txt", "old");
		write(dir, "a.txt_tmp", "new");
		// A non-empty folder named like the backup, which cannot be deleted as a file.
		write(temp.newFolder("install", "a.txt.bak"), "inside", "x");
		return dir;
	} // endmethod failingInstall

	// ==========================================================================
	// Runs cleanup_only as a Mac, with the update server's stand-in serving temp/server
	// ==========================================================================
	private File macInstall(String loggedVersion) throws Exception {
		File dir = temp.newFolder("install");
		write(dir, "torberel.jar", "old jar");
		write(dir, "torberel.jar.log", loggedVersion + "\n");
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The source path is relative to the test JVM's working directory and is run as a
		// single-file program.
		Process server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", "" + port,
				new File(temp.getRoot(), "server").getPath()).inheritIO().start();
		try {
			// Connecting succeeds only once the server listens, so the updater is started after
			// that.
			await(() -> {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			// With the proxy pointing at the server, the updater's HTTP requests reach it whatever
			// host they name.
			assertEquals(0, run(updater(dir, "-Dos.name=Linux (Mac OS X)", "-Dhttp.proxyHost=127.0.0.1",
					"-Dhttp.proxyPort=" + port, CLEANUP, "cleanup_only")));
		} finally {
			server.destroy();
		}
		return dir;
	} // endmethod macInstall

	// ==========================================================================
	// ==========================================================================
	private ProcessBuilder updater(File dir, String... command) {
		List<String> line = new ArrayList<String>();
		line.add(JAVA);
		line.add("-cp");
		// The same classpath as the tests, so both Cleanup and ClickInstallerLink load in the
		// child.
		line.add(System.getProperty("java.class.path"));
		// JVM options such as -D must come before the class name, so callers pass them first.
		line.addAll(Arrays.asList(command));
		// Output and errors go to one file in the temp root, overwritten by each child started.
		return new ProcessBuilder(line).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(temp.getRoot(), "updater.out"));
	} // endmethod updater

	// ==========================================================================
	// ==========================================================================
	private static int run(ProcessBuilder builder) throws Exception {
		Process process = builder.start();
		// A minute at most; fail throws, so exitValue is never read from a destroyed process.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroy();
			fail("the updater did not end");
		}
		return process.exitValue();
	} // endmethod run

	// ==========================================================================
	// ==========================================================================
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 polls 100 ms apart, about 30 seconds, then one last check that fails the test
		// if still false.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	} // endmethod await

	// ==========================================================================
	// A program for the updater to start, leaving a mark
	// ==========================================================================
	private String program(File mark) throws Exception {
		// The script only touches the mark, so its existence shows the updater ran it.
		return script("program", "touch " + mark).getPath();
	} // endmethod program

	// ==========================================================================
	// ==========================================================================
	private File script(String name, String line) throws Exception {
		// The shebang and the executable bit let the updater or a browser launcher start the file
		// directly.
		File script = write(temp.getRoot(), name, "#!/bin/sh\n" + line + "\n");
		script.setExecutable(true);
		return script;
	} // endmethod script

	// ==========================================================================
	// ==========================================================================
	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		// Writes UTF-8 text, replacing any file already there.
		Files.writeString(file.toPath(), text);
		return file;
	} // endmethod write

	// ==========================================================================
	// ==========================================================================
	private static String read(File dir, String name) throws Exception {
		return read(new File(dir, name));
	} // endmethod read

	// ==========================================================================
	// ==========================================================================
	private static String read(File file) throws Exception {
		// Reads the whole file as UTF-8 text.
		return Files.readString(file.toPath());
	} // endmethod read
}
