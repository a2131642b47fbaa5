package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * Runs maintenance commands on the box through a shell session. Each method here sends commands,
 * reports the outcome in dialogs and always ends by disconnecting.
 */
class TelnetClient extends Canvas implements Runnable {

  Container cnt;

  /**
   * errors is set when a step throws and decides whether success dialogs follow. noreply is
   * cleared before each reboot command.
   */
  boolean errors, noreply;

  String newname;
  String pathsep;
  String host;
  String usr;
  String pswd;
  int instTyp;
  JSplash inst;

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
      // A result of 0 from confirmDialog is taken as yes. Any other answer skips the reboot, but
      // the method still disconnects.
      if (res == 0) {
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
      cmds = "rm -rf /tmp/FWcf\n";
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
      cmds = "rm -rf /tmp/FWcf\n";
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
        if (res == 0) {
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
            }
            file = null;
            fc = null;
            sff = null;
          }

          cmds = "rm -rf /tmp/FWcf\n";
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
          cmds = "rm -rf /tmp/FWcf\n";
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
    
}
