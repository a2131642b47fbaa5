/*
 * Stand-in for the old JDK class sun.net.ftp.FtpClient, which current JDKs no longer have and
 * whose package cannot load from the class path. It keeps only the members Jftp calls and hands
 * the work on to Apache Commons Net's FTPClient.
 */
package sunnetftp;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClient {

	private final FTPClient ftp = new FTPClient();

	public void setConnectTimeout(int millis) {
		ftp.setConnectTimeout(millis);
	}

	/** Connects to port 21 of host; a connect that runs out of time says "connect timed out". */
	public void openServer(String host) throws IOException {
		try {
			ftp.connect(host, FTP.DEFAULT_PORT);
		} catch (SocketTimeoutException e) {
			throw new SocketTimeoutException("connect timed out");
		}
		check(ftp.getReplyCode());
	}

	public void login(String user, String password) throws IOException {
		if (!ftp.login(user, password)) {
			throw new IOException(getResponseString());
		}
	}

	/** Sends a raw command and throws on an error reply; PASV also makes later transfers passive. */
	protected int issueCommand(String command) throws IOException {
		int code = check(ftp.sendCommand(command));
		if (command.equalsIgnoreCase("PASV")) {
			ftp.enterLocalPassiveMode();
		}
		return code;
	}

	public String getResponseString() {
		return ftp.getReplyString();
	}

	public void binary() throws IOException {
		if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
			throw new IOException(getResponseString());
		}
	}

	public OutputStream put(String name) throws IOException {
		OutputStream out = ftp.storeFileStream(name);
		if (out == null) {
			throw new IOException(getResponseString());
		}
		return new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				super.close();
				ftp.completePendingCommand();
			}
		};
	}

	/** Opens a remote file for reading; a file the server can't send throws FileNotFoundException. */
	public InputStream get(String name) throws IOException {
		InputStream in = ftp.retrieveFileStream(name);
		if (in == null) {
			throw new FileNotFoundException(name + ": " + getResponseString());
		}
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				super.close();
				ftp.completePendingCommand();
			}
		};
	}

	/** The names in path, one a line. */
	public InputStream nameList(String path) throws IOException {
		String[] names = ftp.listNames(path);
		if (names == null) {
			throw new IOException(getResponseString());
		}
		StringBuilder list = new StringBuilder();
		for (String name : names) {
			list.append(name).append('\n');
		}
		return new ByteArrayInputStream(list.toString().getBytes());
	}

	public void rename(String from, String to) throws IOException {
		if (!ftp.rename(from, to)) {
			throw new IOException(getResponseString());
		}
	}

	public void closeServer() throws IOException {
		if (ftp.isConnected()) {
			try {
				ftp.logout();
			} finally {
				ftp.disconnect();
			}
		}
	}

	private int check(int code) throws IOException {
		if (!FTPReply.isPositiveCompletion(code) && !FTPReply.isPositiveIntermediate(code)) {
			throw new IOException(getResponseString());
		}
		return code;
	}
}
