package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

/**
 * Runs shell commands on the remote box over a telnet session and shows failures in dialogs over
 * cnt. Every method that catches an exception sets errors to true. host, usr and pswd also serve
 * the FTP login and the device lookup.
 */
class TelnetClient extends Canvas implements Runnable {

    Container cnt;
    boolean errors;
    String pathsep;
    String host;
    String usr;
    String pswd;
    int instTyp;
    JSplash inst;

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
            cmds = "rm -rf /tmp/FWcf\n";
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
            // Unmount before removing the directory, or rm -rf would reach into the mounted flash
            // partition.
            cmds = "/bin/umount -f /tmp/FWcf\n";
            risp[0][2] = "do";
            getResponse(c, cmds, risp);
            cmds = "rm -rf /tmp/FWcf\n";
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
            cmds = "rm -rf /tmp/FWcf\n";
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
            // The unmount must come before rm -rf /tmp/FWcf. Run while the jffs2 partition is
            // still mounted, the rm would delete the files on the flash.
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
            cmds = "rm -rf /tmp/FWcf\n";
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
            cmds = "echo '      echo \"mountKO\" > /tmp/result' >> /tmp/mountUsb\n";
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
}
