package jIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import box.Dm7000;

/** Starts a fresh stand-in box for each test, with helpers to work the program against it. */
public abstract class BoxTest {

	static final Path TREE = Paths.get("dm7000").toAbsolutePath();
	static final Path USB = TREE.resolve("dev/scsi/host0/bus0/target0/lun0/part1");
	static final Path HDD = TREE.resolve("dev/ide/host0/bus0/target0/lun0/part1");
	static final Path CF = TREE.resolve("dev/ide/host1/bus0/target0/lun0/part1");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Dm7000 box;

	@Before
	public void boxUp() throws Exception {
		Ui.layout("127.0.0.1", "Y");
		box = new Dm7000(TREE);
		box.start(Ui.ROOT.resolve("stubs/box/tree"));
	}

	@After
	public void boxDown() throws Exception {
		Ui.closeAll();
		box.stop();
	}

	/** Starts the program and waits until its start-up session with the box has ended. */
	static JSplash startApp() throws Exception {
		JSplash app = Ui.start();
		Ui.done(app, null, 60);
		return app;
	}

	static List<Object> items(DefaultListModel<?> model) {
		return Arrays.asList(model.toArray());
	}

	static String read(Path p) throws IOException {
		return new String(Files.readAllBytes(p));
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** A tar of the given files; names ending in / are folders. */
	static byte[] tar(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TarOutputStream tar = new TarOutputStream(bytes);
		for (String name : names) {
			TarEntry e = new TarEntry(name);
			byte[] body = name.endsWith("/") ? new byte[0] : name.getBytes();
			e.setSize(body.length);
			tar.putNextEntry(e);
			tar.write(body);
			tar.closeEntry();
		}
		tar.close();
		return bytes.toByteArray();
	}

	/**
	 * A DM7000 image: a cramfs header ("Compressed ROMFS" at 16) with, in the stand-in's simple
	 * form, a tar of the image's root after the first block, and the squashfs part at 1179648.
	 */
	static File image(File dir, String name, boolean squashfs) throws IOException {
		byte[] img = new byte[1179648 + 4096];
		img[0] = 0x28;
		img[1] = (byte) 0xcd;
		img[2] = 0x3d;
		img[3] = 0x45;
		System.arraycopy("Compressed ROMFS".getBytes(), 0, img, 16, 16);
		byte[] root = tar("./bin/", "./bin/enigma", "./etc/", "./etc/init.d/", "./etc/init.d/rcS",
				"./root/", "./root/platform/", "./root/platform/kernel/", "./root/platform/kernel/bild");
		System.arraycopy(root, 0, img, 512, root.length);
		System.arraycopy((squashfs ? "sqsh" : "junk").getBytes(), 0, img, 1179648, 4);
		File f = new File(dir, name);
		Files.write(f.toPath(), img);
		return f;
	}

	/** Selects a file with Imgs > Select Image; returns the dialog's text, or "" when none shows. */
	static String select(JSplash app, File f) throws Exception {
		Ui.click(app, "Select Image");
		Ui.choose(f);
		// the label names the file before any dialog opens: a second more for the dialog
		for (int i = 0, after = 0; i < 200 && after < 20; i++, after += app.jLabel4.getText().contains(f.getName()) ? 1 : 0) {
			try {
				return Ui.ok(0);
			} catch (AssertionError none) {
				Thread.sleep(50);
			}
		}
		edt(() -> { });
		return "";
	}

	/** Opens the rename dialog of a list's button and gives it a name. */
	static void rename(JSplash app, String button, String name) throws Exception {
		Ui.click(app, button);
		assertEquals("Firmware Name", Ui.dialog(10));
		Ui.answer(name);
	}

	static List<String> sorted(Path dir) {
		List<String> names = Arrays.asList(dir.toFile().list());
		Collections.sort(names);
		return names;
	}

	/** Clicks a button, answers its question, and returns the result's text once the box job has ended. */
	static String ask(JSplash app, String button, String question, Object answer) throws Exception {
		TelnetClient before = app.tc;
		Ui.click(app, button);
		assertEquals(question, Ui.dialog(60));
		Ui.answer(answer);
		String result = Ui.ok(180);
		Ui.done(app, before, 180);
		return result;
	}
}
