/*
 * Runs the image jobs against a box started fresh for each test: flashing, installing, setting the
 * boot image, backups, logos and the boot menu mode. Each job is started by a button click, and
 * its file choosers and dialogs are answered through Ui. The test then waits for the job's telnet
 * session to end with Ui.done and checks the files under the box tree. The helpers run, setMode
 * and backup wrap the click, answers and wait that several tests share. They sit on BoxTest's
 * image, select, rename and ask.
 */
package jIM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

import org.junit.Test;

import box.Dm7000;

/** The image jobs against the stand-in box: flash, install, set boot, backups, logo, boot menu mode. */
public class ImageJobsTest extends BoxTest {

	/**
	 * Joins a file's lines with "|", so a whole config file is compared as one string.
	 */
	static String lines(Path p) throws Exception {
		return String.join("|", Files.readAllLines(p));
	}

	/** Clicks a button that starts a telnet session, answers nothing and waits for its first dialog. */
	static String run(JSplash app, String button) throws Exception {
		Ui.click(app, button);
		// Jobs that flash or reboot can take long, so the first dialog gets up to 120 s.
		return Ui.ok(120);
	}

	@Test
	public void flashAnImageAndAFlashBackup() throws Exception {
		JSplash app = startApp();
		File img = image(tmp.getRoot(), "plain.img", true);
		select(app, img);
		TelnetClient before = app.tc;
		// Flashing a plain image writes it byte for byte to dev/mtd/3.
		assertEquals("Img flashed Successfully\nReboot in progress...", run(app, "jButton1"));
		Ui.done(app, before, 120);
		assertArrayEquals(Files.readAllBytes(img.toPath()), Files.readAllBytes(TREE.resolve("dev/mtd/3")));

		byte[] cimg = LocalJobsTest.pattern(6291456, 5);
		byte[] jimg = LocalJobsTest.pattern(1835008, 6);
		File flash = tmp.newFile("flash.jbk");
		LocalJobsTest.zip(flash, Map.of("cimg", cimg, "jimg", jimg));
		select(app, flash);
		before = app.tc;
		assertEquals("Img flashed Successfully\nReboot in progress...", run(app, "jButton1"));
		Ui.done(app, before, 120);
		// A flash backup writes its cimg entry to dev/mtd/0 and its jimg entry to dev/mtd/1.
		assertArrayEquals(cimg, Files.readAllBytes(TREE.resolve("dev/mtd/0")));
		assertArrayEquals(jimg, Files.readAllBytes(TREE.resolve("dev/mtd/1")));

		// With dev/mtd/3 missing, the flash fails at the erase step.
		Files.delete(TREE.resolve("dev/mtd/3"));
		select(app, img);
		before = app.tc;
		assertEquals("errors while flash erasing", run(app, "jButton1"));
		Ui.done(app, before, 120);
	}

	@Test
	public void installAnImageOnEachDevice() throws Exception {
		JSplash app = startApp();
		File img = image(tmp.getRoot(), "plain.img", true);
		Object[][] devices = {{"jButton2", USB, app.jList1Model}, {"jButton3", HDD, app.jList2Model},
				{"jButton2CF", CF, app.jList1ModelCF}};
		for (Object[] d : devices) {
			select(app, img);
			// The name is built from the button's name after "jButton", in lower case: jButton2CF
			// gives 2cf, so the answer " new_2cf " should become new2cf.
			String name = d[0].toString().substring(7).toLowerCase();
			assertEquals("Firmware installed Successfully", ask(app, (String) d[0], "Firmware Name", " new_" + name + " "));
			Path target = ((Path) d[1]).resolve("fwpro/new" + name);
			// The install unpacks the image's root, with bin/enigma from the tar in image(). It
			// also adds a go file and a satellites.xml under bin/SET_IMG.
			assertTrue(Files.exists(target.resolve("bin/enigma")));
			assertTrue(Files.exists(target.resolve("go")));
			assertEquals("<?xml", read(target.resolve("bin/SET_IMG/satellites.xml")).substring(0, 5));
			assertTrue(items((DefaultListModel<?>) d[2]).contains("new" + name));
		}

		select(app, img);
		// hddimage already exists on the HDD list, so the name is refused.
		rename(app, "jButton2", "hddimage");
		assertEquals("Image name already exists !!!", Ui.ok(10));

		// An image built without the squashfs marker is refused as not squashed, and no folder is
		// left behind.
		select(app, image(tmp.getRoot(), "flat.img", false));
		assertEquals("Not a valid squashed FW", ask(app, "jButton3", "Firmware Name", "flat"));
		assertTrue(!Files.exists(HDD.resolve("fwpro/flat")));

		// Cutting the HDD size from 76000 to 2 leaves no room. The connection test that follows
		// makes the program read the sizes again before the install.
		Files.write(TREE.resolve("etc/disksizes"),
				read(TREE.resolve("etc/disksizes")).replace(" 76000", " 2").getBytes());
		Ui.click(app, "Connection Test");
		Ui.ok(30);
		Ui.done(app, null, 60);
		select(app, img);
		assertEquals("Not enough Space on device!", ask(app, "jButton3", "Firmware Name", "big"));
	}

	@Test
	public void installAMultibootBackup() throws Exception {
		JSplash app = startApp();
		File multi = tmp.newFile("multi.jbk");
		LocalJobsTest.zip(multi, Map.of("imgbkp", LocalJobsTest.imgbkp("myimage")));
		assertTrue(select(app, multi).contains("multiboot"));
		TelnetClient before = app.tc;
		// Restoring a multiboot backup asks only for a name, and the imagename file is rewritten
		// to that name.
		rename(app, "jButton3", "restored");
		Ui.done(app, before, 120);
		Path target = HDD.resolve("fwpro/restored");
		assertTrue(Files.exists(target.resolve("bin/enigma")));
		assertEquals("restored\n", read(target.resolve("imagename")));
		assertTrue(items(app.jList2Model).contains("restored"));
	}

	/** Installs FlashWizard (mode 1) or DreamFlash (mode 2) with Set Mode, answering Yes. */
	static String setMode(JSplash app, String item) throws Exception {
		TelnetClient before = app.tc;
		Ui.click(app, item);
		String asked = Ui.dialog(60);
		// A first dialog starting "Your choice" means the mode is not yet installed. Any other
		// first dialog is answered OK and returned as it stands.
		if (asked.startsWith("Your choice")) {
			Ui.answer(JOptionPane.YES_OPTION);
			if (item.equals("jradioButtonMenuItem3")) {
				// The DreamFlash item also needs a skin, taken from the program's ini folder.
				Ui.choose(new File("ini/dreamflash/default.raw").getAbsoluteFile());
			}
			asked = Ui.ok(60);
		} else {
			Ui.answer(JOptionPane.OK_OPTION);
		}
		Ui.done(app, before, 60);
		return asked;
	}

	@Test
	public void setModeInstallsTheBootMenuOnce() throws Exception {
		JSplash app = startApp();
		Path flash = TREE.resolve("dev/mtdblock/1");
		assertEquals("boot menu installed Successfully", setMode(app, "jradioButtonMenuItem2"));
		assertTrue(read(flash.resolve("tuxbox/plugins/fwpro")).contains("FlashWizard"));
		// FlashWizard writes fwpro.cfg; its second and third lines, FlashImage and dummy, change
		// when an image is set for boot.
		assertEquals("1.9|FlashImage|dummy|yes|yes|no|no|127.0.0.1", lines(flash.resolve("tuxbox/plugins/fwpro.cfg")));
		assertEquals("Already in boot menu!", setMode(app, "jradioButtonMenuItem2"));

		// no skin chosen: no DreamFlash, and the mode stays FlashWizard
		TelnetClient before = app.tc;
		Ui.click(app, "jradioButtonMenuItem3");
		assertTrue(Ui.dialog(60).startsWith("Your choice"));
		Ui.answer(JOptionPane.YES_OPTION);
		Ui.choose(null);
		Ui.done(app, before, 60);
		assertFalse(Files.exists(flash.resolve("tuxbox/plugins/bootmenue")));
		assertTrue(app.jradioButtonMenuItem2.isSelected());

		assertEquals("boot menu installed Successfully", setMode(app, "jradioButtonMenuItem3"));
		assertTrue(Files.exists(flash.resolve("tuxbox/plugins/bootmenue")));
		assertTrue(Files.exists(flash.resolve("tuxbox/config/enigma/boot/default.skin")));
		assertTrue(lines(flash.resolve("tuxbox/config/enigma/bootmenue.conf")).contains("skin-name=default.skin"));
		assertEquals("Already in boot menu!", setMode(app, "jradioButtonMenuItem3"));
	}

	/**
	 * Each boot button writes its list's image name into the second and third lines of fwpro.cfg.
	 */
	@Test
	public void setBootOnEachList() throws Exception {
		JSplash app = startApp();
		setMode(app, "jradioButtonMenuItem2");
		Path cfg = TREE.resolve("dev/mtdblock/1/tuxbox/plugins/fwpro.cfg");
		Object[][] lists = {{"jButton10", "usbimage"}, {"jButton11", "hddimage"}, {"jButton10CF", "cfimage"}};
		for (Object[] l : lists) {
			TelnetClient before = app.tc;
			assertEquals("Image Set successfully", run(app, (String) l[0]));
			// Answering No to the reboot question ends the job without a reboot.
			assertEquals("Do you want reboot now", Ui.dialog(10));
			Ui.answer(JOptionPane.NO_OPTION);
			Ui.done(app, before, 60);
			assertEquals("1.9|" + l[1] + "|" + l[1] + "|yes|yes|no|no|127.0.0.1", lines(cfg));
		}
		TelnetClient before = app.tc;
		// The CF image is already the boot image, so the program says so, and Yes then reboots the
		// box.
		assertEquals("Already in Boot menu", run(app, "jButton10CF"));
		Ui.answer(JOptionPane.YES_OPTION);
		assertEquals("Reboot in progress...", Ui.ok(30));
		Ui.done(app, before, 60);
	}

	/** Runs a Backup button and saves the backup where the test says. */
	static File backup(JSplash app, String button, File to) throws Exception {
		TelnetClient before = app.tc;
		Ui.click(app, button);
		Ui.choose(to);
		// A backup can take long, so the result dialog gets up to 180 s.
		assertEquals("Backup creation Successfully", Ui.ok(180));
		Ui.done(app, before, 60);
		return to;
	}

	@Test
	public void backupsOfListImagesAndOfFlash() throws Exception {
		JSplash app = startApp();
		String[][] lists = {{"jButton17", "usbimage"}, {"jButton18", "hddimage"}, {"jButton17CF", "cfimage"}};
		for (String[] l : lists) {
			// Each list's backup is read back with select, which should report it as a multiboot
			// backup of that image with the box's version.
			File jbk = backup(app, l[0], new File(tmp.getRoot(), l[1] + ".jbk"));
			String scan = select(app, jbk);
			assertTrue(scan, scan.contains("Type: multiboot backup [" + l[1] + "]"));
			assertTrue(scan, scan.contains("Version: 01.00 01/01/2006 12:00"));
		}
		File flash = backup(app, "jButton19", new File(tmp.getRoot(), "flash.jbk"));
		// The flash backup opens no dialog and enables flashing, as any flash backup does in
		// BoxJobsTest.
		assertEquals("", select(app, flash));
		assertTrue(((javax.swing.JButton) Ui.field(app, "jButton1")).isEnabled());

		// a full USB stick: the backup of its image is made on the hard disk
		Files.write(TREE.resolve("etc/disksizes"),
				read(TREE.resolve("etc/disksizes")).replace("part1 1000", "part1 1").getBytes());
		Ui.click(app, "Connection Test");
		Ui.ok(30);
		Ui.done(app, null, 60);
		File full = backup(app, "jButton17", new File(tmp.getRoot(), "full.jbk"));
		assertTrue(select(app, full).contains("[usbimage]"));

		// a save cancelled: the job ends without a word
		TelnetClient before = app.tc;
		Ui.click(app, "jButton18");
		Ui.choose(null);
		Ui.done(app, before, 120);
	}

	@Test
	public void logoToFlashAndIntoAListImage() throws Exception {
		// With no image on the USB list, clicking that list leaves the logo going to the flash.
		Dm7000.run("rm", "-rf", USB.resolve("fwpro/usbimage").toString()); // a click on the USB list selects nothing
		JSplash app = startApp();
		File logo = tmp.newFile("boot.mvi");
		Files.write(logo.toPath(), new byte[] {0, 0, 1, (byte) 0xb3, 0x2d, 0x02, 0x40, 7, 7});
		// Each row holds the target the program names, the file that should hold the logo, and the
		// list clicked first, or null for no click.
		String[][] targets = {{"FlashImage", "dev/mtd/6", null}, {"FlashImage", "dev/mtd/6", "jList1"},
				{"/hdd/fwpro/hddimage", "dev/ide/host0/bus0/target0/lun0/part1/fwpro/hddimage/root/platform/kernel/bild", "jList2"}};
		for (String[] t : targets) {
			if (t[2] != null) {
				java.awt.Component list = (java.awt.Component) Ui.field(app, t[2]);
				// The list reacts to a release of one click at (5, 5), near its first row, so a
				// release event alone is sent.
				edt(() -> list.dispatchEvent(new java.awt.event.MouseEvent(list,
						java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
			}
			TelnetClient before = app.tc;
			Ui.click(app, "Logo");
			Ui.choose(logo);
			assertEquals("Sending logo to:\n" + t[0] + "\n\nProceed ?", Ui.dialog(10));
			Ui.answer(JOptionPane.YES_OPTION);
			assertEquals("Logo send successfully", Ui.ok(120));
			Ui.done(app, before, 60);
		}
		byte[] mtd6 = Files.readAllBytes(TREE.resolve("dev/mtd/6"));
		// The logo sent to the flash leaves dev/mtd/6 as a 1179648-byte image that still has its
		// header at offset 16.
		assertEquals(1179648, mtd6.length);
		assertEquals("Compressed ROMFS", new String(mtd6, 16, 16));
		// For a list image the logo file itself is copied in place of root/platform/kernel/bild.
		assertArrayEquals(Files.readAllBytes(logo.toPath()), Files.readAllBytes(TREE.resolve(targets[2][1])));

		File notLogo = tmp.newFile("text.mvi");
		Files.write(notLogo.toPath(), "just text".getBytes());
		Ui.click(app, "Logo");
		Ui.choose(notLogo);
		// A file whose bytes do not start like a logo is refused before any question is asked.
		assertEquals("Not a valid logo", Ui.ok(10));
	}
}
