package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

import javax.swing.JFileChooser;

/**
 * Works a remote shell by building small script files line by line with echo, running them, and
 * pulling their results back over FTP.
 */
class TelnetClient
        extends Canvas
        implements Runnable
{

   Container cnt;

   /**
    * Set by each operation and read at its end to choose between the success dialog and the error
    * dialog.
    */
   boolean errors;


   String oldname;
   String newname;
   String pathsep;
   String host;
   String usr;
   String pswd;
   String dest;
   String imgPath;

   /**
    * 0 compares against usbAvailable and 1 against hddAvailable when checking space for a backup.
    */
   int instTyp;

   /**
    * Chooses the logo path: true copies the logo into the installed image tree, false rewrites
    * flash.
    */
   boolean multi;

   JSplash inst;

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
                // Any other instTyp leaves this 0, so any image larger than 0 MB is refused below.
                if (instTyp == 0)
                  iAvailable = Float.parseFloat(inst.usbAvailable);
                if (instTyp == 1)
                  iAvailable = Float.parseFloat(inst.hddAvailable);

                // Targets are tried in order hdd, usb, cf and need strictly more room than the
                // image; hdd is tried only when hddev is set.
                if (inst.hddev) {

                  if (Float.parseFloat(inst.hddAvailable) > iTotalSpc) {
                    tarfile = "/hdd/imgbkp";
                  } else if (Float.parseFloat(inst.usbAvailable) > iTotalSpc) {
                    tarfile = "/var/mnt/usb/imgbkp";
                  } else if (Float.parseFloat(inst.cfAvailable) > iTotalSpc) {
                    tarfile = "/var/mnt/cf/imgbkp";
                  } else {
                    // No device has room, so the check below always aborts.
                    iAvailable = 0f;
                  }

                } else {

                  if (Float.parseFloat(inst.usbAvailable) > iTotalSpc) {
                    tarfile = "/var/mnt/usb/imgbkp";
                  } else if (Float.parseFloat(inst.cfAvailable) > iTotalSpc) {
                    tarfile = "/var/mnt/cf/imgbkp";
                  } else {
                    iAvailable = 0f;
                  }

                }

                // This compares against the device picked by instTyp, not the target picked above;
                // equal sizes pass.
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

              // The archive on the box is deleted next whatever this download returned.
              res = ftp.getFile(tarfile, inst.tmpextra + "imgbkp", true);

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
                int returnVal = fc.showOpenDialog(inst);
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

          // Cancelling the save dialog leaves errors false, so this dialog still appears.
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

}
