package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

import javax.swing.JFileChooser;

/**
 * Canvas that drives a receiver over a telnet shell and FTP, using host, usr and pswd for both;
 * progress text goes to labels on inst.
 */
class TelnetClient extends Canvas implements Runnable {
	Container cnt;
	boolean errors;
	String pathsep;
	String settingPath;	
	String host; 
	String usr;  
	String pswd; 	
	String imgPath;
	JSplash inst;
	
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
				res = ftp.getFile(jimgfile,inst.tmpextra+"jimg",true);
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
				int returnVal = fc.showOpenDialog(inst);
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
}
