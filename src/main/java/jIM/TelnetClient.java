package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

class TelnetClient extends Canvas implements Runnable {

	private static final long serialVersionUID = 1L;
	Container cnt;
	/**
	 * errors is set by each operation and read at its end to choose between the success dialog
	 * and the error dialog. noreply is cleared before each reboot command.
	 */
	boolean errors, sendimage, renameimg, eraseimg, iflash, tfwpro, setboot, setsettings,
			formatusb, mountusb, reboot, getspace , noreply;
	String oldname, newname, pathsep;	
	String settingPath;
	static boolean active;
	boolean settings, login, paswd;
	/**
	 * dest is joined to imgName with no separator, so it must end with one. The result is the
	 * target directory on the device.
	 */
	String host, usr, pswd, homedir, dest, imgName, imgPath;
	/**
	 * instTyp selects the device: 0 pairs usbAvailable with jProgressBar1, 1 pairs hddAvailable
	 * with jProgressBar2, and 2 pairs cfAvailable with jProgressBar1CF.
	 */
	int port, instTyp;
	Socket s;
	InputStream in;
	OutputStream out;
	Thread th, telnetTh;
	Font fn;
	Image back;
	int x, y, chw, chh, chd, width, height, w, h;
	Graphics gr, bgr;

	String term = "ANSI";
	String Cterm;
	boolean firstterm = true;
	boolean echo;
	boolean periodwork = false;
	/**
	 * multi chooses the logo path: true copies the logo into the installed image tree, false
	 * rewrites flash.
	 */
	boolean logo, multi, bkpmulti, bkpcreaflash, bkpcreamulti, bkpflash;
	JSplash inst;
	String UserOs =	System.getProperty("os.name"); 

	public TelnetClient(Container cont, boolean sndimg, boolean rename, boolean erase,
			boolean flash, boolean fwpro, boolean setBoot, boolean sett,
			boolean forusb,	boolean mountusb, boolean rebootbox, boolean space,
			boolean bkupmulti, boolean flogo, boolean multibkp, boolean flashbkp, JSplash jsp){

		active = false;
		settings = false;
		login = false;
		paswd = false;
		pathsep = System.getProperty("file.separator"); 
		cnt = cont;
		errors = false;
		sendimage = sndimg;
		renameimg = rename;
		eraseimg = erase;
		iflash = flash;
		tfwpro = fwpro;
		setboot = setBoot;
		setsettings = sett;
		formatusb = forusb;
		this.mountusb = mountusb;
		reboot = rebootbox;
		getspace = space;
		bkpmulti = bkupmulti;
		logo = flogo;
		bkpcreamulti = multibkp;
		bkpcreaflash = flashbkp;
		inst = jsp;

	} 

	public void setImg(String pt, String nm) {
		imgPath = pt;
		imgName = nm;
	}

	public void setOldName(String name, int dev) {
		oldname = name;
		instTyp = dev;
	}

	public void setLogo(String name, boolean dev) {
		oldname = name;
		multi = dev;
	}

	public void setSettPath(String pt) {
		settingPath = pt;
	}

	public void renameImage(String pt, String nm) {
		oldname = pt;
		newname = nm;
	}

	public void deleteImage(String nm) {
		newname = nm;
	}

	public void flashbkp(boolean nm) {
		bkpflash = nm;
	}

	public void setDest(int dev) {
		instTyp = dev;
		switch(dev)
		{
		case 0:
			dest = "/mnt/usb/fwpro/";
			homedir="/mnt/usb";
			break;
		case 1:
			dest = "/hdd/fwpro/";
			homedir="/hdd";
			break;
		case 2:
			dest = "/mnt/cf/fwpro/";
			homedir="/mnt/cf";
			break;
		}
	}

	public void setUser(String user) {
		usr = user;
	}

	public void setPswd(String psw) {
		pswd = psw;
	}

	public boolean isActive() {
		return active;
	}

	public void setSettings() {
		settings = true;

	}

	//Connect to the specified host and port
	public void connect(String givenhost, int givenport){
		host = givenhost;
		port = givenport;
		try{
			try {
				if ((s = new Socket(host, port)) == null) {
					System.out.println("Failed to connect to host " + host + "\n");
					return;
				}
			} catch (UnknownHostException e) {
				System.out.println("Host " + host + " not found\n");
				return;
			} catch (IOException e) {
				System.out.println("Failed to connect to host " + host + "\n");
				return;
			}
		} catch (Exception e) {
			System.out.println("Security violation on socket for host " + host
					+ "\n");
			return;
		}
		try {
			in = s.getInputStream();
			out = s.getOutputStream();
		} catch (IOException e) {
			System.out.println("Failed to get stream from socket");
			System.exit(5);
		}//try
		System.out.println("good... Connected to " + host);//no errors get things done
		th = new Thread(this);
		th.start();
	}

	public void disconnect() {
		byte[] c = new byte[4000];
		if (noreply == false) getSpace(c, 0, false); else noreply = false;
		if (th != null) {
			System.out.println("\nDisconnected from " + host);
			try {
				th.interrupt();
				try {
					th = null;
					s.close();
					s = null;
					in.close();
					in = null;
					out.close();
					out = null;
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
				}
			} catch (SecurityException se) {
				System.out.println("Security exception : " + se.getMessage());
			}
		}//if th
		active = false;
	}//disconnect

	//Implementation of Runnable
	public void run(){
		telnetTh = Thread.currentThread();
		byte[] b= new byte[4000];
		int   len = 0;
		active = true;
		inst.jimBusy();
		while (th == telnetTh && th != null && telnetTh != null){
			len = readstream(b);
			displaystream(b, len);
		}//while

		telnetTh = null;

		inst.devices = inst.getdev (host, usr, pswd, false);
		inst.handshake = "Ko";

		inst.fillDev(inst.jButton4, inst.jButton5, "." + pathsep + "listusb", inst.jList1Model, inst.jList1);	
		while (inst.handshake.compareTo("Ko") == 0);
		inst.handshake = "Ko";
		inst.fillDev(inst.jButton6, inst.jButton7,  "." + pathsep + "listhdd", inst.jList2Model, inst.jList2);
		while (inst.handshake.compareTo("Ko") == 0);
		inst.fillDev(inst.jButton4CF, inst.jButton5CF, "." + pathsep + "listcf", inst.jList1ModelCF, inst.jList1CF);

		inst.setBtns(false);
		inst.jLabel4.setText("");
		inst.jimIdle();
	}

	//Read char from stream
	char readch(){
		int c = 0;
		try {c = in.read();} catch (IOException e) {shutdown();}
		if (c == -1) shutdown();
		System.out.println("Got char " + String.valueOf(c) + " = " + String.valueOf((char)c));
		return (char)c;
	}//readch

	//Read byte[] from stream
	int readstream(byte b[]){
		int len = 0;
		try {len = in.read(b);} catch (IOException e) {System.out.println("(shutdown):"+e.getMessage());shutdown();}
		if (len == -1)  {System.out.println("len = -1");shutdown();}
		return len;
	}//readstream

	//Connection lost
	void shutdown(){
		Thread.currentThread().interrupt();
		System.out.println("(shutdown) Connection closed");
		active = false;
		try { s.close(); in.close(); out.close();
		s = null; in = null; out = null;
		} catch (IOException ioe) { System.out.println(ioe.getMessage()); }
		finally { th = null; }
	}//shutdown

	void displaystream(byte b[], int len){
		for (int i = 0; i < len; i++ ){
			if (b[i] == -1) telnetparse(b, i, len);//answer telnet command sequence
			if (login == false) getstring(b, len, "login:");
			if (paswd == false) getstring(b, len, "Password:");
		}
		//procedo con le varie funzioni
		displaymsg(b, len); //Message to display everything (console)
		if (login && paswd && sendimage) sendimg(b, len);
		else if (login && paswd && renameimg) renimg(b, len);
		else if (login && paswd && eraseimg) delimg(b, len);
		else if (login && paswd && iflash) flashimg(b, len);
		else if (login && paswd && tfwpro) testfwpro(b, len);
		else if (login && paswd && setboot) setBootImg(b, len);
		else if (login && paswd && setsettings) sendSettings(b, len);
		else if (login && paswd && formatusb) setFormatUsb(b, len);
		else if (login && paswd && mountusb) setMountUsb(b, len);
		else if (login && paswd && reboot) rebootBox(b, len);
		else if (login && paswd && getspace) getSpace(b, len, true);
		else if (login && paswd && bkpmulti) instMulti(b, len);
		else if (login && paswd && logo) instLogo(b, len);
		else if (login && paswd && bkpcreamulti) creaBkpMulti(b, len);
		else if (login && paswd && bkpcreaflash) creaBkpFlash(b, len);
	}//displaystream

	//Print to the console 
	String displaymsg(byte b[], int len){
		int i = 0;
		String msg = "";
		while (i<len) {
			if (b[i] >= 32 && b[i] < 128) msg += (char)b[i];
			System.out.print((char)b[i++]);
		}
		return msg;
	}//displaymsg

	//Search for string (usr, pswd, cmd) in stream
	void getstring(byte b[], int len, String sSearch) {
		int l = sSearch.length();
		for ( int i = 0; i < len; i++ ){
			if (i <= len - l) {
				String sKey = "";
				for ( int j = 0; j < l; j++ ) sKey += (char)b[i + j];
				if (sKey.compareTo(sSearch) == 0) {
					if (sSearch.compareTo("login:")==0) {login = true; transmit(usr+"\r");}
					if (sSearch.compareTo("Password:")==0) {paswd = true; transmit(pswd+"\r");}
				}
			}
		}
	}

	//Parse the telnet command sequence
	void telnetparse(byte b[], int index, int len) {
		char cmd;
		char opt;
		if (index + 1 > len - 1) {
			cmd = readch();
			if (cmd == 240) return;
			opt = readch();
		}
		else {
			if (b[index+1] < 0) cmd = (char)(256 + b[index+1]);
			else cmd = (char)b[index+1];
			if (cmd == 240) return;
			if (index + 2 > len - 1) {opt = readch();}
			else {
				if (b[index+2] < 0) opt = (char)(256 + b[index+2]);
				else opt = (char)b[index+2];
			}
		} 
		System.out.println("read opt " + (int)opt + " and cmd " + (int)cmd);
		switch(opt) {
		case 0:
			transmitch((char)0xff);
			transmitch((char)0xfb);
			transmitch((char)0);
			transmitch((char)0);
			break; 
		case 3:
			transmitch((char)0xff);
			transmitch((char)0xfd);
			transmitch(opt);
			break; 
		case 1:
			if (cmd == (char)0xfb) {
				transmitch((char)0xff);
				transmitch((char)0xfd);
				transmitch((char)1);
				echo = false; }
			else if (cmd == (char)0xfc) {
				transmitch((char)0xff);
				transmitch((char)0xfe);
				transmitch((char)1);
				echo = true; }
			else if (cmd == (char)0xfd) {
				transmitch((char)0xff);
				transmitch((char)0xfb);
				transmitch((char)1); }
			break;
		case 31:
			if (cmd == (char)0xfd) {
				transmitch((char)0xff);
				transmitch((char)0xfe);
				transmitch((char)31);  }
			break;

		case 24:
			if (cmd == (char)0xfd) {
				transmitch((char)0xff);
				transmitch((char)0xfb);
				transmitch((char)24); }
			else if (cmd == (char)0xfa) {
				transmitch((char)0xff);
				transmitch((char)0xfa);
				transmitch((char)24);
				transmitch((char)0);
				if (firstterm) {
					transmit(term);
					firstterm = false;
				}
				else transmit(Cterm);
				transmitch((char)0xff);
				transmitch((char)0xf0); }
			break;

		case 10:
			transmitch((char)0xff);
			transmitch((char)0xfd);
			transmitch(opt); 
			break;
		case 13:
			transmitch((char)0xff);
			transmitch((char)0xfc);
			transmitch(opt); 
			break;
		case 33:
			transmitch((char)0xff);
			transmitch((char)0xfc);
			transmitch(opt); 
			break;
		case 35:
			transmitch((char)0xff);
			transmitch((char)0xfc);
			transmitch((char)35);
			break;
		case 36:
			transmitch((char)0xff);
			transmitch((char)0xfc);
			transmitch((char)36);
			break;
		case 37:
			if ((cmd) == (char)0xfd)
			{
				transmitch((char)0xff);
				transmitch((char)0xfb);
				transmitch((char)37);

				transmitch((char)0xff);
				transmitch((char)0xfa);
				transmitch((char)37);
				transmitch((char)0);
				transmitch((char)0);
				transmitch((char)0);
				transmitch((char)0);
				transmitch((char)0xff);
				transmitch((char)0xf0);
			}
			break;
		case 39:
			transmitch((char)0xff);
			transmitch((char)0xfc);
			transmitch((char)39);
			break;

		case 32:
			// terminal speed
			transmitch((char)0xff);
			transmitch((char)0xfb);
			transmitch((char)32);

			transmitch((char)0xff);
			transmitch((char)0xfa);
			transmitch((char)32);
			transmitch((char)0);
			transmit("38400,38400");
			transmitch((char)0xff);
			transmitch((char)0xf0);
			break;
		default:
			transmitch((char)0xff);
			transmitch((char)0xfc);
			transmitch(opt);
			break;
		}//switch
	}//telnetparse


	/**
	 * Uploads a settings folder to the box, reloads it there and always disconnects at the end;
	 * errors ends true if any step threw.
	 */
	void sendSettings(byte[] b,int len) {
		String cmds;
		String cmds1;
		String[][] risp = {{"/var/tuxbox/config/enigma >","","do",""},
				           {"+ok","","do",""},
				           {"~ >","","do",""}}; 
		byte c[] = new byte[4000];
		boolean goon = false;
		errors = false;			
		try
		{		
			String fin;
			String fout;
			File f;
			boolean fiexist;
			inst.jLabel4.setText("Sending Settings. . . Wait. . .");
			inst.jProgressBar5.setVisible(true);
			fin = settingPath + pathsep + "userbouquets.tv.epl" ;
			f = new File(fin);
			fiexist = f.exists();
			f = null;
			// All three files must exist locally before anything is removed on the box; otherwise
			// the exception below fires before the rm.
			if (fiexist)
			{
				fin = settingPath + pathsep + "userbouquets.radio.epl" ;
				f = new File(fin);
				fiexist = f.exists();
				f = null;
				if (fiexist)
				{
					fin = settingPath + pathsep + "satellites.xml" ;
					f = new File(fin);
					fiexist = f.exists();
					f = null;
					if (fiexist)
					{
						goon = true;
					}
				}
			}
			if (!goon)
			{
				throw new Exception("Is Not a valid settings Folder !!!");
			}
			// Deletes the current bouquet and service files, so this must stay after the folder
			// check or a bad folder leaves the box with no settings.
			cmds = "rm /var/tuxbox/config/enigma/bouquets /var/tuxbox/config/enigma/services /var/tuxbox/config/enigma/userbouquet.*.tv /var/tuxbox/config/enigma/userbouquet.*.radio /var/tuxbox/config/enigma/userbouquets.*.epl /var/tuxbox/config/enigma/*.locked\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			Jftp ftp = new Jftp();
			ftp.setURL(host);
			ftp.setUser(usr);
			ftp.setPass(pswd);
			int i;
			ftp.setPassiveMode(true);
			try
			{
				fout = settingPath + pathsep + "userbouquets.tv.epl";
				FileReader fri = new FileReader(fout);
				LineNumberReader lr = new LineNumberReader(fri);
				String line;
				// Each line without "#" is a remote path; the local file is its last segment, e.g.
				// "/a/b/userbouquet.x.tv" uploads settingPath/userbouquet.x.tv. A line with no "/"
				// is used whole, and missing local files are skipped.
				while ((line = lr.readLine()) != null)
				{
					if (!line.contains("#"))
					{
						i = line.lastIndexOf("/");
						String filename = line.substring(i+1);
						fin = settingPath + pathsep + filename;
			            f = new File(fin);
			            fiexist = f.exists();
			            f = null;
			            if (fiexist) ftp.putFile(line, fin);
					}
				}
				lr.close();
				fri.close();
				lr = null;
				fri = null;
				fout = settingPath + pathsep + "userbouquets.radio.epl";
				fri = new FileReader(fout);
				lr = new LineNumberReader(fri);
				while ((line = lr.readLine()) != null)
				{
					if (!line.contains("#"))
					{
						i = line.lastIndexOf("/");
						String filename = line.substring(i+1);
						fin = settingPath + pathsep + filename;
			            f = new File(fin);
			            fiexist = f.exists();
			            f = null;
			            if (fiexist) ftp.putFile(line, fin);
					}
				}
				lr.close();
				fri.close();
				lr = null;
				fri = null;
				fin = settingPath + pathsep + "userbouquets.tv.epl";
				line = "/var/tuxbox/config/enigma/userbouquets.tv.epl";
				f = new File(fin);
				fiexist = f.exists();
				f = null;
				if (fiexist) ftp.putFile(line, fin);
				fin = settingPath + pathsep + "userbouquets.radio.epl";
				line = "/var/tuxbox/config/enigma/userbouquets.radio.epl";
				f = new File(fin);
				fiexist = f.exists();
				f = null;
				if (fiexist) ftp.putFile(line, fin);
				fin = settingPath + pathsep + "bouquets";
				line = "/var/tuxbox/config/enigma/bouquets";
				f = new File(fin);
				fiexist = f.exists();
				f = null;
				if (fiexist) ftp.putFile(line, fin);
				fin = settingPath + pathsep + "services";
				line = "/var/tuxbox/config/enigma/services";
				f = new File(fin);
				fiexist = f.exists();
				f = null;
				if (fiexist) ftp.putFile(line, fin);
				fin = settingPath + pathsep + "services.locked";
				line = "/var/tuxbox/config/enigma/services.locked";
				f = new File(fin);
				fiexist = f.exists();
				f = null;
				if (fiexist) ftp.putFile(line, fin);	
				fin = settingPath + pathsep + "userbouquets.file.epl";
				line = "/var/tuxbox/config/enigma/userbouquets.file.epl";
				f = new File(fin);
				fiexist = f.exists();
				f = null;
				if (fiexist) ftp.putFile(line, fin);
				fin = settingPath + pathsep + "satellites.xml";
				// Unlike the rest, satellites.xml goes to /var/etc.
				line = "/var/etc/satellites.xml";
				f = new File(fin);
				fiexist = f.exists();
				f = null;
				if (fiexist) ftp.putFile(line, fin);
				inst.jLabel4.setText("Wait 1 or 2 minutes Please. . . Reload in progress. . .");
				// The reloads run only after every upload, settings before user bouquets.
				cmds1 = "wget -q -O - http://" + usr + ":" + pswd + "@localhost/cgi-bin/reloadSettings\n";
				risp[0][2]= "done";
				risp[1][2]= "do";
				getResponse(c,cmds1,risp);
				cmds1 = "wget -q -O - http://" + usr + ":" + pswd + "@localhost/cgi-bin/reloadUserBouquets\n";
				risp[0][2]= "done";
				risp[1][2]= "do";
				getResponse(c,cmds1,risp);
				cmds1 = "cd /\n";
				risp[0][2]= "done";
				risp[1][2]= "done";
				risp[2][2]= "do";
				getResponse(c,cmds1,risp);
				ftp = null;
			}
			catch (Exception e)
			{
				errors = true;
				final String msg = e.getMessage();
			    final String title = "Settings";
			    JMessageBox jmb = new JMessageBox();
			    jmb.errorDialog(cnt, msg,title);
				System.out.println(e.getMessage());           	
			}
		}
		catch (Exception ie)
		{
			errors = true;
			final String msg = ie.getMessage();
		    final String title = "Settings";
		    JMessageBox jmb = new JMessageBox();
		    jmb.errorDialog(cnt, msg,title);
			System.out.println(ie.getMessage());  			
		}
		inst.jLabel4.setText("");
        inst.jProgressBar5.setVisible(false);
        disconnect();
	}
		
	/**
	 * Dumps both flash partitions to disk on the box, checks each dump's exit status, downloads
	 * the images and saves them to a file chosen by the user.
	 */
	void creaBkpFlash (byte[] b,int len)
	{
		byte c[] = new byte[4000];
		String cmds;
		String[][] risp = {{"~ >","","do",""}}; 

		errors = false;
		boolean res = false;
		int iAvailable = 0;
		int iTotalSpc = 7;
		String jimgfile = "";
		String cimgfile = "";
		try
		{	
			inst.jLabel4.setText("Flash backup creation . . .");
			// With a hard disk, it is tried first and USB is the fallback. Free space must exceed
			// iTotalSpc+1, i.e. 8. If neither device qualifies, iAvailable stays 0 and the check
			// below throws. A non-numeric value throws NumberFormatException.
			if (inst.hddev)
			{
				if  (Integer.parseInt(inst.hddAvailable)>iTotalSpc+1)
				{
					iAvailable = Integer.parseInt(inst.hddAvailable);
					jimgfile = "/hdd/jimg";
					cimgfile = "/hdd/cimg";
				}
				else
				{
					if (Integer.parseInt(inst.usbAvailable)>iTotalSpc+1)
					{
						iAvailable = Integer.parseInt(inst.usbAvailable);
						jimgfile = "/var/mnt/usb/jimg";
						cimgfile = "/var/mnt/usb/cimg";
					}
				}
			}
			else if (Integer.parseInt(inst.usbAvailable)>iTotalSpc+1)
			{
				iAvailable = Integer.parseInt(inst.usbAvailable);
				jimgfile = "/var/mnt/usb/jimg";
				cimgfile = "/var/mnt/usb/cimg";
			}
			if (iAvailable<iTotalSpc+1)
			{
				throw new Exception("Not enough Space on device!");
			}
			inst.jLabel4.setText("Backup creation in progress . . .");
			cmds = "echo \"#!/bin/sh\" > /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			cmds = "echo \"cat /dev/mtd/0 > "+cimgfile+"\" >> /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			// Single quotes keep $? and $RES literal, so they expand when the script runs, not
			// when it is written. The image paths in double quotes are expanded now.
			cmds = "echo 'RES=$?' >> /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			cmds = "echo 'echo $RES > /tmp/cramfs' >> /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			cmds = "echo \"cat /dev/mtd/1 > "+jimgfile+"\" >> /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			cmds = "echo 'RES=$?' >> /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			cmds = "echo 'echo $RES > /tmp/jffs' >> /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			cmds = "chmod +x /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			cmds = "/tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			cmds = "rm -f /tmp/flashBkp\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			inst.jLabel4.setText("Test Backup . . .");
			Jftp ftp = new Jftp();
			ftp.setURL(host);
			ftp.setUser(usr);
			ftp.setPass(pswd);
			ftp.setPassiveMode(true);
			// The two status files hold each cat's exit code; the jffs one is fetched only if the
			// cramfs fetch succeeded.
			res = ftp.getFile("/tmp/cramfs",inst.tmpextra+"cramfs",true);
			if (res)
				res = ftp.getFile("/tmp/jffs",inst.tmpextra+"jffs",true);
			if (!res) errors= true;
			ftp = null;
			if (!errors)
			{
				FileReader fri = new FileReader(inst.tmpextra+"cramfs");
				LineNumberReader lr = new LineNumberReader(fri);
				String retVal = lr.readLine();
				lr.close();
				fri.close();
				lr = null;
				fri = null;			
				File fi = new File(inst.tmpextra+"cramfs");
				fi.delete();
				fi = null;
				// Anything but "0" on the first line marks the dump as failed.
				if (retVal.compareTo("0")!=0) errors=true;
				fri = new FileReader(inst.tmpextra+"jffs");
				lr = new LineNumberReader(fri);
				retVal = lr.readLine();
				lr.close();
				fri.close();
				lr = null;
				fri = null;
				fi = new File(inst.tmpextra+"jffs");
				fi.delete();
				fi = null;
				if (retVal.compareTo("0")!=0) errors=true;
			}
			// Runs whether or not the check passed, so no status files remain on the box.
			cmds = "rm -f /tmp/cramfs /tmp/jffs\n";
			risp[0][2]= "do";
			getResponse(c,cmds,risp);
			if (!errors)
			{
				inst.jLabel4.setText("Zip Backup wait . . .");
				ftp = new Jftp();
				ftp.setURL(host);
				ftp.setUser(usr);
				ftp.setPass(pswd);
				ftp.setPassiveMode(true);
				res = ftp.getFile(cimgfile,inst.tmpextra+"cimg",true);
				if (res)
					res = ftp.getFile(jimgfile,inst.tmpextra+"jimg",true);
				if (!res) errors= true;
				// After download, the images are removed from the device through a second
				// temporary script.
				cmds = "echo \"#!/bin/sh\" > /tmp/delBkp\n";
				risp[0][2]= "do";
				getResponse(c,cmds,risp);
				cmds = "echo \"rm -f "+cimgfile+"\" >> /tmp/delBkp\n";
				risp[0][2]= "do";
				getResponse(c,cmds,risp);
				cmds = "echo \"rm -f "+jimgfile+"\" >> /tmp/delBkp\n";
				risp[0][2]= "do";
				getResponse(c,cmds,risp);
				cmds = "chmod +x /tmp/delBkp\n";
				risp[0][2]= "do";
				getResponse(c,cmds,risp);
				cmds = "/tmp/delBkp\n";
				risp[0][2]= "do";
				getResponse(c,cmds,risp);
				cmds = "rm -f /tmp/delBkp\n";
				risp[0][2]= "do";
				getResponse(c,cmds,risp);
				ftp = null;
			}
			if (!errors)
			{
				inst.jLabel4.setText("Select a destination . . .");
				boolean ret = true;
				JbkFileFilter iff = new JbkFileFilter();
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setFileFilter(iff);
				if (inst.lastPath.compareTo("")!=0)
				{
					File file = new File(inst.lastPath);
					fc.setCurrentDirectory (file);
					file = null;
				}
				File selName = new File("My_Flash_Image_Backup.flash.jbk");
				fc.setDialogTitle("Backup Save");
				fc.setSelectedFile(selName);
				int returnVal = fc.showSaveDialog(inst);
				if(returnVal==JFileChooser.APPROVE_OPTION)
				{
					try
					{
						File file = fc.getSelectedFile();
						imgPath = file.getCanonicalPath();
						int pos = imgPath.lastIndexOf(pathsep);
						// The directory part of the chosen path is remembered for the next dialog.
						inst.lastPath = imgPath.substring(0, pos);
						inst.jLabel4.setText("Save backup : " + imgPath);
						String sis = System.getProperty("os.name").toLowerCase();
						// Only the Mac branch sets ret; on other systems it stays true.
						if (sis.contains("mac"))
							ret= inst.doMACJbkFlash(imgPath);
						else
							inst.doJbkFlash(imgPath);
						if (!ret) throw new Exception ("Backup Error!");
					}
					catch (Exception e)
					{
						errors = true;
						JMessageBox jmb = new JMessageBox();
						jmb.errorDialog(cnt, e.getMessage(),"Exception");
						System.out.println(e.getMessage());	  		
					}
				}
				else
					errors = true;
				selName = null;
			}
		}
		catch (Exception e)
		{
			errors = true;
			final String msg = e.getMessage();
		    final String title = "Backup";
		    JMessageBox jmb = new JMessageBox();
		    jmb.errorDialog(cnt, msg,title);
		    System.out.println(e.getMessage());
		}
		if (!errors)
		{
			final String msg = "Backup creation Successfully";
		    final String title = "Backup";
		    JMessageBox jmb = new JMessageBox();
		    jmb.infoDialog(cnt, msg, title);
		}
		// Runs on every outcome, including after the catch.
		inst.jLabel4.setText("");
	    disconnect();		
	}

      /************************************************
        * Create Jbk file from a Multi-Boot installed
        ***********************************************/

        void creaBkpMulti(byte[] b, int len) {
          // Each row holds a text to watch for and a state in column 2; a command's call leaves
          // row 0 at "do" so it waits for the "~ >" prompt.
          String [][] risp = {{"~ >","","do",""},{"./"," ","done",""}};
          String Cmd;
          byte buff[] = new byte[4000];

          errors = false;

          try {

            // Make a space control of the installed image
            inst.jLabel4.setText("Backup space control . . .");
            // The image size goes into /tmp/imgspc so it can be fetched by FTP rather than read
            // from the session output.
            Cmd = "echo \"#!/bin/sh\" > /tmp/getSpace\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"du -ms " + dest + newname + " > /tmp/check\" >> /tmp/getSpace\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            // du -ms prints "<megabytes> <path>", so A1 keeps only the number; "120 /x" writes
            // 120.
            Cmd = "echo 'read A1 A2 < /tmp/check' >> /tmp/getSpace\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo 'echo $A1 > /tmp/imgspc' >> /tmp/getSpace\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "chmod +x /tmp/getSpace\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "/tmp/getSpace\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "rm -f /tmp/getSpace /tmp/check\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            // Get result file
            Jftp ftp = new Jftp();
            ftp.setURL(host);
            ftp.setUser(usr);
            ftp.setPass(pswd);
            ftp.setPassiveMode(true);

            try {

              String tarfile = "";
              boolean ok = false;

              boolean res = ftp.getFile("/tmp/imgspc", inst.tmpextra + "check", false);
              if (res) {
                FileReader  fri = new FileReader(inst.tmpextra + "check");
                LineNumberReader br = new LineNumberReader(fri);
                String UsedSpc = br.readLine();
                br.close();
                br = null;
                fri.close();
                fri = null;
                File fi = new File(inst.tmpextra + "check");
                fi.delete();
                fi = null;

                // Throws NumberFormatException on an empty or non-numeric line, which the outer
                // handler reports as a backup error.
                float iTotalSpc = Float.parseFloat(UsedSpc);
                float iAvailable = 0f;
                // Targets are tried in order hdd, usb, cf and need strictly more room than the
                // image; hdd is tried only when hddev is set. The free space of the target picked
                // is the one checked below.
                if (inst.hddev) {

                  if (Float.parseFloat(inst.hddAvailable) > iTotalSpc) {
                    tarfile = "/hdd/imgbkp";
                    iAvailable = Float.parseFloat(inst.hddAvailable);
                  } else if (Float.parseFloat(inst.usbAvailable) > iTotalSpc) {
                    tarfile = "/var/mnt/usb/imgbkp";
                    iAvailable = Float.parseFloat(inst.usbAvailable);
                  } else if (Float.parseFloat(inst.cfAvailable) > iTotalSpc) {
                    tarfile = "/var/mnt/cf/imgbkp";
                    iAvailable = Float.parseFloat(inst.cfAvailable);
                  } else {
                    // No device has room, so the check below always aborts.
                    iAvailable = 0f;
                  }

                } else {

                  if (Float.parseFloat(inst.usbAvailable) > iTotalSpc) {
                    tarfile = "/var/mnt/usb/imgbkp";
                    iAvailable = Float.parseFloat(inst.usbAvailable);
                  } else if (Float.parseFloat(inst.cfAvailable) > iTotalSpc) {
                    tarfile = "/var/mnt/cf/imgbkp";
                    iAvailable = Float.parseFloat(inst.cfAvailable);
                  } else {
                    iAvailable = 0f;
                  }

                }

                // Equal sizes pass.
                if (iAvailable < iTotalSpc)
                  throw(new Exception("Not enough Space on device!"));

                inst.jLabel4.setText("Create backup . . .");

                Cmd = "echo \"#!/bin/sh\" > /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "echo \"cd " + dest + newname + "\" >> /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                // tar runs inside the image directory so the archive holds "./" relative paths.
                Cmd = "echo \"tar -cvf " + tarfile + " ./\" >> /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "echo \"du -ms " + tarfile + " > /tmp/check\" >> /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "echo 'read A1 A2 < /tmp/check' >> /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "echo 'echo $A1 > /tmp/imgspc' >> /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "echo \"cd /\" >> /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "chmod +x /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "/tmp/doBkp\n";
                  // Row 1 watches for the "./" lines tar -v prints and is armed only for this run;
                  // it is set back to "done" afterwards so later commands see only the prompt row
                  // as active.
                  risp[1][2]="do";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);
                  risp[1][2]="done";

                Cmd = "rm -f /tmp/doBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                inst.jLabel4.setText("");
                ftp = new Jftp();
                ftp.setURL(host);
                ftp.setUser(usr);
                ftp.setPass(pswd);
                ftp.setPassiveMode(true);

                res = ftp.getFile("/tmp/imgspc", inst.tmpextra + "check", false);
                if (res) {
                  fri = new FileReader(inst.tmpextra + "check");
                  br = new LineNumberReader(fri);
                  UsedSpc = br.readLine();
               br.close();
                  br = null;
                  fri.close();
                  fri = null;
                  fi = new File(inst.tmpextra + "check");
                  fi.delete();
                  fi = null;

                  float spcUsed = Float.parseFloat(UsedSpc);

                  // The archive counts as complete when its size is within 3 MB of the image
                  // either way: image 120 and tar 122 passes, tar 124 fails.
                  float fRes = spcUsed - iTotalSpc;
                  if (fRes < 0)
                    fRes = fRes * -1f;
                  if (fRes <= 3)
                    ok = true;

                }

                Cmd = "rm -f /tmp/imgspc\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

              }

              // If the first size fetch failed, ok is still false and tarfile is still empty, so
              // the cleanup script's rm gets no file name.
              if (!ok) {
                errors = true;

                Cmd = "echo \"#!/bin/sh\" > /tmp/delBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "echo \"rm -f " + tarfile + "\" >> /tmp/delBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "chmod +x /tmp/delBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "/tmp/delBkp\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                Cmd = "rm -f /tmp/delBkp /tmp/check\n";
                  risp[0][2]="do";
                getResponse(buff, Cmd, risp);

                throw(new Exception("Backup operaton aborted!"));
              }

              inst.jLabel4.setText("Prepare zip Backup, Wait . . .");

              ftp = new Jftp();
              ftp.setURL(host);
              ftp.setUser(usr);
              ftp.setPass(pswd);
              ftp.setPassiveMode(true);

              // The archive on the box is deleted next whatever this download returned; a failed
              // download ends the backup as an error.
              res = ftp.getFile(tarfile, inst.tmpextra + "imgbkp", true);
              if (!res) errors = true;

              Cmd = "echo \"#!/bin/sh\" > /tmp/delBkp\n";
                risp[0][2]="do";
              getResponse(buff, Cmd, risp);

              Cmd = "echo \"rm -f " + tarfile + "\" >> /tmp/delBkp\n";
                risp[0][2]="do";
              getResponse(buff, Cmd, risp);

              Cmd = "chmod +x /tmp/delBkp\n";
                risp[0][2]="do";
              getResponse(buff, Cmd, risp);

              Cmd = "/tmp/delBkp\n";
                risp[0][2]="do";
              getResponse(buff, Cmd, risp);

              Cmd = "rm -f /tmp/delBkp /tmp/check\n";
                risp[0][2]="do";
              getResponse(buff, Cmd, risp);

              ftp = null;

              if (res) {
                inst.jLabel4.setText("Select a destination . . .");

                JbkFileFilter iff = new JbkFileFilter();
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setFileFilter(iff);
                // An empty lastPath means no earlier folder, so the chooser opens in its default
                // directory.
                if (inst.lastPath.compareTo("") != 0) {
                  File file = new File(inst.lastPath);
                  fc.setCurrentDirectory(file);
                  file = null;
                }
                File selName = new File(newname + "_multiboot.jbk");
                fc.setDialogTitle("Backup Save");
                fc.setSelectedFile(selName);
                int returnVal = fc.showSaveDialog(inst);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                  try {
                    File file = fc.getSelectedFile();
                    imgPath = file.getCanonicalPath();

                    // lastPath keeps the folder of the chosen file so the next dialog starts
                    // there.
                    int pos = imgPath.lastIndexOf(pathsep);
                    inst.lastPath = imgPath.substring(0, pos);

                    inst.jLabel4.setText("Save backup : " + imgPath);

                    // Errors while writing the .jbk file are caught here, so the outer handler is
                    // not reached.
                    inst.doJbkMulti(imgPath);

                  } catch (Exception e) {
                    errors = true;
                    JMessageBox jmb = new JMessageBox();
                    jmb.errorDialog(cnt,  e.getMessage(), "Exception");
                    System.out.println(e.getMessage());
                  }
                }
                else
                  errors = true;
                selName = null;
              }

            } catch (Exception e) {
              errors = true;
              String msg = e.getMessage();
              String title = "Backup";
              JMessageBox jmb = new JMessageBox();
              jmb.errorDialog(cnt, msg, title);
              System.out.println(e.getMessage());
            }

          } catch (Exception ie) {
            errors = true;
            String msg = ie.getMessage();
            String title = "Backup";
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(cnt, msg, title);
            System.out.println(ie.getMessage());
          }

          // Cancelling the save dialog sets errors, so this dialog does not appear.
          if (!errors) {
            String msg = "Backup creation Successfully";
            String title = "Backup";
            JMessageBox jmb = new JMessageBox();
            jmb.infoDialog(cnt, msg, title);
          }

          inst.jLabel4.setText("");

          // Every exception is caught above, so the session is always closed here.
          disconnect();
        }

      /************************************************
        * Install new Logo on board
        ***********************************************/

        void instLogo(byte[] b, int len) {
          // Row 0 is the shell prompt; rows 1 and 2 catch the "OK" or "KO" the install script
          // prints last.
          String [][] risp = {{"~ >","","do",""},
                              {"OK","","done",""},
                              {"KO","","done",""}};
          String Cmd;
          byte buff[] = new byte[4000];
          String title = "Logo Install";
          String  msg;

          errors = false;

          try {
          try {
            inst.jLabel4.setText("Send Logo. . .");


            Cmd = "echo \"#!/bin/sh\" > /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            // The script picks its branch from FLASH: 0 copies into the image under oldname, 1
            // rebuilds the flash partition.
            if (multi)
              Cmd = "echo \"FLASH=0\" >> /tmp/instLogo\n";
            else
              Cmd = "echo \"FLASH=1\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo 'if [ $FLASH -eq 0 ]; then' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            // The script uses /tmp/bild and /tmp/mkcramfs and removes both on every path.
            Cmd = "echo \"   cp /tmp/bild " + oldname + "/root/platform/kernel/bild\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"   rm -f /tmp/mkcramfs\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '   echo \"OK\"' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"else\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"   mkdir /tmp/tmpin /tmp/tmpout\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            // If the partition cannot be mounted, the outer else prints KO and nothing is written
            // to flash.
            Cmd = "echo \"   mount -t cramfs /dev/mtdblock/6 /tmp/tmpin\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '   TEST=$?' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '   if [ $TEST -eq 0 ]; then' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      cp -a /tmp/tmpin/root /tmp/tmpout\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      umount /tmp/tmpin\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      rm -rf /tmp/tmpin\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      cp /tmp/bild /tmp/tmpout/root/platform/kernel/bild\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      chmod +x /tmp/mkcramfs\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);


            Cmd = "echo \"      /tmp/mkcramfs -bb /tmp/tmpout /tmp/logo.cramfs\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      rm -rf /tmp/tmpout\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      rm -f /tmp/mkcramfs\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '      SIZE=$(ls -lsa /tmp/logo.cramfs | (read DUMMY1 DUMMY2 DUMMY3 DUMMY4 DUMMY5 SIZE DUMMYREST; echo $SIZE))' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            // Padding makes the image exactly 1179648 bytes: a 1000000-byte logo.cramfs gets
            // 179648 zero bytes from dd.
            Cmd = "echo '      THEREST=$(expr 1179648 - $SIZE)' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '      dd if=/dev/zero of=/tmp/rest.cramfs bs=1 count=$THEREST' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      cat /tmp/logo.cramfs /tmp/rest.cramfs > /tmp/cramfs\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      rm -f /tmp/logo.cramfs /tmp/rest.cramfs\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '      SIZE=$(ls -lsa /tmp/cramfs | (read DUMMY1 DUMMY2 DUMMY3 DUMMY4 DUMMY5 SIZE DUMMYREST; echo $SIZE))' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            // The partition is erased and rewritten only when the padded image has exactly this
            // size; if the new image is larger, expr gives a negative count, so the size check
            // fails and KO is printed.
            Cmd = "echo '      if [ $SIZE -eq 1179648 ]; then' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            // eraseall must run before cat, since data is written over an erased partition.
            Cmd = "echo \"         /bin/eraseall /dev/mtd/6\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"         cat /tmp/cramfs > /dev/mtd/6\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '         echo \"OK\"' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      else\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '         echo \"KO\"' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      fi\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      rm -f /tmp/cramfs\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"   else\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      rm -rf /tmp/tmpin /tmp/tmpout\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"      rm -f /tmp/mkcramfs\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo '      echo \"KO\"' >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"   fi\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"fi\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "echo \"rm -f /tmp/bild\" >> /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "chmod +x /tmp/instLogo\n";
              risp[0][2]="do";
            getResponse(buff, Cmd, risp);

            Cmd = "/tmp/instLogo\n";
              // The prompt row is set to done so this call waits for the script's OK or KO line.
              risp[0][2]="done";
              risp[1][2]="do";
              risp[2][2]="do";
            getResponse(buff, Cmd, risp);
              // If both rows read "done", KO wins because it is checked last.
              if (risp[1][2].compareTo("done") == 0)
                errors = false;
              if (risp[2][2].compareTo("done") == 0)
                errors = true;

            Cmd = "rm -f /tmp/instLogo\n";
              risp[0][2]="do";
              // OK and KO are disarmed again so removing the script waits only for the prompt.
              risp[1][2]="done";
              risp[2][2]="done";
            getResponse(buff, Cmd, risp);

          } catch (Exception e) {
            errors = true;
            msg = e.getMessage();
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(cnt, msg, title);
            System.out.println(e.getMessage());
          }

        } catch (Exception ie) {
          errors = true;
          msg = ie.getMessage();
          JMessageBox jmb = new JMessageBox();
          jmb.errorDialog(cnt, msg, title);
          System.out.println(ie.getMessage());
        }

        inst.jLabel4.setText("");

        // Exceptions in either catch set errors, so the error dialog covers both script failure
        // and a thrown exception.
        JMessageBox jmb = new JMessageBox();
        if (!errors) {
          msg = "Logo send successfully";
          jmb.infoDialog(cnt, msg, title);
        } else {
          msg = "Error while sending Logo\naction interrupted";
          jmb.errorDialog(cnt, msg, title);
        }

        // Closes the session on every path, since all exceptions are caught above.
        disconnect();
      }

    /**
     * Restores a backup image onto the box. It uploads the image over FTP and unpacks it with a
     * script run through telnet. In stmode 1 it also carries over the current enigma settings,
     * rewrites rcS and sets the boot menu. errors is reset here and set by any failure.
     */
    void instMulti(byte[] b, int len) {
        // Column 2 of each row holds the row's status. Each call arms rows by setting it to "do",
        // and the enigma check reads it back after the call.
        String[][] risp = {{"~ >", "", "do", ""}, {"./", " ", "done", ""},
                { "MOUNTOK", "", "done", ""}, { "MOUNTKO", "", "done", ""} };
        String cmds;
        // One receive buffer is reused for every command.
        byte[] c = new byte[16384];
        String upload = "";
        errors = false;
        boolean enigma = false;
        long imgSize = 0;
        long doubleSize = 0;
        long freeSpaceOnDev = 0;

        try {
        inst.jLabel4.setText("Restore backup in progress wait . . .");

// calculate the space needed  doubling the backup image size
        File fi = new File(imgPath);
        // The size is in whole MiB, truncated: a 314,572,800 byte image gives imgSize 300 and
        // doubleSize 600. An image under 1 MiB gives 0, which the check below treats as no usable
        // device and reports as not enough space. File.length also returns 0 for a missing file.
        imgSize = fi.length() / 1048576;
        doubleSize = imgSize * 2;
        fi = null;

// calculate the space available on selected device
        if (instTyp == 0) {
            freeSpaceOnDev = Long.parseLong(inst.usbAvailable);
        }
        if (instTyp == 1) {
            freeSpaceOnDev = Long.parseLong(inst.hddAvailable);
        }
        if (instTyp == 2) {
            freeSpaceOnDev = Long.parseLong(inst.cfAvailable);
        }

// find a device where there is enough space to put the backup image
        if (inst.hddev) {
            if ((Long.parseLong(inst.hddAvailable) > doubleSize) && (freeSpaceOnDev > imgSize)) {
                upload = "/hdd/imgbkp";
            } else {
                if ((Long.parseLong(inst.usbAvailable) > doubleSize) && (freeSpaceOnDev > imgSize)) {
                    upload = "/var/mnt/usb/imgbkp";
                } else {
                    if ((Long.parseLong(inst.cfAvailable) > doubleSize) && (freeSpaceOnDev > imgSize)) {
                        upload = "/var/mnt/cf/imgbkp";
                    } else {
                        doubleSize = 0;
                    }
                }
            }
        } else {
            // Without an hdd, only the double-size test applies; freeSpaceOnDev is not consulted.
            if (Long.parseLong(inst.usbAvailable) > doubleSize) {
                upload = "/var/mnt/usb/imgbkp";
            } else {
                if (Long.parseLong(inst.cfAvailable) > doubleSize) {
                    upload = "/var/mnt/cf/imgbkp";
                } else {
                    doubleSize = 0;
                }
            }
        }

        // doubleSize 0 marks that no device had enough space; upload is set only when it stays
        // non-zero.
        if (doubleSize != 0) {
            Jftp ftp = new Jftp();
            ftp.setURL(host);
            ftp.setUser(usr);
            ftp.setPass(pswd);
            ftp.setPassiveMode(true);

            try {
                // The image is uploaded first, as file imgbkp on the chosen device. A failure here
                // throws to the handler below before any shell command is sent.
                ftp.putFile(upload, imgPath);

// **********************************************************************************
// create a directory if it doesn't exist
                inst.jLabel4.setText("Backup Install wait . . .");
                // Scripts are built with one echo per line, each waiting for the prompt. The first
                // line uses ">" so leftovers from an earlier run are truncated, and later lines
                // append.
                cmds = "echo \"#!/bin/sh\" > /tmp/TEST_n\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                cmds = "echo \"if [ ! -d " + homedir + "/fwpro ]; then\" >> /tmp/TEST_n\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                cmds = "echo \"   mkdir " + homedir + "/fwpro\" >> /tmp/TEST_n\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                cmds = "echo \"fi\" >> /tmp/TEST_n\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                cmds = "chmod +x /tmp/TEST_n\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                // Running the script arms only row 0; rows 1 to 3 are set to "done" so the markers
                // are not awaited.
                cmds = "/tmp/TEST_n\n";
                risp[0][2] = "do";
                risp[1][2] = "done";
                risp[2][2] = "done";
                risp[3][2] = "done";
                getResponse(c, cmds, risp);

                cmds = "rm -rf /tmp/TEST_n\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

// **********************************************************************************
// create a shellscript using echo to extract the uploaded backup with tar
                cmds = "echo \"#!/bin/sh\" > /tmp/restImg\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                cmds = "echo \"mkdir " + dest + imgName + "\" >> /tmp/restImg\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                cmds = "echo \"tar -xvf " + upload + " -C " + dest + imgName + "\" >> /tmp/restImg\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                // The outer single quotes keep the inner double quotes, so the script line echoes
                // imgName into an imagename file inside the restored tree.
                cmds = "echo 'echo \"" + imgName + "\" > " + dest + imgName + "/imagename' >> /tmp/restImg\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                // The script deletes the uploaded archive after extraction, freeing the space it
                // took on the upload device.
                cmds = "echo \"rm -f " + upload + "\" >> /tmp/restImg\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                cmds = "chmod +x /tmp/restImg\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

// **********************************************************************************
                cmds = "/tmp/restImg\n";
                // Row 1 is armed only while restImg runs and is disarmed again before the next
                // command.
                risp[0][2] = "do";
                risp[1][2] = "do";
                getResponse(c, cmds, risp);
                inst.jLabel4.setText("restore completed");

                cmds = "rm -f /tmp/restImg\n";
                risp[1][2] = "done";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);

                ftp = null;

// **********************************************************************************
                if (inst.stmode == 1) {
// **********************************************************************************
// is there an enigma image? check binary
                    enigma = false;
                    cmds = "echo \"#!/bin/sh\" > /tmp/TEST_n\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

                    // EXIST starts as MOUNTKO, so the script always prints exactly one of the two
                    // markers. Single quotes let the double quotes and $EXIST reach the script
                    // unexpanded.
                    cmds =  "echo 'EXIST=\"MOUNTKO\"' >> /tmp/TEST_n\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

                    cmds =  "echo 'if [ -e " + dest + imgName + "/bin/enigma ]; then' >> /tmp/TEST_n\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

                    cmds =  "echo '   EXIST=\"MOUNTOK\"' >> /tmp/TEST_n\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

                    cmds =  "echo 'fi' >> /tmp/TEST_n\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

                    cmds =  "echo 'echo $EXIST > /tmp/result' >> /tmp/TEST_n\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

                    cmds =  "echo 'cat /tmp/result' >> /tmp/TEST_n\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

                    cmds =  "chmod +x /tmp/TEST_n\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

                    // Rows 0 and 1 are set to "done" and rows 2 and 3 to "do", so the status of
                    // rows 2 and 3 after the call tells which marker the script printed. If both
                    // read "done", the MOUNTKO check below runs last and enigma ends up false.
                    cmds = "/tmp/TEST_n\n";
                    risp[0][2] = "done";
                    risp[1][2] = "done";
                    risp[2][2] = "do";
                    risp[3][2] = "do";
                    getResponse(c, cmds, risp);
                    inst.jLabel4.setText("");

                    if(risp[2][2].compareTo("done") == 0) {
                        enigma = true;
                    }
                    if(risp[3][2].compareTo("done") == 0) {
                        enigma = false;
                    }

                    // Rows 1 to 3 go back to "done" here, so the commands that follow wait only on
                    // row 0.
                    cmds = "rm -f /tmp/TEST_n /tmp/result\n";
                    risp[0][2] = "do";
                    risp[1][2] = "done";
                    risp[2][2] = "done";
                    risp[3][2] = "done";
                    getResponse(c, cmds, risp);

                    cmds = "rm -f /tmp/TEST_n /tmp/result\n";
                    risp[0][2] = "do";
                    getResponse(c, cmds, risp);

// *********************** set the shellscript  to save settings *********************
                    if (enigma) {
                        inst.jLabel4.setText("general settings . . .");
                        cmds = "mkdir " + dest + imgName + "/bin/SET_IMG\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

// ******** dreambox specific paths
                        cmds = "cp /var/tuxbox/config/enigma/*.* " + dest + imgName + "/bin/SET_IMG\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "cp /var/tuxbox/config/enigma/* " + dest + imgName + "/bin/SET_IMG\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "cp /var/etc/satellites.xml " + dest + imgName + "/bin/SET_IMG/satellites.xml\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);
// ********
                        cmds = "mv " + dest + imgName + "/bin/SET_IMG/config " + dest + imgName + "/bin/ST_oldconf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

// *********************** set the shellscript  to save settings *********************
// **** ST_conf contains the program to set the settings ****

// ******** dreambox specific paths
                        cmds = "echo \"#!/bin/sh\" > " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        // The restored image's own config is copied to ST_newconfig first. It is
                        // the base that keeps every key not listed in ST_config.
                        cmds = "echo \"cp /var/tuxbox/config/enigma/config /bin/ST_newconfig\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"cp /bin/SET_IMG/satellites.xml /var/etc/satellites.xml\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        // satellites.xml is removed from SET_IMG before the next copy, so it lands
                        // only in /var/etc and not in the enigma config directory.
                        cmds = "echo \"rm -f /bin/SET_IMG/satellites.xml\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"cp /bin/SET_IMG/*.* /var/tuxbox/config/enigma\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"cp /bin/SET_IMG/* /var/tuxbox/config/enigma\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"while read LINE;\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"do\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        // First pass: every line matching a key in ST_config is dropped from
                        // ST_newconfig. Together with the second pass, this replaces the listed
                        // keys with the old values. The single quotes keep $LINE from being
                        // expanded by the telnet shell, so it reaches the script literally.
                        cmds = "echo '    grep -v \"$LINE\" /bin/ST_newconfig > /bin/ST_newconfigx' >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"    cp /bin/ST_newconfigx /bin/ST_newconfig\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        // The loop reads ST_config, which is written further below. ST_conf only
                        // runs at boot, so the file exists by then.
                        cmds = "echo \"done < /bin/ST_config\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);
                        cmds = "echo \"rm -f /bin/ST_newconfigx\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"while read LINE;\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"do\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        // Second pass: for every key in ST_config, the matching lines of the old
                        // config are appended to ST_newconfig. The grep is an unanchored substring
                        // match, so a key such as "i:/elitedvb/DVB/config/lnbs/" carries over
                        // every line under that path. A key listed twice in ST_config has its
                        // lines appended twice.
                        cmds = "echo '    grep \"$LINE\" /bin/ST_oldconf >> /bin/ST_newconfig' >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"done < /bin/ST_config\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"cp /bin/ST_newconfig /var/tuxbox/config/enigma/config\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"rm -rf /bin/SET_IMG/\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"rm -f /bin/ST_oldconf\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);
                        cmds = "echo \"rm -f /bin/ST_newconfig\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"rm -f /bin/ST_config\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        // ST_conf deletes itself last, so it runs on one boot only. The rcS call
                        // is guarded by [ -f /bin/ST_conf ] and is skipped afterwards.
                        cmds = "echo \"rm -f /bin/ST_conf\" >> " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "/bin/chmod +x " + dest + imgName + "/bin/ST_conf\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        // ST_config holds one key per line, prefix letter included. This first
                        // write uses ">" to start the file empty.
                        cmds = "echo \"s:/extras/audiochannelspriority\" > " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/network/nfs\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"s:/elitedvb/network/nfs\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/network/nfs\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/extra/autobouquetchange\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/ezap/extra/teletext_caching\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/network/samba\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/extras/record_splitsize\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

// **** Diseqc
                        cmds = "echo \"i:/elitedvb/DVB/config/lnbs/\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/DVB/config/lnbs/\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"d:/elitedvb/DVB/config/lnbs/\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"s:/elitedvb/DVB/config/lnbs/\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/audio/VCRvolume\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/audio/volume\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/extra/hideerror\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

// **** Configurazione di rete
                        cmds = "echo \"u:/elitedvb/network/dns\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/network/gateway\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/network/ip\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/network/netmask\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/network/connectionType\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/network/usedhcp\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/ezap/extra/teletext_caching\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/network/webifport\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/network/dosetup\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/system/bootCount\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/video/pin8\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/wizards/diseqc\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/ezap/osd/showCurrentRemaining\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/ezap/osd/showOSDOnEITUpdate\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/ezap/osd/simpleMainMenu\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/elitedvb/extra/autobouquetchange\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/ezap/rc/repeatDelay\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/ezap/rc/repeatRate\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"i:/ezap/webif/lockWebIf\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/video/colorformat\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/video/disableWSS\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/video/pin8\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/video/tvsystem\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"u:/elitedvb/video/vcr_switching\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"s:/elitedvb/timezone\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"s:/ezap/rc/style/\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"s:/elitedvb/language\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

                        cmds = "echo \"s:/ezap/ui/modes/\" >> " + dest + imgName + "/bin/ST_config\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);

// **********************************************************************************
// download the rcS file, modify it and upload it back
                        ftp = new Jftp();
                        ftp.setURL(host);
                        ftp.setUser(usr);
                        ftp.setPass(pswd);
                        ftp.setPassiveMode(true);

                        try {
                            String fin = dest + imgName + "/etc/init.d/rcS";
                            String fout = "." + pathsep + "rcS_x";
                            // If getFile returns false, the whole rewrite is skipped: rcS stays
                            // unchanged and errors is not set. The local copies rcS_x and rcS live
                            // in the working directory and are deleted only after a successful
                            // upload.
                            boolean res = ftp.getFile(fin, fout, false);
                            boolean found = false;

                            if(res) {
                                String frcs = "." + pathsep + "rcS";
                                FileReader fri = new FileReader(fout);
                                LineNumberReader lr = new LineNumberReader(fri);
                                FileWriter fro = new FileWriter(frcs);
                                String line;

                                // enigma is always true inside this branch, so these checks never
                                // skip. An existing ST_conf call is kept once, then replaced by
                                // "#". found stops a second call from being inserted before the
                                // /var/etc/init line, but only if the existing call comes earlier
                                // in the file.
                                while ((line = lr.readLine()) != null) {
                                    if(line.contains("[ -f /bin/ST_conf ] && /bin/ST_conf")) {
                                        if(enigma) {
                                            fro.write(line + "\n");
                                            line = "#";
                                            found = true;
                                        }
                                    }
                                    if(line.contains("/var/etc/init ]")) {
                                        if (enigma) {
                                            if(!found) {
                                                // The ST_conf call goes in ahead of the line
                                                // containing "/var/etc/init ]".
                                                fro.write("\n[ -f /bin/ST_conf ] && /bin/ST_conf\n\n");
                                            }
                                        }
                                    }
                                    // The jffs2 mount line is replaced by an echo. The replacement
                                    // already ends in a newline, so a blank line follows it.
                                    if(line.contains("mount -t jffs2 /dev/mtdblock/1")) {
                                        line = "echo \"LINE REMOVED BY jIM\"\n";
                                    }
                                    fro.write(line + "\n");
                                }
                                fro.close();
                                lr.close();
                                fri.close();
                                fro = null;
                                lr = null;
                                fri = null;

                                ftp.setURL(host);
                                ftp.setUser(usr);
                                ftp.setPass(pswd);
                                ftp.setPassiveMode(true);
                                ftp.putFile(fin, frcs);

//********** remove from local dir the rcS_x and rcS files

                                fi = new File(fout);
                                fi.delete();
                                fi = new File(frcs);
                                fi.delete();
                                fi = null;
                                ftp = null;
                            }
                        } catch (Exception e) {
                            // A failure in the rcS rewrite is reported, but the restore continues
                            // with chmod and the boot menu.
                            errors = true;
                            String msg = e.getMessage();
                            String title = "Img Install";
                            JMessageBox jmb = new JMessageBox();
                            jmb.errorDialog(cnt, msg, title);
                            System.out.println(e.getMessage());
                        }

// **********************************************************************************
// set exec perm on rcS file
                        cmds = "chmod +x " + dest + imgName + "/etc/init.d/rcS\n";
                        risp[0][2] = "do";
                        getResponse(c, cmds, risp);
                    }
                }
                inst.jLabel4.setText("done!");
// **********************************************************************************
// set boot menu
                if (inst.stmode == 1) {
                    // The boot menu entry is set only in mode 1, as is the settings carry-over
                    // above.
                    setFWmenu(c, imgName, 80);
                }

            } catch (Exception e) {
                // This covers the upload and every shell step. getMessage may return null, which
                // the concatenation turns into "null".
                errors = true;
                String msg = e.getMessage();
                msg = msg + "\n punto 2";
                String title = "Restore backups";
                JMessageBox jmb = new JMessageBox();
                jmb.errorDialog(cnt, msg, title);
                System.out.println(e.getMessage());
            }
        } else {
            String msg = "Not enough Space on devices!";
            String title = "Restore backups";
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(cnt, msg, title);
        }

        } catch(Exception ie) {
            errors = true;
            String msg = ie.getMessage();
            String title = "Restore backups";
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(cnt, msg, title);
            System.out.println(ie.getMessage());
        }

        // This is reached after normal completion and after any caught Exception, including the
        // not-enough-space branch.
        inst.jLabel4.setText("");
        disconnect();
    }

  /**
   * Sends the reboot and shows the first reply. Errors are ignored because the connection goes
   * away, and the dialog and disconnect always follow.
   */
  void rebootBox(byte[] buf, int len) {
    String cmds = "/sbin/reboot\n";
    try {
      noreply = false;
      transmit(cmds);
      int lenc;
      lenc = readstream(buf);
      displaymsg(buf, lenc);
      Thread.sleep(2000);
      // Drain the remaining output until the connection drops
      while ((lenc = readstream(buf)) != -1) {
      }

    } catch (Exception e) {
    }

    // readstream's shutdown() leaves this thread interrupted, which would close the dialog at once
    Thread.interrupted();
    String msg = "Reboot in progress...";
    String title = "Reboot Box";
    JMessageBox jmb = new JMessageBox();
    jmb.infoDialog(cnt, msg, title);
    disconnect();
  }
  
  /**
   * Makes newname the boot firmware unless it already is, then offers a reboot. On any failure
   * only the error dialog is shown.
   */
  void setBootImg(byte[] buf, int len) {
    String cmds;
    String[][] risp = new String[ 1 ][];
    risp[ 0 ] = new String[]{"~ >", "", "do", ""};
    byte[] reply = new byte[4000];
    boolean activeImg = false;
    errors = false;
    try {
      // instTyp picks the progress bar for this run: 0, 1 or 2. Any other value updates none of
      // them.
      if (instTyp == 0) inst.jProgressBar1.setValue(1);
      if (instTyp == 1) inst.jProgressBar2.setValue(1);
      if (instTyp == 2) inst.jProgressBar1CF.setValue(1);
      String bootFW = getFWmenu(buf);
      if (instTyp == 0) inst.jProgressBar1.setValue(88);
      if (instTyp == 1) inst.jProgressBar2.setValue(88);
      if (instTyp == 2) inst.jProgressBar1CF.setValue(88);
      // An equal name means the chosen image is already the boot firmware, so setFWmenu is skipped
      // and the user is told so. A null bootFW or newname throws and is reported as an error.
      if (bootFW.compareTo(newname) == 0) activeImg = true;
      if (instTyp == 0) inst.jProgressBar1.setValue(80);
      if (instTyp == 1) inst.jProgressBar2.setValue(80);
      if (instTyp == 2) inst.jProgressBar1CF.setValue(80);
      if (!activeImg) setFWmenu(buf, newname, 80);
      if (instTyp == 0) inst.jProgressBar1.setValue(100);
      if (instTyp == 1) inst.jProgressBar2.setValue(100);
      if (instTyp == 2) inst.jProgressBar1CF.setValue(100);
    } catch (Exception e) {
      errors = true;
      String msg = e.getMessage();
      String title = "Set Boot Img";
      JMessageBox jmb = new JMessageBox();
      jmb.errorDialog(cnt, msg, title);
      System.out.println(e.getMessage());

    }
    if (!errors) {
      String msg;
      String title;
      if (activeImg)
        msg = "Already in Boot menu";
      else msg = "Image Set successfully";
      title = "Set Boot Img";
      JMessageBox jmb = new JMessageBox();
      jmb.infoDialog(cnt, msg, title);
      msg = "Do you want reboot now";
      title = "Reboot";
      jmb = new JMessageBox();
      int res = jmb.confirmDialog(cnt, title, msg);
      if (instTyp == 0) inst.jProgressBar1.setVisible(false);
      if (instTyp == 1) inst.jProgressBar2.setVisible(false);
      if (instTyp == 2) inst.jProgressBar1CF.setVisible(false);
      // Any answer other than Yes skips the reboot, but the method still disconnects.
      if (res == JOptionPane.YES_OPTION) {
        try {
          noreply = false;
          cmds = "/sbin/reboot\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          msg = "Reboot in progress...";
          title = "Set Boot Img";
          jmb = new JMessageBox();
          jmb.infoDialog(cnt, msg, title);
        } catch (Exception e) {
          errors = true;
          msg = e.getMessage();
          title = "Set Boot Img";
          jmb = new JMessageBox();
          jmb.errorDialog(cnt, msg, title);
          System.out.println(e.getMessage());
        }
      }
    }

    // Disconnect
    disconnect();
  }

  /**
   * Checks whether the boot menu selected in inst.stmode is on flash partition 1. If it is not and
   * the user confirms, the menu is installed there. Declining restores the previous mode.
   */
  void testfwpro(byte[] buf, int len) {
    String cmds;
    String[][] risp = new String[ 3 ][];
    risp[ 0 ] = new String[]{"~ >", "", "do", ""};
    risp[ 1 ] = new String[]{"fwOK", "", "do", ""};
    risp[ 2 ] = new String[]{"fwKO", "", "do", ""};
    byte[] reply = new byte[4000];
    String menu = "";

		 String skin = "";
		 String skinp = "";
		 String skins = "";
		 String skinsp = "";

    errors = false;
    boolean fwexist = false;
    try {
      // Mount dev
      cmds = "rmdir /tmp/FWcf\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "mkdir /tmp/FWcf\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "/bin/mount -t jffs2 /dev/mtdblock/1 /tmp/FWcf\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      // Verification presence
      cmds = "echo \"#!/bin/sh\" > /tmp/findFW\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "echo \"EXIST=" + "\"fwKO\"" + "\" >> /tmp/findFW\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      switch (inst.stmode) {
        case 0:  // JIM BOOT
	menu = " jIM ";
          break;
        case 1:  // FLASHWIZZARD
          menu = " FlashWizard ";
          cmds = "echo \"  [ -e /tmp/FWcf/tuxbox/plugins/fwpro ] && EXIST=" +
            "\"fwOK\"" + "\" >> /tmp/findFW\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          break;
	case 2:  // DREAMFLASH
          menu = " DreamFlash ";
          cmds = "echo \"  [ -e /tmp/FWcf/tuxbox/plugins/bootmenue ] && " +
	  "EXIST=" +
            "\"fwOK\"" + "\" >> /tmp/findFW\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          break;
      }
      cmds = "echo '  echo $EXIST > /tmp/result' >> /tmp/findFW\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "echo '  cat /tmp/result' >> /tmp/findFW\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "chmod +x /tmp/findFW\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "/tmp/findFW\n";
      risp[ 0 ][ 2 ] = "do";
      // All three entries are reset just before the run, so state left by the earlier echo
      // commands, which carry the same fwOK and fwKO text, cannot count as a match.
      risp[ 1 ][ 2 ] = "do";
      risp[ 2 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      // Only the fwOK entry is read back: its third slot reading "done" after the script run marks
      // the boot menu as present. In jIM mode the script has no test line, so it prints fwKO and
      // this stays false.
      if (risp[ 1 ][ 2 ].compareTo("done") == 0) fwexist = true;
      cmds = "/bin/umount /tmp/FWcf\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "rmdir /tmp/FWcf\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "rm -f /tmp/findFW\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);
      cmds = "rm -f /tmp/result\n";
      risp[ 0 ][ 2 ] = "do";
      getResponse(reply, cmds, risp);

      if (fwexist) {
        // Records that the menu was found.
        inst.fwpro = true;
        String msg = "Already in boot menu!";
        String title = "Bootmenu Install";
        JMessageBox jmb = new JMessageBox();
        jmb.infoDialog(cnt, msg, title);
      } else {
        String msg = "Your choice has to install\nthe" + menu +
          "bootmenu\nAre you sure";
        String title = "Bootmenu Install";
        JMessageBox jmb = new JMessageBox();
        int res = jmb.confirmDialog(cnt, title, msg);
        if (res == JOptionPane.YES_OPTION) {
          // DreamFlash needs a skin chosen by the user
          if (inst.stmode == 2) {
            SkinsFileFilter sff;
            JFileChooser fc;
            sff = new SkinsFileFilter();
            fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            File file = new File("." + pathsep + "ini" + pathsep + "dreamflash");
            fc.setCurrentDirectory(file);
            fc.setDialogTitle("Select a skin for bootmenu");
            fc.setFileFilter(sff);
            int returnVal = fc.showOpenDialog(inst);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
              try {
                file = fc.getSelectedFile();
                skinp = file.getCanonicalPath();
                skin = file.getName();
                // Companion file: same name with the last three characters replaced by "skin"
                skinsp = skinp.substring(0,(skinp.length()-3));
                skinsp += "skin";
                skins = skin.substring(0,(skin.length()-3));
                skins += "skin";
              } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
              }
            } else {
              // No skin, no DreamFlash: the mode goes back as after a No
              inst.stmode = inst.oldmode;
              ((JRadioButtonMenuItem) inst.jMenu3.getMenuComponent(inst.stmode)).setSelected(true);
              disconnect();
              return;
            }
            file = null;
            fc = null;
            sff = null;
          }

          cmds = "rmdir /tmp/FWcf\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          cmds = "mkdir /tmp/FWcf\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          cmds = "/bin/mount -t jffs2 /dev/mtdblock/1 /tmp/FWcf\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          // From here the echo lines only append to /tmp/findFW and take effect when the script
          // runs after the switch. The FTP uploads, by contrast, write to the flash immediately.
          cmds = "echo \"#!/bin/sh\" > /tmp/findFW\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);

          switch (inst.stmode) {
            case 0:  // JIM BOOT
              inst.stmode = 0;
              break;
            case 1:  // FLASHWIZZARD
	      // fout, fin and ftp are declared here but also used by the DreamFlash case. Java switch
	      // scope allows this because each case assigns them before use.
	      String fout = "/tmp/FWcf/tuxbox/plugins/fwpro";
              String fin = "." + pathsep + "ini" + pathsep + "flashwizard" + pathsep + "fwpro";
              Jftp ftp = new Jftp();
              ftp.setURL(host);
              ftp.setUser(usr);
              ftp.setPass(pswd);
              ftp.setPassiveMode(true);
	      // The upload lands inside the mounted jffs2 partition, so it must stay between the mount
	      // above and the unmount after the switch.
	      ftp.putFile(fout, fin);
              // Configure fwpro.cfg
              cmds = "echo 'echo \"1.9\" > /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'echo \"FlashImage\" >> /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'echo \"dummy\" >> /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'echo \"yes\" >> /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'echo \"yes\" >> /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'echo \"no\" >> /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'echo \"no\" >> /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'echo \"" + host + "\" >> /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              // Boot init is pointed at fwpro and the DreamFlash plugin is removed, so only one
              // boot menu stays installed. The DreamFlash branch does the reverse.
              cmds = "echo 'echo \"/var/tuxbox/plugins/fwpro || /tmp/fwp\" > /tmp/FWcf/etc/init' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'chmod +x /tmp/FWcf/etc/init' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'rm -f  /tmp/FWcf/tuxbox/plugins/bootmenue' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

              cmds = "echo 'chmod +x /tmp/FWcf/tuxbox/plugins/fwpro' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              ftp = null;
            break;
            case 2:  // DREAMFLASH
              // The boot directory must exist before the skin files are uploaded into it. That is
              // why this helper script runs right away instead of being queued in /tmp/findFW.
              cmds = "echo 'echo \"#!/bin/sh\"' > /tmp/findBoot\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo '[ ! -d /tmp/FWcf/tuxbox/config/enigma/boot ] && mkdir /tmp/FWcf/tuxbox/config/enigma/boot' >> /tmp/findBoot\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "chmod +x /tmp/findBoot\n";
              risp[ 0 ][ 2 ] = "do";
            	getResponse(reply, cmds, risp);
              cmds = "/tmp/findBoot\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "rm -f /tmp/findBoot\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);

	      fout = "/tmp/FWcf/tuxbox/plugins/bootmenue";
              fin = "." + pathsep + "ini" + pathsep + "dreamflash" + pathsep + "bootmenue";
              ftp = new Jftp();
              ftp.setURL(host);
              ftp.setUser(usr);
              ftp.setPass(pswd);
              ftp.setPassiveMode(true);
	      ftp.putFile(fout, fin);
	      fout = "/tmp/FWcf/tuxbox/config/enigma/boot/" + skin;
              fin = skinp;
              ftp = new Jftp();
              ftp.setURL(host);
              ftp.setUser(usr);
              ftp.setPass(pswd);
              ftp.setPassiveMode(true);
	      ftp.putFile(fout, fin);
	      fout = "/tmp/FWcf/tuxbox/config/enigma/boot/" + skins;
              fin = skinsp;
              ftp = new Jftp();
              ftp.setURL(host);
              ftp.setUser(usr);
              ftp.setPass(pswd);
              ftp.setPassiveMode(true);
	      ftp.putFile(fout, fin);
              // Configure bootmenue.conf
              cmds = "echo #!/bin/sh' > /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
	      cmds = "echo 'chmod +x /tmp/FWcf/tuxbox/plugins/bootmenue' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"#BootManager-Config\" > /tmp/FWcf/tuxbox/config/enigma/bootmenue.conf' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"mountpoint=/var/mnt/usb\" >> /tmp/FWcf/tuxbox/config/enigma/bootmenue.conf' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"selentry=\" >> /tmp/FWcf/tuxbox/config/enigma/bootmenue.conf' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"kill_inetd=1\" >> /tmp/FWcf/tuxbox/config/enigma/bootmenue.conf' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"timeout=10\" >> /tmp/FWcf/tuxbox/config/enigma/bootmenue.conf' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"videoformat=0\" >> /tmp/FWcf/tuxbox/config/enigma/bootmenue.conf' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"skin-path=/var/tuxbox/config/enigma/boot\" >> /tmp/FWcf/tuxbox/config/enigma/bootmenue.conf' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"skin-name=" + skins + "\" >> /tmp/FWcf/tuxbox/config/enigma/bootmenue.conf' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'echo \"/var/tuxbox/plugins/bootmenue && /tmp/bm.sh\" > /tmp/FWcf/etc/init' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'rm -f  /tmp/FWcf/tuxbox/plugins/fwpro' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              cmds = "echo 'chmod +x /tmp/FWcf/etc/init' >> /tmp/findFW\n";
              risp[ 0 ][ 2 ] = "do";
              getResponse(reply, cmds, risp);
              ftp = null;
            break;
          }
          cmds = "chmod +x /tmp/findFW\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          cmds = "/tmp/findFW\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          // The unmount is forced so the partition is released even if it is still busy.
          cmds = "/bin/umount -f /tmp/FWcf\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          cmds = "rmdir /tmp/FWcf\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);
          cmds = "rm -f /tmp/findFW\n";
          risp[ 0 ][ 2 ] = "do";
          getResponse(reply, cmds, risp);

          msg = "boot menu installed Successfully";
          title = "Flash Image";
          jmb = new JMessageBox();
          jmb.infoDialog(cnt, msg, title);

        } else {
          // Restore the previous boot menu mode
          inst.stmode = inst.oldmode;
          // Values other than 0, 1 and 2 leave the radio selection as it is.
          switch (inst.stmode) {
            case 0:
              inst.jradioButtonMenuItem1.setSelected(true);
              break;
            case 1:
              inst.jradioButtonMenuItem2.setSelected(true);
              break;
	    case 2:
              inst.jradioButtonMenuItem3.setSelected(true);
              break;
          }
        }
      }
    } catch (Exception ie) {
      errors = true;
      String msg = ie.getMessage();
      String title = "Test bootmenu";
      JMessageBox jmb = new JMessageBox();
      jmb.errorDialog(cnt, msg, title);
      System.out.println(ie.getMessage());
    }
    // Disconnect
    disconnect();
  }

	/**
	 * Wraps s in single quotes and turns each embedded quote into '\'' (close, escaped quote,
	 * reopen), so the remote shell takes s literally. Example: ab'c becomes 'ab'\''c'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

/* *************************************************************************
 * Flash image
 * *************************************************************************/
	void flashimg(byte[] data, int length) {
			String cmds;
			String msg;
			String title;
			// Each row pairs a reply text with a state at index 2, which is re-armed to "do"
			// before each call. After the script runs, a "done" in row 1 or row 2 is read as
			// eraseOK or eraseKO having been seen.
			String[][] risp={
					{"~ >","","do",""},
					{"eraseOK","","do","Flash Erase OK"},
					{"eraseKO","","do","Flash Erase Problems"},
					{"Erasing"," ","do",""}
			};

			byte[] buffer = new byte[4000];
	        errors=false;
	        boolean erase=false;
	        boolean eraseko=false;
			try {

		        // build and run the flash erase script
				inst.jProgressBar3.setVisible(true);
				inst.jLabel4.setText("Erase in progress...");

				cmds="echo \"#!/bin/sh\" > /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				
				cmds="echo \"#flash img\" >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

				cmds="echo \"/bin/eraseall /dev/mtd/3\" >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

				// Single quotes keep $? unexpanded by the login shell, so the script tests
				// eraseall's own exit code.
				cmds= "echo 'RES=$?' >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

 				// Same quoting for $RES, which only has a value when the script runs.
 				cmds= "echo 'if [ $RES -eq 0 ]; then' >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

				cmds="echo '   echo \"eraseOK\" > /tmp/erase' >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

				cmds="echo \"else\" >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

				cmds="echo '   echo \"eraseKO\" > /tmp/erase' >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

				cmds="echo \"fi\" >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

				// The script echoes its verdict, so the reply to running it carries eraseOK or
				// eraseKO.
				cmds="echo \"cat /tmp/erase\" >> /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

				cmds="chmod +x /tmp/flashFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				
				// The prompt row is marked done and the three erase rows are re-armed before the
				// one call that runs the script.
				cmds="/tmp/flashFW\n";
				risp[0][2] = "done";
				risp[1][2] = "do";
				risp[2][2] = "do";
				risp[3][2] = "do";
				getResponse(buffer,cmds,risp);

				if (risp[1][2].compareTo("done") == 0)
					erase=true;

				if (risp[2][2].compareTo("done") == 0)
					eraseko=true;

				inst.jProgressBar3.setVisible(false);


				// Nothing is written to flash unless eraseOK was seen. If neither verdict arrives,
				// erase stays false and the erase-error message is shown.
				if (erase) {
					Jftp ftp = new Jftp();
					ftp.setURL(host);
					ftp.setUser(usr);
					ftp.setPass(pswd);
					ftp.setPassiveMode(true);
	        		ftp.setInst(inst);
	        		// The bkpflash path writes two partitions from two different files (imgPath
	        		// and imgName). The other path writes only /dev/mtd/3.
	        		if (!bkpflash)
	        			ftp.flashFile("/dev/mtd/3",imgPath,"Send img to Flash");
	        		else {
	        			ftp.flashFile("/dev/mtd/1",imgPath,"Write jffs2 partition");
	        			ftp.flashFile("/dev/mtd/0",imgName,"Write cramfs+squash partition");

	        		}
	        		ftp = null;
					noreply=false;
					cmds="/sbin/reboot\n";
					risp[0][2] = "do";
					getResponse(buffer,cmds,risp);
					// Pauses 3 s after sending reboot, before the dialog and disconnect.
					Thread.sleep(3000);
					
					
				}

			} catch (Exception e) {
				// Setting errors suppresses the result dialog below, so only the error dialog
				// appears.
				errors=true;
				msg=e.getMessage();
				title="Flash Img";
				JMessageBox jmb = new JMessageBox();
				jmb.errorDialog(cnt,msg,title);
				System.out.println(e.getMessage());	
			}

		if (!errors) {
			// Success needs eraseOK seen and eraseKO not seen.
			if (erase && !eraseko) {
				msg="Img flashed Successfully\nReboot in progress...";}
			else
				msg="errors while flash erasing";
			title="Flash Image";
			JMessageBox jmb = new JMessageBox();
			jmb.infoDialog(cnt,msg,title);
		}
		inst.jLabel4.setText("");
		disconnect();
		


	}
/********************************** rename Img *******************************/
	
	void renimg(byte[] data, int length) {
		String cmds;
		String msg;
		String title;
		String[][] risp={
		{"~ >","","do",""}};

		byte[] buffer = new byte[4000];
        boolean activeImg=false;
        errors=false;

        try {
        	// instTyp picks which progress bar moves (0, 1 or 2). Any other value updates none.
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(1);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(1);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(1);
	        cmds="rmdir /tmp/FWcf\n";
			risp[0][2] = "do";
			getResponse(buffer,cmds,risp);
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(16);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(16);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(16);
			String bootFW=inst.jLabel6.getText();
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(80);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(80);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(80);
        	// If the image being renamed is the one shown as booting in jLabel6, the firmware menu
        	// is pointed at the new name before the move. The label changes only after the move
        	// and the imagename write have both been sent.
        	if (bootFW.compareTo(oldname)==0) {
        		setFWmenu(buffer,newname,80);
	        	activeImg=true;
	        }
        	// Paths are plain concatenation, so dest must already end with a separator.
        	cmds="mv "+shellQuote(dest+oldname)+" "+shellQuote(dest+newname)+"\n";
			risp[0][2] = "do";
			getResponse(buffer,cmds,risp);
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(96);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(96);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(96);
			// Rewrites the imagename file inside the renamed directory so its content matches the
			// new directory name.
			cmds="echo "+shellQuote(newname)+" > "+shellQuote(dest+newname+"/imagename")+"\n";
			risp[0][2] = "do";
			getResponse(buffer,cmds,risp);
	        if (activeImg)
	        	inst.jLabel6.setText(newname);
	        
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(100);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(100);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(100);
        } catch (Exception ie) { 
			errors=true;
			msg=ie.getMessage();
			title="Img Rename";
			JMessageBox jmb = new JMessageBox();
			jmb.errorDialog(cnt,msg,title);
			System.out.println(ie.getMessage());
        }

		if (!errors) {
			msg="Firmware renamed Successfully";
			title="Img Rename";
			JMessageBox jmb = new JMessageBox();
			jmb.infoDialog(cnt,msg,title);
		}
    	if (instTyp==0)
    		inst.jProgressBar1.setVisible(false);
    	if (instTyp==1)
    		inst.jProgressBar2.setVisible(false);
    	if (instTyp==2)
    		inst.jProgressBar1CF.setVisible(false);
		disconnect();
	}

/********************************** delete Img *******************************/
	
	void delimg(byte[] data, int length) {
		String cmds;
		String msg;
		String title;
		String[][] risp={
		{"~ >","","do",""}};
		byte[] buffer = new byte[4000];
        boolean activeImg=false;
        errors=false;
        try {
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(1);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(1);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(1);

			String bootFW=inst.jLabel6.getText();
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(88);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(88);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(88);
        	// The image to delete is held in newname. The image shown as booting is never removed,
        	// and the user is told instead.
        	if (bootFW.compareTo(newname)==0) {
	        	activeImg=true;
	        }
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(96);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(96);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(96);
	        if (!activeImg) {
				cmds="rm -rf "+shellQuote(dest+newname)+"\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				cmds="echo \"#!/bin/sh\" > /tmp/eraseFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				// Quoted twice. The inner quotes protect the path inside the script, and the outer
				// quotes let echo write that quoted test into the file unchanged.
				cmds="echo "+shellQuote("while [ -e "+shellQuote(dest+newname)+" ]")+" >> /tmp/eraseFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				cmds="echo 'do' >> /tmp/eraseFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				cmds="echo '      echo \"wait...\"' >> /tmp/eraseFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				cmds="echo \"done\" >> /tmp/eraseFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				cmds="chmod +x /tmp/eraseFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				// The script loops, printing "wait...", for as long as the deleted path still
				// exists. This call therefore returns only once the removal is visible.
				cmds="/tmp/eraseFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
				cmds="rm -f /tmp/eraseFW\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);
	        }
        	if (instTyp==0)
        		inst.jProgressBar1.setValue(100);
        	if (instTyp==1)
        		inst.jProgressBar2.setValue(100);
        	if (instTyp==2)
        		inst.jProgressBar1CF.setValue(100);
            
  
        } catch (Exception ie) { 
			errors=true;
			msg=ie.getMessage();
			title="Img Delete";
			JMessageBox jmb = new JMessageBox();
			jmb.errorDialog(cnt,msg,title);
			System.out.println(ie.getMessage());
        }

		if (!errors) {
			if (activeImg)
				msg="Can't delete active image";
			else
				msg="Firmware deleted Successfully";
			title="Img Delete";
			JMessageBox jmb = new JMessageBox();
			jmb.infoDialog(cnt,msg,title);
		}
    	if (instTyp==0)
    		inst.jProgressBar1.setVisible(false);
    	if (instTyp==1)
    		inst.jProgressBar2.setVisible(false);
    	if (instTyp==2)
    		inst.jProgressBar1CF.setVisible(false);
       	disconnect();
	}

	/*********************************** get used space on device *****************************************/
	
		void getSpace(byte[] data, int length, boolean discon) {

			String cmds;
			String[][] risp={
			{"~ >","","do",""}};
			byte[] buffer = new byte[4000];
	        errors=false;
			try {
				
		        // create get space script
				
				cmds="echo \"#!/bin/sh\" > /tmp/getSpace\n";
				risp[0][2] = "do";
			    getResponse(buffer,cmds,risp);

			    // get box id
				cmds="echo 'cat /proc/bus/dbox | grep mID > /tmp/mid' >> /tmp/getSpace\n";
				risp[0][2] = "do";
			    getResponse(buffer,cmds,risp);

			    if (inst.usbdev) {
			    	// get usb space
			    	// use A2	total
			    	//	   	A3	Used
			    	//		A4	Available
					cmds="echo 'df -hm | grep \"/mnt/usb\" > /tmp/spcusb' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					// df fields: A1 filesystem, A2 total, A3 used, A4 available, A5 percent. Four
					// lines (A2 to A5) land in the result file.
					cmds="echo 'read A1 A2 A3 A4 A5 A6 < /tmp/spcusb' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A2 > /tmp/usbspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A3 >> /tmp/usbspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A4 >> /tmp/usbspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A5 >> /tmp/usbspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

			    	
			    }


			    if (inst.cfdev) {
			    	// get cf space
			    	// use A2	total
			    	//	   	A3	Used
			    	//		A4	Available
					cmds="echo 'df -hm | grep \"/mnt/cf\" > /tmp/spccf' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'read A1 A2 A3 A4 A5 A6 < /tmp/spccf' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A2 > /tmp/cfspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A3 >> /tmp/cfspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A4 >> /tmp/cfspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A5 >> /tmp/cfspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);
			    }

			    if (inst.hddev) {
			    	// get hdd space
			    	// use A2	total
			    	//	   	A3	Used
			    	//		A4	Available
					cmds="echo 'df -hm | grep \"/hdd\" > /tmp/spchdd' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'read A1 A2 A3 A4 A5 A6 < /tmp/spchdd' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A2 > /tmp/hddspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A3 >> /tmp/hddspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A4 >> /tmp/hddspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);

					cmds="echo 'echo $A5 >> /tmp/hddspc' >> /tmp/getSpace\n";
					risp[0][2] = "do";
				    getResponse(buffer,cmds,risp);
					
			    }

			    cmds="chmod +x /tmp/getSpace\n";
				risp[0][2] = "do";
			    getResponse(buffer,cmds,risp);

				cmds="/tmp/getSpace\n";
				risp[0][2] = "do";
			    getResponse(buffer,cmds,risp);

				cmds="rm -f /tmp/getSpace /tmp/spchdd /tmp/spcusb\n";
				risp[0][2] = "do";
			    getResponse(buffer,cmds,risp);
				
				// ok script done
				
				// load results via ftp
		        // connect via ftp
		        Jftp ftp = new Jftp();
		        ftp.setURL(host);
		        ftp.setUser(usr);
		        ftp.setPass(pswd);
		        ftp.setPassiveMode(true);

		        try {
		        	// download results
		        	String fin="/tmp/mid";
	        		// Results are downloaded into the working directory and deleted right after
	        		// reading.
	        		String fout="."+pathsep+"mid";
					boolean res = ftp.getFile(fin,fout,false);
					if (res) {
						//get box id
			        	FileReader fri = new FileReader(fout);
		        		LineNumberReader lr = new LineNumberReader(fri);
		            	String UsedPerc = lr.readLine();
		            	lr.close();
		            	fri.close();
		            	lr=null;
		            	fri=null;
		        		File fi = new File(fout);
		            	fi.delete();
		            	fi=null;
		            	// Drops the first four characters of the grep'd line. A line shorter than
		            	// that throws and ends up in the catch below.
		            	if (UsedPerc!=null)
		            		inst.boxID=UsedPerc.substring(4);
		            	else
		            		inst.boxID="not avalaible";

					}
			    	if (inst.usbdev) {
			        	fin="/tmp/usbspc";
		        		fout="."+pathsep+"usbspc";
						res = ftp.getFile(fin,fout,false);
						if (res) {
							//get stats
				        	FileReader fri = new FileReader(fout);
			        		LineNumberReader lr = new LineNumberReader(fri);
			            	inst.usbBlocks = lr.readLine();
			            	inst.usbUsed = lr.readLine();
			            	inst.usbAvailable = lr.readLine();
			            	// The fourth line (A5) is read and discarded.
			            	lr.readLine();
			            	lr.close();
			            	fri.close();
			            	lr=null;
			            	fri=null;
			        		File fi = new File(fout);
			            	fi.delete();
			            	fi=null;
							// If df matched nothing, the lines are empty and parseInt throws. The
							// catch then sets errors and skips the remaining devices and
							// getActiveImg.
							int iTotal = Integer.parseInt(inst.usbBlocks);
			            	int iUsed = Integer.parseInt(inst.usbUsed);
							inst.jProgressBar7.setMaximum(iTotal);
							inst.jProgressBar7.setMinimum(0);
							inst.jProgressBar7.setValue(iUsed);
							inst.jProgressBar7.setVisible(true);
							inst.jLabel7.setText("Mb:"+inst.usbUsed+"/"+inst.usbBlocks+
									" - free "+inst.usbAvailable);
							inst.jLabel7.setVisible(true);
						}
			        }
			    	else {
			    		// With no USB device, its bar and label are hidden so old figures are not
			    		// left on screen.
			    		inst.jProgressBar7.setVisible(false);
						inst.jLabel7.setVisible(false);
			    	}
			    	if (inst.cfdev) {
			        	fin="/tmp/cfspc";
		        		fout="."+pathsep+"cfspc";
						res = ftp.getFile(fin,fout,false);
						if (res) {
							//get stats
				        	FileReader fri = new FileReader(fout);
			        		LineNumberReader lr = new LineNumberReader(fri);
							inst.cfBlocks = lr.readLine();
			            	inst.cfUsed = lr.readLine();
			            	inst.cfAvailable = lr.readLine();
			            	lr.readLine();
			            	lr.close();
			            	fri.close();
			            	lr=null;
			            	fri=null;
			        		File fi = new File(fout);
			            	fi.delete();
			            	fi=null;
			            	int iTotal = Integer.parseInt(inst.cfBlocks);
			            	int iUsed = Integer.parseInt(inst.cfUsed);
							inst.jProgressBar7CF.setMaximum(iTotal);
							inst.jProgressBar7CF.setMinimum(0);
							inst.jProgressBar7CF.setValue(iUsed);
							inst.jProgressBar7CF.setVisible(true);
							inst.jLabel7CF.setText("Mb:"+inst.cfUsed+"/"+inst.cfBlocks+
									" - free "+inst.cfAvailable);
							inst.jLabel7CF.setVisible(true);
			        	}
			    	}
			    	else {
			    		inst.jProgressBar7CF.setVisible(false);
						inst.jLabel7CF.setVisible(false);
			    	}
			    	if (inst.hddev) {
			    		fin="/tmp/hddspc";
		        		fout="."+pathsep+"hddspc";
						res = ftp.getFile(fin,fout,false);
						if (res) {
							//get stats
				        	FileReader fri = new FileReader(fout);
			        		LineNumberReader lr = new LineNumberReader(fri);
			            	inst.hddBlocks = lr.readLine();
			            	inst.hddUsed = lr.readLine();
			            	inst.hddAvailable = lr.readLine();
			            	lr.readLine();
			            	lr.close();
			            	fri.close();
			            	lr=null;
			            	fri=null;
			        		File fi = new File(fout);
			            	fi.delete();
			            	fi=null;
							int iTotal = Integer.parseInt(inst.hddBlocks);
			            	int iUsed = Integer.parseInt(inst.hddUsed);
							iTotal = Integer.parseInt(inst.hddBlocks);
			            	iUsed = Integer.parseInt(inst.hddUsed);
							inst.jProgressBar8.setMaximum(iTotal);
							inst.jProgressBar8.setMinimum(0);
							inst.jProgressBar8.setValue(iUsed);
							inst.jProgressBar8.setVisible(true);
							inst.jLabel8.setText("Mb:"+inst.hddUsed+"/"+inst.hddBlocks+
									" - free "+inst.hddAvailable);
							inst.jLabel8.setVisible(true);
							
			        	}

			    	}
			    	else {
			    		inst.jProgressBar8.setVisible(false);
						inst.jLabel8.setVisible(false);
			    		
			    	}




		            // end ftp
		            ftp=null;
		            // Reached only when every enabled device's figures parsed.
		            inst.getActiveImg();
		        } catch (Exception e) {
	        		errors=true;
	            	System.out.println( e.getMessage() );
	        	}
		        // remove temp files
	        	cmds="rm -f /tmp/hddspc /tmp/usbspc /tmp/cfspc /tmp/mid\n";
				risp[0][2] = "do";
				getResponse(buffer,cmds,risp);

			} catch (Exception ie) { 
				errors=true;  
				System.out.println(ie.getMessage());
			}
			// noreply is set true only on the disconnecting path. When the session is kept open,
			// noreply is cleared instead.
			if (discon) {
				noreply=true;
				disconnect();
			}
			else
				noreply=false;



		}

	
	void sendimg(byte[] buf, int max) {
		String cmds;
		String[][] risp;
		// Column 0 is text expected in the telnet output. Column 2 says whether that row is waited
		// for (do) or ignored (done). Rows 0 to 2 are the prompts in ~, homedir and homedir/cwxx;
		// rows 3 and 4 are the markers printed by the test scripts. Before each command, the row
		// for the prompt that follows it is set back to do.
		risp = new String[5][4];
		risp[0][0] = "~ >";
		risp[0][1] = "";
		risp[0][2] = "do";
		risp[0][3] = "";
		risp[1][0] = homedir+" >";
		risp[1][1] = "";
		risp[1][2] = "do";
		risp[1][3] = "";
		risp[2][0] = homedir+"/cwxx >";
		risp[2][1] = "";
		risp[2][2] = "do";
		risp[2][3] = "";
		risp[3][0] = "MOUNTOK";
		risp[3][1] = "";
		risp[3][2] = "done";
		risp[3][3] = "";
		risp[4][0] = "MOUNTKO";
		risp[4][1] = "";
		risp[4][2] = "done";
		risp[4][3] = "";
		buf = new byte[4000];
		boolean isenigma = true;
		try {
			boolean goodimg = true;
			String image = shellQuote(imgName);
			String target = shellQuote(dest+imgName);
			File imgInst = new File(imgPath);
			// Whole megabytes, truncated. A 30,000,000-byte image gives 28, doubled below to 56,
			// because the uploaded file and the copy unpacked from it sit on the device together.
			// Images under 1 MB give 0 and pass every space check.
			long imglen = imgInst.length()/1048576; // Size in MB
			imgInst = null;
			imglen *= 2;
			// The available figure is parsed as a decimal long. A non-numeric value throws
			// NumberFormatException, which the outer catch reports like any other failure. instTyp
			// values other than 0, 1 and 2 skip the check and every progress update.
			if ((instTyp == 0)&&(Long.parseLong(inst.usbAvailable))<imglen)			{
				throw new Exception("Not enough Space on device!");
			}
			if ((instTyp == 1)&&(Long.parseLong(inst.hddAvailable))<imglen)			{
				throw new Exception("Not enough Space on device!");
			}
			if ((instTyp == 2)&&(Long.parseLong(inst.cfAvailable))<imglen)			{
				throw new Exception("Not enough Space on device!");
			}
			// Each sent line must return to a prompt, so multi-line shell constructs like this if
			// block are written to /tmp/TEST_n with echo and then run as one command.
			cmds = "echo \"#!/bin/sh\" > /tmp/TEST_n\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo \"if [ ! -d "+homedir+"/fwpro ]; then\" >> /tmp/TEST_n\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo \"   mkdir "+homedir+"/fwpro\" >> /tmp/TEST_n\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo \"fi\" >> /tmp/TEST_n\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "chmod +x /tmp/TEST_n\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "/tmp/TEST_n\n";
			risp[0][2] = "do";
			risp[1][2] = "done";
			risp[2][2] = "done";
			risp[3][2] = "done";
			risp[4][2] = "done";
			getResponse(buf, cmds, risp);
			cmds = "rm -rf /tmp/TEST_n\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			// cwxx is removed and recreated so the upload and the mount point start from an empty
			// directory.
			cmds = "rm -rf "+homedir+"/cwxx\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(1);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(1);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(1);
			}
			cmds = "mkdir "+homedir+"/cwxx\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(3);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(3);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(3);
			}
			Jftp ftp = new Jftp();
			ftp.setURL(host);
			ftp.setUser(usr);
			ftp.setPass(pswd);
			ftp.setPassiveMode(true);
			// The image lands in homedir/cwxx under its own name. The mount and dd below use that
			// bare name, so the shell must be in cwxx first.
			ftp.putFile(homedir+"/cwxx/"+imgName,imgPath);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(6);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(6);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(6);
			}
			// From here on the prompt ends in /cwxx, so row 2 is the one armed.
			cmds = "cd "+homedir+"/cwxx\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(12);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(12);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(12);
			}
			cmds = "mkdir img\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(16);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(16);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(16);
			}
			cmds = "/bin/mount -t cramfs -o loop "+image+" img\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(20);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(20);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(20);
			}
			cmds = "mkdir -p "+target+"\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(25);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(25);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(25);
			}
			cmds = "cp -a img/* "+target+"\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(28);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(28);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(28);
			}
			cmds = "/bin/umount -f img\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(31);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(31);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(31);
			}
			cmds = "rm -f "+target+"/root/platform/kernel/os\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(33);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(33);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(33);
			}
			// Skips the first 2304 blocks of 512 bytes (1,179,648 bytes) of the uploaded image and
			// writes the rest to tmp. The squashfs test below tries to mount that remainder.
			cmds = "dd if="+image+" of=tmp bs=512 skip=2304\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(35);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(35);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(35);
			}
			cmds = "echo \"#!/bin/sh\" > /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			// Lines holding $ are wrapped in single quotes so the shell running echo writes $?,
			// $TEST and $EXIST literally. They expand only when the script runs.
			cmds = "echo 'EXIST=\"MOUNTKO\"' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo \"/bin/mount -t squashfs -o loop tmp img\" >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'TEST=$?' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'if [ $TEST -eq 0 ]; then' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo '   EXIST=\"MOUNTOK\"' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'fi' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'echo $EXIST > /tmp/result' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'cat /tmp/result' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "chmod +x /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "/tmp/TEST_n\n";
			risp[0][2] = "done";
			risp[1][2] = "done";
			risp[2][2] = "done";
			risp[3][2] = "do";
			risp[4][2] = "do";
			// The script prints exactly one of MOUNTOK or MOUNTKO, so only rows 3 and 4 are armed
			// here. The check below relies on getResponse marking the matched row done. Row 4 done
			// means the squashfs mount failed.
			getResponse(buf, cmds, risp);
			if (risp[4][2].compareTo("done")==0)
			{
				goodimg = false;
			}
			cmds = "rm -f /tmp/TEST_n /tmp/result\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
		    // Cleanup after a failed squashfs test. The shell leaves cwxx before it is removed,
		    // along with the partly filled target.
		    if (goodimg == false) {
		    	risp[0][2] = "done";
				risp[2][2] = "done";
				risp[3][2] = "done";
				risp[4][2] = "done";
		    	cmds = "cd "+homedir+"\n";
				risp[1][2] = "do";
				getResponse(buf, cmds, risp);
		    	cmds = "rm -fr "+homedir+"/cwxx\n";
				risp[1][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "rm -fr "+target+"\n";
				risp[1][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "cd /\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
		    	throw new Exception("Not a valid squashed FW");
		    }
		    
		    if (instTyp==0)
			{
				inst.jProgressBar1.setValue(38);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(38);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(38);
			}
			// This second copy is deliberate. img now holds the squashfs from tmp, and copying it
			// after the cramfs contents lets its files overwrite any of the same name in target.
			cmds = "cp -a img/* "+target+"\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(41);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(41);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(41);
			}
			cmds = "echo \"#!/bin/sh\" > /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'EXIST=\"MOUNTKO\"' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			// target is already single-quoted, so it is quoted again for echo. With dest "/hdd/"
			// and imgName "x" the argument sent is 'if [ -e '\''/hdd/x'\''/bin/enigma ]; then',
			// and the script receives the path still in its quotes.
			cmds = "echo "+shellQuote("if [ -e "+target+"/bin/enigma ]; then")+" >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo '   EXIST=\"MOUNTOK\"' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'fi' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'echo $EXIST > /tmp/result' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "echo 'cat /tmp/result' >> /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "chmod +x /tmp/TEST_n\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			cmds = "/tmp/TEST_n\n";
			risp[0][2] = "done";
			risp[1][2] = "done";
			risp[2][2] = "done";
			risp[3][2] = "do";
			risp[4][2] = "do";
			getResponse(buf, cmds, risp);
			// isenigma starts true and stays true if neither marker row is matched. It gates the
			// rcS edits and the keep-settings block.
			if (risp[3][2].compareTo("done")==0)
			{
				isenigma = true;
			}
			if (risp[4][2].compareTo("done")==0)
			{
				isenigma = false;
			}
			cmds = "rm -f /tmp/TEST_n /tmp/result\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			
			// These three files are read from the mounted squashfs, so they must be copied before
			// the umount below. Each is copied only if present.
			cmds = "[ -e img/.version ] && cat img/.version > "+target+"/.version\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(43);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(43);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(43);
			}
			cmds = "[ -e img/.var.tar.gz ] && cat img/.var.tar.gz > "+target+"/.var.tar.gz\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(45);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(45);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(45);
			}
			cmds = "[ -e img/.var.tar.bz2 ] && cat img/.var.tar.bz2 > "+target+"/.var.tar.bz2\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(47);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(47);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(47);
			}
			cmds = "/bin/umount -f img\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(50);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(50);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(50);
			}
			cmds = "rm -rf img\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(54);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(54);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(54);
			}
			cmds = "rm -rf tmp\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(58);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(58);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(58);
			}
			// Runs only when target holds var_init. Its contents are merged into var and the
			// directory removed, and && stops the chain at the first failing step.
			cmds = "[ -e "+target+"/var_init/ ] && cp -a "+target+"/var_init/* "+target+"/var && rm -rf "+target+"/var_init\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(62);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(62);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(62);
			}			
			// stmode 0 and 1 write different go scripts. Any other value writes none, though the
			// chmod below still runs.
			if (inst.stmode == 0) {
				cmds = "echo \"#!/bin/sh\" > "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"mount -t devfs dev /dev\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"/etc/init.d/rcS&\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
			}
			if (inst.stmode == 1) {
				cmds = "echo \"#!/bin/sh\" > "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"# Universal GO file - 1.07.4 to 1.09\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"# Written by SampleAuthor - updated 29/09/05\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"#\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"/bin/mount -t devfs dev /dev\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"/bin/mount -n -t proc proc /proc\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				//Unload Modules
				cmds = "echo 'if [ -d /lib/modules/$(uname -r) ] ; then' >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"  /sbin/lsmod > /tmp/mod\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"  while read line; do\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				// Same quoting rule: $(echo $line) and $1 must reach go unexpanded, since they
				// refer to lsmod output read when go runs.
				cmds = "echo '    set -- $(echo $line)' >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo '    [ \"$1\" != \"fb\" ] && /sbin/rmmod \"$1\"' >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"  done < /tmp/mod\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"  rm -f /tmp/mod\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"fi\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				//End Unloads Modules
				cmds = "echo \"/bin/umount /proc\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"/etc/init.d/rcS &\" >> "+target+"/go\n";
				risp[2][2] = "do";
				getResponse(buf, cmds, risp);
			}
			cmds = "chmod +x "+target+"/go\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(64);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(64);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(64);
			}	
			// image is the quoted name, so echo writes the plain name into imagename.
			cmds = "echo "+image+" > "+target+"/imagename\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(66);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(66);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(66);
			}	
			// Keeps an unedited copy of rcS before the download and rewrite below.
			cmds = "cp "+target+"/etc/init.d/rcS "+target+"/etc/init.d/rcS_bak\n";
			risp[2][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(68);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(68);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(68);
			}
			// Leaving cwxx changes the prompt to homedir, so row 1 is armed, and cwxx can then be
			// removed from its parent.
			cmds = "cd ..\n";
			risp[1][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(70);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(70);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(70);
			}
			cmds = "rm -fr cwxx\n";
			risp[1][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(71);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(71);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(71);
			}
			cmds = "cd /\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(72);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(72);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(72);
			}
			//Begin Edit Rcs
			ftp.setURL(host);
			ftp.setUser(usr);
			ftp.setPass(pswd);
			ftp.setPassiveMode(true);
			try{
				// Unquoted on purpose, since this path goes to the FTP client and not to a shell.
				String fin = dest+imgName+"/etc/init.d/rcS";
				// Both local files sit in the current working directory and are deleted after the
				// upload.
				String fout = "."+pathsep+"rcS_x";
				// When the download returns false, the whole edit is skipped without a message and
				// rcS stays as copied from the image.
				boolean res = ftp.getFile(fin, fout, false);
				if (res) {
					// read&modify file
					String frcs = "."+pathsep+"rcS";
					FileReader fri = new FileReader(fout);
					LineNumberReader lr = new LineNumberReader(fri);
					FileWriter fro = new FileWriter(frcs);
					String line;
					while ( (line=lr.readLine()) != null) {
						if (line.contains("/bin/showlogo")) {
							if (isenigma)
							{
								// The replacement carries its own newline, so with the one added
								// on write the output gets an extra blank line there.
								line="echo \"LINE REMOVED BY jIM\"\n";
							}
						}
						// The ST_conf call is written before the matching line, not in place of
						// it. ST_conf deletes itself near its end, so the [ -f ] guard makes it
						// run once.
						if (line.contains("/var/etc/init ]")) {
							if (isenigma)
							{
								fro.write("\n[ -f /bin/ST_conf ] && /bin/ST_conf\n\n");
							}
						}
						// This line is replaced whatever isenigma is.
						if (line.contains("mount -t jffs2 /dev/mtdblock/1")) {
							line="echo \"LINE REMOVED BY jIM\"\n";
						}
						fro.write(line+"\n");
					}
					fro.close();
					lr.close();
					fri.close();
					fro = null;
					lr = null;
					fri = null;
					//upload file again
					ftp.setURL(host);
					ftp.setUser(usr);
					ftp.setPass(pswd);
					ftp.setPassiveMode(true);
					ftp.putFile(fin, frcs);
					ftp = null;
					File fi = new File(fout);
					fi.delete();
					fi = new File(frcs);
					fi.delete();
					fi = null;
				}
			} catch (Exception e)
			{
				// Failures in the rcS edit are reported but do not stop the install. The steps
				// below still run, and errors suppresses the success message.
				errors = true;
				String msg = e.getMessage();
				String title = "Img Install";
				JMessageBox jmb = new JMessageBox();
				jmb.errorDialog(cnt,msg,title); 
				System.out.println(e.getMessage());
			}
			//End Edit RCS
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(73);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(73);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(73);
			}
			// Runs after the upload so the rewritten rcS ends up executable.
			cmds = "chmod +x "+target+"/etc/init.d/rcS\n";
			risp[0][2] = "do";
			getResponse(buf, cmds, risp);
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(74);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(74);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(74);
			}
			//Keep Settings
			if (settings && isenigma) {
				// Only for enigma images with settings set. The running system's keys, scce and
				// enigma config are stored in the new image under bin, and bin/ST_conf is written
				// to restore them when rcS first calls it.
				cmds = "mkdir "+target+"/bin/SET_IMG\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "mkdir "+target+"/bin/SET_KEYS\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "cp -fr /var/keys/ "+target+"/bin/SET_KEYS\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "cp -fr /var/scce/ "+target+"/bin/SET_KEYS\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "cp /var/tuxbox/config/enigma/*.* "+target+"/bin/SET_IMG\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				if (instTyp==0)
				{
					inst.jProgressBar1.setValue(75);
				}
				if (instTyp==1)
				{
					inst.jProgressBar2.setValue(75);
				}
				if (instTyp==2)
				{
					inst.jProgressBar1CF.setValue(75);
				}  
				cmds = "cp /var/tuxbox/config/enigma/* "+target+"/bin/SET_IMG\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "cp /var/etc/satellites.xml "+target+"/bin/SET_IMG/satellites.xml\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
					
				if (instTyp==0)
				{
					inst.jProgressBar1.setValue(76);
				}
				if (instTyp==1)
				{
					inst.jProgressBar2.setValue(76);
				}  
				if (instTyp==2)
				{
					inst.jProgressBar1CF.setValue(76);
				}  
				// The old config is moved aside so ST_conf can pick single lines from it, while
				// the other SET_IMG files are copied back whole.
				cmds = "mv "+target+"/bin/SET_IMG/config "+target+"/bin/ST_oldconf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				if (instTyp==0)
				{
					inst.jProgressBar1.setValue(77);
				}
				if (instTyp==1)
				{
					inst.jProgressBar2.setValue(77);
				}  
				if (instTyp==2)
				{
					inst.jProgressBar1CF.setValue(77);
				}
					
				cmds = "echo \"#!/bin/sh\" > "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"[ -e /var/keys ] && cp -fr /bin/SET_KEYS/keys/* /var/keys\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"[ -e /var/scce ] && cp -fr /bin/SET_KEYS/scce/* /var/scce\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"cp /var/tuxbox/config/enigma/config /bin/ST_newconfig\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"cp /bin/SET_IMG/satellites.xml /var/etc/satellites.xml\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"rm -f /bin/SET_IMG/satellites.xml\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"cp /bin/SET_IMG/*.* /var/tuxbox/config/enigma\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"cp /bin/SET_IMG/* /var/tuxbox/config/enigma\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"while read LINE;\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"do\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				// First pass drops every line of the new config that matches an ST_config entry.
				// The second pass appends the old system's lines for the same entries, so those
				// settings come from the old image and the rest from the new one.
				cmds = "echo '    grep -v \"$LINE\" /bin/ST_newconfig > /bin/ST_newconfigx' >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"    cp /bin/ST_newconfigx /bin/ST_newconfig\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"done < /bin/ST_config\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"rm -f /bin/ST_newconfigx\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"while read LINE;\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"do\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo '    grep \"$LINE\" /bin/ST_oldconf >> /bin/ST_newconfig' >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"done < /bin/ST_config\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"cp /bin/ST_newconfig /var/tuxbox/config/enigma/config\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"rm -rf /bin/SET_IMG/\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"rm -f /bin/ST_oldconf\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"rm -f /bin/ST_newconfig\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"rm -f /bin/ST_config\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"rm -f /bin/ST_conf\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"rm -rf /bin/SET_KEYS\" >> "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				if (instTyp==0)
				{
					inst.jProgressBar1.setValue(78);
				}
				if (instTyp==1)
				{
					inst.jProgressBar2.setValue(78);
				}
				if (instTyp==2)
				{
					inst.jProgressBar1CF.setValue(78);
				}
				cmds = "/bin/chmod +x "+target+"/bin/ST_conf\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
					
				// One grep pattern per line. Each is matched against config lines as a substring,
				// so an entry ending in / also matches every key below that path.
				cmds = "echo \"s:/extras/audiochannelspriority\" > "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/network/nfs\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"s:/elitedvb/network/nfs\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/network/nfs\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/extra/autobouquetchange\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/ezap/extra/teletext_caching\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/network/samba\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/extras/record_splitsize\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/DVB/config/lnbs/\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/DVB/config/lnbs/\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"d:/elitedvb/DVB/config/lnbs/\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"s:/elitedvb/DVB/config/lnbs/\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/audio/VCRvolume\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/audio/volume\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/extra/hideerror\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/network/dns\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/network/gateway\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/network/ip\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/network/netmask\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/network/connectionType\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/network/usedhcp\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				if (instTyp==0)
				{
					inst.jProgressBar1.setValue(79);
				}
				if (instTyp==1)
				{
					inst.jProgressBar2.setValue(79);
				}
				if (instTyp==2)
				{
					inst.jProgressBar1CF.setValue(79);
				}
				cmds = "echo \"i:/ezap/extra/teletext_caching\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/network/webifport\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/network/dosetup\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/system/bootCount\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/video/pin8\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/wizards/diseqc\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/ezap/osd/showCurrentRemaining\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/ezap/osd/showOSDOnEITUpdate\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/ezap/osd/simpleMainMenu\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/elitedvb/extra/autobouquetchange\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/ezap/rc/repeatDelay\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/ezap/rc/repeatRate\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"i:/ezap/webif/lockWebIf\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/video/colorformat\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
					cmds = "echo \"u:/elitedvb/video/disableWSS\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/video/pin8\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/video/tvsystem\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"u:/elitedvb/video/vcr_switching\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"s:/elitedvb/timezone\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"s:/ezap/rc/style/\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"s:/elitedvb/language\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				cmds = "echo \"s:/ezap/ui/modes/\" >> "+target+"/bin/ST_config\n";
				risp[0][2] = "do";
				getResponse(buf, cmds, risp);
				if (instTyp==0)
				{
					inst.jProgressBar1.setValue(80);
				}
				if (instTyp==1)
				{
					inst.jProgressBar2.setValue(80);
				}
				if (instTyp==2)
				{
					inst.jProgressBar1CF.setValue(80);
				}
			}
			if (inst.stmode == 1) {
				setFWmenu(buf,imgName, 80);
			}
			if (instTyp==0)
			{
				inst.jProgressBar1.setValue(100);
			}
			if (instTyp==1)
			{
				inst.jProgressBar2.setValue(100);
			}
			if (instTyp==2)
			{
				inst.jProgressBar1CF.setValue(100);
			}
		} catch (Exception e)
		{
			// The space checks and the invalid-image exception also land here. The progress bar is
			// still hidden and disconnect still runs afterwards.
			errors = true;
			String msg = e.getMessage();
			String title = "Img Install";
			JMessageBox jmb = new JMessageBox();
			jmb.errorDialog(cnt,msg,title); 
			System.out.println(e.getMessage());
		}
		// Shown only when neither catch has set errors.
		if (!errors)
		{
			String msg = "Firmware installed Successfully";
			String title = "Img Install";
			JMessageBox jmb = new JMessageBox();
			jmb.infoDialog(cnt,msg,title);
		}
		if (instTyp==0)
		{
			inst.jProgressBar1.setVisible(false);
		}
		if (instTyp==1)
		{
			inst.jProgressBar2.setVisible(false);
		}
		if (instTyp==2)
		{
			inst.jProgressBar1CF.setVisible(false);
		}
		disconnect();
	}

    /**
     * Reads the firmware name from fwpro.cfg on flash partition /dev/mtdblock/1. It types a helper
     * script line by line, runs it, then fetches the script's output file over FTP. Returns ""
     * when the download reports false or any step throws.
     */
    String getFWmenu(byte[] c) {
        String cmds;
        // Each risp row holds the text to match in column 0, a state in column 2 and a dialog
        // message in column 3. Column 2 is set back to "do" before every call.
        String[][] risp = {{"~ >", "", "do", ""}};
        String firm = "";
        try {
            cmds = "rmdir /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "mkdir /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "/bin/mount -t jffs2 /dev/mtdblock/1 /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo \"#!/bin/sh\" > /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'NUMLIN=0' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'FIRMWARE=\"none\"' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'if [ -e /tmp/FWcf/tuxbox/plugins/fwpro.cfg ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo \"   while read LINE;\" >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo \"   do\" >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // The single quotes keep $NUMLIN, $LINE and the backticks literal, so they expand when
            // findFW runs, not when the echo is typed.
            cmds = "echo '     NUMLIN=`expr $NUMLIN + 1`' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     if [ $NUMLIN -eq 1 ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '        VERSION=$LINE' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     fi' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // Line 1 of fwpro.cfg is a version. For 1.4 the name is line 2. For 1.5 and 1.9, lines
            // 2 and 3 are assigned in turn, so line 3 wins. Example: lines "1.5", "A", "B" give
            // FIRMWARE=B. Any other version leaves FIRMWARE as none.
            cmds = "echo '     if [ \"$VERSION\" = \"1.4\" ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '        if [ $NUMLIN -eq 2 ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '           FIRMWARE=$LINE' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '        fi' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     elif [ \"$VERSION\" = \"1.5\" -o \"$VERSION\" = \"1.9\" ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '          if [ $NUMLIN -eq 2 -o $NUMLIN -eq 3 ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '             FIRMWARE=$LINE' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '          fi' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     fi' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   done < /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo \"fi\" >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'echo $FIRMWARE > /tmp/firm' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "chmod +x /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "/tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // Unmount before removing the directory. rmdir removes only an empty folder, so a
            // partition still mounted there keeps its files.
            cmds = "/bin/umount -f /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "rmdir /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "rm -f /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            Jftp ftp = new Jftp();
            ftp.setURL(host);
            ftp.setUser(usr);
            ftp.setPass(pswd);
            ftp.setPassiveMode(true);
            try {
                boolean res;
                String fin = "/tmp/firm";
                String fout = "." + pathsep + "firm";
                // The remote /tmp/firm is copied to ./firm. Only its first line is kept, and the
                // local copy is deleted after reading.
                res = ftp.getFile(fin, fout, false);
                if (res) {
                    FileReader fri = new FileReader(fout);
                    LineNumberReader lr = new LineNumberReader(fri);
                    firm = lr.readLine();
                    lr.close();
                    fri.close();
                    File fi = new File(fout);
                    fi.delete();
                }
                cmds = "rm -f /tmp/firm\n";
                risp[0][2] = "do";
                getResponse(c, cmds, risp);
            } catch (Exception e) {
                errors = true;
                String msg = e.getMessage();
                String title = "Img Install";
                JMessageBox jmb = new JMessageBox();
                jmb.errorDialog(cnt, msg, title);
                System.out.println(e.getMessage());
            }

        } catch (Exception e) {
            errors = true;
            String msg = e.getMessage();
            String title = "FW Menu";
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(cnt, msg, title);
            System.out.println(e.getMessage());
        }
        return firm;
    }

    /**
     * Writes newName as the firmware name in fwpro.cfg, using the same script steps as getFWmenu.
     * The progress bar picked by instTyp advances nine times from perc. Example: perc 50 shows 50
     * through 58. Other instTyp values move no bar, and the caller's perc is not changed.
     */
    void setFWmenu(byte[] c, String newName, int perc) {
        String cmds;
        String[][] risp = {{"~ >", "", "do", ""}};
        // quote the name for the double-quoted script line and the single-quoted echo around it
        String safeName = String.valueOf(newName).replace("\"", "\\\"").replace("$", "\\$")
                .replace("`", "\\`").replace("'", "'\\''");
        try {
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
            cmds = "rmdir /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
            cmds = "mkdir /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "/bin/mount -t jffs2 /dev/mtdblock/1 /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
            cmds = "echo \"#!/bin/sh\" > /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'NUMLIN=0' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'if [ -e /tmp/FWcf/tuxbox/plugins/fwpro.cfg ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo \"   while read LINE;\" >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo \"   do\" >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     NUMLIN=`expr $NUMLIN + 1`' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     if [ $NUMLIN -eq 1 ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '        VERSION=$LINE' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     fi' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     if [ \"$VERSION\" = \"1.4\" ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '        if [ $NUMLIN -eq 2 ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // Worked example: newName a'b becomes a'\''b, so the remote echo writes LINE="a'b"
            // into the script. $x becomes \$x and lands as LINE="\$x", which the script reads as a
            // literal dollar sign. A null newName is written as the text null.
            cmds = "echo '           LINE=\"" + safeName + "\"' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '        fi' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // For 1.5 and 1.9 both line 2 and line 3 are replaced by the new name. For 1.4 only
            // line 2 is replaced.
            cmds = "echo '     elif [ \"$VERSION\" = \"1.5\" -o \"$VERSION\" = \"1.9\" ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '          if [ $NUMLIN -eq 2 -o $NUMLIN -eq 3 ]; then' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '             LINE=\"" + safeName + "\"' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '          fi' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     fi' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '     echo $LINE >> /tmp/confFW' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // Every line of fwpro.cfg is copied to /tmp/confFW, with only the name lines replaced.
            // The cp then writes the result back over the original. If fwpro.cfg is absent,
            // nothing is copied and no file is changed.
            cmds = "echo '   done < /tmp/FWcf/tuxbox/plugins/fwpro.cfg' >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo \"   cp /tmp/confFW /tmp/FWcf/tuxbox/plugins/fwpro.cfg\" >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo \"fi\" >> /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
            cmds = "chmod +x /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
            cmds = "/tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
            // The unmount must come before rmdir /tmp/FWcf, which leaves the folder, and the files
            // on the flash, alone while the jffs2 partition is still mounted there.
            cmds = "/bin/umount -f /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
            cmds = "rmdir /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
            // /tmp/confFW is only ever appended to, so it must not exist when the script runs.
            // Removing it here keeps that true for the next run.
            cmds = "rm -f /tmp/confFW /tmp/findFW\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            if (instTyp == 0) {
                inst.jProgressBar1.setValue(perc++);
            }
            if (instTyp == 1) {
                inst.jProgressBar2.setValue(perc++);
            }
            if (instTyp == 2) {
                inst.jProgressBar1CF.setValue(perc++);
            }
        } catch (Exception e) {
            errors = true;
            String msg = e.getMessage();
            String title = "Img Install";
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(cnt, msg, title);
            System.out.println(e.getMessage());
        }
    }

    /**
     * Mounts the USB device through a generated script that prints a marker word. errors is
     * cleared first. The session is disconnected at the end whether or not an exception was
     * caught. Responses are read into a local 4000-byte buffer.
     */
    void setMountUsb(byte[] b, int len) {

        String cmds;
        String[][] risp = {{"~ >", "", "do", ""},
        {"mountOK", "", "do", "Usb mounted OK"},
        {"mountKO", "", "do", "Device Busy/not mounted"},
        {"mountALREADY", "", "do", "Device already mounted"}};

        byte[] c = new byte[4000];
        errors = false;
        try {
            inst.jLabel4.setText("Mount usb...");
            cmds = "echo \"#!/bin/sh\" > /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // The inner double quotes close and reopen the outer ones, so the script receives
            // mount | grep /var/mnt/usb > /tmp/temp with no quotes around the path.
            cmds = "echo \"mount | grep \"/var/mnt/usb\" > /tmp/temp\" >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // For a mount line such as "/dev/sda1 on /var/mnt/usb type vfat", D1 is the device and
            // D3 the mount point. When nothing matches, D1 is empty.
            cmds = "echo \"read D1 D2 D3 D4 < /tmp/temp\" >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'if [ \"$D1\" = \"\" ]; then' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // Tries the whole disc first, then partition 1. RES is 0 if either mount succeeds.
            cmds = "echo '   /bin/mount /dev/scsi/host0/bus0/target0/lun0/disc /mnt/usb || /bin/mount /dev/scsi/host0/bus0/target0/lun0/part1 /mnt/usb' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   RES=$?' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   if [ $RES -eq 0 ]; then' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '      echo \"mountOK\" > /tmp/result' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   else' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '      echo \"mountKO\" > /tmp/result' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   fi' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'else' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   mount $D1 $D3' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   RES=$?' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   if [ $RES -eq 0 ]; then' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '      echo \"mountOK\" > /tmp/result' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   else' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // Something is mounted at the usb mount point already, so a failed mount says that.
            cmds = "echo '      echo \"mountALREADY\" > /tmp/result' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo '   fi' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "echo 'fi' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // cat puts the marker word into the telnet output, where rows 1 to 3 of risp look for
            // it.
            cmds = "echo 'cat /tmp/result' >> /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "chmod +x /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            // For this run only, the prompt row is marked "done" and the three marker rows "do".
            // The checks below read which marker came back "done". The markers are reset here
            // because the commands that wrote the script also contain those words.
            cmds = "/tmp/mountUsb\n";
            risp[0][2] = "done";
            risp[1][2] = "do";
            risp[2][2] = "do";
            risp[3][2] = "do";
            getResponse(c, cmds, risp);
            boolean mounted = false;
            boolean mountalready = false;

            // contains rather than equals, so any state text holding "done" counts as a match.
            if (risp[1][2].contains("done")) {
                mounted = true;
            }
            if (risp[3][2].contains("done")) {
                mountalready = true;
            }
            if (risp[2][2].contains("done")) {
                errors = true;
                JMessageBox jmb = new JMessageBox();
                jmb.errorDialog(cnt, risp[2][3], "Mount usb");
            }
            if (mountalready) {
                String msg = risp[3][3].toString();
                String title = "Mount usb";
                JMessageBox jmb = new JMessageBox();
                jmb.errorDialog(cnt, msg, title);
            }
            if (mounted) {
                String msg = risp[1][3].toString();
                String title = "Mount usb";
                JMessageBox jmb = new JMessageBox();
                jmb.infoDialog(cnt, msg, title);
                // After a successful mount the device list on inst is rebuilt.
                inst.devices = inst.getdev(host, usr, pswd, false);
            }
            cmds = "rm -f /tmp/temp\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "rm -f /tmp/mountUsb\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "rm -f /tmp/result\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);

        } catch (Exception ie) {
            errors = true;
            String msg = ie.getMessage();
            String title = "Mount usb";
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(cnt, msg, title);
            System.out.println(ie.getMessage());
        }
        inst.jLabel4.setText("");

        disconnect();
    }

// format usb
    void setFormatUsb(byte b[],int len) {

        String risp[][]={
 		{"Proceed anyway? (y,n)","y\n","done",""},
		{"~ >", "", "done", ""},
                {"formatKO","","done","Format Usb is Not possible"},
                {"umountKO","","done","Device Busy"},
                {"formatOK","","done","Format Success"},
                {"is mounted; will not make a filesystem here!","","done","Device is in use!!"},
                {"Writing inode tables:", " ", "done", "Formatting..."},
                {"part1 :","0\n","done","Partition in progress..."},
                {"part2 :","\n","done","Partition in progress..."},
                 {"part3 :","\n","done","Partition in progress..."},
                 {"part4 :","\n","done","Partition in progress..."},
                {"Do you want to write this to disk? [ynq]","y\n","done","Formatting..."}
            };
        String cmds="";
        byte c[]=new byte[4000];
        boolean disc;
        errors=false;
        boolean format=false;
        boolean formatko=false;
        boolean umount=true;
        boolean busy=false;
        try {
   // create a format sh

        cmds="echo \"#!/bin/sh\" > /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"mount | grep \"/var/mnt/usb\" > /tmp/temp\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"umount /mnt/usb\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"read D1 D2 D3 D4 < /tmp/temp\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"cd /var/mnt/usb/lost+found\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'RES=$?' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'if [ $RES -ne 0 ]; then' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   echo \"formatOK\" > /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'else' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   mount $D1 $D3' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   echo \"umountKO\" > /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'fi' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'cat /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="chmod +x /tmp/formatUsb\n";
         risp[1][2]="do";
         getResponse(c,cmds,risp );
        cmds="/tmp/formatUsb\n";
        risp[0][2]="done";
        risp[1][2]="do";
        risp[2][2]="done";
        risp[3][2]="do";
        risp[4][2]="do";
        risp[5][2]="done";
        risp[6][2]="done";
        risp[7][2]="done";
        risp[8][2]="done";
        risp[9][2]="done";
        risp[10][2]="done";
        risp[11][2]="done";
         getResponse(c,cmds,risp );
         if(risp[3][2].compareTo("done")==0) umount=false;
         if(risp[4][2].compareTo("done")==0) format=true;
        cmds="rm -f /tmp/formatUsb /tmp/result\n";
        risp[1][2]="do";
        risp[3][2]="done";
        risp[4][2]="done";
        getResponse(c,cmds,risp );
list:    for(;;) {
            if(!format) break list;

        inst.jLabel4.setText("Try to format usb...");
        disc=true;
        Object []possibilities = {"disc", "part1"};
        String s = (String)JOptionPane.showInputDialog(
                cnt,
                    "Select a device",
                    "Format Control",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibilities,
                    "disc");
        // Cancel formats nothing
        if(s==null) { format=false; break list; }
        if(s.compareTo("part1")==0) disc=false;
        cmds="echo \"#!/bin/sh\" > /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"umount /mnt/usb\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
       if(disc) cmds="echo 'mkfs.ext3 /dev/scsi/host0/bus0/target0/lun0/disc' >> /tmp/formatUsb\n";
        else {
        cmds="echo 'dd if=/dev/zero of=/dev/scsi/host0/bus0/target0/lun0/disc bs=512 count=1' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'sfdisk -f /dev/scsi/host0/bus0/target0/lun0/disc' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'mkfs.ext3 /dev/scsi/host0/bus0/target0/lun0/part1' >> /tmp/formatUsb\n";
        }
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'RES=$?' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        if(disc) cmds="echo 'mount /dev/scsi/host0/bus0/target0/lun0/disc /mnt/usb' >> /tmp/formatUsb\n";
        else cmds="echo 'mount /dev/scsi/host0/bus0/target0/lun0/part1 /mnt/usb' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'if [ $RES -eq 0 ]; then' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   echo \"formatOK\" > /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'else' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   echo \"formatKO\" > /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'fi' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'cat /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="chmod +x /tmp/formatUsb\n";
         risp[1][2]="do";
         getResponse(c,cmds,risp );
        risp[0][2]="do";
        risp[1][2]="done";
        risp[1][2]="do";
        risp[2][2]="do";
        risp[3][2]="do";
        risp[4][2]="do";
        risp[5][2]="do";
        risp[6][2]="do";
        risp[7][2]="do";
        risp[8][2]="do";
        risp[9][2]="do";
        risp[10][2]="do";
        risp[11][2]="do";
        cmds="/tmp/formatUsb\n";
        getResponse(c,cmds,risp );
        format=false;
           if(risp[2][2].compareTo("done")==0) formatko=true;
           if(risp[3][2].compareTo("done")==0) umount=false;
           if(risp[4][2].compareTo("done")==0) format=true;
           if(risp[5][2].compareTo("done")==0) busy=true;
           break;
        }

        if(formatko) {
             inst.jLabel4.setText(risp[2][3]);
             String msg=risp[2][3];
             String title="Usb Format";
             JMessageBox jmb = new JMessageBox(); 
             jmb.infoDialog(cnt,msg,title);
	    }
        if(busy) {
             inst.jLabel4.setText(risp[5][3]);
             String msg=risp[5][3];
             String title="Usb Format";
             JMessageBox jmb = new JMessageBox(); 
             jmb.infoDialog(cnt,msg,title);
	    }        
        if(format) {
             inst.jLabel4.setText(risp[4][3]);
             inst.usbdev=true;
             if(inst.devices==2)inst.devices=3;
             else if(inst.devices==0) inst.devices=1;
        // create mount point
        cmds="mkdir /var/mnt/usb/fwpro\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );

             String msg=risp[4][3];
             String title="Usb Format";
             JMessageBox jmb = new JMessageBox(); 
             jmb.infoDialog(cnt,msg,title);
	    }
        if(!umount) {
             inst.jLabel4.setText("Device busy");
             String msg=risp[3][3];
             String title="Usb Format";
             JMessageBox jmb = new JMessageBox(); 
             jmb.errorDialog(cnt,msg,title);
	  }
        cmds="rm -f /tmp/result\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="rm -rf /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
   // end format usb
	    } catch (Exception ie) {
              errors=true;
              String msg=ie.getMessage();
              String title="Format usb";
              JMessageBox jmb = new JMessageBox(); 
              jmb.errorDialog(cnt,msg,title);
              System.out.println(ie.getMessage());
        }
            inst.jLabel4.setText("");
            disconnect();

    }

    void display(String str) {
        for(int i=0;i<str.length();i++) {
            displaych(str.charAt(i));
        }

    }
    void displaych(char c) {


        char cmd=' ';
        char opt=' ';
        switch (c) {
            case '\u00FF':
                cmd=readch();
                if(cmd==240) return;
                opt=readch();
                switch(opt) {
                    case 1:
                        if(cmd==251) echo=false;
                        else if(cmd==252) echo=true;
                        break;
                    case 24:
                        if(cmd==253) { // Send IAC WILL ( TERMTYPE )
                            transmitch('\u00FF');
                            transmitch('\u00FB');
                            transmitch('\u0018');
                            // Send IAC SB( TERMTYPE ) .. <data> .. IAC SE
                            transmitch('\u00FF');
                            transmitch('\u00FA');
                            transmitch('\u0018');
                            transmitch('\u0000');
                            transmit(term);
                            transmitch('\u00FF');
                            transmitch('\u00F0');
                        }
                        else  if(cmd==250) {
                            for(;;) {
                                if(readch()==240) break;}
                        }
                        break;
                    case '\u001F':
                        transmitch('\u00FF');
                        transmitch('\u00FC');
                        transmitch('\u001F');
                        break;
                    case 32:
                        transmitch('\u00FF');
                        transmitch('\u00FB');
                        transmitch(' ');

                        transmitch('\u00FF');
                        transmitch('\u00FA');
                        transmitch(' ');
                        transmitch('\u0000');
                        transmit("38400,38400");
                        transmitch('\u00FF');
                        transmitch('\u00F0');
                        break;
                    case 33:
                        transmitch('\u00FF');
                        transmitch('\u00FC');
                        transmitch('!');
                        break;
                    case 35:
                        transmitch('\u00FF');
                        transmitch('\u00FC');
                        transmitch('#');
                        break;
                    case 36:
                        transmitch('\u00FF');
                        transmitch('\u00FC');
                        transmitch('$');
                        break;
                    case 37:
                        if(cmd==253) {
                            transmitch('\u00FF');
                            transmitch('\u00FB');
                            transmitch('%');
                            transmitch('\u00FF');
                            transmitch('\u00FA');
                            transmitch('%');
                            transmitch('\u0000');
                            transmitch('\u0000');
                            transmitch('\u0000');
                            transmitch('\u0000');
                            transmitch('\u00FF');
                            transmitch('\u00F0');
                        }
                        break;
                    case 39:
                        transmitch('\u00FF');
                        transmitch('\u00FC');
                        transmitch('\'');
                        break;
                }
            default:
                break;
        }
        return;
    }
    void transmit(String str) {
        for(int i=0;i<str.length();i++) {
            transmitch(str.charAt(i));
        }
    }
    void transmitch(char c) {

        if (c=='\n')
            transmitch('\r');
        try {
            out.write(c);
            out.flush();
        } catch (IOException e) {
            System.out.println("Connection Error sent char : " + String.valueOf(c));
        }
        return;
    }
    void getResponse(byte b[],String Cmd,String risp[][]) {

        byte c[]=new byte[4000];
        String msg;
        String sKey="";
        int lenc=0;
        // w holds the bytes looked at: the last keep bytes of the read before, then the new read
        byte w[]=new byte[0];
        int keep=0;
        boolean done=false;
        boolean message=false;
        transmit(Cmd);
        lenc=readstream(c);
        msg=displaymsg(c,lenc);
        while(!done) {
            lenc=readstream(b);
            msg=displaymsg(b,lenc);
            w=Arrays.copyOfRange(w,w.length-keep,w.length+Math.max(lenc,0));
            System.arraycopy(b,0,w,keep,Math.max(lenc,0));
            lenc=w.length;
            keep=0;
            for(int i=0;i<lenc;i++) {
                if(done) break;
                for( int j=0;j<risp.length;j++) {
                    if(done) break;
                    // a reply text that runs past the bytes read so far is looked for again after the next read
                    if(i+risp[j][0].length()>lenc) { if(keep==0) keep=lenc-i; continue; }
                    sKey="";
                    for(int k=0;k<risp[j][0].length();k++) {
                        sKey+=(char)w[i+k];
                    }
                    if(sKey.compareTo(risp[j][0])!=0) continue;
                    if(risp[j][2].compareTo("do")!=0) continue;
                    if(risp[j][1].compareTo("")!=0) {
                        if(risp[j][2].compareTo("do")==0) {
                            risp[j][2]="done";
                            transmit(risp[j][1]);
                            i=lenc;
                            j=risp.length;
                            message=true;
                            keep=0;
                        }
                    }
                    else {
                        done=true;
                        risp[j][2]="done";
                    }
                }
            }
            if(message) {
                if(msg.length()>80) lenc=80;
                else lenc=msg.length();
                if(msg.length()>0) {
                    msg=msg.substring(0,lenc);
                    inst.jLabel4.setText(msg);
                }
            }
        }
    }

}//TelnetClient
