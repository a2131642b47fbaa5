/*
 * Runs one-shot FTP jobs against a single server: transfers in both directions, mount-point
 * probes, a rename and name listings. The setters supply server, credentials, passive flag, dialog
 * parent and splash window, and must be called before a job runs. Every job builds a fresh client,
 * connects, logs in, optionally sends PASV, does its work and closes the connection in a finally
 * block, so no connection outlives a call. Depending on the method, failures come back as a
 * rethrown exception, an error dialog, a false or -1 result, or console output only.
 */
package jIM;

import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import sunnetftp.FtpClient;

public class Jftp {

	 /**
	  * When true, each job sends a raw PASV right after login and only logs the reply.
	  */
	 private boolean passive;
	 /**
	  * Host handed straight to openServer and quoted in every error message.
	  */
	 private String url;
	 private String user;
	 private String pass;
	 /**
	  * Parent for error and info dialogs; when null, JOptionPane centres them on a default frame.
	  */
	 private Container cnt;
	 /**
	  * Splash window whose label and progress bar flashFile drives, so setInst must precede it;
	  * testdev uses its own argument instead.
	  */
	 private JSplash inst;
	
	 /**
	  * Re-declares issueCommand as public so raw commands such as PASV and CWD can be sent from
	  * this class.
	  */
	 class FtpClientWrapper extends FtpClient {

		 public int issueCommand(String command) throws IOException {
			 return super.issueCommand(command);
		 }
	 }
	
	public void setInst(JSplash inst) {
		this.inst = inst;
	}

	public void setPassiveMode(boolean on)
	{
		passive=on;
	}
	public void setURL(String url)
	{
		this.url=url;
	}
	public void setUser(String userName)
	{
		this.user=userName;
	}
	public void setPass(String password)
	{
		this.pass=password;
	}
	
	public void setCnt(Container cnt) {
		this.cnt = cnt;
	}

	/**
	 * Uploads local file NFile under the remote name File in binary mode.
	 */
	public void putFile(String File, String NFile) throws Exception
	{
		BufferedInputStream in=null;
		BufferedOutputStream out=null;
		FileInputStream fis = null;
		FtpClientWrapper c=new FtpClientWrapper();
		try
		{
		  String server=url;
		  String filename=NFile;
		  
		  String pathsep=System.getProperty("file.separator");
		  // The stripped name is used only for the log line: with separator "/" and NFile
		  // "/tmp/a.img", index 4 gives "a.img".
		  int i=NFile.lastIndexOf(pathsep);
		  if (i != -1) {
		  	 filename = NFile.substring(i+1);
		  }
		  
		  System.out.println("Open FTP Server with server='" + server+"' ...");
		  // open connection to server
		  c.openServer(server);
		  String response= c.getResponseString();
		  System.out.println("Response: " + response);
		  
		  // logon to server
		  System.out.println("Logon server='" + server+"', user='"+user+"', pass='****' ...");
		  c.login(user,pass);
		  response =  c.getResponseString();
		  System.out.println("Response: " + response);
	
		  if (passive)
			{
			  // set passive mode
			  System.out.println("Setting passive mode...");
			  i = c.issueCommand("PASV");
			  System.out.println("Response Integer: " + i);
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
			}
		  
		  // binary mode
		  c.binary();
		  response =  c.getResponseString();
		  System.out.println("Response: " + response);
	
		  System.out.println("Writing File to Ftp Server. File: '" + filename +"' ...");

		  // write data
		  out = new BufferedOutputStream(c.put(File),1024);

		  fis = new FileInputStream(NFile);
		  in = new BufferedInputStream(fis);
		  int b;
		  // Copies byte by byte; the 1024-byte buffer batches the writes to the remote stream.
		  while((b = in.read()) != -1)
			out.write(b);
		  
		} catch (Exception e) {
			String msg = "Failed to load URL '"+url+"' to ftp server. " + e.getMessage();
			e.printStackTrace();
			// Only the message survives into the new Exception, so callers lose the original type;
			// the stack trace is printed first.
			throw new Exception(msg);
		}
		finally
		{
			// out is closed first so buffered bytes are flushed and the upload ends before the
			// local file is released; if out is still null, the NullPointerException skips the
			// rest of this block and is only printed.
			try {	out.close(); out=null;
					fis.close(); fis=null;
					in.close();	 in=null;
				}
				catch (Exception e) { e.printStackTrace(); }
			
			try {
				  System.out.println("Closing server...");
				  // close server and disconnect
				  c.closeServer();
			} catch (Exception e) { e.printStackTrace(); }
		}
		
	}

	/**
	 * Downloads remote Fin to local Fout and returns whether the whole exchange succeeded.
	 * Connection and login errors are shown in a dialog instead of thrown; the streams then stay
	 * null, and the finally block turns the result false.
	 */
	public boolean getFile(String Fin, String Fout, boolean binary) throws Exception
	{
		boolean res = true;

		BufferedOutputStream out = null; 
		BufferedInputStream  in	= null;

		FileOutputStream     fos = null;
		
		// create ftp client wrapper
		FtpClientWrapper c=new FtpClientWrapper();
		
		try
		{
		  c.setConnectTimeout(5000);			// serve per gestire IP errato
		  	
		  String server=url;
		  
		  System.out.println("Open FTP Server with server='" + server+"' ...");
		  // open connection to server
		  c.openServer(server);
		  
		  
		  String response = c.getResponseString();
		  System.out.println("Response: " + response);
		  
		  // logon to server
		  System.out.println("Logon server='" + server+"', user='"+user+"', pass='****' ...");
		  c.login(user,pass);
		  response =  c.getResponseString();
		  System.out.println("Response: " + response);
	
		  if (passive)
			{
			  // set passive mode
			  System.out.println("Setting passive mode...");
			  int i=c.issueCommand("PASV");
			  System.out.println("Response Integer: " + i);
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
			}
	
		  // Without this step, FTP's default ASCII type applies to the transfer.
		  if (binary)
		  {	
			  // binary mode
			  c.binary();
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
		  }
	
		  System.out.println("Reading File from Ftp Server. File: '" + Fin +"' ...");
		  	// read data
		  	
		  		try {
		  			in = new BufferedInputStream(c.get(Fin),1024);
		  		
		  			fos = new FileOutputStream(Fout);
		  			out = new BufferedOutputStream(fos);
					int b;
					
					while((b = in.read()) != -1)
						out.write(b);
		  		}  catch (FileNotFoundException fnfe) {
					// Raised when get finds no remote file or when Fout cannot be created; either
					// case is reported only through the false result and the console.
					res = false;
					String msg = "Failed to download URL '"+url+"' from ftp server. " + fnfe.getMessage();
					// this happens when file doesn't exist
					System.out.println(msg);
				}
	
			} catch (Exception e) {
				String msg = url+" : "+e.getMessage();
				// A timeout from the 5-second connect limit gets a message about the address
				// instead of the raw text.
				if ("connect timed out".equals(e.getMessage())) {
					msg = url + " :  IP Address not valid";
				}
				String title = "Connection Control";
				JMessageBox jmb = new JMessageBox();
				jmb.errorDialog(cnt, msg, title);
			}
		
	 	finally
		{
			// If a stream is still null, close throws NullPointerException, which is how a
			// download that never started ends with false. Later closes in this block are then
			// skipped, so the remote stream is closed first.
			try {	in.close();	 in=null;
					out.close(); out=null;
					fos.close(); fos=null;
				}
				catch (NullPointerException npe) {
					res = false;
					String msg = "File never open URL '"+url+"' from ftp server. " + npe.getMessage();
					System.out.println(msg);
				}

			
			try {
				  System.out.println("Closing server...");
				  // close server and disconnect
				  c.closeServer();
			} catch (Exception e) {
				// A failed close also makes the result false, even if the file was fully copied.
				res=false;
				e.printStackTrace(); }
			
		}
		return res;
	}

	/**
	 * Probes the USB, hard-disk and CF mount points and returns a bit sum: 1 for USB, 2 for HDD, 4
	 * for CF, each counted only when its fwpro folder was listed, or -1 when connecting or logging
	 * in fails. Device flags and handshake on inst are set as side effects.
	 */
	public int testdev(boolean state, JSplash inst) throws Exception
	{
		int dev = 0;
		boolean noerror = true; //true if no error detects 
		
	
		boolean usb = false, hdd = false, cf = false;

		BufferedOutputStream out = null; 
		BufferedInputStream  in	= null;

		FileOutputStream     fos = null;
		
		
		// create ftp client wrapper
		FtpClientWrapper c=new FtpClientWrapper();
		
		try
		{
		  // Three seconds, so an unreachable address ends the probe quickly.
		  c.setConnectTimeout(3000);
		  String server=url;
		  
		  System.out.println("Open FTP Server with server='" + server+"' ...");
		  // open connection to server
		  c.openServer(server);
		  
		  String response= c.getResponseString();
		  System.out.println("Response: " + response);
		 
		  // logon to server
		  System.out.println("Logon server='" + server+"', user='"+user+"', pass='****' ...");
		  c.login(user,pass);
		  response =  c.getResponseString();
		  System.out.println("Response: " + response);
	
		  if (passive)
			{
			  // set passive mode
			  System.out.println("Setting passive mode...");
			  int i=c.issueCommand("PASV");
			  System.out.println("Response Integer: " + i);
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
			}
		
		  // Each device is probed in its own try: a CWD into lost+found tells whether the mount
		  // exists, then a CWD into fwpro whether the firmware folder does. Presence is decided
		  // only by whether issueCommand throws; its reply code is not read. The paths are
		  // absolute, so one probe's directory never affects the next.
		  try {
			  String cmd = "CWD /var/mnt/usb/lost+found";
			  c.issueCommand(cmd);
			  inst.usbdev  =true;
			  try {
				cmd = "CWD /var/mnt/usb/fwpro";    
			  	c.issueCommand(cmd);
			  	inst.fwpro = true;
			  	// Names of the fwpro entries go to ./listusb in the working directory, replacing
			  	// any earlier file.
			  	String Fout=".";
			  	Fout+=System.getProperty("file.separator");
			  	Fout+="listusb";
	
				fos = new FileOutputStream(Fout);
				out = new BufferedOutputStream(fos);
				
	            int b;
				// Set before listing, so a failure while listing reaches the catch below, which
				// resets it.
				usb = true;
		  	 	in = new BufferedInputStream(c.nameList("./"),1024);
				while((b = in.read()) != -1)
					out.write(b);
				response =  c.getResponseString();
				System.out.println("Response: " + response);
				 out.close();
				 fos.close();
				 in.close();
			
			     out = null;
			     fos = null;
				 in = null;
				 } catch (Exception e) { inst.fwpro=false; usb=false; }
			} catch (Exception e) { 
				inst.usbdev = false; 
				inst.fwpro=false; 
				usb=false;
		    }
		  
		  try {
			  String cmd = "CWD /hdd/lost+found";
			  c.issueCommand(cmd);
			  // The HDD probe keeps no fwpro flag on inst; only the local hdd bit records that the
			  // folder was listed.
			  inst.hddev = true;
			  try
			  {
				  cmd = "CWD /hdd/fwpro";
				  c.issueCommand(cmd);
			  	  String Fout=".";
			  	  Fout+=System.getProperty("file.separator");
			  	  Fout+="listhdd";
					fos = new FileOutputStream(Fout);
					out = new BufferedOutputStream(fos);
					int b;
					hdd = true;
			  	 	in = new BufferedInputStream(c.nameList("./"),1024);
					while((b = in.read()) != -1)
						out.write(b);
					response =  c.getResponseString();
					System.out.println("Response: " + response);
					 out.close();
					 fos.close();
					 in.close();
					 out = null;
				     fos = null;
					 in = null;
			  } catch (Exception e) {  hdd=false; }
		  } catch (Exception e) { inst.hddev = false; }
		   
		  try {
			  String cmd = "CWD /var/mnt/cf/lost+found";			//CARD
			  c.issueCommand(cmd);
			  inst.cfdev  =true;
			  try {
				cmd = "CWD /var/mnt/cf/fwpro";    			//CARD
			  	c.issueCommand(cmd);
			  	
			  	String Fout=".";
			  	Fout+=System.getProperty("file.separator");
			  	Fout+="listcf";
	
				fos = new FileOutputStream(Fout);
				out = new BufferedOutputStream(fos);
				
	            int b;
				cf = true;
		  	 	in = new BufferedInputStream(c.nameList("./"),1024);
				while((b = in.read()) != -1)
					out.write(b);
				response =  c.getResponseString();
				System.out.println("Response: " + response);
				 out.close();
				 fos.close();
				 in.close();
			
			     out = null;
			     fos = null;
				 in = null;
			  } catch (Exception e) { 
				  // Unlike the USB and HDD probes, a failure in the folder step here also clears
				  // the device flag on inst.
				  cf=false; 
				  inst.cfdev= false; 
				  
			  }
			} catch (Exception e) { 
				inst.cfdev = false; 
			}
		  
	
		} catch (Exception e) {
			// Only errors before the probes land here, since each probe catches its own; the four
			// action buttons on inst are disabled.
			noerror = false;
			String title = "Connection Control";
			JMessageBox jmb = new JMessageBox();
			// -1 reaches the return because no probe has set a bit yet, so none of the additions
			// below runs.
			dev = -1;
			String msg = url+" error:\n" + e.getMessage();
			jmb.errorDialog(cnt, msg, title);
			inst.jButton9.setEnabled(false);
			inst.jButton12.setEnabled(false);
			inst.jButton13.setEnabled(false);
			inst.jButton14.setEnabled(false);
		}
		finally
		{
		  
			try {
				  System.out.println("Closing server...");
				  // close server and disconnect
				  c.closeServer();
			} catch (Exception e) { e.printStackTrace(); }

			// The success dialog appears only when the caller asks for it and the connection
			// worked, even if no device was found.
			if (state) {
				if (noerror ) {
					String msg = "Connection Test OK";
					String title = "Connection Control";
					JMessageBox jmb = new JMessageBox();
					jmb.infoDialog(cnt, msg, title);
				}
			}
		}
		
		// Example: USB and CF found gives 1 + 4 = 5. Plain assignment for USB works because dev is
		// still 0 whenever usb is true.
		if (usb) 
			dev = 1; 
		if (hdd)  
			dev += 2; 
		if (cf)
			dev += 4;
		// Set even after a connection error.
		inst.handshake = "Ok";
		return dev;
	}
	
	/**
	 * Renames oldname to newname in the fwpro folder of the USB mount when usb is true, otherwise
	 * in that of the HDD. Every failure is only printed, so no exception reaches the caller.
	 */
	public void renimg(boolean usb, String oldname, String newname) throws Exception {
	
		FtpClientWrapper c=new FtpClientWrapper();
		
		try
		{
		  String server=url;
		  
		  System.out.println("Open FTP Server with server='" + server+"' ...");
		  
		  // open connection to server
		  c.openServer(server);
		  
		  String response= c.getResponseString();
		  System.out.println("Response: " + response);
		  
		  // logon to server
		  System.out.println("Logon server='" + server+"', user='"+user+"', pass='****' ...");
		  c.login(user,pass);
		  response =  c.getResponseString();
		  System.out.println("Response: " + response);
	
		  if (passive) {
			  // set passive mode
			  System.out.println("Setting passive mode...");
			  int i=c.issueCommand("PASV");
			  System.out.println("Response Integer: " + i);
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
		  }
		  try {
			  String cmd = "CWD /var/mnt/usb/fwpro";
			  if (!usb)
				 cmd = "CWD /hdd/fwpro";
			  c.issueCommand(cmd);
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
			  
			  // Both names resolve inside the folder entered above; if the CWD throws, the rename
			  // is skipped.
			  c.rename(oldname, newname);
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
		  } catch (Exception e) {   
			  System.out.println(e.getMessage());
		  }
		} catch (Exception e) {  
			  System.out.println(e.getMessage());
		} finally {
			try {
				  System.out.println("Closing server...");
				  // close server and disconnect
				  c.closeServer();
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Uploads like putFile but shows msg and a percentage in inst's label and progress bar during
	 * the copy.
	 */
	public void flashFile(String File1, String NFile, String msg) throws Exception
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		FtpClientWrapper c = new FtpClientWrapper();
		try
		{
		  String server=url;

		  String filename=NFile;
		  
		  String pathsep=System.getProperty("file.separator");
		  int i=NFile.lastIndexOf(pathsep);
		  if (i != -1) {
		  	 filename = NFile.substring(i+1);
		  }
		  
		  System.out.println("Open FTP Server with server='" + server+"' ...");
		  // open connection to server
		  c.openServer(server);
		  String response= c.getResponseString();
		  System.out.println("Response: " + response);

		  // logon to server
		  System.out.println("Logon server='" + server+"', user='"+user+"', pass='****' ...");
		  c.login(user,pass);
		  response =  c.getResponseString();
		  System.out.println("Response: " + response);
	
		  if (passive)
			{
			  // set passive mode
			  System.out.println("Setting passive mode...");
			  i = c.issueCommand("PASV");
			  System.out.println("Response Integer: " + i);
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
			}
		  
		  // binary mode
		  c.binary();
		  response =  c.getResponseString();
		  System.out.println("Response: " + response);
	
		  System.out.println("Writing File to Ftp Server. File: '" + filename +"' ...");

		  File f = new File(NFile);
		  // The local length is the 100% mark; a missing file gives 0, but the FileInputStream
		  // below then fails before any division.
		  long lun = f.length();
		  f = null;

		  // write data
		  out = new BufferedOutputStream(c.put(File1),1024);

		  FileInputStream fis = new FileInputStream(NFile);
		  in = new BufferedInputStream(fis);
		  
		  int progress = 0;
		  int perc = 0;
		  
		  inst.jLabel4.setText(msg);
		  inst.jProgressBar4.setVisible(true);

		  int b;
		  while((b = in.read()) != -1) {
			
			// Percent of bytes already written, computed before the count rises: with lun 200 the
			// bar shows 50 at the 101st byte and tops out at 99. The 100L makes the product long,
			// so files over about 21 MB do not overflow int.
			perc = (int) (progress*100L/lun);
		    out.write(b);
		    
		    inst.jProgressBar4.setValue(perc);
		    progress++;
		  }
		  
		  // The label and bar are reset only after a complete copy; after an exception they keep
		  // their last state.
		  inst.jLabel4.setText("");
		  inst.jProgressBar4.setVisible(false);

		} catch (Exception e) {
			String msErr = "Failed to load URL '"+url+"' to ftp server. " + e.getMessage();
			e.printStackTrace();
			throw new Exception(msErr);
		}
		finally
		{
			// Closing out flushes the last buffered bytes and ends the upload; closing in also
			// closes the FileInputStream it wraps.
			try {	out.close(); out=null;
					in.close();	 in=null;
				}
				catch (Exception e) { e.printStackTrace(); }
			try {
				  System.out.println("Closing server...");
				  // close server and disconnect
				  c.closeServer();
			} catch (Exception e) { e.printStackTrace(); }
		}
		
	}

	/**
	 * Saves the server's name listing for pattern into the local file list. Listing errors are
	 * dropped silently and connection errors go to a dialog, so no Exception leaves this method.
	 */
	public void getlist(String list, String pattern) throws Exception
	{
		// create ftp client wrapper
		FtpClientWrapper c=new FtpClientWrapper();
		
		try
		{
		  // Same 3-second connect limit as testdev.
		  c.setConnectTimeout(3000);
		  String server=url;
		  
		  System.out.println("Open FTP Server with server='" + server+"' ...");
		  // open connection to server
		  c.openServer(server);
		  
		  String response= c.getResponseString();
		  System.out.println("Response: " + response);
		 
		  // logon to server
		  System.out.println("Logon server='" + server+"', user='"+user+"', pass='****' ...");
		  c.login(user,pass);
		  response =  c.getResponseString();
		  System.out.println("Response: " + response);
	
		  if (passive)
			{
			  // set passive mode
			  System.out.println("Setting passive mode...");
			  int i=c.issueCommand("PASV");
			  System.out.println("Response Integer: " + i);
			  response =  c.getResponseString();
			  System.out.println("Response: " + response);
			}
		  
		  
			  try {
				  FileOutputStream fos = new FileOutputStream(list);
				  BufferedOutputStream out = new BufferedOutputStream(fos);
			      BufferedInputStream in = new BufferedInputStream(c.nameList(pattern),1024);
	              int b;
				
				  while((b = in.read()) != -1)
					out.write(b);
				  response =  c.getResponseString();
				  System.out.println("Response: " + response);
				  out.close();
				  fos.close();
				  in.close();
			  
				  out = null;
				  fos = null;
				  in = null;
			  }   catch (Exception e) {  }
		} catch (Exception e) {
			String msg = url+" : "+e.getMessage();
			String title = "Connection Control";
			JMessageBox jmb = new JMessageBox();
			jmb.errorDialog(cnt, msg, title);
		}
		finally
		{
		  
			try {
				  System.out.println("Closing server...");
				  // close server and disconnect
				  c.closeServer();
			} catch (Exception e) { e.printStackTrace(); }
 		}
	}

}
