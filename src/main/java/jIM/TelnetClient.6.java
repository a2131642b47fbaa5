package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

/**
 * Drives a remote shell through getResponse and an FTP session through Jftp to flash, rename or
 * delete firmware images and to read device space. Each operation resets errors first. flashimg,
 * renimg and delimg always end with disconnect, even after a failure.
 */
class TelnetClient extends Canvas implements Runnable  {
	Container cnt;

	// flags
	boolean noreply;
	boolean errors;

	String oldname;
	String newname;
	String pathsep;
	String host;
	String usr;
	String pswd;
	String dest;
	String imgName;
	String imgPath;

	boolean bkpflash;

	int instTyp;

	JSplash inst;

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
	        cmds="rm -rf /tmp/FWcf\n";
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



}
