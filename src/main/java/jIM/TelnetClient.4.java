package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;

/* The Telnet Client class connects to the Dreambox and drives it by sending
   shell commands and waiting for the expected prompts through getResponse.
*/

class TelnetClient extends Canvas implements Runnable {

    Container cnt;
    boolean errors = false;
    String pathsep;

    // telnet
    String host, usr, pswd, homedir, dest, imgName, imgPath;
    int instTyp;
    JSplash inst;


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
                        cmds = "echo \"rm -f /bin/ST_newconfig/\" >> " + dest + imgName + "/bin/ST_conf\n";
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
                            String fin = new String(dest + imgName + "/etc/init.d/rcS");
                            String fout = new String("." + pathsep + "rcS_x");
                            // If getFile returns false, the whole rewrite is skipped: rcS stays
                            // unchanged and errors is not set. The local copies rcS_x and rcS live
                            // in the working directory and are deleted only after a successful
                            // upload.
                            boolean res = ftp.getFile(fin, fout, false);
                            boolean found = false;

                            if(res) {
                                String frcs = new String("." + pathsep + "rcS");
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
}
