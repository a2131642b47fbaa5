package jIM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

/** The jobs that need no box: start with none reachable, settings, conversions, About and Credits. */
public class LocalJobsTest {

	/**
	 * The real os.name, caught when the class loads, so tests that change the property can set it
	 * back.
	 */
	static final String OS = System.getProperty("os.name");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/** The os.name the conversions see, once the program has started on this machine's. */
	private String os = OS;

	@After
	public void close() throws Exception {
		Ui.closeAll();
		// Putting os.name back keeps a Mac run from spilling into the next test.
		System.setProperty("os.name", OS);
	}

	/** Starts against 127.0.0.1 with nothing listening, past the two connection dialogs. */
	static JSplash startWithoutBox(String disclaimer) throws Exception {
		Ui.layout("127.0.0.1", disclaimer);
		JSplash app = Ui.start();
		if (disclaimer.equals("N")) {
			// Answering 0 to the disclaimer continues, and the answer is then stored as "Y", as
			// the exit test shows.
			Ui.answer(0);
		}
		assertTrue(Ui.ok(20).contains("Connection refused"));
		assertEquals("Set your Connection parameters !!!", Ui.ok(10));
		return app;
	}

	static void waitExit() throws InterruptedException {
		// Polls up to 200 × 50 ms, or 10 s, for the program to exit, then expects status 0.
		for (int i = 0; i < 200 && Ui.exitStatus == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(Integer.valueOf(0), Ui.exitStatus);
	}

	@Test
	public void startWithoutBoxLeavesOnlyConnectionTest() throws Exception {
		JSplash app = startWithoutBox("Y");
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of("Connection Test"), Ui.enabledButtons(app));
	}

	@Test
	public void disclaimerNoEndsTheProgram() throws Exception {
		Ui.layout("127.0.0.1", "N");
		Ui.start();
		assertTrue(Ui.dialog(20).contains("Do you want to continue ?"));
		// Answering 1 to the disclaimer ends the program, still with status 0.
		Ui.answer(1);
		waitExit();
	}

	@Test
	public void exitStoresSettingsAndNextStartReadsThem() throws Exception {
		JSplash app = startWithoutBox("N");
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JTextField) Ui.field(app, "jTextField3")).setText("secret");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Ui.click(app, "Exit");
		waitExit();
		// Exit writes the host, user, password, a 1 and the disclaimer answer to ini/iw.ini, one
		// per line.
		assertEquals(List.of("127.0.0.1", "root", "secret", "1", "Y"), Files.readAllLines(Paths.get("ini", "iw.ini")));
		Ui.closeAll();

		// no disclaimer this time: the first dialog is the connection error
		JSplash again = Ui.start();
		assertTrue(Ui.ok(20).contains("Connection refused"));
		Ui.ok(10);
		assertEquals("secret", ((JTextField) Ui.field(again, "jTextField3")).getText());
	}

	@Test
	public void aboutAndCreditsOpen() throws Exception {
		JSplash app = startWithoutBox("Y");
		Ui.click(app, "About");
		assertTrue(Ui.ok(10).startsWith("jImageManager\nFor Dreambox 7000"));
		Ui.click(app, "Credits");
		assertTrue(Ui.ok(10).contains("Thank you guys"));
	}

	static byte[] pattern(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// Each 4096-byte block holds one value: with seed 5 the first block is (0 + 5) × 31 =
			// 155, the next 186. Different seeds therefore give contents that differ.
			b[i] = (byte) ((i / 4096 + seed) * 31);
		}
		return b;
	}

	static void zip(File f, Map<String, byte[]> entries) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
			}
		}
	}

	static Map<String, byte[]> unzip(InputStream in) throws IOException {
		Map<String, byte[]> out = new HashMap<>();
		try (ZipInputStream z = new ZipInputStream(in)) {
			// Each entry is read to its end before the next one is asked for, and the loop stops
			// at null.
			for (ZipEntry e; (e = z.getNextEntry()) != null;) {
				out.put(e.getName(), z.readAllBytes());
			}
		}
		return out;
	}

	/** A multiboot backup's imgbkp: a tar holding ./imagename and ./.version, over 1 MiB in all. */
	static byte[] imgbkp(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TarOutputStream tar = new TarOutputStream(bytes);
		// The ./.version line is what select reports: version=0100200601021530 is shown as 01.00
		// 02/01/2006 15:30.
		String[][] files = {{"./imagename", name + "\n"}, {"./.version", "version=0100200601021530\n"},
				{"./bin/enigma", "enigma"}, {"./boot/kernel", new String(new char[1100000])}};
		for (String[] f : files) {
			TarEntry e = new TarEntry(f[0]);
			e.setSize(f[1].length());
			tar.putNextEntry(e);
			tar.write(f[1].getBytes());
			tar.closeEntry();
		}
		tar.close();
		return bytes.toByteArray();
	}

	/** Converts jbk -> fwz and back, checking the header and that the content comes back whole. */
	private void roundTrip(Map<String, byte[]> content, String tag) throws Exception {
		JSplash app = startWithoutBox("Y");
		// The property is switched only after start-up, so the program starts with this machine's
		// os.name and only the conversions see the chosen one.
		System.setProperty("os.name", os);
		File jbk = new File(tmp.getRoot(), "bk.jbk");
		zip(jbk, content);

		Ui.click(app, "convert: jbk -> fwz");
		Ui.choose(jbk);
		assertEquals("Backup conversion OK", Ui.ok(60));
		File fwz = new File(tmp.getRoot(), "bk.fwz");
		// The fwz is a 52-byte header, starting with a 16-byte tag, followed by a zip of the same
		// entries.
		byte[] head = new byte[52];
		try (InputStream in = new FileInputStream(fwz)) {
			assertEquals(52, in.read(head));
			assertEquals(tag, new String(head, 0, 16));
			Map<String, byte[]> packed = unzip(in);
			assertEquals(content.keySet(), packed.keySet());
			for (String k : content.keySet()) {
				assertArrayEquals(k, content.get(k), packed.get(k));
			}
		}

		assertTrue(jbk.delete());
		Ui.click(app, "convert: fwz/fw2 -> jbk");
		Ui.choose(fwz);
		// Going back, the program writes bk.jbk next to the fwz and names its full path in the
		// dialog.
		assertTrue(Ui.ok(60).contains("converted to:\n\n" + jbk.getCanonicalPath()));
		Map<String, byte[]> back = unzip(new FileInputStream(jbk));
		assertEquals(content.keySet(), back.keySet());
		for (String k : content.keySet()) {
			assertArrayEquals(k, content.get(k), back.get(k));
		}
		// The conversions work in extra/tmp, which must be empty afterwards.
		assertEquals("scratch left behind", 0, new File("extra/tmp").list().length);
	}

	@Test
	public void flashBackupRoundTripsThroughFwz() throws Exception {
		Map<String, byte[]> content = new HashMap<>();
		content.put("cimg", pattern(6291456, 1));
		content.put("jimg", pattern(1835008, 2));
		roundTrip(content, "FLASHWIZARD FBKP");
	}

	/** The Mac path of the flash backup zips into the scratch folder, not over the user's jbk. */
	@Test
	public void flashBackupRoundTripsThroughFwzOnAMac() throws Exception {
		// Only the os.name given after start-up changes; the rest is the flash round trip.
		os = "Mac OS X";
		flashBackupRoundTripsThroughFwz();
	}

	@Test
	public void multibootBackupRoundTripsThroughFwzWithNameAndSize() throws Exception {
		byte[] tar = imgbkp("myimage");
		roundTrip(Map.of("imgbkp", tar), "FSHWIZ CV01 MBKP");
		byte[] head = Arrays.copyOf(Files.readAllBytes(new File(tmp.getRoot(), "bk.fwz").toPath()), 52);
		// A multiboot header carries the image name from byte 16.
		assertEquals("myimage", new String(head, 16, 7));
		// Bytes 49 to 51 hold the size in 256-byte units, lowest byte first: 0x10, 0x00, 0x00
		// reads as 16, that is 4096 bytes.
		int size = (head[49] & 0xff) | (head[50] & 0xff) << 8 | (head[51] & 0xff) << 16;
		assertEquals(tar.length / 256, size);
	}

	@Test
	public void fileThatIsNoBackupIsRefused() throws Exception {
		JSplash app = startWithoutBox("Y");
		File fwz = tmp.newFile("junk.fwz");
		Files.write(fwz.toPath(), pattern(1000, 3));
		Ui.click(app, "convert: fwz/fw2 -> jbk");
		Ui.choose(fwz);
		assertEquals("Not a valid  backup file", Ui.ok(30));
		// A refused file must leave no jbk beside it.
		assertTrue(!new File(tmp.getRoot(), "junk.jbk").exists());
	}
}
