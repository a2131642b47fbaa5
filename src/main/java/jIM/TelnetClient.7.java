package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;

/**
 * Installs a firmware image through a telnet shell and FTP. sendimg sends each command through
 * getResponse and waits for the prompts armed in its reply table.
 */
class TelnetClient extends Canvas implements Runnable
{
	Container cnt;

	boolean errors;
	String pathsep;

	boolean settings;

	String host;
	String usr;
	String pswd;
	String homedir;
	/**
	 * Joined to imgName with no separator, so it must end with one. The result is the target
	 * directory on the device.
	 */
	String dest;
	String imgName;
	String imgPath;
	
	/**
	 * Selects the device: 0 pairs usbAvailable with jProgressBar1, 1 pairs hddAvailable with
	 * jProgressBar2, and 2 pairs cfAvailable with jProgressBar1CF.
	 */
	int instTyp;
	
	JSplash inst;
	
	/**
	 * Wraps s in single quotes for the remote POSIX shell and turns each embedded quote into '\''
	 * (close, escaped quote, reopen). So it's becomes 'it'\''s' and nothing inside is expanded.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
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
				cmds = "echo \"rm -f /bin/ST_newconfig/\" >> "+target+"/bin/ST_conf\n";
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
	
}
