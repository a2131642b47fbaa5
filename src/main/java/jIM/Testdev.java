package jIM;

import java.awt.Container;

public class Testdev {
	
	boolean hdd = false, usb = false, cf = false;
	
	String host, usr, pswd;
	
	Container cnt;
	
	JSplash inst;
	
	Testdev(JSplash inst) {
		this.inst = inst;
	}

	
	public void setParms(String h, String u, String p) {
		
		host = h;
		usr  = u;
		pswd = p;
	}	
	
	public void setCnt(Container cnt) {
		this.cnt = cnt;
	}
	
	// returns -1 -> connection error, 0 -> no device or exception
	// otherwise the sum of 1 -> usb, 2 -> hdd, 4 -> cf
	// "state" true shows the connection test result
	public int getdev(boolean state)	{	

		int dev = 0;
		try {
				
				// Each call builds a fresh client in passive mode from the stored parameters.
				// Exceptions from testdev are only printed, leaving dev at 0.
				Jftp ftp = new Jftp();
				ftp.setURL(host);
				ftp.setUser(usr);
				ftp.setPass(pswd);
				ftp.setPassiveMode(true);
				ftp.setCnt(cnt);
				
				dev = ftp.testdev(state, inst);
				
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		 	
								
		return dev;
		
	}
	
}
