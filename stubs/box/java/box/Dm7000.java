/*
 * Stand-in for a Dreambox DM7000, so that jIM's own code can run its jobs on this machine. It is
 * not a rebuilt box: it lays out the box's file tree afresh from stubs/box/tree, serves it over
 * FTP on port 21 (Apache FtpServer, user root / password dreambox) and gives a telnet login on
 * port 23 to a real shell, Debian's static busybox, in a chroot of the tree. The box tools the
 * program calls (mount, df, eraseall, reboot, ...) are small scripts in the tree. Needs root.
 */
package box;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.NLST;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Dm7000 {

	static final String USER = "root";
	static final String PASSWORD = "dreambox";
	/** The reboot tool leaves this file; the box then ends every telnet session. */
	static final String REBOOT_MARK = "var/run/reboot";

	final Path tree;
	private FtpServer ftp;
	private ServerSocket telnet;
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	private volatile boolean running;

	public Dm7000(Path tree) {
		this.tree = tree.toAbsolutePath();
	}

	public static void main(String[] args) throws Exception {
		Path tree = Paths.get(args.length > 0 ? args[0] : "target/dm7000");
		Dm7000 box = new Dm7000(tree);
		box.start(Paths.get("stubs", "box", "tree"));
		Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
		System.out.println("DM7000 stand-in up: telnet 23, ftp 21 on 127.0.0.1; the box's tree is " + box.tree);
		System.out.println("Ctrl-C stops it.");
		Thread.currentThread().join();
	}

	public void start(Path skeleton) throws Exception {
		layTree(skeleton);
		ftp = ftpServer();
		ftp.start();
		telnet = new ServerSocket(23, 50, InetAddress.getLoopbackAddress());
		running = true;
		daemon(this::accept);
		daemon(this::watchReboot);
	}

	public void stop() {
		running = false;
		try {
			if (telnet != null) {
				telnet.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		endSessions();
		if (ftp != null) {
			ftp.stop();
		}
	}

	/** A fresh tree: the skeleton, busybox and its applets, the flash partitions and the mounts. */
	void layTree(Path skeleton) throws Exception {
		if (Files.exists(tree)) {
			run("rm", "-rf", tree.toString());
		}
		run("cp", "-a", skeleton.toAbsolutePath() + "/.", tree.toString());
		Files.copy(Paths.get("/bin/busybox"), tree.resolve("bin/busybox"), StandardCopyOption.COPY_ATTRIBUTES);
		for (String applet : run("/bin/busybox", "--list-full").split("\n")) {
			Path link = tree.resolve(applet.trim());
			if (!applet.isBlank() && !Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
				Files.createDirectories(link.getParent());
				Files.createSymbolicLink(link, Paths.get("/bin/busybox"));
			}
		}
		for (String dir : new String[] {"tmp", "var/run", "var/mnt", "dev/mtdblock/1/tuxbox/plugins",
				"dev/scsi/host0/bus0/target0/lun0/disc"}) {
			Files.createDirectories(tree.resolve(dir));
		}
		Files.createSymbolicLink(tree.resolve("mnt"), Paths.get("var/mnt"));
		// busybox's shell runs a script that lacks "#!" through /proc/self/exe
		Files.createDirectories(tree.resolve("proc/self"));
		Files.createSymbolicLink(tree.resolve("proc/self/exe"), Paths.get("/bin/busybox"));
		run("mknod", "-m", "666", tree.resolve("dev/null").toString(), "c", "1", "3");
		run("mknod", "-m", "666", tree.resolve("dev/zero").toString(), "c", "1", "5");
		Files.createDirectories(tree.resolve("dev/mtd"));
		long[][] flash = {{0, 6291456}, {1, 1835008}, {3, 8126464}, {6, 6291456}};
		for (long[] part : flash) {
			try (RandomAccessFile f = new RandomAccessFile(tree.resolve("dev/mtd/" + part[0]).toFile(), "rw")) {
				f.setLength(part[1]);
			}
		}
		// each mount of etc/mtab whose device is a folder: lost+found on it, its content at the mount point
		for (String line : Files.readAllLines(tree.resolve("etc/mtab"))) {
			String[] m = line.split(" ");
			Path dev = tree.resolve(m[0].substring(1));
			Path dir = tree.resolve(m[1].substring(1));
			Files.createDirectories(dev.resolve("lost+found"));
			Files.createSymbolicLink(dir, dir.getParent().relativize(dev));
		}
	}

	private FtpServer ftpServer() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		listener.setServerAddress("127.0.0.1");
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser root = new BaseUser();
		root.setName(USER);
		root.setPassword(PASSWORD);
		root.setHomeDirectory(tree.toString());
		root.setAuthorities(List.<Authority>of(new WritePermission()));
		users.save(root);
		factory.setUserManager(users);
		CommandFactoryFactory commands = new CommandFactoryFactory();
		commands.addCommand("NLST", new Nlst());
		factory.setCommandFactory(commands.createCommandFactory());
		return factory.createServer();
	}

	/** NLST as the box's ftpd answers a pattern in a folder: each name with that folder. */
	static class Nlst extends AbstractCommand {
		private final NLST plain = new NLST();

		@Override
		public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
				throws IOException, FtpException {
			String arg = request.getArgument();
			int slash = arg == null ? -1 : arg.lastIndexOf('/');
			if (slash < 0 || !arg.contains("*")) {
				plain.execute(session, context, request);
				return;
			}
			String dir = arg.substring(0, slash + 1);
			String glob = arg.substring(slash + 1).replace(".", "\\.").replace("*", ".*");
			StringBuilder names = new StringBuilder();
			for (FtpFile f : session.getFileSystemView().getFile(dir).listFiles()) {
				if (f.getName().matches(glob)) {
					names.append(dir).append(f.getName()).append("\r\n");
				}
			}
			session.resetState();
			session.write(new DefaultFtpReply(150, "Opening data connection."));
			try {
				session.getDataConnection().openConnection().transferToClient(session.getFtpletSession(), names.toString());
				session.write(new DefaultFtpReply(226, "Transfer complete."));
			} catch (Exception e) {
				session.write(new DefaultFtpReply(425, "Can't open data connection."));
			} finally {
				session.getDataConnection().closeDataConnection();
			}
		}
	}

	private void accept() {
		while (running) {
			try {
				Socket s = telnet.accept();
				daemon(() -> new Session(s).run());
			} catch (IOException e) {
				return;
			}
		}
	}

	private void watchReboot() {
		Path mark = tree.resolve(REBOOT_MARK);
		while (running) {
			try {
				Thread.sleep(200);
				if (Files.deleteIfExists(mark)) {
					Thread.sleep(1000);
					endSessions();
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	private void endSessions() {
		for (Session s : sessions) {
			s.close();
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static String run(String... cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException(String.join(" ", cmd) + ": " + out);
		}
		return out;
	}

	/** One telnet login: login: and Password:, then the shell, echoing each line typed. */
	class Session {
		private final Socket socket;
		private InputStream in;
		private OutputStream out;
		private Process shell;
		private boolean afterCr;
		private volatile long lastSend;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			sessions.add(this);
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				send("\r\nDM7000 stand-in\r\n\r\nlogin: ");
				String user = readLine(true);
				send("Password: ");
				String password = readLine(false);
				if (!USER.equals(user) || !PASSWORD.equals(password)) {
					send("\r\n\r\nLogin incorrect\r\n");
					return;
				}
				ProcessBuilder pb = new ProcessBuilder("chroot", tree.toString(), "/bin/busybox", "ash", "-i");
				pb.environment().clear();
				pb.environment().put("HOME", "/");
				pb.environment().put("ENV", "/lib/tools.sh");
				pb.environment().put("PATH", "/bin:/sbin:/usr/bin:/usr/sbin");
				pb.environment().put("PS1", "$(p=$PWD; [ \"$p\" = / ] && p='~'; echo \"$p\") > ");
				shell = pb.redirectErrorStream(true).start();
				InputStream sh = shell.getInputStream();
				// the shell's greeting and first prompt go out whole, before any line typed is read
				StringBuilder first = new StringBuilder();
				while (!first.toString().endsWith("~ > ")) {
					int c = sh.read();
					if (c < 0) {
						return;
					}
					first.append((char) c);
				}
				send(("\n" + first).replace("\n", "\r\n"));
				daemon(() -> pump(sh));
				OutputStream toShell = shell.getOutputStream();
				for (String line; (line = readLine(true)) != null;) {
					// the echo goes out apart from what the command prints
					sleep(60);
					toShell.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
					toShell.flush();
				}
			} catch (Exception e) {
				// the client went away, or the box went down
			} finally {
				close();
			}
		}

		/** The shell's output, a line at a time, as a box's slower terminal gives it. */
		private void pump(InputStream sh) {
			byte[] buf = new byte[4096];
			try {
				for (int n; (n = sh.read(buf)) > 0;) {
					String text = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
					for (int start = 0, end; start < text.length(); start = end) {
						end = text.indexOf('\n', start) + 1;
						if (end == 0) {
							end = text.length();
						}
						if (start > 0) {
							sleep(20);
						}
						send(text.substring(start, end).replace("\n", "\r\n"));
					}
				}
			} catch (IOException e) {
				// session closed
			}
			close();
		}

		/** A line ended by CR, LF or CR LF; echoed back when echo is on (not for a password). Null at the end of input. */
		private String readLine(boolean echo) throws IOException {
			StringBuilder line = new StringBuilder();
			for (int c; (c = in.read()) >= 0;) {
				if ((c == '\n' || c == 0) && afterCr) {
					afterCr = false;
					continue;
				}
				afterCr = c == '\r';
				if (c == '\r' || c == '\n') {
					// what the last command printed goes out whole before the echo of the next line
					while (System.currentTimeMillis() - lastSend < 40) {
						sleep(5);
					}
					if (echo) {
						send(line + "\r\n");
					}
					return line.toString();
				}
				line.append((char) c);
			}
			return null;
		}

		private synchronized void send(String s) throws IOException {
			out.write(s.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			lastSend = System.currentTimeMillis();
		}

		private void sleep(long millis) throws IOException {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		void close() {
			sessions.remove(this);
			if (shell != null) {
				try (Stream<ProcessHandle> children = shell.descendants()) {
					children.forEach(ProcessHandle::destroyForcibly);
				}
				shell.destroyForcibly();
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
