/*
 * Drives the running program through its buttons and dialogs against a box started fresh for each
 * test, then checks the window's lists and labels and the files the jobs leave under the BoxTest
 * tree. Most tests start with startApp and note app.tc before a click. They then read the result
 * dialog with Ui.ok and hand the earlier client to Ui.done, waiting out the job's session before
 * the next step. The USB, HDD and CF paths come from BoxTest, so the file checks read the
 * partitions each job works on.
 */
package jIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JTextField;

import org.junit.Test;

import box.Dm7000;

/** The jobs against the stand-in box: start, connection test, image selection, lists, settings, usb, reboot. */
public class BoxJobsTest extends BoxTest {

	@Test
	public void startReadsListsSpaceIdAndActiveImage() throws Exception {
		// Writing imagename before start-up makes hddimage the active image that jLabel6 shows,
		// instead of FlashImage as in the other tests.
		Files.write(TREE.resolve("imagename"), "hddimage\n".getBytes());
		JSplash app = startApp();
		assertEquals(List.of("usbimage"), items(app.jList1Model));
		assertEquals(List.of("hddimage"), items(app.jList2Model));
		assertEquals(List.of("cfimage"), items(app.jList1ModelCF));
		// Each space label reads used/total and then the free amount, so a 1000 total with 1 used
		// gives "free 999".
		assertEquals("Mb:1/1000 - free 999", app.jLabel7.getText());
		assertEquals("Mb:1/76000 - free 75999", app.jLabel8.getText());
		assertEquals("Mb:1/512 - free 511", app.jLabel7CF.getText());
		assertEquals("05", app.boxID);
		assertEquals("hddimage", app.jLabel6.getText());
	}

	@Test
	public void aBoxOtherThanDm7000EndsTheProgram() throws Exception {
		// A box id other than 05 makes the program refuse to run, and waitExit then expects exit
		// status 0.
		Files.write(TREE.resolve("proc/bus/dbox"), "mID=06\n".getBytes());
		JSplash app = Ui.start();
		assertEquals("This Program run on DM7000 only!!!", Ui.ok(60));
		LocalJobsTest.waitExit();
		Ui.done(app, null, 60);
	}

	@Test
	public void connectionTestThenAWrongPassword() throws Exception {
		JSplash app = startApp();
		// The client held before the click goes to Ui.done, which waits out the connection test's
		// session.
		TelnetClient before = app.tc;
		Ui.click(app, "Connection Test");
		assertEquals("Connection Test OK", Ui.ok(30));
		Ui.done(app, before, 60);
		assertEquals("FlashImage", app.jLabel6.getText());
		// Once the box has answered, the box jobs are enabled as well as Connection Test.
		assertTrue(Ui.enabledButtons(app).containsAll(List.of("Format Usb", "Send Settings", "Logo")));

		edt(() -> {
			try {
				((JTextField) Ui.field(app, "jTextField3")).setText("wrong");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Ui.click(app, "Connection Test");
		// With a wrong password the first dialog starts with the host's address and an error, and
		// a second one asks for the connection parameters.
		assertTrue(Ui.ok(30).startsWith("127.0.0.1 error:"));
		assertEquals("Set your Connection parameters !!!", Ui.ok(10));
		// An empty task on the event thread lets the button updates queued there finish before the
		// enabled buttons are read.
		edt(() -> { });
		assertEquals(List.of("Connection Test"), Ui.enabledButtons(app));
	}

	@Test
	public void selectImageTellsImagesAndBackupsApart() throws Exception {
		JSplash app = startApp();
		// A plain image with the squashfs marker opens no dialog and enables both flash (jButton1)
		// and install (jButton2).
		assertEquals("", select(app, image(tmp.getRoot(), "plain.img", true)));
		assertEquals("Selected Firmware : plain.img", app.jLabel4.getText());
		assertTrue(((javax.swing.JButton) Ui.field(app, "jButton2")).isEnabled());
		assertTrue(((javax.swing.JButton) Ui.field(app, "jButton1")).isEnabled());

		File flash = tmp.newFile("flash.jbk");
		// A zip with cimg and jimg is taken as a flash backup, so it can be flashed but not
		// installed.
		LocalJobsTest.zip(flash, Map.of("cimg", new byte[6291456], "jimg", new byte[1835008]));
		assertEquals("", select(app, flash));
		assertTrue(((javax.swing.JButton) Ui.field(app, "jButton1")).isEnabled());
		assertFalse(((javax.swing.JButton) Ui.field(app, "jButton2")).isEnabled());

		File multi = tmp.newFile("multi.jbk");
		// A tar with version=0100200601021530 is reported as version 01.00, 02/01/2006 15:30.
		LocalJobsTest.zip(multi, Map.of("imgbkp", LocalJobsTest.imgbkp("myimage")));
		String scan = select(app, multi);
		assertTrue(scan, scan.contains("Type: multiboot backup [myimage]"));
		assertTrue(scan, scan.contains("Version: 01.00 02/01/2006 15:30"));

		File junk = tmp.newFile("junk.img");
		Files.write(junk.toPath(), "not an image at all, just some text".getBytes());
		assertEquals("Not a valid Firmware", select(app, junk));
	}

	@Test
	public void renameAndDeleteOnEachList() throws Exception {
		JSplash app = startApp();
		// With no selection, the rename button refuses before asking for a name.
		edt(() -> app.jList1.clearSelection());
		Ui.click(app, "jButton4");
		assertEquals("Item not selected !!!", Ui.ok(10));
		edt(() -> app.jList1.setSelectedIndex(0));
		// cfimage sits on the CF list, so renaming the USB image to it clashes across lists.
		rename(app, "jButton4", "cfimage");
		assertEquals("Image name already exists !!!", Ui.ok(10));

		// Each row holds the rename button, the delete button, the list model and the partition
		// root of one device.
		Object[][] lists = {
				{"jButton4", "jButton5", app.jList1Model, USB},
				{"jButton7", "jButton6", app.jList2Model, HDD},
				{"jButton4CF", "jButton5CF", app.jList1ModelCF, CF}};
		for (Object[] l : lists) {
			// The name is padded with spaces and full of underscores. The test expects these
			// dropped and the rest cut to 21 characters, giving myrenamedimagewithalo.
			assertEquals("Firmware renamed Successfully",
					ask(app, (String) l[0], "Firmware Name", " my_renamed_image_with_a_long_name "));
			assertEquals(List.of("myrenamedimagewithalo"), items((DefaultListModel<?>) l[2]));
			Path renamed = ((Path) l[3]).resolve("fwpro/myrenamedimagewithalo");
			// The rename also rewrites the imagename file inside the renamed folder.
			assertEquals("myrenamedimagewithalo\n", read(renamed.resolve("imagename")));

			TelnetClient before = app.tc;
			Ui.click(app, (String) l[1]);
			assertEquals("Firmware deleted Successfully", Ui.ok(60));
			Ui.done(app, before, 60);
			assertEquals(Collections.emptyList(), items((DefaultListModel<?>) l[2]));
			// The delete removes both the list entry and the image folder on the partition.
			assertFalse(Files.exists(renamed));
		}
	}

	@Test
	public void sendAndReceiveSettings() throws Exception {
		JSplash app = startApp();
		Path enigma = TREE.resolve("var/tuxbox/config/enigma");
		// A folder with only the two .epl files is refused, and the box's userbouquet.0.tv must
		// still be there afterwards.
		File bad = tmp.newFolder("bad");
		Files.write(bad.toPath().resolve("userbouquets.tv.epl"), "#NAME x\n".getBytes());
		Files.write(bad.toPath().resolve("userbouquets.radio.epl"), "#NAME x\n".getBytes());
		TelnetClient before = app.tc;
		Ui.click(app, "Send Settings");
		Ui.choose(bad);
		assertEquals("Is Not a valid settings Folder !!!", Ui.ok(30));
		Ui.done(app, before, 60);
		assertTrue(Files.exists(enigma.resolve("userbouquet.0.tv")));

		File good = tmp.newFolder("good");
		// The TV .epl names userbouquet.7.tv, which is also shipped, so after sending the box
		// should hold that bouquet and not the old userbouquet.0.tv.
		String[][] files = {
				{"userbouquets.tv.epl", "#NAME User - bouquets (TV)\n/var/tuxbox/config/enigma/userbouquet.7.tv\n"},
				{"userbouquets.radio.epl", "#NAME User - bouquets (Radio)\n"},
				{"userbouquet.7.tv", "#NAME Mine\n"}, {"satellites.xml", "<satellites/>\n"},
				{"bouquets", "eDVB bouquets /3/\nend\n"}, {"services", "eDVB services /3/\nend\n"}};
		for (String[] f : files) {
			Files.write(good.toPath().resolve(f[0]), f[1].getBytes());
		}
		before = app.tc;
		Ui.click(app, "Send Settings");
		Ui.choose(good);
		Ui.done(app, before, 120);
		assertEquals("<satellites/>\n", read(TREE.resolve("var/etc/satellites.xml")));
		assertEquals("#NAME Mine\n", read(enigma.resolve("userbouquet.7.tv")));
		assertFalse(Files.exists(enigma.resolve("userbouquet.0.tv")));
		assertFalse(Files.exists(enigma.resolve("services.locked")));

		File received = tmp.newFolder("received");
		Ui.click(app, "Receive Settings");
		Ui.choose(received);
		// The Receive Settings button is enabled again once the job ends; this polls for that for
		// up to 200 × 50 ms, or 10 s.
		for (int i = 0; i < 200 && !Ui.enabledButtons(app).contains("Receive Settings"); i++) {
			Thread.sleep(50);
		}
		List<String> got = Arrays.asList(received.list());
		Collections.sort(got);
		assertEquals(List.of("bouquets", "satellites.xml", "services", "userbouquet.7.tv",
				"userbouquets.radio.epl", "userbouquets.tv.epl"), got);
		assertEquals("#NAME Mine\n", read(received.toPath().resolve("userbouquet.7.tv")));
	}

	@Test
	public void formatAndMountUsb() throws Exception {
		JSplash app = startApp();
		// Formatting the whole disc leaves fwpro and lost+found on it. It mounts the disc at
		// /var/mnt/usb, and the USB list is left empty.
		assertEquals("Format Success", ask(app, "Format Usb", "Select a device", "disc"));
		Path disc = TREE.resolve("dev/scsi/host0/bus0/target0/lun0/disc");
		assertEquals(List.of("fwpro", "lost+found"), sorted(disc));
		// The mtab holds paths as seen inside the tree, so the TREE prefix is cut off the disc
		// path before searching.
		assertTrue(read(TREE.resolve("etc/mtab")).contains(disc.toString().substring(TREE.toString().length()) + " /var/mnt/usb "));
		assertEquals(Collections.emptyList(), items(app.jList1Model));

		// A stray file on part1 must be gone after the second format.
		Files.write(USB.resolve("stale"), new byte[1]);
		assertEquals("Format Success", ask(app, "Format Usb", "Select a device", "part1"));
		assertEquals(List.of("fwpro", "lost+found"), sorted(USB));

		// Mounting runs twice, each time from an unmounted state, because the umount through
		// chroot at the end of each round undoes it.
		for (int unmounted = 0; unmounted < 2; unmounted++) {
			TelnetClient before = app.tc;
			Ui.click(app, "Mount Usb");
			assertEquals("Usb mounted OK", Ui.ok(60));
			Ui.done(app, before, 60);
			assertTrue(Files.isDirectory(TREE.resolve("var/mnt/usb/lost+found")));
			Dm7000.run("chroot", TREE.toString(), "/bin/umount", "/var/mnt/usb");
		}

		// Without the lun0 device the mount fails with "Device Busy/not mounted".
		Dm7000.run("rm", "-rf", TREE.resolve("dev/scsi/host0/bus0/target0/lun0").toString()); // no stick
		TelnetClient before = app.tc;
		Ui.click(app, "Mount Usb");
		assertEquals("Device Busy/not mounted", Ui.ok(60));
		Ui.done(app, before, 60);
	}

	/** A prompt that reaches the program in two reads still ends the command. */
	@Test
	public void aPromptSplitAcrossTwoReadsIsSeen() throws Exception {
		// A client with every flag false and both nulls is enough here, since only its in and out
		// streams are used.
		TelnetClient tc = new TelnetClient(null, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, null);
		// The prompt "~ >" only appears when the second and third reads are joined, so a match
		// done on one read alone would miss it.
		Deque<String> reads = new ArrayDeque<>(List.of("ls\r\n", "fwpro ~", " > "));
		tc.in = new InputStream() {
			@Override
			public int read() {
				return -1;
			}

			@Override
			public int read(byte[] b) {
				// Each read hands out the next queued string and returns -1 once the queue is
				// empty; the single-byte read always returns -1.
				byte[] r = reads.isEmpty() ? new byte[0] : reads.poll().getBytes();
				System.arraycopy(r, 0, b, 0, r.length);
				return r.length == 0 ? -1 : r.length;
			}
		};
		tc.out = new ByteArrayOutputStream();
		// The test expects the third cell of the matching row, "do" here, to read "done" once the
		// prompt has been seen.
		String[][] risp = {{"~ >", "", "do", ""}};
		try {
			tc.getResponse(new byte[4000], "ls\n", risp);
		} catch (NullPointerException readPastTheEnd) {
			// the reads ran out before the prompt was seen
		}
		// The check comes after the catch, so it holds even when getResponse ends by running past
		// the reads.
		assertEquals("done", risp[0][2]);
	}

	@Test
	public void rebootEndsTheSession() throws Exception {
		JSplash app = startApp();
		// Each round waits for its own "Reboot in progress..." dialog and session end before the
		// next click.
		for (int i = 0; i < 2; i++) { // a dialog seen before must not hide the next one
			TelnetClient before = app.tc;
			Ui.click(app, "Reboot Box");
			assertEquals("Reboot in progress...", Ui.ok(30));
			Ui.done(app, before, 60);
		}
		// After the reboot no telnet session is left active.
		assertFalse(TelnetClient.active);
	}
}
