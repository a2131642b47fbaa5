package jIM;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts jIM in the test's working folder and works its window as a user would. */
final class Ui {

	static final Path ROOT = Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath();
	static volatile Integer exitStatus;

	private Ui() {
	}

	/** Lays out ini/ and extra/ as in the project folder, and keeps System.exit from ending the tests. */
	static void layout(String host, String disclaimer) throws IOException {
		Files.createDirectories(Paths.get("extra", "tmp"));
		Files.createDirectories(Paths.get("ini"));
		for (String tool : new String[] {"lunzip", "lzip", "mkcramfs"}) {
			Path link = Paths.get("extra", tool);
			Files.deleteIfExists(link);
			if (Files.exists(ROOT.resolve("extra").resolve(tool))) {
				Files.createSymbolicLink(link, ROOT.resolve("extra").resolve(tool).toRealPath());
			}
		}
		copyTree(ROOT.resolve("ini"), Paths.get("ini"));
		Files.write(Paths.get("ini", "iw.ini"),
				(host + "\nroot\ndreambox\n1\n" + disclaimer + "\n").getBytes());
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				if (SwingUtilities.isEventDispatchThread()) {
					exitStatus = status;
					throw new SecurityException("exit " + status);
				}
			}
		});
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (var files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else if (!p.getFileName().toString().equals("iw.ini")) {
					Files.copy(p, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Starts the program through its main, as the jar does, and returns its window. */
	static JSplash start() throws Exception {
		new Thread(() -> JSplash.main(new String[0])).start();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof JSplash && f.isShowing()) {
					return (JSplash) f;
				}
			}
		}
		throw new AssertionError("window did not open");
	}

	static void closeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	private static JOptionPane pane(int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L;; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// a dialog already answered may still show for a moment
					for (Component c : find(w, JOptionPane.class)) {
						if (((JOptionPane) c).getValue() == JOptionPane.UNINITIALIZED_VALUE) {
							Thread.sleep(300); // let the dialog finish showing, as a user's eye would
							if (w.isShowing()) {
								return (JOptionPane) c; // one that closed by itself went unseen
							}
						}
					}
				}
			}
			if (System.currentTimeMillis() >= end) {
				throw new AssertionError("no dialog within " + seconds + " s");
			}
		}
	}

	/** Waits for a message, confirm or input dialog and returns its text, leaving it open. */
	static String dialog(int seconds) throws Exception {
		return String.valueOf(pane(seconds).getMessage());
	}

	/**
	 * Answers the open dialog as a user does: types or picks the text of an input dialog and
	 * presses OK, or presses the button of an option index (YES_OPTION, NO_OPTION, OK_OPTION).
	 */
	static void answer(Object value) throws Exception {
		JOptionPane p = pane(5);
		SwingUtilities.invokeAndWait(() -> {
			if (value instanceof String) {
				for (Component c : find(p, javax.swing.JTextField.class)) {
					((javax.swing.JTextField) c).setText((String) value);
				}
				for (Component c : find(p, javax.swing.JComboBox.class)) {
					((javax.swing.JComboBox<?>) c).setSelectedItem(value);
				}
			}
			List<AbstractButton> options = new ArrayList<>();
			for (Component b : find(p, javax.swing.JButton.class)) {
				if (!((AbstractButton) b).getText().isEmpty()) {
					options.add((AbstractButton) b);
				}
			}
			options.get(value instanceof Integer ? (Integer) value : 0).doClick();
		});
	}

	/** Waits for a dialog, checks nothing, answers it with OK and returns its text. */
	static String ok(int seconds) throws Exception {
		String text = dialog(seconds);
		answer(JOptionPane.OK_OPTION);
		return text;
	}

	/** Picks a file or folder in the open file chooser, or cancels it for null. */
	static void choose(File file) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				List<Component> found = w.isShowing() ? find(w, JFileChooser.class) : List.of();
				if (!found.isEmpty()) {
					JFileChooser fc = (JFileChooser) found.get(0);
					Thread.sleep(300);
					SwingUtilities.invokeLater(() -> {
						if (file == null) {
							fc.cancelSelection();
						} else {
							fc.setSelectedFile(file);
							fc.approveSelection();
						}
					});
					return;
				}
			}
		}
		throw new AssertionError("no file chooser");
	}

	static AbstractButton button(Container c, String text) {
		for (Component b : find(c, AbstractButton.class)) {
			if (text.equals(((AbstractButton) b).getText())) {
				return (AbstractButton) b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Clicks a button of the window or a menu item, named by its text or, where texts repeat, by
	 * its field (jButton6), as the user releases the mouse on it.
	 */
	static void click(JSplash app, String text) throws Exception {
		AbstractButton b;
		if (text.matches("j[A-Za-z]+[0-9]+[A-Z]*")) {
			b = (AbstractButton) field(app, text);
		} else {
			try {
				b = button(app.getContentPane(), text);
			} catch (AssertionError e) {
				b = button(app.getJMenuBar(), text);
			}
		}
		AbstractButton target = b;
		SwingUtilities.invokeLater(() -> {
			if (target instanceof JMenuItem) {
				target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED,
						System.currentTimeMillis(), 0, 1, 1, 1, false));
			} else {
				target.doClick();
			}
		});
	}

	/** Waits until a telnet session other than before has run and ended, and the window is idle. */
	static void done(JSplash app, TelnetClient before, int seconds) throws Exception {
		long stable = 0;
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
			TelnetClient tc = app.tc;
			boolean idle = tc != null && tc != before && tc.th == null && tc.telnetTh == null
					&& app.getCursor().getType() == java.awt.Cursor.DEFAULT_CURSOR;
			stable = idle ? stable + 50 : 0;
			if (stable >= 600) {
				SwingUtilities.invokeAndWait(() -> { });
				return;
			}
		}
		throw new AssertionError("the box job did not end within " + seconds + " s");
	}

	static List<String> enabledButtons(JSplash app) {
		List<String> on = new ArrayList<>();
		for (Component b : find(app.getContentPane(), AbstractButton.class)) {
			if (b.isEnabled() && !(b instanceof javax.swing.JCheckBox) && !((AbstractButton) b).getText().isEmpty()) {
				on.add(((AbstractButton) b).getText());
			}
		}
		return on;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static List<Component> find(Container c, Class<?> type) {
		List<Component> out = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				out.add(child);
			}
			if (child instanceof Container) {
				out.addAll(find((Container) child, type));
			}
		}
		if (c instanceof javax.swing.JMenu) {
			for (Component child : ((javax.swing.JMenu) c).getMenuComponents()) {
				if (type.isInstance(child)) {
					out.add(child);
				}
			}
		}
		return out;
	}
}
