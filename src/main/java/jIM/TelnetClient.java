package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

class TelnetClient extends Canvas implements Runnable {

	private static final long serialVersionUID = 1L;
	Container cnt;
	boolean errors, sendimage, renameimg, eraseimg, iflash, tfwpro, setboot, setsettings,
			formatusb, mountusb, reboot, getspace , noreply;
	String oldname, newname, pathsep;	
	String settingPath;
	static boolean active;
	boolean settings, login, paswd;
	String host, usr, pswd, homedir, dest, imgName, imgPath;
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

	public void setDest(int usb) {
		instTyp = usb;
		switch(usb)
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
		inst.dummy = "Ko";

		inst.fillDev(inst.jButton4, inst.jButton5, "." + pathsep + "listusb", inst.jList1Model, inst.jList1);	
		while (inst.dummy.compareTo("Ko") == 0);
			inst.dummy = "Ko";
			inst.fillDev(inst.jButton6, inst.jButton7,  "." + pathsep + "listhdd", inst.jList2Model, inst.jList2);
			while (inst.dummy.compareTo("Ko") == 0);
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

}//TelnetClient
