/*
 * Runs the main window of a desktop tool that manages firmware images on a networked receiver box
 * over FTP and telnet, and that converts backup archives between the .fwz/.fw2 and .jbk formats on
 * the local disk. At startup it reads saved settings from ./ini/iw.ini, asks Testdev for a device
 * code, fills three image lists from list files, and lets setBtns decide which buttons are enabled
 * from that code, the list sizes and the backup flags. Choosing a file runs a check that depends
 * on its extension. Backup archives are unpacked into ./extra/tmp, and the flags flashbkp and
 * multibkp, together with fwzName, fwzSize and fwzVersion, carry what was found to the install
 * buttons and the converters. Most box actions build a TelnetClient that has one flag set and hand
 * it this frame, and the GUI spins on the volatile fields handshake and boxID until they change.
 */
package jIM;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * All state lives in instance fields that the event handlers, the format checks and the converters
 * share. None of them synchronise, so each one counts on Swing running listener methods one at a
 * time on its event thread, and on the fields keeping the values the previous step left in them.
 */
public class JSplash extends JFrame {

    /**
     * Records which image list received the last mouse release: 1 for the list filled from
     * listusb, 2 for listhdd and 3 for listcf. Most action buttons set it back to 0, and the Logo
     * handler is the only code that reads it. Because the field is private, no other class can
     * change it.
     */
    private int lastclick = 0;
    // last access dir
    public String lastPath = "";

    // variable for partitions
    public String usbBlocks;
    /**
     * These three strings are declared for the USB partition. Nothing in this file reads or writes
     * them, so their contents come from outside this class.
     */
    public String usbUsed;
    public String usbAvailable;

    // variable for partitions
    public String hddBlocks;
    public String hddUsed;
    public String hddAvailable;

    // variable for partitions
    public String cfBlocks;
    public String cfUsed;
    public String cfAvailable;

    /**
     * Holds the telnet session of the most recent action. Every button that talks to the box
     * replaces it with a new TelnetClient and configures that client before it calls connect, so
     * this field only ever refers to the latest session.
     */
    TelnetClient tc;

    /**
     * These hold the connection values read from the ini file in initGUI. They only seed the three
     * text fields. Every handler reads the address, user and password from those fields when it is
     * clicked, so typing new values takes effect without saving first.
     */
    String url;
    String user;
    String paswd;

    /**
     * Platform file separator. The constructor sets it before it builds pathini, pathextra and
     * tmpextra, and every local path in this class is joined with it. It must therefore be set
     * before any of those paths is formed.
     */
    String pathsep;
    /**
     * Set only by setLinesep, which main calls after construction. storeSettings appends it to
     * every line it writes, so setLinesep has to run before storeSettings, because string
     * concatenation turns an unset value into the text null.
     */
    String linesep;
    /**
     * First-run flag taken from the fifth ini line. The disclaimer is shown while it is N,
     * storeSettings always writes Y, and a missing line falls back to N.
     */
    String discl;
    /**
     * These hold the full paths of the platform helper executables under pathextra, chosen from
     * os.name. gotUnzipper and gotZipper record whether those files exist on disk.
     */
    String UnzipperFileName;
    String ZipperFileName;
    /**
     * fwzUnzip reads gotUnzipper and refuses to run without it. setUnzipperFileName sets it, so
     * main has to call that method before any archive is opened. gotZipper is set the same way by
     * setZipperFileName.
     */
    public boolean gotUnzipper = false;
    public boolean gotZipper = false;

    // variable for old fwz file name
    String fwzName;
    /**
     * Together with fwzName above, these fields describe the archive unpacked last. The meaning of
     * fwzName changes from step to step: inside fwzZip and the zip helpers it is the path of the
     * temporary zip; after fwzUnzip or jbkUnzip it is the first line of the tar's imagename entry;
     * after doMACJbkFlash it is the .jbk target. fwzSize holds the tar length in grouped digits,
     * and fwzVersion holds the text built from a .version entry.
     */
    String fwzSize;
    String fwzVersion;

    // variable for image
    String imgPath = null;
    /**
     * imgPath holds the canonical path of the chosen file and imgName its bare file name. The
     * install and rename handlers overwrite imgName with the name typed for the box. Both start as
     * null, and ResetFields sets them to the empty string.
     */
    String imgName = null;

    /**
     * This is the Backup button placed under the Flash button. Its handler needs no list
     * selection.
     */
    private JButton jButton19;

    /**
     * Completion signal for the startup and Connection Test waits. The caller sets it to Ko,
     * starts the work and spins until the field holds anything else. Because it is volatile, a
     * write from another thread reaches the spinning loop. fillDev writes Ok or not Ok on the
     * thread that calls it.
     */
    public volatile String handshake;

    /**
     * Mode index from 0 to 2, equal to the position of the selected item in the Set Mode menu. In
     * setBtns only mode 1 enables the three Set Boot buttons.
     */
    public int stmode;
    /**
     * Copy of the mode value as it was loaded at startup.
     */
    public int oldmode;
    // is old Flash Wizard flash backup ?
    public boolean flashbkp = false;
    // is old Flash Wizard multiboot backup ?
    public boolean multibkp = false;
    // is fwPro installed ?
    public boolean fwpro = false;
    // is usb present ?
    public boolean usbdev = false;
    // is hdd present ?
    public boolean hddev = false;
    // is cf present ?
    public boolean cfdev = false;
    // Box type
    public volatile String boxID = "unknown";

    /**
     * Progress bars by placement: 1 and 7 sit left and right of the first list, 2 and 8 beside the
     * second, 1CF and 7CF beside the CF list, and 4 beside the Flash button. Bars 3, 5 and 6 are
     * indeterminate. In this class only 1, 2, 6 and 1CF are shown, hidden or reset.
     */
    public JProgressBar jProgressBar8;

    public JProgressBar jProgressBar7;

    private JProgressBar jProgressBar6;

    public JProgressBar jProgressBar5;

    public JProgressBar jProgressBar4;

    public JProgressBar jProgressBar3;

    public JProgressBar jProgressBar2;

    public JProgressBar jProgressBar1;

    /**
     * Path ./ini/iw.ini built with the platform separator. The file holds five lines, written by
     * storeSettings and read by initGUI in the same order: address, user, password, mode index and
     * disclaimer flag.
     */
    String pathini;
    /**
     * Path ./extra/, which holds the zip helpers and the mkcramfs file that the Logo button
     * uploads.
     */
    String pathextra;
    /**
     * Path ./extra/tmp/, where archives are unpacked. Every temporary name that cleanupTMP deletes
     * is relative to this folder, and jbkUnzip refuses entries that would land outside it.
     */
    String tmpextra;

    /**
     * Device code returned by getdev. The handlers treat -1 as a failed connection. setBtns
     * handles 0, 1, 2, 4, -2 and -1 as named cases and reads every other value as a bit mask of 1,
     * 2 and 4.
     */
    public int devices;

    private JMenuBar jMenuBar1;
    private JMenu jMenu1;
    private JMenu jMenu2;
    private JMenu jMenu10;
    private JMenuItem jMenuItem10;
    private JMenuItem jMenuItem11;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem8;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    public JLabel jLabel4;
    private JLabel jLabel5;
    public JLabel jLabel6;
    public JLabel jLabel7;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton2CF;
    public JButton jButton4CF;
    public JButton jButton5CF;
    private JButton jButton10CF;
    private JButton jButton17CF;

    public JLabel jLabel7CF;
    public JProgressBar jProgressBar1CF;
    public JProgressBar jProgressBar7CF;
    /**
     * Models behind the three image lists, holding the image names found on the box. The install
     * and rename handlers refuse any name that is already present in any of the three, so a name
     * stays unique across all devices.
     */
    public DefaultListModel jList1ModelCF;
    public JList jList1CF;
    public JScrollPane jScrollPane1CF;

    private JButton jButton18;

    private JButton jButton17;

    private JButton jButton16;

    public JLabel jLabel8;

    /**
     * Set Mode menu. storeSettings and initGUI address its items by position 0 to 2, so the order
     * in which the items are added is the mode number that gets stored.
     */
    JMenu jMenu3;
    private JButton jButton15;
    private JButton jButton3;
    public JButton jButton4;
    public JButton jButton5;
    public JButton jButton6;
    public JButton jButton7;
    private JButton jButton8;
    public JButton jButton9;
    private JButton jButton10;
    private JButton jButton11;
    public JButton jButton12;
    public JButton jButton13;
    public JButton jButton14;
    private JTextField jTextField2;
    private JTextField jTextField1;
    private JTextField jTextField3;
    private JCheckBox jCheckBox1;
    public DefaultListModel jList1Model;
    public DefaultListModel jList2Model;
    public JList jList1;
    public JList jList2;
    public JScrollPane jScrollPane1;
    public JScrollPane jScrollPane2;
    public JRadioButtonMenuItem jradioButtonMenuItem1;
    public JRadioButtonMenuItem jradioButtonMenuItem2;
    public JRadioButtonMenuItem jradioButtonMenuItem3;

    /**
     * Cursors created in initGUI. jimBusy and jimIdle switch the frame between them.
     */
    public Cursor crHourGlass;

    public Cursor crDefault;

    private static final long serialVersionUID = 1L;

    /**
     * Shows the wait cursor over the frame, and jimIdle below restores the default one. Both need
     * initGUI to have created the cursors first, or setCursor receives null.
     */
    public void jimBusy() {
        setCursor(crHourGlass);
    }

    public void jimIdle() {
        setCursor(crDefault);
    }

    /**
     * Drops the current selection. It clears the image and archive fields and the status label,
     * deletes the unpacked temp files, and recomputes the buttons with install disabled. The
     * conversion tools call it both before and after their work, so no archive state carries over
     * from one selection to the next.
     */
    private void ResetFields() {
        imgPath = "";
        imgName = "";
        fwzName = "";
        fwzVersion = "";
        fwzSize = "";
        jLabel4.setText("");
        jLabel4.setToolTipText("");
        cleanupTMP();
        setBtns(false);
    }

    /**
     * Deletes the six fixed temp names under tmpextra. File.delete returns false for a missing
     * file instead of throwing, so this can run whether or not anything was unpacked. Exit, window
     * closing, ResetFields and both unpack methods all rely on it.
     */
    private void cleanupTMP() {
        String bkpfile = tmpextra + "imgbkp";
        String cbkfile = tmpextra + "cimg";
        String jbkfile = tmpextra + "jimg";
        String imagenamefile = tmpextra + "imagename";
        String versionfile = tmpextra + ".version";
        String tmpfile = tmpextra + "tmp.zip";
        File bk = new File(bkpfile);
        bk.delete();
        bk = new File(cbkfile);
        bk.delete();
        bk = new File(jbkfile);
        bk.delete();
        bk = new File(imagenamefile);
        bk.delete();
        bk = new File(versionfile);
        bk.delete();
        bk = null;
        bk = new File(tmpfile);
        bk.delete();
        bk = null;
    }

    /**
     * Fetches /imagename from the box over passive FTP into ./imgname, puts its first line into
     * the Active img label and deletes the local copy. A failed transfer or read leaves the label
     * empty. A successful call that yields no text shows FlashImage.
     */
    public void getActiveImg() {
        boolean ftperror = false;
        String fin, fout;
        String firm = "";
        // leggi il nome dell'immagine attiva dal box
        Jftp ftp = new Jftp();
        ftp.setURL(jTextField1.getText());
        ftp.setUser(jTextField2.getText());
        ftp.setPass(jTextField3.getText());
        ftp.setPassiveMode(true);
        ftp.setCnt(getContentPane());
        try {
            fin = "/imagename";
            fout = "." + pathsep + "imgname";
            // A false result skips the read, so firm stays empty. With no exception raised, the
            // fallback below then applies.
            boolean res = ftp.getFile(fin, fout, false);
            ftp = null;
            if (res) {
                FileReader fri = new FileReader(fout);
                LineNumberReader lr = new LineNumberReader(fri);
                firm = lr.readLine();
                lr.close();
                fri.close();
                File fi = new File(fout);
                fi.delete();
                fi = null;
                lr = null;
                fri = null;
            }
        } catch (Exception e) {
            ftperror = true;
        }
        // readLine returns null for an empty file. Both null and empty fall back to FlashImage,
        // except after an exception, where the label is cleared instead.
        if ((firm == null || firm.compareTo("") == 0) && !ftperror) {
            firm = "FlashImage";
        }
        jLabel6.setText(firm);
    }

    // fwz e fw2 control
    private boolean fwzControl(String img) {
        // Accepts names ending in fwz or fw2, with no dot required. It leaves the actual decision
        // to fwzUnzip, whose classification of the unpacked files is the result.
        if (!img.endsWith("fwz") && !img.endsWith("fw2")) {
            return false;
        }

        return fwzUnzip(img);
    }

    // set Zipper file name
    private boolean setZipperFileName() {
        // get sistema operativo
        String tmpname = "dummy";
        // The later tests win, so a name containing both linux and mac would get mzip. Any other
        // system keeps the name dummy, and gotZipper then only records whether a file of that name
        // exists in pathextra. Example: os.name Mac OS X lowercases to mac os x and picks mzip.
        String sis = System.getProperty("os.name").toLowerCase();
        if (sis.contains("windows")) {
            tmpname = "wzip.exe";
        }
        if (sis.contains("linux")) {
            tmpname = "lzip";
        }
        if (sis.contains("mac")) {
            tmpname = "mzip";
        }
        ZipperFileName = pathextra + tmpname;
        File f = new File(ZipperFileName);
        gotZipper = f.exists();
        f = null;
        return gotZipper;
    }

    // set Unzipper file name
    private void setUnzipperFileName() {
        // get sistema operativo
        String tmpname = "dummy";
        // Uses the same selection as setZipperFileName, this time for the unpacking helper. It
        // returns nothing; fwzUnzip reads gotUnzipper later and shows an error when the helper is
        // absent.
        String sis = System.getProperty("os.name").toLowerCase();
        if (sis.contains("windows")) {
            tmpname = "wunzip.exe";
        }
        if (sis.contains("linux")) {
            tmpname = "lunzip";
        }
        if (sis.contains("mac")) {
            tmpname = "munzip";
        }
        UnzipperFileName = pathextra + tmpname;
        File f = new File(UnzipperFileName);
        gotUnzipper = f.exists();
        f = null;
    }

    // close all buttons
    private void closeBtns() {
        // Disables all twenty-four action buttons while a box operation or dialog runs, and
        // setBtns later restores a state from the device code. Menu items and text fields stay
        // active, so the Tools and Set Mode menus can still be used during an operation.
        jButton1.setEnabled(false);
        jButton2.setEnabled(false);
        jButton3.setEnabled(false);
        jButton4.setEnabled(false);
        jButton5.setEnabled(false);
        jButton6.setEnabled(false);
        jButton7.setEnabled(false);
        jButton8.setEnabled(false);
        jButton9.setEnabled(false);
        jButton10.setEnabled(false);
        jButton11.setEnabled(false);
        jButton12.setEnabled(false);
        jButton13.setEnabled(false);
        jButton14.setEnabled(false);
        jButton15.setEnabled(false);
        jButton16.setEnabled(false);
        jButton17.setEnabled(false);
        jButton18.setEnabled(false);
        jButton19.setEnabled(false);
        jButton2CF.setEnabled(false);
        jButton4CF.setEnabled(false);
        jButton5CF.setEnabled(false);
        jButton10CF.setEnabled(false);
        jButton17CF.setEnabled(false);
    }

    // set state of btns
    public void setBtns(boolean state) {
        // initialize buttons
        jButton1.setEnabled(state);
        // Baseline before the device switch: install, rename, delete, Set Boot and list backup
        // buttons are off, jButton1 follows state, and the box-wide actions are on. Here state
        // means a selected image may be installed. The switch below then adjusts this baseline for
        // the device code.
        jButton2.setEnabled(false);
        jButton3.setEnabled(false);
        jButton4.setEnabled(false);
        jButton5.setEnabled(false);
        jButton6.setEnabled(false);
        jButton7.setEnabled(false);
        jButton10.setEnabled(false);
        jButton11.setEnabled(false);
        jButton8.setEnabled(true);
        jButton9.setEnabled(true);
        jButton12.setEnabled(true);
        jButton13.setEnabled(true);
        jButton14.setEnabled(true);
        jButton15.setEnabled(true);
        jButton16.setEnabled(true);
        jButton17.setEnabled(false);
        jButton18.setEnabled(false);
        jButton19.setEnabled(true);
        jButton2CF.setEnabled(false);
        jButton4CF.setEnabled(false);
        jButton5CF.setEnabled(false);
        jButton10CF.setEnabled(false);
        jButton17CF.setEnabled(false);
        // go selection
        switch (devices) {
            // No device: the list and install buttons stay off, and the box-wide actions, format
            // and mount included, stay on.
            case 0: /* HDD + USB + CF not present */
                jButton2.setEnabled(false);
                jButton3.setEnabled(false);
                jButton4.setEnabled(false);
                jButton5.setEnabled(false);
                jButton6.setEnabled(false);
                jButton7.setEnabled(false);
                jButton10.setEnabled(false);
                jButton11.setEnabled(false);
                jButton17.setEnabled(false);
                jButton18.setEnabled(false);
                jButton13.setEnabled(true);
                jButton14.setEnabled(true);
                break;
            // Value 1 enables jButton2 only when state is true. It enables the first list's
            // buttons only when that list has entries, and the Set Boot button additionally
            // requires stmode 1.
            case 1: /* USB present */
                jButton2.setEnabled(state);
                if (jList1Model.getSize() > 0) {
                    // is Image list not empty ?
                    jButton4.setEnabled(true);
                    jButton5.setEnabled(true);
                    if (stmode == 1) {
                        // 10Boot button
                        jButton10.setEnabled(true);
                    }
                    jButton17.setEnabled(true);
                } else {
                    jButton4.setEnabled(false);
                    jButton5.setEnabled(false);
                    jButton10.setEnabled(false);
                    jButton17.setEnabled(false);
                }
                // Format and mount btn
                jButton13.setEnabled(true);
                jButton14.setEnabled(true);
                break;
            // Value 2 applies the same rules to jButton3 and the second list.
            case 2: /* HDD present */
                jButton3.setEnabled(state);
                if (jList2Model.getSize() > 0) {
                    // is Image list not empty ?
                    jButton6.setEnabled(true);
                    jButton7.setEnabled(true);
                    if (stmode == 1) {
                        // 11Boot button
                        jButton11.setEnabled(true);
                    }
                    jButton18.setEnabled(true);
                } else {
                    jButton6.setEnabled(false);
                    jButton7.setEnabled(false);
                    jButton11.setEnabled(false);
                    jButton18.setEnabled(false);
                }
                break;
            // Value 4 applies the same rules to the CF install button and the CF list.
            case 4: /* CF present */
                jButton2CF.setEnabled(state);
                if (jList1ModelCF.getSize() > 0) {
                    // is Image list not empty ?
                    jButton4CF.setEnabled(true);
                    jButton5CF.setEnabled(true);
                    if (stmode == 1) {
                        // 10Boot button
                        jButton10CF.setEnabled(true);
                    }
                    jButton17CF.setEnabled(true);
                } else {
                    jButton4CF.setEnabled(false);
                    jButton5CF.setEnabled(false);
                    jButton10CF.setEnabled(false);
                    jButton17CF.setEnabled(false);
                }
                break;
            // Value -2 switches off every button except Connection Test, Logo and the flash Backup
            // button, then falls through into -1. The presence flags at the end can still turn
            // install buttons back on.
            case -2:
                jButton1.setEnabled(false);
                jButton2.setEnabled(false);
                jButton3.setEnabled(false);
                jButton4.setEnabled(false);
                jButton5.setEnabled(false);
                jButton6.setEnabled(false);
                jButton7.setEnabled(false);
                jButton10.setEnabled(false);
                jButton11.setEnabled(false);
                jButton17.setEnabled(false);
                jButton18.setEnabled(false);
                jButton8.setEnabled(true);
                jButton9.setEnabled(false);
                jButton12.setEnabled(false);
                jButton13.setEnabled(false);
                jButton14.setEnabled(false);
                jButton15.setEnabled(false);
                jButton2CF.setEnabled(false);
                jButton4CF.setEnabled(false);
                jButton5CF.setEnabled(false);
                jButton10CF.setEnabled(false);
                jButton17CF.setEnabled(false);
                // falls through
            case -1: /* connection failed */
                jButton9.setEnabled(false);
                jButton12.setEnabled(false);
                break;
            // Any other value is read as a bit mask. Example: devices 3 has bits 1 and 2 set, so
            // with state true both jButton3 and jButton2 are enabled. Each list's buttons then
            // follow that list's size, whatever the bits say.
            default: /* mixed states */
                if ((devices & 1) == 1) { // HDD
                    jButton3.setEnabled(state);
                }
                if ((devices & 2) == 2) { // USB
                    jButton2.setEnabled(state);
                }
                if ((devices & 4) == 4) {
                    // CF
                    jButton2CF.setEnabled(state);
                }
                // -------------------------------
                if (jList2Model.getSize() > 0) {
                    // is Image list not empty ?
                    jButton6.setEnabled(true);
                    jButton7.setEnabled(true);
                    if (stmode == 1) {
                        // 11Boot button
                        jButton11.setEnabled(true);
                    }
                    jButton18.setEnabled(true);
                } else {
                    jButton6.setEnabled(false);
                    jButton7.setEnabled(false);
                    jButton11.setEnabled(false);
                    jButton18.setEnabled(false);
                }
                // -------------------------------
                if (jList1Model.getSize() > 0) {
                    // is Image list not empty ?
                    jButton4.setEnabled(true);
                    jButton5.setEnabled(true);
                    if (stmode == 1) {
                        // 10Boot button
                        jButton10.setEnabled(true);
                    }
                    jButton17.setEnabled(true);
                } else {
                    jButton4.setEnabled(false);
                    jButton5.setEnabled(false);
                    jButton10.setEnabled(false);
                    jButton17.setEnabled(false);
                }
                // -------------------------------
                if (jList1ModelCF.getSize() > 0) {
                    // is Image list not empty ?
                    jButton4CF.setEnabled(true);
                    jButton5CF.setEnabled(true);
                    if (stmode == 1) {
                        // 10Boot button
                        jButton10CF.setEnabled(true);
                    }
                    jButton17CF.setEnabled(true);
                } else {
                    jButton4CF.setEnabled(false);
                    jButton5CF.setEnabled(false);
                    jButton10CF.setEnabled(false);
                    jButton17CF.setEnabled(false);
                }
                // ------------------
                // Format and mount btn
                jButton13.setEnabled(true);
                jButton14.setEnabled(true);
                break;
        }

        // always capable to start flashing
        if (state && hddev) {
            // The presence flags override the code. With state true, a device flagged present gets
            // its install button even when the switch above turned it off, as in case -2.
            jButton3.setEnabled(true);
        }
        if (state && usbdev) {
            jButton2.setEnabled(true);
        }
        if (state && cfdev) {
            jButton2CF.setEnabled(true);
        }
    }

    /**
     * Main method to display this JFrame
     */
    public static void main(String[] args) {
        // main builds the frame and sets up the helpers, then shows inst, which is the window
        // users interact with.
        JFrame frame = new JFrame();
        JSplash inst = new JSplash();
        // The separators and helper names are set after construction, so initGUI runs before
        // linesep, gotZipper and gotUnzipper are set. They are all in place before setVisible
        // opens the window and its handlers can run.
        inst.setPathsep();
        inst.setLinesep();
        inst.setZipperFileName();
        inst.setUnzipperFileName();
        frame.pack();
        inst.setVisible(true);
    }

    /**
     * Applies the cross-platform look and feel before any component exists, so every widget built
     * in initGUI uses it; a failure only prints the stack trace. The paths have to be derived
     * before initGUI, because it reads pathini immediately.
     */
    public JSplash() {
        super();
        try {
            // Set cross-platform Java L&F (also called "Metal")
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPathsep();
        // With separator / the three paths are ./ini/iw.ini, ./extra/ and ./extra/tmp/. All of
        // them are relative to the working directory the program was started in.
        pathini = "." + pathsep + "ini" + pathsep + "iw.ini";
        pathextra = "." + pathsep + "extra" + pathsep;
        tmpextra = pathextra + "tmp" + pathsep;
        initGUI();
    }

    /**
     * Creates a Testdev for this frame, passes it the connection values and the content pane, and
     * returns the code it reports; state is handed through unchanged. Both callers then spin on
     * handshake, so the code started here has to leave handshake at a value other than Ko, or they
     * never continue.
     */
    public int getdev(String ftpurl, String ftpuser, String ftppaswd, boolean state) {
        Testdev td = new Testdev(this);
        td.setParms(ftpurl, ftpuser, ftppaswd);
        td.setCnt(getContentPane());
        return td.getdev(state);
    }

    /**
     * Loads one image list from a list file in the working directory. The text after the last
     * slash of each line becomes an entry; example: the line /hdd/fwpro/myimg adds myimg. x and y
     * are that list's rename and delete buttons, enabled only when at least one line was read.
     * Afterwards the file is deleted, the first entry is selected and handshake is set to Ok.
     */
    public void fillDev(JButton x, JButton y, String path, DefaultListModel jlm, JList list) {
        int i = 0;
        // The list is cleared first, so a missing file leaves it empty rather than showing names
        // from the previous load.
        jlm.clear();
        try {
            FileReader fr = new FileReader(path);
            LineNumberReader lr = new LineNumberReader(fr);
            try {
                String img;
                while ((img = lr.readLine()) != null) {
                    int pos = img.lastIndexOf("/");
                    if (pos != -1) {
                        img = img.substring(pos + 1);
                    }
                    jlm.addElement(img);
                    i += 1;
                }
                lr.close();
                fr.close();
                lr = null;
                fr = null;
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
            }
            // i counts the lines read, and the two buttons make sense only when there is something
            // to act on.
            if (i == 0) {
                x.setEnabled(false);
                y.setEnabled(false);
                list.setToolTipText("");
            } else {
                x.setEnabled(true);
                y.setEnabled(true);
            }
            // delete list temp file
            File fi = new File(path);
            // The list file is removed after it has been read. The next load therefore finds a
            // file only if it was written again, and otherwise ends in the FileNotFoundException
            // branch.
            fi.delete();
            fi = null;
            if (i > 0) {
                list.setSelectedIndex(0);
                // Selecting index 0 and then scrolling to index i-1 leaves the first entry
                // selected while the view shows the end of the list.
                list.ensureIndexIsVisible(i - 1);
            }
            list.validate();
            // A missing file sets not Ok instead. Either value differs from Ko, so the caller's
            // wait ends in both cases.
            handshake = "Ok";
        } catch (FileNotFoundException fnfe) {
            System.out.println(fnfe.getMessage());
            handshake = "not Ok";
        }
    }

    public void setPathsep() {
        // set file path separator
        pathsep = System.getProperty("file.separator");
    }

    private void setLinesep() {
        // set file line separator
        linesep = System.getProperty("line.separator");
    }

    /**
     * Writes the five lines that initGUI reads back, in the same order: the three text fields, the
     * Set Mode index, and Y so the disclaimer is not shown again. Failures are only printed, and
     * the previous file content is lost once FileWriter has opened it.
     */
    private void storeSettings() {
        // store settings
        try {
            FileWriter fr = new FileWriter(pathini);
            PrintWriter pw = new PrintWriter(fr);
            String risp = jTextField1.getText() + linesep;
            pw.write(risp);
            risp = jTextField2.getText() + linesep;
            pw.write(risp);
            risp = jTextField3.getText() + linesep;
            pw.write(risp);
            JRadioButtonMenuItem jr;
            int i = 0;
            // The loop stops at the first selected item. If none is selected it ends with i at 3,
            // which initGUI later treats as out of range and replaces with 1. Example: with the
            // middle item selected it writes 1.
            for (i = 0; i < 3; i++) {
                // The cast holds because the first three components of jMenu3 are the radio items
                // added in initGUI.
                jr = (JRadioButtonMenuItem) jMenu3.getMenuComponent(i);
                if (jr.isSelected()) {
                    break;
                }
            }
            risp = String.valueOf(i) + linesep;
            pw.write(risp);
            // Y marks the disclaimer as accepted. Saving happens on exit, which the user only
            // reaches after answering Yes.
            risp = "Y" + linesep;
            pw.write(risp);
            pw.close();
            fr.close();
            fr = null;
            pw = null;
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        }
    }

    /**
     * Reads the first seven bytes of the logo for a header check: an MPEG sequence header of a
     * 720x576 picture. A missing or unreadable file returns false.
     */
    private boolean logoControl(String logo) {
        // ret starts true, so an empty file, for which read returns -1, passes the check.
        boolean ret = true;
        int s = 0;
        // A file shorter than seven bytes leaves the unread slots at zero, and those zeros take
        // part in the comparison.
        byte[] b = new byte[7];
        // controlla formato immagine logo
        try {
            FileInputStream fis = new FileInputStream(logo);
            try {
                // prendi header del logo
                s = fis.read(b);
                // controlla header del logo
                if (s != -1 && (b[0] != 0x00 || b[1] != 0x00
                        || b[2] != 0x01 || b[3] != (byte) 0xB3
                        || b[4] != 0x2D || b[5] != 0x02
                        || b[6] != 0x40)) {
                    ret = false;
                }
                fis.close();
                fis = null;
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
                ret = false;
            }
        } catch (FileNotFoundException fnfe) {
            System.out.println(fnfe.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Accepts a .img file only if characters 16 to 31 of its start spell Compressed ROMFS and
     * characters 0 and 2 hold fixed values. FileReader decodes with the platform charset, so these
     * are decoded characters, and the casts keep the low eight bits of each. An empty file reads
     * -1 and passes. A file shorter than 32 characters fails, because its unread slots hold the
     * zero character.
     */
    private boolean imgControl(String img) {
        boolean ret = true;
        String cmp = "";
        int s = 0;
        char[] b = new char[32];
        if (!img.endsWith("img")) {
            return false;
        }
        // controlla formato immagine img
        try {
            FileReader fis = new FileReader(img);
            try {
                // prendi header dell'img
                s = fis.read(b);
                // controlla id dbox e compressed romfs
                if (s != -1) {
                    // Builds a 16-character string from positions 16 to 31 for the text comparison
                    // below.
                    for (int i = 16; i < 32; i++) {
                        cmp += b[i];
                    }
                    if (cmp.compareTo("Compressed ROMFS") != 0) {
                        ret = false;
                    }
                    // A header failing either test is rejected even when the text matched, because
                    // both tests only ever set ret to false.
                    if ((byte) b[0] != 0x28 || (byte) b[2] != 0x3D) {
                        ret = false;
                    }
                }
                fis.close();
                fis = null;
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
                ret = false;
            }
        } catch (FileNotFoundException fnfe) {
            System.out.println(fnfe.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Splits the low 24 bits of the value into three bytes, least significant first, and drops any
     * higher bits. Example: 0x123456 gives {0x56, 0x34, 0x12}, and 2000, which is 0x0007D0, gives
     * {0xD0, 0x07, 0x00}.
     */
    private byte[] longTohex(long fwzwidth) {
        byte[] magic = new byte[3];
        long pos1, pos2, pos3;
        pos1 = fwzwidth & 0x00FF0000;
        pos1 = pos1 / 0x00010000;
        pos2 = fwzwidth & 0x0000FF00;
        pos2 = pos2 / 0x00000100;
        pos3 = fwzwidth & 0x000000FF;
        magic[0] = (byte) pos3;
        magic[1] = (byte) pos2;
        magic[2] = (byte) pos1;
        return (magic);
    }

    /**
     * Zips the extracted jimg and cimg with the helper, started through forcedos, into tmp.zip
     * under tmpextra. It then renames that file to the name fwzName held on entry and leaves
     * fwzName pointing at it. A helper exit code other than 0, or any exception, returns false.
     */
    private boolean flashWin2kZip(String jbkfile, String cbkfile) {
        boolean ret = true;
        String fwzApp = fwzName;
        String tmpName = tmpextra + "tmp.zip";
        // variabili
        String[] params = {"forcedos", ZipperFileName, "-js", tmpName, jbkfile, cbkfile};
        try {
            Process unzipper = Runtime.getRuntime().exec(params);
            // fai gobbling dell'output stream
            // per evitare il blocco di unzipper
            BufferedReader reader = new BufferedReader(new InputStreamReader(unzipper.getInputStream()));
            // Only standard output is read here; the loop ends when the helper closes it, which
            // normally happens when the helper exits.
            String lineRead = null;
            while ((lineRead = reader.readLine()) != null) {
                System.out.println(lineRead);
            }
            int res = unzipper.waitFor();
            reader = null;
            unzipper = null;
            // The message text is irrelevant, because the catch below turns any exception into a
            // false result.
            if (res != 0) {
                throw new Exception("");
            }
            // rename to fwzName
            File renam = new File(tmpName);
            // fwzApp was captured at entry, before anything here changed fwzName.
            File orig = new File(fwzApp);
            renam.renameTo(orig);
            renam = null;
            orig = null;
            fwzName = fwzApp;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Same steps as flashWin2kZip, except that the helper is started through cmd.exe /C.
     */
    private boolean flashWinXpZip(String jbkfile, String cbkfile) {
        boolean ret = true;
        String fwzApp = fwzName;
        String tmpName = tmpextra + "tmp.zip";
        // variabili
        String[] params = {"cmd.exe", "/C", ZipperFileName, "-js", tmpName, jbkfile, cbkfile};
        try {
            Process unzipper = Runtime.getRuntime().exec(params);
            // fai gobbling dell'output stream
            // per evitare il blocco di unzipper
            BufferedReader reader = new BufferedReader(new InputStreamReader(unzipper.getInputStream()));
            String lineRead = null;
            while ((lineRead = reader.readLine()) != null) {
                System.out.println(lineRead);
            }
            int res = unzipper.waitFor();
            reader = null;
            unzipper = null;
            if (res != 0) {
                throw new Exception("");
            }
            // rename to fwzName
            File renam = new File(tmpName);
            File orig = new File(fwzApp);
            renam.renameTo(orig);
            renam = null;
            orig = null;
            fwzName = fwzApp;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Zips only imgbkp, started through forcedos, into the path fwzName holds on entry, which
     * fwzZip sets to tmp.zip. It then renames the archive to fwzApp and stores fwzApp in fwzName,
     * so fwzZip reads the renamed archive afterwards.
     */
    private boolean multiWin2kZip(String bkpfile, String fwzApp) {
        boolean ret = true;
        // variabili
        String[] params = {"forcedos", ZipperFileName, "-js", fwzName, bkpfile};
        try {
            Process unzipper = Runtime.getRuntime().exec(params);
            // fai gobbling dell'output stream
            // per evitare il blocco di unzipper
            BufferedReader reader = new BufferedReader(new InputStreamReader(unzipper.getInputStream()));
            String lineRead = null;
            while ((lineRead = reader.readLine()) != null) {
                System.out.println(lineRead);
            }
            int res = unzipper.waitFor();
            reader = null;
            unzipper = null;
            if (res != 0) {
                throw new Exception("");
            }
            // rename to fwzApp
            File renam = new File(fwzName);
            // fwzApp is the name fwzZip intended before it switched fwzName to tmp.zip.
            File orig = new File(fwzApp);
            renam.renameTo(orig);
            renam = null;
            orig = null;
            fwzName = fwzApp;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * The cmd.exe /C variant of multiWin2kZip, with the same rename step afterwards.
     */
    private boolean multiWinXpZip(String bkpfile, String fwzApp) {
        boolean ret = true;
        // variabili
        String[] params = {"cmd.exe", "/C", ZipperFileName, "-js", fwzName, bkpfile};
        try {
            Process unzipper = Runtime.getRuntime().exec(params);
            // fai gobbling dell'output stream
            // per evitare il blocco di unzipper
            BufferedReader reader = new BufferedReader(new InputStreamReader(unzipper.getInputStream()));
            String lineRead = null;
            while ((lineRead = reader.readLine()) != null) {
                System.out.println(lineRead);
            }
            int res = unzipper.waitFor();
            reader = null;
            unzipper = null;
            if (res != 0) {
                throw new Exception("");
            }
            // rename to fwzApp
            File renam = new File(fwzName);
            File orig = new File(fwzApp);
            renam.renameTo(orig);
            renam = null;
            orig = null;
            fwzName = fwzApp;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Runs the helper directly with jimg and cimg and writes straight to fwzName with no rename.
     * The exit code alone decides the result.
     */
    private boolean flashLinuxZip(String jbkfile, String cbkfile) {
        boolean ret = true;
        String[] params = {ZipperFileName, "-js", fwzName, jbkfile, cbkfile};
        try {
            Process unzipper = Runtime.getRuntime().exec(params);
            // fai gobbling dell'output stream
            // per evitare il blocco di unzipper
            BufferedReader reader = new BufferedReader(new InputStreamReader(unzipper.getInputStream()));
            String lineRead = null;
            while ((lineRead = reader.readLine()) != null) {
                System.out.println(lineRead);
            }
            int res = unzipper.waitFor();
            reader = null;
            unzipper = null;
            if (res != 0) {
                throw new Exception("");
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Direct-run variant for imgbkp alone. fwzZip uses it on both Linux and Mac.
     */
    private boolean multiLinuxZip(String bkpfile) {
        boolean ret = true;
        // variabili
        String[] params = {ZipperFileName, "-js", fwzName, bkpfile};
        try {
            Process unzipper = Runtime.getRuntime().exec(params);
            // fai gobbling dell'output stream
            // per evitare il blocco di unzipper
            BufferedReader reader = new BufferedReader(new InputStreamReader(unzipper.getInputStream()));
            String lineRead = null;
            while ((lineRead = reader.readLine()) != null) {
                System.out.println(lineRead);
            }
            int res = unzipper.waitFor();
            reader = null;
            unzipper = null;
            if (res != 0) {
                throw new Exception("");
            }
        } catch (Exception e) {
            ret = false;
            // Unlike the other helpers, this one also prints the stack trace on failure.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds a .fwz next to the source file: a 52-byte header followed by a zip made by the
     * platform helper. type true packs the flash pair jimg and cimg, writes a 16-character flash
     * tag and stores size bytes of zero. false packs imgbkp, writes a different tag, stores the
     * old image name at byte 16 onward, and puts the imgbkp length divided by 256 in bytes 49 to
     * 51. Any helper failure, unmatched system or I/O error returns false.
     */
    private boolean fwzZip(String imgPath, boolean type) {
        boolean ret = false;
        FileInputStream reader;
        FileOutputStream writer;
        BufferedInputStream in;
        BufferedOutputStream out;
        byte[] magic = new byte[3];
        byte[] head = new byte[52];
        String bkpfile = tmpextra + "imgbkp";
        String cbkfile = tmpextra + "cimg";
        String jbkfile = tmpextra + "jimg";
        // The old name has to be saved before the fields are cleared. In the multiboot header it
        // is the image name that fwzUnzip read from the tar.
        String bkpName = fwzName;
        fwzName = "";
        fwzSize = "";
        fwzVersion = "";
        // estrai nome img corrente
        String imgName;
        String path;
        // Splits the path into folder and base name. Example with separator /: /home/u/backup.jbk
        // gives imgName backup.jbk and path /home/u/. A bare name uses ./ as its folder.
        int pos = imgPath.lastIndexOf(pathsep);
        if (pos != -1) {
            imgName = imgPath.substring(pos + 1);
            path = imgPath.substring(0, pos + 1);
        } else {
            imgName = imgPath;
            path = "." + pathsep;
        }
        // Drops the last extension, so backup.jbk becomes backup and a.b.jbk becomes a.b.
        pos = imgName.lastIndexOf(".");
        if (pos != -1) {
            if (pos > 0) {
                imgName = imgName.substring(0, pos);
            } else {
                imgName = imgName.substring(2, pos);
            }
        }
        // Names longer than 49 characters are cut to their first 48. The base name then also names
        // the temporary zip, for example ./extra/tmp/backup.zip, which the Windows branches
        // replace with tmp.zip.
        if (imgName.length() > 49) {
            imgName = imgName.substring(0, 48);
        }
        // nome temporaneo del file zip
        fwzName = tmpextra + imgName + ".zip";
        // -------------------------------------------------------
        // controlla se e' backup flash o multiboot
        if (type) {
            // backup cimg + jimg
            try {
                // get sistema operativo
                String sis = System.getProperty("os.name").toLowerCase();
                // os.name is matched by substring. A Windows name containing windows 200 takes the
                // forcedos route, and windows xp takes the cmd.exe route. Other Windows names
                // match no branch, so ret stays false and the method ends with Backup error.
                if (sis.contains("windows 200")) {
                    // Windows 2000
                    fwzName = tmpextra + "tmp.zip";
                    ret = flashWin2kZip(jbkfile, cbkfile);
                }
                if (sis.contains("windows xp")) {
                    // Windows xp
                    fwzName = tmpextra + "tmp.zip";
                    ret = flashWinXpZip(jbkfile, cbkfile);
                }
                // On Linux the helper writes straight to the base-name zip, so fwzName needs no
                // change.
                if (sis.contains("linux")) {
                    // Linux
                    ret = flashLinuxZip(jbkfile, cbkfile);
                }
                // doMACJbkFlash sets fwzName to the path it is given, so it gets the temporary zip.
                if (sis.contains("mac")) {
                    // Mac
                    ret = doMACJbkFlash(fwzName);
                }
                // A false result from any helper, or no matching system, ends here before a header
                // is built.
                if (!ret) {
                    throw new Exception("Backup error!");
                }
                // prepara header
                head[0] = 'F';
                // Bytes 0 to 15 hold the 16-character ASCII tag of a flash backup.
                head[1] = 'L';
                head[2] = 'A';
                head[3] = 'S';
                head[4] = 'H';
                head[5] = 'W';
                head[6] = 'I';
                head[7] = 'Z';
                head[8] = 'A';
                head[9] = 'R';
                head[10] = 'D';
                head[11] = ' ';
                head[12] = 'F';
                head[13] = 'B';
                head[14] = 'K';
                head[15] = 'P';
                // Zero fill for bytes 16 to 51. The size bytes 49 to 51 receive zeros again later,
                // since type true stores a size of 0.
                for (pos = 16; pos < 52; pos++) {
                    head[pos] = 0x00;
                }
            } catch (Exception e) {
                ret = false;
                e.printStackTrace();
            }
        } else {
            // backup imgbkp
            try {
                // get sistema operativo
                String sis = System.getProperty("os.name").toLowerCase();
                // On Windows the intended archive name is kept in fwzApp while the helper writes
                // tmp.zip first. The multi helpers rename the result back and reset fwzName to it.
                if (sis.contains("windows 200")) {
                    // Windows 2000
                    String fwzApp = fwzName;
                    fwzName = tmpextra + "tmp.zip";
                    ret = multiWin2kZip(bkpfile, fwzApp);
                }
                if (sis.contains("windows xp")) {
                    // Windows xp
                    String fwzApp = fwzName;
                    fwzName = tmpextra + "tmp.zip";
                    ret = multiWinXpZip(bkpfile, fwzApp);
                }
                // Linux and Mac share the direct helper call here. This differs from the flash
                // branch, which uses doMACJbkFlash on Mac.
                if (sis.contains("linux") || sis.contains("mac")) {
                    // Linux - Mac
                    ret = multiLinuxZip(bkpfile);
                }
                if (!ret) {
                    throw new Exception("Backup error!");
                }
                // prepara header
                head[0] = 'F';
                // A second 16-character tag marks a multiboot backup.
                head[1] = 'S';
                head[2] = 'H';
                head[3] = 'W';
                head[4] = 'I';
                head[5] = 'Z';
                head[6] = ' ';
                head[7] = 'C';
                head[8] = 'V';
                head[9] = '0';
                head[10] = '1';
                head[11] = ' ';
                head[12] = 'M';
                head[13] = 'B';
                head[14] = 'K';
                head[15] = 'P';
                // The old image name is copied one char per byte starting at byte 16, each cast to
                // its low eight bits, and zeros fill the rest up to byte 51. Bytes 49 to 51 are
                // then overwritten by the size field.
                for (pos = 0; pos < bkpName.length(); pos++) {
                    char c = bkpName.charAt(pos);
                    head[pos + 16] = (byte) c;
                }
                for (pos = bkpName.length() + 16; pos < 52; pos++) {
                    head[pos] = 0x00;
                }
            } catch (Exception e) {
                ret = false;
                e.printStackTrace();
            }
        }
        if (ret) {
            try {
                long bkp;
                File fwzbkp = new File(bkpfile);
                // A missing imgbkp counts as length 0.
                if (fwzbkp.exists()) {
                    bkp = fwzbkp.length();
                } else {
                    bkp = 0L;
                }
                fwzbkp = null;
                if (type) {
                    // A flash backup always stores a size of zero.
                    magic = longTohex(0L);
                } else {
                    // The size field is the imgbkp length divided by 256, truncated. Example:
                    // 512000 bytes gives 2000, stored as D0 07 00 in bytes 49 to 51.
                    magic = longTohex(bkp / 256);
                }
                // updating size
                head[49] = magic[0];
                head[50] = magic[1];
                head[51] = magic[2];
                // scrivi header + zip nel file fwz
                reader = new FileInputStream(fwzName);
                // The output takes the source's folder and base name with the .fwz extension.
                // Example: /home/u/backup.jbk becomes /home/u/backup.fwz.
                writer = new FileOutputStream(path + imgName + ".fwz");
                in = new BufferedInputStream(reader);
                // The header is written first. The zip is then copied byte by byte through the
                // buffered streams, and pos is reused to hold each byte value.
                out = new BufferedOutputStream(writer, 16384);
                // header
                out.write(head, 0, 52);
                // body
                while ((pos = in.read()) != -1) {
                    out.write(pos);
                }
                in.close();
                reader.close();
                out.flush();
                out.close();
                writer.close();
                out = null;
                writer = null;
                reader = null;
                in = null;
                // delete fwzName
                File app = new File(fwzName);
                // The temporary zip is removed here on success, and in the catch below when
                // writing fails.
                app.delete();
                app = null;
            } catch (Exception e) {
                // delete fwzName
                File app = new File(fwzName);
                app.delete();
                app = null;
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Unpacks an archive with the external helper into tmpextra and classifies it by the files
     * that appear: an imgbkp tar makes it a multiboot backup, and a cimg and jimg pair of two
     * exact sizes makes it a flash backup. For a tar it extracts only ./imagename and ./.version,
     * to fill fwzName and fwzVersion, and takes fwzSize from the tar length. It also disables the
     * buttons that cannot take that backup type.
     */
    private boolean fwzUnzip(String img) {
        boolean ret = true;
        String[] params;
        fwzName = "";
        fwzSize = "";
        fwzVersion = "";
        String bkpfile = tmpextra + "imgbkp";
        String cbkfile = tmpextra + "cimg";
        String jbkfile = tmpextra + "jimg";
        // fwz e fw2 formati
        cleanupTMP();
        // Old temp files are deleted first, so the existence tests below only see what this
        // archive produced. gotUnzipper is set by setUnzipperFileName, and when it is false the
        // user sees an error and nothing is unpacked.
        if (!gotUnzipper) {
            String msg = "Unzipper tool not found!";
            String title = "ERROR!";
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(getContentPane(), msg, title);
            return (false);
        }
        try {
            params = new String[5];
            params[0] = UnzipperFileName;
            // Arguments go as separate array elements: -o and the archive, then -d and the target
            // folder. Runtime.exec passes each element as one argument, so spaces in paths need no
            // quoting.
            params[1] = "-o";
            params[2] = img;
            params[3] = "-d";
            params[4] = tmpextra;
            Process unzipper = Runtime.getRuntime().exec(params);
            // fai gobbling dell'output stream
            // per evitare il blocco di unzipper
            BufferedReader reader = new BufferedReader(new InputStreamReader(unzipper.getInputStream()));
            String lineRead = null;
            while ((lineRead = reader.readLine()) != null) {
                System.out.println(lineRead);
            }
            int res = unzipper.waitFor();
            // The exit code does not decide the result. ret is recomputed below from the files on
            // disk, and an exception here is only printed.
            if (res == 0) {
                ret = true;
            }
            reader = null;
            unzipper = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            flashbkp = false;
            multibkp = false;
            // backup flash o multiboot?
            File f1 = new File(bkpfile);
            // imgbkp takes priority. When it exists, the flash pair is not examined.
            ret = f1.exists();
            f1 = null;
            if (ret) {
                jButton1.setEnabled(false);
                multibkp = true;
                File tarF = new File(bkpfile);
                ret = tarF.isFile();
                // Formats the length with grouped digits in the default locale, for example
                // 1,234,567 bytes in an English one.
                fwzSize = String.format("%,d bytes", tarF.length());
                System.out.println("imgbkp found!");
                InputStream in = new FileInputStream(tarF);
                TarInputStream ta = new TarInputStream(in);
                TarEntry te;
                while ((te = ta.getNextEntry()) != null) {
                    // Only these two entries are written out, and every other entry is passed over
                    // by getNextEntry.
                    if (te.getName().compareTo("./imagename") == 0) {
                        String name = te.getName();
                        System.out.println("pathing name: " + name);
                        // substring(2) drops the leading ./, so the file lands directly in
                        // tmpextra.
                        name = name.substring(2);
                        File destFile = new File(tmpextra, name);
                        FileOutputStream out = new FileOutputStream(destFile);
                        System.out.println("writing: " + name);
                        byte[] rdbuf = new byte[32 * 1024];
                        while (true) {
                            int numRead = ta.read(rdbuf);
                            if (numRead == -1) {
                                break;
                            }
                            out.write(rdbuf, 0, numRead);
                        }
                        out.flush();
                        out.close();
                        try {
                            FileReader fri = new FileReader(destFile);
                            LineNumberReader lr = new LineNumberReader(fri);
                            // The first line of imagename becomes fwzName. The install buttons
                            // later offer it as the default name for a multiboot backup.
                            fwzName = lr.readLine();
                            lr.close();
                            fri.close();
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    if (te.getName().compareTo("./.version") == 0) {
                        String name = te.getName();
                        System.out.println("pathing name: " + name);
                        name = name.substring(2);
                        File destFile = new File(tmpextra, name);
                        FileOutputStream out = new FileOutputStream(destFile);
                        System.out.println("writing: " + name);
                        byte[] rdbuf = new byte[32 * 1024];
                        while (true) {
                            int numRead = ta.read(rdbuf);
                            if (numRead == -1) {
                                break;
                            }
                            out.write(rdbuf, 0, numRead);
                        }
                        out.flush();
                        out.close();
                        out = null;
                        try {
                            FileReader fri = new FileReader(destFile);
                            LineNumberReader lr = new LineNumberReader(fri);
                            String tmps = lr.readLine();
                            // A 24-character version= line is rebuilt from fixed positions.
                            // Example: version=0123456789012345 gives 01.23 01/89/4567 23:45. Any
                            // other shape leaves fwzVersion empty. An empty file makes readLine
                            // return null, and the resulting exception is caught and printed.
                            if (tmps.length() == 24 && tmps.startsWith("version=")) {
                                fwzVersion = tmps.substring(8, 10) + "." + tmps.substring(10, 12) + " ";
                                fwzVersion += tmps.substring(18, 20) + "/" + tmps.substring(16, 18) + "/" + tmps.substring(12, 16) + " ";
                                fwzVersion += tmps.substring(20, 22) + ":" + tmps.substring(22, 24);

                            }
                            lr.close();
                            fri.close();
                            lr = null;
                            fri = null;
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                }
                ta.close();
                in.close();
                ta = null;
                in = null;
                te = null;
                tarF = null;
            } else {
                // Both files must exist and have exactly the two fixed lengths. A pair of any
                // other size is rejected, and flashbkp stays false.
                long cramfs = 0L;
                long jffs2 = 0L;
                f1 = new File(cbkfile);
                ret = f1.exists();
                if (ret) {
                    cramfs = f1.length();
                }
                f1 = new File(jbkfile);
                boolean ret1 = f1.exists();
                if (ret1) {
                    jffs2 = f1.length();
                }
                f1 = null;
                // Without jimg the archive is no flash backup.
                ret = ret && ret1;
                if (ret) {
                    // Only these exact byte counts are accepted, and a single byte more or less in
                    // either file rejects the archive.
                    if (cramfs == 6291456L && jffs2 == 1835008L) {
                        // A flash backup cannot go to the multiboot install buttons, so those two
                        // are switched off.
                        jButton2.setEnabled(false);
                        jButton3.setEnabled(false);
                        flashbkp = true;
                    } else {
                        flashbkp = false;
                        ret = false;
                    }
                    System.out.println("cimg and jimg found!");
                }
            }
        } catch (Exception fnfe) {
            System.out.println(fnfe.getMessage());
            ret = false;
        }
        if (!ret) {
            // On failure all three archive fields are cleared, so no half-read name or version
            // remains.
            fwzName = "";
            fwzSize = "";
            fwzVersion = "";
        }
        return (ret);
    }

    /**
     * Accepts names ending in jbk. On Mac the archive is opened with the external helper through
     * fwzUnzip; elsewhere jbkUnzip opens it with java.util.zip. Both classify it the same way.
     */
    private boolean jbkControl(String img) {
        boolean ret = true;

        String sis = System.getProperty("os.name").toLowerCase();
        if (!img.endsWith("jbk")) {
            return false;
        }
        if (sis.contains("mac")) {
            ret = fwzUnzip(img);
        } else {
            ret = jbkUnzip(img);
        }
        return ret;
    }

    /**
     * Classifies the archive the same way as fwzUnzip, but extracts the zip entries in Java,
     * writing each one under tmpextra with its entry name. An entry whose canonical path is not
     * under tmpextra raises an exception that stops the extraction. The error is printed, and
     * classification still runs on whatever was written.
     */
    private boolean jbkUnzip(String img) {
        boolean ret = true;
        fwzName = "";
        fwzSize = "";
        fwzVersion = "";
        String bkpfile = tmpextra + "imgbkp";
        String cbkfile = tmpextra + "cimg";
        String jbkfile = tmpextra + "jimg";
        // jbk
        cleanupTMP();
        // Entry names are used as given. An entry inside a subfolder needs that folder to exist
        // already; otherwise opening the output fails and the extraction stops at that entry.
        try {
            File zipfile = new File(img);
            InputStream in = new FileInputStream(zipfile);
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                String name = ze.getName();
                System.out.println("saving entry: " + name);
                File destFile = new File(tmpextra, name);
                // Canonical paths resolve .. segments and links before the prefix test.
                if (!isInsideDir(new File(tmpextra), destFile)) {
                    throw new IOException("invalid entry name: " + name);
                }
                FileOutputStream out = new FileOutputStream(destFile);
                System.out.println("writing bytes....");
                // Copies the entry in 32 KiB chunks. ZipInputStream.read returns -1 at the end of
                // the current entry, not at the end of the whole file.
                byte[] rdbuf = new byte[32 * 1024];
                while (true) {
                    int numRead = zin.read(rdbuf);
                    if (numRead == -1) {
                        break;
                    }
                    out.write(rdbuf, 0, numRead);
                }
                out.flush();
                out.close();
                out = null;
            }
            zin.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // jbk
        try {
            // Both flags start false. From here on the steps match fwzUnzip: imgbkp is tested
            // first, then the cimg and jimg pair.
            flashbkp = false;
            multibkp = false;
            // backup flash o multiboot?
            File f1 = new File(bkpfile);
            // A file left over from an earlier archive cannot be mistaken for this one, because
            // cleanupTMP ran before extraction.
            ret = f1.exists();
            f1 = null;
            if (ret) {
                jButton1.setEnabled(false);
                multibkp = true;
                File tarF = new File(bkpfile);
                ret = tarF.isFile();
                fwzSize = String.format("%,d bytes", tarF.length());
                System.out.println("imgbkp found!");
                InputStream in = new FileInputStream(tarF);
                TarInputStream ta = new TarInputStream(in);
                TarEntry te;
                while ((te = ta.getNextEntry()) != null) {
                    if (te.getName().compareTo("./imagename") == 0) {
                        String name = te.getName();
                        System.out.println("pathing name: " + name);
                        name = name.substring(2);
                        File destFile = new File(tmpextra, name);
                        FileOutputStream out = new FileOutputStream(destFile);
                        System.out.println("writing: " + name);
                        byte[] rdbuf = new byte[32 * 1024];
                        while (true) {
                            int numRead = ta.read(rdbuf);
                            if (numRead == -1) {
                                break;
                            }
                            out.write(rdbuf, 0, numRead);
                        }
                        out.flush();
                        out.close();
                        try {
                            FileReader fri = new FileReader(destFile);
                            LineNumberReader lr = new LineNumberReader(fri);
                            fwzName = lr.readLine();
                            lr.close();
                            fri.close();
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    if (te.getName().compareTo("./.version") == 0) {
                        String name = te.getName();
                        System.out.println("pathing name: " + name);
                        name = name.substring(2);
                        File destFile = new File(tmpextra, name);
                        FileOutputStream out = new FileOutputStream(destFile);
                        System.out.println("writing: " + name);
                        byte[] rdbuf = new byte[32 * 1024];
                        while (true) {
                            int numRead = ta.read(rdbuf);
                            if (numRead == -1) {
                                break;
                            }
                            out.write(rdbuf, 0, numRead);
                        }
                        out.flush();
                        out.close();
                        out = null;
                        try {
                            FileReader fri = new FileReader(destFile);
                            LineNumberReader lr = new LineNumberReader(fri);
                            String tmps = lr.readLine();
                            if (tmps.length() == 24 && tmps.startsWith("version=")) {
                                fwzVersion = tmps.substring(8, 10) + "." + tmps.substring(10, 12) + " ";
                                fwzVersion += tmps.substring(18, 20) + "/" + tmps.substring(16, 18) + "/" + tmps.substring(12, 16) + " ";
                                fwzVersion += tmps.substring(20, 22) + ":" + tmps.substring(22, 24);

                            }
                            lr.close();
                            fri.close();
                            lr = null;
                            fri = null;
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                }
                ta.close();
                in.close();
                ta = null;
                in = null;
                te = null;
                tarF = null;
            } else {
                long cramfs = 0L;
                long jffs2 = 0L;
                f1 = new File(cbkfile);
                ret = f1.exists();
                if (ret) {
                    cramfs = f1.length();
                }
                f1 = new File(jbkfile);
                boolean ret1 = f1.exists();
                if (ret1) {
                    jffs2 = f1.length();
                }
                f1 = null;
                // Without jimg the archive is no flash backup.
                ret = ret && ret1;
                if (ret) {
                    if (cramfs == 6291456L && jffs2 == 1835008L) {
                        jButton2.setEnabled(false);
                        jButton3.setEnabled(false);
                        flashbkp = true;
                        System.out.println("cimg and jimg found!");
                    } else {
                        flashbkp = false;
                        ret = false;
                    }
                }
            }
        } catch (Exception fnfe) {
            System.out.println(fnfe.getMessage());
            ret = false;
        }
        if (!ret) {
            fwzName = "";
            fwzSize = "";
            fwzVersion = "";
        }
        return (ret);
    }

    /**
     * Returns true when f's canonical path starts with base's canonical path plus a trailing
     * separator. The separator keeps sibling folders out: with base /x/tmp, /x/tmp/cimg passes but
     * /x/tmpold/cimg does not. Canonicalisation can throw IOException, which the caller's catch
     * handles.
     */
    private boolean isInsideDir(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        // getCanonicalPath drops a trailing separator, so one is added back before the prefix
        // test.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Converts a chosen .fwz or .fw2 into a .jbk in the same folder. fwzControl unpacks and
     * classifies the archive; doJbkFlash, doMACJbkFlash or doJbkMulti then zips the flash pair or
     * imgbkp again. Success depends on whether the target file exists, because the writers show
     * their own errors in dialogs. The finally block always calls ResetFields, which deletes the
     * temp files.
     */
    private void convertFwzJbk() {
        int pos;
        boolean ok;
        String jbk = "";
        // file chooser
        FwzFileFilter iff = new FwzFileFilter();
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setFileFilter(iff);
        // Starts the chooser in the folder of the last file picked, if there is one.
        if (lastPath.compareTo("") != 0) {
            File file = new File(lastPath);
            fc.setCurrentDirectory(file);
            file = null;
        }
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                flashbkp = false;
                multibkp = false;
                File file = fc.getSelectedFile();
                imgName = file.getName();
                imgPath = file.getCanonicalPath();
                pos = imgPath.lastIndexOf(pathsep);
                // Remembers this file's folder for the next chooser.
                lastPath = imgPath.substring(0, pos);
                ok = false;
                // controlla formato immagine
                if (imgPath.endsWith(".fwz") || imgPath.endsWith(".fw2")) {
                    ok = fwzControl(imgPath);
                }
                if (!ok) {
                    String msg = "Not a valid  backup file";
                    String title = "backup Control";
                    JMessageBox jmb = new JMessageBox();
                    jmb.errorDialog(getContentPane(), msg, title);
                } else {
                    String risp = "backup: " + fwzName + "\n" + imgName + "\n" + imgPath;
                    if (imgPath.endsWith(".fwz")) {
                        // Example: /d/a.fwz gives /d/a.jbk. lastIndexOf only replaces the final
                        // extension, so .fwz text earlier in the name stays intact.
                        jbk = imgPath.substring(0, imgPath.lastIndexOf(".fwz")) + ".jbk";
                    } else {
                        jbk = imgPath.substring(0, imgPath.lastIndexOf(".fw2")) + ".jbk";
                    }
                    risp += "\n" + jbk;
                    // controlla sistema operativo
                    String sis = System.getProperty("os.name").toLowerCase();
                    // For flash backups Mac uses the helper-based writer. Multiboot backups use
                    // the Java writer on every system.
                    if (flashbkp) {
                        if (sis.contains("mac")) {
                            doMACJbkFlash(jbk);
                        } else {
                            doJbkFlash(jbk);
                        }
                    } else {
                        doJbkMulti(jbk);
                    }
                    // controlla esistenza target file
                    File tmpf = new File(jbk);
                    // The target's presence is the only success test, because none of the three
                    // writers throws to this caller.
                    if (!tmpf.isFile()) {
                        throw new Exception("conversion error, target file not found!");
                    }
                    String title = "jIM backup conversion tool (fwz -> jbk)";
                    JMessageBox jmb = new JMessageBox();
                    String fatto = imgPath;
                    File ftemp = new File(imgPath);
                    Long l1 = ftemp.length();
                    fatto += String.format(" (%,d bytes)", l1);
                    fatto += "\n\nconverted to:\n\n" + jbk;
                    ftemp = new File(jbk);
                    Long l2 = ftemp.length();
                    fatto += String.format(" (%,d bytes)", l2);
                    ftemp = null;
                    // Integer percent saved, truncated toward zero. Example: 1000 bytes in and 400
                    // out gives 100 - 40 = 60. A 0-byte source divides by zero, and the resulting
                    // ArithmeticException lands in the catch below, which shows it.
                    Long ratio = 100L - ((l2 * 100L) / l1);
                    fatto += "\n\nreduction -> " + String.format("%,d %%", ratio);
                    jmb.infoDialog(getContentPane(), fatto, title);
                }
            } catch (Exception e) {
                JMessageBox jmb = new JMessageBox();
                jmb.errorDialog(getContentPane(), e.getMessage(), "Exception");
                System.out.println(e.getMessage());
            } finally {
                // Runs after success, rejection or error, so the unpacked temp files never outlive
                // one conversion.
                ResetFields();
            }
        }
    }

    /**
     * Writes a zip at jbk with two entries, cimg then jimg, taken from tmpextra, plus a fixed
     * archive comment. Both files must exist as regular files. A missing file or any I/O error is
     * shown in a dialog and printed, and the method returns nothing, so callers check the target
     * file themselves.
     */
    public void doJbkFlash(String jbk) {
        try {
            String cimgfile = tmpextra + "cimg";
            String jimgfile = tmpextra + "jimg";
            File bk = new File(cimgfile);
            if (!bk.isFile()) {
                throw new Exception("cimg: file not found!");
            }
            bk = null;
            bk = new File(jimgfile);
            if (!bk.isFile()) {
                throw new Exception("jimg: file not found!");
            }
            bk = null;
            // create a buffer to improve copy performance later.
            byte[] buf = new byte[1024];
            // One 1024-byte buffer is used for both entries.
            try {
                // name the file inside the zip  file 
                // add a file entry
                String outFilename = jbk;
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
                        outFilename));
                // The entry names are the bare temp names, so jbkUnzip later recreates cimg and
                // jimg directly in tmpextra.
                out.setComment("jIM backup file");
                // cimg first
                FileInputStream in = new FileInputStream(cimgfile);
                ZipEntry ze = new ZipEntry("cimg");
                System.out.println("adding: " + ze.getName());
                out.putNextEntry(ze);
                // Transfer bytes from the file to the ZIP file
                int len;
                // read returns -1 at the end of the file, and the > 0 test stops there too.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Complete the entry
                out.closeEntry();
                in.close();
                in = null;
                // now jimg
                in = new FileInputStream(jimgfile);
                ze = new ZipEntry("jimg");
                System.out.println("adding: " + ze.getName());
                out.putNextEntry(ze);
                // Transfer bytes from the file to the ZIP file
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Complete the entry
                out.closeEntry();
                in.close();
                // Complete the ZIP file
                out.close();
                ze = null;
            } catch (IOException e) {
                JMessageBox jmb = new JMessageBox();
                jmb.errorDialog(getContentPane(), e.getMessage(), "Exception");
                System.out.println(e.getMessage());
            }
        } catch (Exception e) {
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(getContentPane(), e.getMessage(), "Exception");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Zips jimg and cimg with the helper's -ji option into jbk and stores jbk in fwzName. It
     * returns false after showing a dialog when a file is missing, when the helper cannot start,
     * or when it exits with a nonzero code; in that last case the dialog shows an empty message.
     */
    public boolean doMACJbkFlash(String jbk) {
        boolean ret = true;
        try {
            String cimgfile = tmpextra + "cimg";
            String jimgfile = tmpextra + "jimg";
            File bk = new File(cimgfile);
            if (!bk.isFile()) {
                throw new Exception("cimg: file not found!");
            }
            bk = null;
            bk = new File(jimgfile);
            if (!bk.isFile()) {
                throw new Exception("jimg: file not found!");
            }
            bk = null;
            // fwzZip relies on this assignment, because on Mac it passes its temporary zip path
            // here and reads fwzName back afterwards.
            fwzName = jbk;
            // backup cimg + jimg
            // variabili
            String[] params = {ZipperFileName, "-ji", fwzName, jimgfile, cimgfile};
            // Only standard output is drained; the loop finishes when the helper closes it.
            Process unzipper = Runtime.getRuntime().exec(params);
            // fai gobbling dell'output stream
            // per evitare il blocco di unzipper
            BufferedReader reader = new BufferedReader(new InputStreamReader(unzipper.getInputStream()));
            String lineRead = null;
            while ((lineRead = reader.readLine()) != null) {
                System.out.println(lineRead);
            }
            int res = unzipper.waitFor();
            reader = null;
            unzipper = null;
            // A nonzero exit code becomes an exception with an empty message and is reported
            // through the catch below.
            if (res != 0) {
                throw new Exception("");
            }
        } catch (Exception e) {
            ret = false;
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(getContentPane(), e.getMessage(), "Exception");
            System.out.println(e.getMessage());
        }
        return ret;
    }

    /**
     * Writes a zip at jbk with the single entry imgbkp from tmpextra. Errors are shown and
     * printed, as in doJbkFlash.
     */
    public void doJbkMulti(String jbk) {
        try {
            String bkpfile = tmpextra + "imgbkp";
            File bk = new File(bkpfile);
            if (!bk.isFile()) {
                throw new Exception("imgbkp tar file not found!");
            }
            String filename = bkpfile;
            // create a buffer to improve copy performance later.
            byte[] buf = new byte[1024];
            try {
                // name the file inside the zip  file 
                // add a file entry
                String outFilename = jbk;
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
                        outFilename));
                // The one entry is named imgbkp, the name fwzUnzip and jbkUnzip look for when they
                // classify the archive again.
                out.setComment("jIM backup file");
                // imgbkp
                FileInputStream in = new FileInputStream(filename);
                ZipEntry ze = new ZipEntry("imgbkp");
                System.out.println("adding: " + ze.getName());
                out.putNextEntry(ze);
                // Transfer bytes from the file to the ZIP file
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Complete the entry
                out.closeEntry();
                in.close();
                // Complete the ZIP file
                out.close();
            } catch (IOException e) {
                JMessageBox jmb = new JMessageBox();
                jmb.errorDialog(getContentPane(), e.getMessage(), "Exception");
                System.out.println(e.getMessage());
            }
        } catch (Exception e) {
            JMessageBox jmb = new JMessageBox();
            jmb.errorDialog(getContentPane(), e.getMessage(), "Exception");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Converts a chosen .jbk into a .fwz in the same folder. fwzUnzip unpacks the file with the
     * helper and sets flashbkp, which picks the header type in fwzZip, and fwzZip also takes over
     * the image name that fwzUnzip read. An archive that fwzUnzip rejects ends without a message,
     * and the finally block resets the selection in every case.
     */
    private void convertJbkFwz() {
        int pos;
        // file chooser
        JbkFileFilter iff = new JbkFileFilter();
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setFileFilter(iff);
        if (lastPath.compareTo("") != 0) {
            File file = new File(lastPath);
            fc.setCurrentDirectory(file);
            file = null;
        }
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = fc.getSelectedFile();
                imgPath = file.getCanonicalPath();
                pos = imgPath.lastIndexOf(pathsep);
                lastPath = imgPath.substring(0, pos);
                // fwz contol (jbk)
                if (fwzUnzip(imgPath)) {
                    // fwzUnzip runs the external helper on every system here, even though
                    // jbkControl uses Java everywhere except Mac.
                    boolean ok = fwzZip(imgPath, flashbkp);
                    // esito conversione
                    if (!ok) {
                        throw new Exception("Backup conversion Error");
                    } else {
                        String msg = "Backup conversion OK";
                        String title = "Flash Image";
                        JMessageBox jmb = new JMessageBox();
                        jmb.infoDialog(getContentPane(), msg, title);
                    }
                }
            } catch (Exception e) {
                JMessageBox jmb = new JMessageBox();
                jmb.errorDialog(getContentPane(), e.getMessage(), "Exception");
            } finally {
                ResetFields();
            }
        }
    }

    /**
     * Reads the settings file, then builds the whole window: menus, fields, buttons, lists,
     * progress bars and labels, all placed with absolute bounds. The startup steps that need the
     * box, namely device detection, list filling and the box type check, run later in
     * windowOpened, once the window is on screen.
     */
    private void initGUI() {
        try {
            FileReader fr;
            LineNumberReader lr;
            String setmod = "";
            fr = null;
            lr = null;
            try {
                // A missing file leaves lr null. Each readLine below then throws, and its catch
                // supplies a fallback value.
                fr = new FileReader(pathini);
                lr = new LineNumberReader(fr);
            } catch (FileNotFoundException e1) {
            }
            try {
                // readLine returns null without throwing when the file ends early. Only the mode
                // and disclaimer lines are null-checked below, so a short file can leave the text
                // fields empty.
                url = lr.readLine();
            } catch (Exception ioe) {
                url = "192.168.0.2";
            }
            try {
                user = lr.readLine();
            } catch (Exception ioe) {
                user = "root";
            }
            try {
                paswd = lr.readLine();
            } catch (Exception ioe) {
                paswd = "dreambox";
            }
            try {
                setmod = lr.readLine();
            } catch (Exception ioe) {
                setmod = "1";
            }
            try {
                discl = lr.readLine();
            } catch (Exception ioe) {
                discl = "N";
            }
            try {
                lr.close();
                fr.close();
            } catch (Exception e1) {
            }
            // A file with only three or four lines still shows the disclaimer, since its flag then
            // defaults to N.
            if (discl == null) {
                discl = "N";
            }
            if (setmod == null) {
                setmod = "";
            }
            if (setmod.compareTo("") != 0) {
                // A non-numeric mode line throws here. The outer catch prints it, and stmode keeps
                // the field default 0, which is in range.
                stmode = Integer.parseInt(setmod);
            } else {
                stmode = 1;
            }
            // safe for bad settings mode
            if (stmode < 0 || stmode > 2) {
                // Out-of-range values, such as the 3 that storeSettings writes when no mode item
                // is selected, become 1. This keeps getMenuComponent(stmode) below within range.
                stmode = 1;
            }
            // get old mode when swapping
            oldmode = stmode;
            // end settings mode

        } catch (Exception e1) {
            System.out.println(e1.getMessage());
        }
        // Created here, after the settings are read, and before any handler that calls jimBusy or
        // jimIdle can run.
        crHourGlass = new Cursor(Cursor.WAIT_CURSOR);
        crDefault = new Cursor(Cursor.DEFAULT_CURSOR);
        // Fixed size with a null layout: every component below is positioned by setBounds in these
        // coordinates, so resizing stays disabled.
        setSize(693, 576);
        getContentPane().setLayout(null);
        setResizable(false);
        setTitle("jImageManager 7000");
        setPreferredSize(new Dimension(693, 576));
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the frame. Example: a 1280 by 1024 screen gives x = (1280 - 693) / 2 = 293 and y
        // = (1024 - 576) / 2 = 224.
        int x = (dim.width - getWidth()) / 2;
        int y = (dim.height - getHeight()) / 2;
        setLocation(new Point(x, y));
        addWindowListener(new WindowAdapter() {
            // Closing the window saves the settings and removes the temp files before the process
            // exits.
            public void windowClosing(WindowEvent evt) {
                storeSettings();
                cleanupTMP();
                System.exit(0);
            }

            public void windowOpened(WindowEvent evt) {
                // Disclaimer
                String disc_msg = "jIM it is released for free, it must be\n";
                disc_msg += "considered beta software, thus no warranty of any type,\nexplicit ";
                disc_msg += "or implicit, is implied!\n";
                disc_msg += "By selecting \"Yes\" the user accept to use the software ";
                disc_msg += "at his own risk.\n\n";
                disc_msg += "Do you want to continue ?";
                // Disclaimer
                disc_msg += "\n\n\njIM viene rilasciato gratuitamente e deve essere considerato\n";
                disc_msg += "\"beta\" software, pertanto nessuna garanzia sottintesa, implicita\n";
                disc_msg += "o esplicita.\nSelezionando \"Si\" l'utente accetta di utilizzare il software ";
                disc_msg += "a suo rischio.\n\n";
                disc_msg += "Vuoi continuare ?";
                String disc_title = "Disclaimer";
                JMessageBox disclaimer = new JMessageBox();
                int iRetval = 0;
                // The disclaimer is shown only while the ini says N. Any answer other than Yes ends
                // the program before the box is contacted.
                if (discl.compareTo("N") == 0) {
                    iRetval = disclaimer.confirmDialog(getContentPane(), disc_title, disc_msg);
                    if (iRetval != JOptionPane.YES_OPTION) {
                        System.exit(0);
                    }
                }
                // The first two list progress bars start hidden, and the install, delete and
                // rename handlers show them again.
                jProgressBar1.setVisible(false);
                jProgressBar2.setVisible(false);
                // rileva i dispositivi
                handshake = "Ko";
                // Spins until handshake leaves Ko. The loop ends only when something changes
                // handshake after getdev has been called.
                devices = getdev(jTextField1.getText(), jTextField2.getText(), jTextField3.getText(), false);
                // windowOpened runs on the Swing event thread, so whatever ends this wait cannot
                // depend on that thread being free. Because handshake is volatile, a change made
                // by another thread reaches this loop.
                while (handshake.compareTo("Ko") == 0) {
                }
                // abilito o disabilito i bottoni
                if (devices == -1) {
                    // With failure code -1 every action button is switched off except Connection
                    // Test, so the user can correct the fields and retry.
                    closeBtns();
                    String msg = "Set your Connection parameters !!!";
                    String title = "Connection Control";
                    JMessageBox jmb = new JMessageBox();
                    jmb.errorDialog(getContentPane(), msg, title);
                    jButton8.setEnabled(true);
                } else {
                    // riempo list1
                    handshake = "Ko";
                    // fillDev sets handshake before it returns normally, so the loops after these
                    // calls end at once. The three list files are read from the working directory
                    // as listusb, listhdd and listcf.
                    fillDev(jButton4, jButton5, "." + pathsep + "listusb", jList1Model, jList1);
                    // fillDev always sets handshake before it returns normally, so this loop exits
                    // at once.
                    while (handshake.compareTo("Ko") == 0) {
                    }
                    // riempo list2
                    handshake = "Ko";
                    fillDev(jButton6, jButton7, "." + pathsep + "listhdd", jList2Model, jList2);
                    while (handshake.compareTo("Ko") == 0) {
                    }
                    // riempo list1CF
                    handshake = "Ko";
                    fillDev(jButton4CF, jButton5CF, "." + pathsep + "listcf", jList1ModelCF, jList1CF);
                    while (handshake.compareTo("Ko") == 0) {
                    }
                    // get box type
                    tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                            false, false, false, false, false,
                            true, false, false, false, false, JSplash.this);
                    // The session is given the image fields, which are still null at this point
                    // because no file has been chosen yet.
                    tc.setUser(jTextField2.getText());
                    tc.setPswd(jTextField3.getText());
                    tc.setDest(0);
                    tc.setImg(imgPath, imgName);
                    // Port 23 is the standard telnet port, and every session in this class
                    // connects to it.
                    tc.connect(jTextField1.getText(), 23);
                    // app holds boxID as it is after connect returns. The wait ends only when a
                    // later write changes it, so a write made before connect returns is not
                    // counted.
                    String app = boxID;
                    while (boxID.compareTo(app) == 0) {
                    }
                    // check is dm7000
                    if (boxID.compareTo("unknown") != 0 && boxID.compareTo("05") != 0) {
                        // Only unknown and 05 pass the test above. Any other reported type ends
                        // the program after this message.
                        String msg = "This Program run on DM7000 only!!!";
                        String title = "Box Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                        System.exit(0);
                    }
                    // The buttons are computed from the device code with no image selected, so
                    // Flash stays off until one is chosen.
                    setBtns(false);
                    jButton1.setEnabled(false);
                }
            }
        });
        jMenuBar1 = new JMenuBar();
        setJMenuBar(jMenuBar1);
        jMenuBar1.setPreferredSize(new Dimension(386, 22));
        {
            jMenu1 = new JMenu();
            jMenuBar1.add(jMenu1);
            jMenu1.setText("Imgs");
            {
                jMenuItem1 = new JMenuItem();
                jMenu1.add(jMenuItem1);
                jMenuItem1.setText("Select Image");
                // This item reacts to mouse release rather than an action listener, like every
                // menu item in this class.
                jMenuItem1.addMouseListener(new MouseAdapter() {

                    public void mouseReleased(MouseEvent evt) {
                        // controlla connessione
                        if (devices >= 0) {
                            // Runs only when the last device check did not fail; with a negative
                            // code the item does nothing.
                            int pos;
                            boolean ok;
                            ImageFileFilter iff = new ImageFileFilter();
                            JFileChooser fc = new JFileChooser();
                            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                            fc.setFileFilter(iff);
                            if (lastPath.compareTo("") != 0) {
                                File file = new File(lastPath);
                                fc.setCurrentDirectory(file);
                                file = null;
                            }
                            int returnVal = fc.showOpenDialog(JSplash.this);
                            // The backup flags are cleared even when the dialog is cancelled, so a
                            // cancel forgets the previous archive type while imgPath keeps its
                            // value.
                            flashbkp = false;
                            multibkp = false;
                            if (returnVal == JFileChooser.APPROVE_OPTION) {
                                try {
                                    File file = fc.getSelectedFile();
                                    imgPath = file.getCanonicalPath();
                                    imgName = file.getName();
                                    pos = imgPath.lastIndexOf(pathsep);
                                    lastPath = imgPath.substring(0, pos);
                                    // This is the size of the chosen file itself, shown in the
                                    // scan summary next to the tar size.
                                    String compsize = String.format("%,d bytes", file.length());
                                    ok = false;
                                    // controlla formato immagine
                                    if (imgPath.endsWith(".img")) {
                                        // Each extension runs its own check. Any other extension
                                        // leaves ok false, and the file is rejected.
                                        ok = imgControl(imgPath);
                                    }
                                    if (imgPath.endsWith(".fwz")) {
                                        ok = fwzControl(imgPath);
                                    }
                                    if (imgPath.endsWith(".fw2")) {
                                        ok = fwzControl(imgPath);
                                    }
                                    if (imgPath.endsWith(".jbk")) {
                                        ok = jbkControl(imgPath);
                                    }
                                    // A rejected file also deletes the temp files and resets the
                                    // buttons through ResetFields.
                                    if (!ok) {
                                        String msg = "Not a valid Firmware";
                                        String title = "FW Control";
                                        JMessageBox jmb = new JMessageBox();
                                        jmb.errorDialog(getContentPane(), msg, title);
                                        ResetFields();
                                    } else {
                                        String risp = imgName;
                                        jLabel4.setText("Selected Firmware : " + imgName);
                                        jLabel4.setToolTipText("");
                                        if (flashbkp) {
                                            // flash backup
                                            setBtns(false);
                                            // A flash backup can only go through Flash.
                                            // setBtns(false) left the install buttons off, and
                                            // only Flash is enabled here.
                                            jButton1.setEnabled(true);
                                            risp += "\n\nType: backup for flash!";
                                            risp += "\n\nFile size: " + compsize;
                                        } else if (multibkp) {
                                            // multiboot backup
                                            setBtns(true);
                                            // A multiboot backup installs through the device
                                            // buttons, so Flash is off. The tooltip shows the
                                            // version read from .version, or nothing.
                                            jButton1.setEnabled(false);
                                            jLabel4.setToolTipText(fwzVersion);
                                            // An empty fwzName means the tar had no imagename
                                            // entry, so the label and summary leave out the name
                                            // and the tar size.
                                            if (fwzName.compareTo("") != 0) {
                                                // Tipo backup.........
                                                risp += "\n\nType: multiboot backup [" + fwzName + "]";
                                                risp += "\n\nFile size: " + compsize;
                                                risp += "\n\nTar size: " + fwzSize;
                                                jLabel4.setText("Selected Backup : " + imgName + " [" + fwzName + "]" + " " + fwzSize);
                                            } else {
                                                // Tipo backup.........
                                                jLabel4.setText("Selected Backup : " + imgName + " " + fwzSize);
                                                risp += "\n\nType: multiboot" + "backup [" + fwzName + "]";
                                                risp += "\n\nFile size: " + compsize;
                                            }
                                            if (fwzVersion.compareTo("") != 0) {
                                                risp += "\n\nVersion: " + fwzVersion;
                                            }
                                            String title = "jIM backup scan tool";
                                            JMessageBox jmb = new JMessageBox();
                                            jmb.infoDialog(getContentPane(), risp, title);
                                        } else {
                                            // Flash Image
                                            // abilita bottoni
                                            setBtns(true);
                                        }
                                    }
                                } catch (IOException ioe) {
                                    System.out.println(ioe.getMessage());
                                }
                            }
                        }
                    }
                });
            }
            {
                jMenuItem2 = new JMenuItem();
                jMenu1.add(jMenuItem2);
                jMenuItem2.setText("Exit");
                jMenuItem2.addMouseListener(new MouseAdapter() {

                    public void mouseReleased(MouseEvent evt) {
                        // Saves the settings first; ResetFields then deletes the temp files before
                        // the process ends.
                        storeSettings();
                        // rimuovi i files temporanei
                        ResetFields();
                        System.exit(0);
                    }
                });
            }
        }

        // radio menu
        jMenu3 = new JMenu();
        jMenuBar1.add(jMenu3);
        jMenu3.setText("Set Mode");
        {
            // group the radio buttons.
            ButtonGroup buttongroup = new ButtonGroup();
            // jIM
            jradioButtonMenuItem1 = new JRadioButtonMenuItem("jIM");
            // The first item starts disabled, and its handler checks isEnabled, so it does nothing
            // until something enables it.
            jradioButtonMenuItem1.setSelected(false);
            jradioButtonMenuItem1.setEnabled(false);
            buttongroup.add(jradioButtonMenuItem1);
            jMenu3.add(jradioButtonMenuItem1);
            jradioButtonMenuItem1.addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent evt) {
                    if (jradioButtonMenuItem1.isEnabled()) {
                        // Mode 0 only changes stmode and the buttons. It opens no telnet session.
                        stmode = 0;
                        setBtns(false);
                    }
                }
            });
            // Flash Wizard
            jradioButtonMenuItem2 = new JRadioButtonMenuItem("FlashWizard");
            jradioButtonMenuItem2.setSelected(true);
            // ButtonGroup keeps exactly one item selected, which is the one storeSettings finds
            // with its first-selected scan.
            buttongroup.add(jradioButtonMenuItem2);
            jMenu3.add(jradioButtonMenuItem2);
            jradioButtonMenuItem2.addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent evt) {
                    if (jradioButtonMenuItem2.isEnabled()) {
                        // Modes 1 and 2 both start a telnet session with the same flag position;
                        // only the stmode value differs.
                        stmode = 1;
                        setBtns(false);
                        // The session is created without a device index and gets index 0 through
                        // setDest below.
                        tc = new TelnetClient(getContentPane(), false, false, false, false, true,
                                false, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.setDest(0);
                        tc.setImg(imgPath, imgName);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            });
            // Dreamflash
            jradioButtonMenuItem3 = new JRadioButtonMenuItem("DreamFlash");
            buttongroup.add(jradioButtonMenuItem3);
            jMenu3.add(jradioButtonMenuItem3);
            jradioButtonMenuItem3.addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent evt) {
                    if (jradioButtonMenuItem3.isEnabled()) {
                        stmode = 2;
                        setBtns(false);
                        tc = new TelnetClient(getContentPane(), false, false, false, false, true,
                                false, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.setDest(0);
                        tc.setImg(imgPath, imgName);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            });
            // Selects the stored mode by position. stmode is between 0 and 2 at this point, so the
            // index exists.
            JRadioButtonMenuItem jr = (JRadioButtonMenuItem) jMenu3.getMenuComponent(stmode);
            jr.setSelected(true);
        }

        // fine radio menu
        // tools
        jMenu10 = new JMenu();
        jMenuBar1.add(jMenu10);
        jMenu10.setText("Tools");
        {
            jMenuItem10 = new JMenuItem();
            jMenu10.add(jMenuItem10);
            jMenuItem10.setText("convert: fwz/fw2 -> jbk");
            jMenuItem10.addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent evt) {
                    // ResetFields runs before the conversion, so stale temp files and flags from
                    // an earlier selection are gone.
                    ResetFields();
                    convertFwzJbk();
                }
            });
            jMenuItem11 = new JMenuItem();
            jMenu10.add(jMenuItem11);
            jMenuItem11.setText("convert: jbk -> fwz");
            jMenuItem11.addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent evt) {
                    // The same reset comes before the reverse conversion, and convertJbkFwz resets
                    // again when it finishes.
                    ResetFields();
                    convertJbkFwz();
                }
            });
        }

        // fine tools
        {
            jMenu2 = new JMenu();
            jMenuBar1.add(jMenu2);
            jMenu2.setText("?");
            {
                jMenuItem3 = new JMenuItem();
                jMenu2.add(jMenuItem3);
                jMenuItem3.setText("About");
                jMenuItem3.addMouseListener(new MouseAdapter() {

                    public void mouseReleased(MouseEvent evt) {
                        // The text is built from system properties: the Java home, version and
                        // extension dirs, and the OS name and version.
                        String msg = "jImageManager\nFor Dreambox 7000\nVer 1.0 beta 8 public";
                        msg += "\n\nJava: " + System.getProperty("java.home") + "[ " + System.getProperty("java.version") + " ]";
                        msg += "\nJava ext: " + System.getProperty("java.ext.dirs");
                        msg += "\n\nOperating System: " + System.getProperty("os.name") + "  [ " + System.getProperty("os.version") + " ]";
                        msg += "\n\n\nThe Sample Crew";
                        msg += "\n\n\nsupport board: http://support.example/forums";
                        String title = "About";
                        JMessageBox jmb = new JMessageBox();
                        jmb.infoDialog(getContentPane(), msg, title);
                    }
                });
            }
            {
                jMenuItem8 = new JMenuItem();
                jMenu2.add(jMenuItem8);
                jMenuItem8.setText("Credits");
                jMenuItem8.addMouseListener(new MouseAdapter() {

                    public void mouseReleased(MouseEvent evt) {
                        String msg = "\"Dreamflash\" and \"FlashWizard\" names, tools and bootmenus are property\n";
                        msg += "of their authors.\n\n";
                        msg += "The \"go\" file used during installation in DF/FW modes is based on original work\n";
                        msg += "by Samplecoder";
                        msg += "\n\nThank you guys and keep up the good work!";
                        String title = "Credits";
                        JMessageBox jmb = new JMessageBox();
                        jmb.infoDialog(getContentPane(), msg, title);
                    }
                });
            }
        }

        jLabel1 = new JLabel();
        getContentPane().add(jLabel1);
        jLabel1.setText("Dreambox IP :");
        // Labels and fields share a grid: labels start at x 31, fields at x 111, and the rows sit
        // at y 40, 73 and 106.
        jLabel1.setBounds(31, 40, 81, 20);
        jLabel1.setFont(new Font("Dialog", Font.BOLD, 10));

        jTextField1 = new JTextField();
        getContentPane().add(jTextField1);
        jTextField1.setBounds(111, 40, 129, 21);
        // The fields start with the values from the ini file or their fallbacks. Every handler
        // reads the box address, user and password from these fields when it is clicked.
        jTextField1.setText(url);
        jTextField1.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));

        jLabel2 = new JLabel();
        getContentPane().add(jLabel2);
        jLabel2.setText("User :");
        jLabel2.setBounds(31, 73, 46, 21);
        jLabel2.setFont(new Font("Dialog", Font.BOLD, 10));

        // checkbox copy settings
        jCheckBox1 = new JCheckBox();
        // JFrame.add forwards to the content pane, so the checkbox joins the other components
        // under the null layout.
        add(jCheckBox1);
        jCheckBox1.setText("Copy Settings from actual image (Multiboot only)");
        jCheckBox1.setBounds(289, 139, 315, 24);
        // Starts checked. The install handlers call setSettings on the session only while it is
        // checked, and multiboot installs ignore it.
        jCheckBox1.setSelected(true);
        jCheckBox1.setFont(new Font("Dialog", Font.BOLD, 10));

        jTextField2 = new JTextField();
        getContentPane().add(jTextField2);
        jTextField2.setBounds(111, 73, 129, 21);
        jTextField2.setText(user);
        jTextField2.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));

        jLabel3 = new JLabel();
        getContentPane().add(jLabel3);
        jLabel3.setText("Password :");
        jLabel3.setBounds(31, 106, 76, 20);
        jLabel3.setFont(new Font("Dialog", Font.BOLD, 10));

        jLabel4 = new JLabel();
        getContentPane().add(jLabel4);
        jLabel4.setText("");
        jLabel4.setBounds(2, 500, 678, 17);
        jLabel4.setFont(new Font("Dialog", Font.BOLD, 10));
        jLabel4.setVisible(true);

        jTextField3 = new JTextField();
        getContentPane().add(jTextField3);
        jTextField3.setBounds(111, 106, 129, 21);
        jTextField3.setText(paswd);
        jTextField3.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));

        jButton1 = new JButton();
        getContentPane().add(jButton1);
        jButton1.setText("Flash");
        jButton1.setBounds(31, 143, 118, 25);
        jButton1.setFont(new Font("Dialog", Font.BOLD, 10));
        jButton1.setEnabled(false);
        jButton1.setToolTipText("Press for install img/bkp");
        jButton1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // The action command is the button text, so renaming a button means changing this
                // test too. The same holds for every button below.
                if (evt.getActionCommand().compareTo("Flash") == 0) {
                    try {
                        lastclick = 0;
                        // All buttons are switched off while the session runs.
                        closeBtns();
                        tc = new TelnetClient(getContentPane(), false, false, false, true, false,
                                false, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.setDest(0);
                        // A normal image is sent with its own path and name. A flash backup sends
                        // the two unpacked temp files instead and passes true to flashbkp.
                        if (!flashbkp) {
                            tc.setImg(imgPath, imgName);
                            tc.flashbkp(false);
                        } else {
                            // backup flash: jimg + cimg
                            tc.setImg(tmpextra + "jimg", tmpextra + "cimg");
                            tc.flashbkp(true);
                        }
                        // Any exception while the session is set up or connected ends in the fixed
                        // error message below.
                        tc.connect(jTextField1.getText(), 23);
                    } catch (Exception e) {
                        String msg = "error in img transfer";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    }
                }
            }
        });

        jButton2 = new JButton();
        getContentPane().add(jButton2);
        jButton2.setText("Usb");
        jButton2.setBounds(31, 236, 118, 25);
        jButton2.setFont(new Font("Dialog", Font.BOLD, 10));
        jButton2.setEnabled(false);
        jButton2.setToolTipText("Press for install img/bkp");
        jButton2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Usb") == 0) {
                    try {
                        lastclick = 0;
                        // For a multiboot backup, the name offered by default is the one read from
                        // the tar.
                        if (multibkp) {
                            imgName = fwzName;
                        }
                        String msg = "Firmware Name";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        // The typed name replaces imgName; blank input takes the else branch
                        // below.
                        imgName = jmb.acceptDialog(getContentPane(), msg, title, imgName);
                        if (imgName.trim().compareTo("") != 0) {
                            // trim name
                            imgName = imgName.trim();
                            // remove _
                            imgName = imgName.replace("_", "");
                            // After underscores are removed, names longer than 22 characters are
                            // cut to their first 21, while a name of exactly 22 stays as it is.
                            // Example: a 25-character name becomes 21 characters.
                            if (imgName.length() > 22) {
                                imgName = imgName.substring(0, 21);
                            }
                            // The name must be new across all three lists, so the same image name
                            // cannot exist on two devices.
                            if (!jList2Model.contains(imgName) && !jList1Model.contains(imgName) && !jList1ModelCF.contains(imgName)) {
                                // A normal image uses the first progress bar. A multiboot install
                                // shows no bar here.
                                if (!multibkp) {
                                    jProgressBar1.setVisible(true);
                                    jProgressBar1.setValue(0);
                                    tc = new TelnetClient(getContentPane(), true, false, false, false, false,
                                            false, false, false, false, false,
                                            false, false, false, false, false, JSplash.this);
                                    // Copying settings from the active image is requested only for
                                    // normal images, and only while the checkbox is ticked.
                                    if (jCheckBox1.isSelected()) {
                                        tc.setSettings();
                                    }
                                    tc.setImg(imgPath, imgName);
                                } else {
                                    // multibkp installation
                                    tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                            false, false, false, false, false,
                                            false, true, false, false, false, JSplash.this);
                                    // setOldName gets the tar's image name and device index 0,
                                    // matching setDest below. The tar itself is the imgbkp temp
                                    // file.
                                    tc.setOldName(fwzName, 0);
                                    tc.setImg(tmpextra + "imgbkp", imgName);
                                }
                                // The buttons go off only after the name checks pass, so a
                                // rejected name leaves them usable.
                                closeBtns();
                                tc.setDest(0);
                                tc.setUser(jTextField2.getText());
                                tc.setPswd(jTextField3.getText());
                                tc.connect(jTextField1.getText(), 23);
                            } else {
                                msg = "Image name already exists !!!";
                                title = "FW Control";
                                jmb = new JMessageBox();
                                jmb.errorDialog(getContentPane(), msg, title);
                            }
                        } else {
                            // A blank name clears the selection label and switches the Flash, USB
                            // and hard disk buttons off.
                            jButton1.setEnabled(false);
                            jButton2.setEnabled(false);
                            jButton3.setEnabled(false);
                            jLabel4.setText("");
                        }
                    } catch (Exception e) {
                        // Errors are only printed, and the buttons stay as the steps above left
                        // them.
                        System.out.println(e.getMessage());
                    }
                }
            }
        });

        jButton3 = new JButton();
        getContentPane().add(jButton3);
        jButton3.setText("Hard disk");
        jButton3.setBounds(261, 236, 118, 25);
        jButton3.setFont(new Font("Dialog", Font.BOLD, 10));
        jButton3.setEnabled(false);
        jButton3.setToolTipText("Press for install img/bkp");
        jButton3.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Hard disk") == 0) {
                    try {
                        lastclick = 0;
                        // Same flow as the USB button, with device index 1 and the second progress
                        // bar.
                        if (multibkp) {
                            imgName = fwzName;
                        }
                        String msg = "Firmware Name";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        imgName = jmb.acceptDialog(getContentPane(), msg, title, imgName);
                        if (imgName.trim().compareTo("") != 0) {
                            // trim name
                            imgName = imgName.trim();
                            // remove _
                            imgName = imgName.replace("_", "");
                            if (imgName.length() > 22) {
                                imgName = imgName.substring(0, 21);
                            }
                            if (!jList2Model.contains(imgName) && !jList1Model.contains(imgName) && !jList1ModelCF.contains(imgName)) {
                                // A normal image shows the second bar here, since this button
                                // targets the second list's device.
                                if (!multibkp) {
                                    jProgressBar2.setVisible(true);
                                    jProgressBar2.setValue(0);
                                    tc = new TelnetClient(getContentPane(), true, false, false, false, false,
                                            false, false, false, false, false,
                                            false, false, false, false, false, JSplash.this);
                                    if (jCheckBox1.isSelected()) {
                                        tc.setSettings();
                                    }
                                    tc.setImg(imgPath, imgName);
                                } else {
                                    tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                            false, false, false, false, false,
                                            false, true, false, false, false, JSplash.this);
                                    // The multiboot install hands over the tar's old name with
                                    // index 1.
                                    tc.setOldName(fwzName, 1);
                                    tc.setImg(tmpextra + "imgbkp", imgName);
                                }
                                closeBtns();
                                // Index 1 is passed to setDest, as is done for every handler that
                                // acts on the second list.
                                tc.setDest(1);
                                tc.setUser(jTextField2.getText());
                                tc.setPswd(jTextField3.getText());
                                tc.connect(jTextField1.getText(), 23);
                            } else {
                                msg = "Image name already exists !!!";
                                title = "FW Control";
                                jmb = new JMessageBox();
                                jmb.errorDialog(getContentPane(), msg, title);
                            }
                        } else {
                            jButton1.setEnabled(false);
                            jButton2.setEnabled(false);
                            jButton3.setEnabled(false);
                            jLabel4.setText("");
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        });

        jButton4 = new JButton();
        getContentPane().add(jButton4);
        jButton4.setText("Rename");
        jButton4.setBounds(31, 456, 76, 13);
        jButton4.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton4.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Rename") == 0) {
                    lastclick = 0;
                    // Renames the selected entry of the first list. The old name goes to
                    // renameImage and device index 0 to setDest.
                    int idx = jList1.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        Object name = jList1.getSelectedValue();
                        String msg = "Firmware Name";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        // The current name is offered as the default in the dialog.
                        imgName = name.toString();
                        imgName = jmb.acceptDialog(getContentPane(), msg, title, imgName);
                        if (imgName.trim().compareTo("") != 0) {
                            // trim name
                            imgName = imgName.trim();
                            // remove _
                            imgName = imgName.replace("_", "");
                            if (imgName.length() > 22) {
                                imgName = imgName.substring(0, 21);
                            }
                            // The current name is itself in the list, so confirming it unchanged
                            // is refused as a duplicate.
                            if (!jList1Model.contains(imgName) && !jList2Model.contains(imgName) && !jList1ModelCF.contains(imgName)) {
                                closeBtns();
                                jProgressBar1.setVisible(true);
                                jProgressBar1.setValue(0);
                                tc = new TelnetClient(getContentPane(), false, true, false, false, false,
                                        false, false, false, false, false,
                                        false, false, false, false, false, JSplash.this);
                                tc.setUser(jTextField2.getText());
                                tc.setPswd(jTextField3.getText());
                                // The old name comes from the list entry, not from imgName, which
                                // now holds the new name.
                                tc.renameImage(name.toString(), imgName);
                                tc.setDest(0);
                                tc.connect(jTextField1.getText(), 23);
                            } else {
                                msg = "Image name already exists !!!";
                                title = "FW Control";
                                jmb = new JMessageBox();
                                jmb.errorDialog(getContentPane(), msg, title);
                            }
                        }
                    }
                }
            }
        });

        jButton5 = new JButton();
        getContentPane().add(jButton5);
        jButton5.setText("Delete");
        jButton5.setBounds(115, 456, 76, 13);
        jButton5.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton5.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Delete") == 0) {
                    lastclick = 0;
                    // Delete asks for no confirmation here. The selected name goes straight to
                    // deleteImage with device index 0.
                    int idx = jList1.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        closeBtns();
                        jProgressBar1.setVisible(true);
                        jProgressBar1.setValue(0);
                        // The name is read after the buttons are switched off, while the selection
                        // is still in place.
                        Object name = jList1.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, true, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        // deleteImage receives the name, and the flag position of this session
                        // differs from the rename, backup and Set Boot sessions.
                        tc.deleteImage(name.toString());
                        tc.setDest(0);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton6 = new JButton();
        getContentPane().add(jButton6);
        jButton6.setText("Delete");
        jButton6.setBounds(345, 457, 76, 13);
        jButton6.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton6.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Delete") == 0) {
                    lastclick = 0;
                    // Delete for the second list, with device index 1.
                    int idx = jList2.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        closeBtns();
                        jProgressBar2.setVisible(true);
                        jProgressBar2.setValue(0);
                        Object name = jList2.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, true, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        // Same call sequence as the first list's delete, with index 1.
                        tc.deleteImage(name.toString());
                        tc.setDest(1);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton7 = new JButton();
        getContentPane().add(jButton7);
        jButton7.setText("Rename");
        jButton7.setBounds(261, 457, 76, 13);
        jButton7.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton7.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Rename") == 0) {
                    lastclick = 0;
                    // Rename for the second list with device index 1, applying the same name rules
                    // as the first list.
                    int idx = jList2.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        Object name = jList2.getSelectedValue();
                        String msg = "Firmware Name";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        imgName = name.toString();
                        imgName = jmb.acceptDialog(getContentPane(), msg, title, imgName);
                        if (imgName.trim().compareTo("") != 0) {
                            // trim name
                            imgName = imgName.trim();
                            // remove _
                            imgName = imgName.replace("_", "");
                            if (imgName.length() > 22) {
                                imgName = imgName.substring(0, 21);
                            }
                            if (!jList2Model.contains(imgName) && !jList1Model.contains(imgName) && !jList1ModelCF.contains(imgName)) {
                                closeBtns();
                                jProgressBar2.setVisible(true);
                                jProgressBar2.setValue(0);
                                tc = new TelnetClient(getContentPane(), false, true, false, false, false,
                                        false, false, false, false, false,
                                        false, false, false, false, false, JSplash.this);
                                tc.setUser(jTextField2.getText());
                                tc.setPswd(jTextField3.getText());
                                // The old name comes from the list entry, and the trimmed name is
                                // the new one.
                                tc.renameImage(name.toString(), imgName);
                                tc.setDest(1);
                                tc.connect(jTextField1.getText(), 23);
                            } else {
                                msg = "Image name already exists !!!";
                                title = "FW Control";
                                jmb = new JMessageBox();
                                jmb.errorDialog(getContentPane(), msg, title);
                            }
                        }
                    }
                }
            }
        });

        jButton8 = new JButton();
        getContentPane().add(jButton8);
        jButton8.setText("Connection Test");
        jButton8.setBounds(289, 40, 118, 25);
        jButton8.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton8.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Unlike startup, getdev receives true here.
                if (evt.getActionCommand().compareTo("Connection Test") == 0) {
                    closeBtns();
                    handshake = "Ko";
                    // Spins until handshake leaves Ko, as at startup. On success the box is
                    // contacted again and the buttons are recomputed.
                    devices = getdev(jTextField1.getText(), jTextField2.getText(), jTextField3.getText(), true);
                    while (handshake.compareTo("Ko") == 0) {
                    }
                    // The result is read only after the spin above has ended.
                    if (devices == -1) {
                        String msg = "Set your Connection parameters !!!";
                        String title = "Connection Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                        jButton8.setEnabled(true);
                        // On failure the flash Backup button is also switched off, which leaves
                        // Connection Test as the only action button enabled.
                        jButton19.setEnabled(false);
                    } else {
                        // This session uses the same flag position as the startup box type check.
                        tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                false, false, false, false, false,
                                true, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.setDest(0);
                        tc.setImg(imgPath, imgName);
                        tc.connect(jTextField1.getText(), 23);
                        // setBtns(false) runs right after connect returns, without the boxID wait
                        // that startup performs.
                        setBtns(false);
                    }
                }
            }
        });

        jButton9 = new JButton();
        getContentPane().add(jButton9);
        jButton9.setText("Send Settings");
        jButton9.setBounds(421, 73, 118, 25);
        jButton9.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton9.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Send Settings") == 0) {
                    closeBtns();
                    SettingsFileFilter sff = new SettingsFileFilter();
                    JFileChooser fc = new JFileChooser();
                    // Only a folder can be picked. Its canonical path goes to the session through
                    // setSettPath.
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setFileFilter(sff);
                    int returnVal = fc.showOpenDialog(JSplash.this);
                    // A cancel restores the buttons. After a pick they stay off while the session
                    // runs.
                    if (returnVal != JFileChooser.APPROVE_OPTION) {
                        setBtns(false);
                    } else {
                        try {
                            File file = fc.getSelectedFile();
                            String settingsPath = file.getCanonicalPath();
                            // send settings
                            tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                    false, true, false, false, false,
                                    false, false, false, false, false, JSplash.this);
                            tc.setUser(jTextField2.getText());
                            tc.setPswd(jTextField3.getText());
                            // Only the settings path, user and password are set; this session gets
                            // no device index.
                            tc.setSettPath(settingsPath);
                            tc.connect(jTextField1.getText(), 23);
                        } catch (IOException ioe) {
                            System.out.println(ioe.getMessage());
                        }
                    }
                }
            }
        });

        jButton10 = new JButton();
        getContentPane().add(jButton10);
        jButton10.setText("Set Boot");
        jButton10.setBounds(31, 472, 76, 13);
        jButton10.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton10.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Set Boot") == 0) {
                    closeBtns();
                    lastclick = 0;
                    int idx = jList1.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                        setBtns(false);
                    } else {
                        jProgressBar1.setVisible(true);
                        jProgressBar1.setValue(0);
                        Object name = jList1.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                true, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.deleteImage(name.toString());
                        tc.setDest(0);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton11 = new JButton();
        getContentPane().add(jButton11);
        jButton11.setText("Set Boot");
        jButton11.setBounds(261, 474, 76, 13);
        jButton11.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton11.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Set Boot") == 0) {
                    closeBtns();
                    lastclick = 0;
                    int idx = jList2.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                        setBtns(false);
                    } else {
                        jProgressBar2.setVisible(true);
                        jProgressBar2.setValue(0);
                        Object name = jList2.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                true, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.deleteImage(name.toString());
                        tc.setDest(1);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton12 = new JButton();
        getContentPane().add(jButton12);
        jButton12.setText("Receive Settings");
        jButton12.setBounds(421, 106, 118, 25);
        jButton12.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton12.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Receive Settings") == 0) {
                    closeBtns();
                    SettingsFileFilter sff = new SettingsFileFilter();
                    JFileChooser fc = new JFileChooser();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setFileFilter(sff);
                    int returnVal = fc.showOpenDialog(JSplash.this);
                    if (returnVal != JFileChooser.APPROVE_OPTION) {
                        setBtns(false);
                    } else {
                        // Releasing the filter early does not affect fc, which still holds the
                        // chosen folder.
                        sff = null;
                        try {
                            // Unlike Send Settings, this runs over FTP inside the click handler,
                            // so the window stays busy until every download has ended.
                            jLabel4.setText("Receive settings...");
                            jProgressBar6.setVisible(true);
                            File file = fc.getSelectedFile();
                            String settingsPath = file.getCanonicalPath();
                            file = null;
                            fc = null;
                            // backup settings
                            Jftp ftp = new Jftp();
                            ftp.setURL(jTextField1.getText());
                            ftp.setUser(jTextField2.getText());
                            ftp.setPass(jTextField3.getText());
                            // Passive mode is used, as for every FTP transfer in this class.
                            ftp.setPassiveMode(true);
                            try {
                                // prendi file bouquets
                                String bouquets = "." + pathsep + "bouquets";
                                // dir per ciclare
                                ftp.getlist(bouquets, "/var/tuxbox/config/enigma/userbouquet.*");
                                // The userbouquet files on the box are listed first into the local
                                // file ./bouquets, one remote path per line, and each is then
                                // downloaded.
                                try {
                                    FileReader fr = new FileReader(bouquets);
                                    LineNumberReader lr = new LineNumberReader(fr);
                                    String line;
                                    String sfile = "";
                                    int pos;
                                    try {
                                        // riparti
                                        lr.setLineNumber(0);
                                        // lr is read from the start, one remote path per line.
                                        while ((line = lr.readLine()) != null) {
                                            // Example: /var/tuxbox/config/enigma/userbouquet.x.tv
                                            // is saved as the chosen folder plus
                                            // /userbouquet.x.tv.
                                            pos = line.toString().lastIndexOf("/");
                                            if (pos != -1) {
                                                sfile = line.toString().substring(pos + 1);
                                            }
                                            // aggiungi path locale
                                            sfile = settingsPath + pathsep + sfile;
                                            // The status label shows each local target as it is
                                            // fetched.
                                            jLabel4.setText("Receive " + sfile);
                                            ftp.getFile(line, sfile, false);
                                        }
                                        lr.close();
                                        fr.close();
                                        fr = null;
                                        lr = null;
                                    } catch (IOException ioe) {
                                        System.out.println(ioe.getMessage());
                                    }
                                    // delete file liste
                                    File fi = new File(bouquets);
                                    // The list file is deleted once every line has been fetched.
                                    fi.delete();
                                    fi = null;
                                    // Each fixed file has its own try, so one missing file does
                                    // not stop the rest.
                                    try {
                                        // bouquets   
                                        line = "/var/tuxbox/config/enigma/bouquets";
                                        // locale
                                        sfile = settingsPath + pathsep + "bouquets";
                                        jLabel4.setText("Receive " + sfile);
                                        ftp.getFile(line, sfile, false);
                                    } catch (FileNotFoundException fnfe) {
                                        System.out.println(fnfe.getMessage());
                                    }
                                    try {
                                        // services   
                                        line = "/var/tuxbox/config/enigma/services";
                                        // locale
                                        sfile = settingsPath + pathsep + "services";
                                        ftp.getFile(line, sfile, false);
                                    } catch (FileNotFoundException fnfe) {
                                        System.out.println(fnfe.getMessage());
                                    }
                                    try {
                                        // userbouquets.file.epl    
                                        line = "/var/tuxbox/config/enigma/userbouquets.file.epl";
                                        // locale
                                        sfile = settingsPath + pathsep + "userbouquets.file.epl";
                                        jLabel4.setText("Receive " + sfile);
                                        ftp.getFile(line, sfile, false);
                                    } catch (FileNotFoundException fnfe) {
                                        System.out.println(fnfe.getMessage());
                                    }
                                    try {
                                        // userbouquets.radio.epl    
                                        line = "/var/tuxbox/config/enigma/userbouquets.radio.epl";
                                        // locale
                                        sfile = settingsPath + pathsep + "userbouquets.radio.epl";
                                        ftp.getFile(line, sfile, false);
                                    } catch (FileNotFoundException fnfe) {
                                        System.out.println(fnfe.getMessage());
                                    }
                                    try {
                                        // userbouquets.tv.epl    
                                        line = "/var/tuxbox/config/enigma/userbouquets.tv.epl";
                                        // locale
                                        sfile = settingsPath + pathsep + "userbouquets.tv.epl";
                                        jLabel4.setText("Receive " + sfile);
                                        ftp.getFile(line, sfile, false);
                                    } catch (FileNotFoundException fnfe) {
                                        System.out.println(fnfe.getMessage());
                                    }
                                    try {
                                        // satellites.xml
                                        line = "/var/etc/satellites.xml";
                                        // locale
                                        sfile = settingsPath + pathsep + "satellites.xml";
                                        jLabel4.setText("Receive " + sfile);
                                        ftp.getFile(line, sfile, false);
                                    } catch (FileNotFoundException fnfe) {
                                        System.out.println(fnfe.getMessage());
                                    }
                                    try {
                                        // services.locked   
                                        line = "/var/tuxbox/config/enigma/services.locked";
                                        // locale
                                        sfile = settingsPath + pathsep + "services.locked";
                                        jLabel4.setText("Receive " + sfile);
                                        ftp.getFile(line, sfile, false);
                                    } catch (FileNotFoundException fnfe) {
                                        System.out.println(fnfe.getMessage());
                                    }
                                } catch (FileNotFoundException fnfe) {
                                    System.out.println(fnfe.getMessage());
                                }
                            } catch (Exception e) {
                                // A failed FTP step is shown in a dialog, and the cleanup below
                                // still runs.
                                String msg = e.getMessage();
                                String title = "Download Settings";
                                JMessageBox jmb = new JMessageBox();
                                jmb.errorDialog(getContentPane(), msg, title);
                                System.out.println(e.getMessage());
                            }
                            ftp = null;
                        } catch (IOException ioe) {
                            System.out.println(ioe.getMessage());
                        }
                        // The bar is hidden, the buttons are recomputed and the label is cleared
                        // whether or not the downloads worked.
                        jProgressBar6.setVisible(false);
                        setBtns(false);
                        jLabel4.setText("");
                    }
                }
            }
        });

        jButton13 = new JButton();
        getContentPane().add(jButton13);
        jButton13.setText("Format Usb");
        jButton13.setBounds(289, 73, 118, 25);
        jButton13.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton13.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Format Usb") == 0) {
                    // Format, mount and reboot each start a session with a different single flag
                    // set, and with no image or device index.
                    closeBtns();
                    tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                            false, false, true, false, false,
                            false, false, false, false, false, JSplash.this);
                    tc.setUser(jTextField2.getText());
                    tc.setPswd(jTextField3.getText());
                    tc.connect(jTextField1.getText(), 23);
                }
            }
        });

        jButton14 = new JButton();
        getContentPane().add(jButton14);
        jButton14.setText("Mount Usb");
        jButton14.setBounds(289, 106, 118, 25);
        jButton14.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton14.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Mount Usb") == 0) {
                    closeBtns();
                    // Mount works like Format, with the next flag position set.
                    tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                            false, false, false, true, false,
                            false, false, false, false, false, JSplash.this);
                    tc.setUser(jTextField2.getText());
                    tc.setPswd(jTextField3.getText());
                    tc.connect(jTextField1.getText(), 23);
                }
            }
        });

        jButton15 = new JButton();
        getContentPane().add(jButton15);
        jButton15.setText("Reboot Box");
        jButton15.setBounds(421, 40, 118, 25);
        jButton15.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton15.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Reboot Box") == 0) {
                    closeBtns();
                    // Reboot uses the tenth flag position, with nothing else configured.
                    tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                            false, false, false, false, true,
                            false, false, false, false, false, JSplash.this);
                    tc.setUser(jTextField2.getText());
                    tc.setPswd(jTextField3.getText());
                    tc.connect(jTextField1.getText(), 23);
                }
            }
        });

        jButton16 = new JButton();
        getContentPane().add(jButton16);
        jButton16.setText("Logo");
        jButton16.setBounds(553, 40, 118, 25);
        jButton16.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton16.setToolTipText("click on any image, or nothing to change the flash logo");
        jButton16.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Logo") == 0) {
                    // The buttons stay off until the end of this handler, whatever the outcome.
                    closeBtns();
                    String path = "";
                    boolean multi = false;
                    // lastclick chooses the target: 1 is the image selected in the USB list and 2
                    // the one in the hard disk list. Any other value, a CF list click included, or
                    // a click on a list with nothing selected, leaves path empty and multi false.
                    if (lastclick == 1 && jList1.getSelectedIndex() != -1) {
                        // img selezionata da USB
                        int idx = jList1.getSelectedIndex();
                        // The target is an image folder on USB storage, named after the selected
                        // entry.
                        Object name = jList1Model.get(idx);
                        path = "/var/mnt/usb/fwpro/" + name;
                        multi = true;
                    }
                    if (lastclick == 2 && jList2.getSelectedIndex() != -1) {
                        // img selezionata da HDD
                        int idx = jList2.getSelectedIndex();
                        Object name = jList2Model.get(idx);
                        // For the second list, the target is the matching folder on the hard disk.
                        path = "/hdd/fwpro/" + name;
                        multi = true;
                    }
                    // scegli il logo
                    LogosFileFilter lff = new LogosFileFilter();
                    JFileChooser fc = new JFileChooser();
                    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                    fc.setFileFilter(lff);
                    // The chooser starts in the default folder, not in lastPath.
                    int returnVal = fc.showOpenDialog(JSplash.this);
                    if (returnVal != JFileChooser.APPROVE_OPTION) {
                        setBtns(false);
                    } else {
                        try {
                            lff = null;
                            File file = fc.getSelectedFile();
                            String logoPath = file.getCanonicalPath();
                            file = null;
                            fc = null;
                            // The logo must pass logoControl before anything is sent.
                            boolean ok = logoControl(logoPath);
                            if (ok) {
                                String logomsg = "Sending logo to:\n";
                                // The confirmation names the flash image or the chosen folder, so
                                // the user sees the target before the upload.
                                if (!multi) {
                                    logomsg += "FlashImage\n\nProceed ?";
                                } else {
                                    logomsg += path + "\n\nProceed ?";
                                }
                                String logotitle = "Logo";
                                JMessageBox logobox = new JMessageBox();
                                int iRetval = 0;
                                iRetval = logobox.confirmDialog(getContentPane(), logotitle, logomsg);
                                // The upload happens only when the answer is Yes.
                                if (iRetval == JOptionPane.YES_OPTION) {
                                    // upload bild & mkcramfs
                                    Jftp ftp = new Jftp();
                                    ftp.setURL(jTextField1.getText());
                                    ftp.setUser(jTextField2.getText());
                                    ftp.setPass(jTextField3.getText());
                                    ftp.setPassiveMode(true);
                                    jLabel4.setText("Send Logo. . .");
                                    try {
                                        // Setting lastclick to 0 means a later logo goes to flash
                                        // unless a list is clicked again.
                                        lastclick = 0;
                                        // The logo and the helper are copied to /tmp on the box
                                        // before the telnet session starts. A failed upload is
                                        // shown, and no session starts.
                                        ftp.putFile("/tmp/bild", logoPath);
                                        // cramfs
                                        ftp.putFile("/tmp/mkcramfs", pathextra + "mkcramfs");
                                        // -------------------------------------------------------------------
                                        tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                                false, false, false, false, false,
                                                false, false, true, false, false, JSplash.this);
                                        tc.setUser(jTextField2.getText());
                                        tc.setPswd(jTextField3.getText());
                                        // The device index is 1 for every logo target. When the
                                        // flash image is meant, setLogo gets an empty path and
                                        // false.
                                        tc.setDest(1);
                                        tc.setLogo(path, multi);
                                        tc.connect(jTextField1.getText(), 23);
                                    } catch (Exception e) {
                                        JMessageBox jmb = new JMessageBox();
                                        jmb.errorDialog(getContentPane(), e.getMessage(), "Logo");
                                    }
                                    ftp = null;
                                }
                            } else {
                                String msg = "Not a valid logo";
                                String title = "Logo Control";
                                JMessageBox jmb = new JMessageBox();
                                jmb.errorDialog(getContentPane(), msg, title);
                            }
                        } catch (IOException ioe) {
                            System.out.println(ioe.getMessage());
                        }
                        // Reached after success, refusal or error: the buttons come back and the
                        // status is cleared.
                        setBtns(false);
                        jLabel4.setText("");
                    }
                }
            }
        });

        jButton17 = new JButton();
        getContentPane().add(jButton17);
        jButton17.setText("Backup");
        jButton17.setBounds(115, 472, 76, 13);
        jButton17.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton17.setToolTipText("Press for make a bkp");
        jButton17.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Backup") == 0) {
                    lastclick = 0;
                    // Backs up the selected first-list image. The name goes through deleteImage
                    // with the backup flag position and device index 0.
                    int idx = jList1.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        closeBtns();
                        Object name = jList1.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, true, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        // deleteImage only carries the name here, while the flag position set
                        // above selects the backup session.
                        tc.deleteImage(name.toString());
                        tc.setDest(0);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton18 = new JButton();
        getContentPane().add(jButton18);
        jButton18.setText("Backup");
        jButton18.setBounds(345, 474, 76, 13);
        jButton18.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton18.setToolTipText("Press for make a bkp");
        jButton18.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Backup") == 0) {
                    lastclick = 0;
                    // Backup for the second list, with device index 1.
                    int idx = jList2.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        closeBtns();
                        Object name = jList2.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, true, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.deleteImage(name.toString());
                        tc.setDest(1);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton19 = new JButton();
        getContentPane().add(jButton19);
        jButton19.setText("Backup");
        jButton19.setBounds(52, 172, 76, 13);
        jButton19.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton19.setToolTipText("Press for make a bkp");
        jButton19.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Backup") == 0) {
                    lastclick = 0;
                    // No list selection is needed. The fixed name FlashBackup and device index 1
                    // go to the session.
                    closeBtns();
                    tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                            false, false, false, false, false,
                            false, false, false, false, true, JSplash.this);
                    tc.setUser(jTextField2.getText());
                    tc.setPswd(jTextField3.getText());
                    // backup dell'immagine in flash
                    tc.deleteImage("FlashBackup");
                    // Index 1 is used, as for the logo, even though no list is involved.
                    tc.setDest(1);
                    tc.connect(jTextField1.getText(), 23);
                }
            }
        });

        // list 1
        jList1Model = new DefaultListModel();

        // The model is given both to the constructor and to setModel, so the list shows
        // jList1Model.
        jList1 = new JList(jList1Model);
        jList1.setModel(jList1Model);
        jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList1.setFont(new Font("Dialog", Font.PLAIN, 10));
        jList1.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));
        jList1.setAutoscrolls(true);
        jList1.setLayoutOrientation(JList.VERTICAL);
        jList1.setVisibleRowCount(-1);
        jList1.setFixedCellHeight(16);
        jList1.setFixedCellWidth(100);
        // setPrototypeCellValue recomputes the fixed cell width and height from this text, so the
        // final cell size comes from it and not from the two calls above.
        jList1.setPrototypeCellValue("Indexes 1234567890.-XY");
        jList1.addMouseListener(new MouseAdapter() {

            public void mouseReleased(MouseEvent evt) {
                // Marks the first list as last clicked for the Logo button. A release anywhere in
                // the list counts, even with nothing selected.
                lastclick = 1;
            }
        });
        jScrollPane1 = new JScrollPane(jList1);
        // The first list sits below the USB install button in the left column.
        jScrollPane1.setBounds(31, 277, 162, 176);
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(jScrollPane1);

        // list2
        jList2Model = new DefaultListModel();

        jList2 = new JList(jList2Model);
        jList2.setModel(jList2Model);
        jList2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList2.setFont(new Font("Dialog", Font.PLAIN, 10));
        jList2.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));
        jList2.setAutoscrolls(true);
        jList2.setLayoutOrientation(JList.VERTICAL);
        jList2.setVisibleRowCount(-1);
        jList2.setFixedCellHeight(16);
        jList2.setFixedCellWidth(100);
        jList2.setPrototypeCellValue("Indexes 1234567890.-XY");
        jList2.addMouseListener(new MouseAdapter() {

            public void mouseReleased(MouseEvent evt) {
                // Marks the second list for the Logo button.
                lastclick = 2;
            }
        });
        jScrollPane2 = new JScrollPane(jList2);
        jScrollPane2.setBounds(261, 277, 162, 176);
        jScrollPane2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(jScrollPane2);

        // list1CF
        jList1ModelCF = new DefaultListModel();

        jList1CF = new JList(jList1ModelCF);
        jList1CF.setModel(jList1ModelCF);
        jList1CF.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList1CF.setFont(new Font("Dialog", Font.PLAIN, 10));
        jList1CF.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));
        jList1CF.setAutoscrolls(true);
        jList1CF.setLayoutOrientation(JList.VERTICAL);
        jList1CF.setVisibleRowCount(-1);
        jList1CF.setFixedCellHeight(16);
        jList1CF.setFixedCellWidth(100);
        jList1CF.setPrototypeCellValue("Indexes 1234567890.-XY");
        jList1CF.addMouseListener(new MouseAdapter() {

            public void mouseReleased(MouseEvent evt) {
                // Marks the CF list with 3, a value the Logo handler does not test, so a logo then
                // goes to flash.
                lastclick = 3;
            }
        });
        jScrollPane1CF = new JScrollPane(jList1CF);
        // The CF list occupies the right column, at the same height as the other two lists.
        jScrollPane1CF.setBounds(491, 277, 162, 176);
        jScrollPane1CF.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane1CF.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(jScrollPane1CF);

        jProgressBar1 = new JProgressBar();
        getContentPane().add(jProgressBar1);
        // The bar stands just left of the first list and runs vertically along its height.
        jProgressBar1.setBounds(13, 277, 14, 175);
        jProgressBar1.setStringPainted(true);
        jProgressBar1.setOrientation(SwingConstants.VERTICAL);
        jProgressBar1.setVisible(false);
        jProgressBar1.setFont(new Font("Dialog", Font.PLAIN, 10));

        jProgressBar1CF = new JProgressBar();
        getContentPane().add(jProgressBar1CF);
        // The CF list's left bar, which the CF install, rename, delete and Set Boot handlers use.
        jProgressBar1CF.setBounds(473, 277, 14, 175);
        jProgressBar1CF.setStringPainted(true);
        jProgressBar1CF.setOrientation(SwingConstants.VERTICAL);
        jProgressBar1CF.setVisible(false);
        jProgressBar1CF.setFont(new Font("Dialog", Font.PLAIN, 10));

        jProgressBar2 = new JProgressBar();
        getContentPane().add(jProgressBar2);
        jProgressBar2.setBounds(243, 277, 14, 175);
        jProgressBar2.setStringPainted(true);
        jProgressBar2.setOrientation(SwingConstants.VERTICAL);
        jProgressBar2.setVisible(false);
        jProgressBar2.setFont(new Font("Dialog", Font.PLAIN, 10));
        // jProgressBar3
        jProgressBar3 = new JProgressBar();
        getContentPane().add(jProgressBar3);
        jProgressBar3.setBounds(31, 190, 118, 18);
        // Indeterminate bars show activity without a value; this one sits under the Flash button.
        jProgressBar3.setIndeterminate(true);
        jProgressBar3.setOrientation(SwingConstants.HORIZONTAL);
        jProgressBar3.setVisible(false);
        // jProgressBar4
        jProgressBar4 = new JProgressBar();
        getContentPane().add(jProgressBar4);
        // A short vertical bar beside the Flash button.
        jProgressBar4.setBounds(13, 143, 14, 66);
        jProgressBar4.setStringPainted(true);
        jProgressBar4.setOrientation(SwingConstants.VERTICAL);
        jProgressBar4.setVisible(false);
        jProgressBar4.setFont(new Font("Dialog", Font.PLAIN, 10));
        // jProgressBar5
        jProgressBar5 = new JProgressBar();
        getContentPane().add(jProgressBar5);
        jProgressBar5.setBounds(553, 73, 118, 18);
        jProgressBar5.setIndeterminate(true);
        jProgressBar5.setOrientation(SwingConstants.HORIZONTAL);
        jProgressBar5.setVisible(false);
        // jProgressBar6
        jProgressBar6 = new JProgressBar();
        getContentPane().add(jProgressBar6);
        jProgressBar6.setBounds(553, 106, 118, 18);
        jProgressBar6.setIndeterminate(true);
        jProgressBar6.setOrientation(SwingConstants.HORIZONTAL);
        jProgressBar6.setVisible(false);

        jLabel5 = new JLabel();
        getContentPane().add(jLabel5);
        jLabel5.setText("Active img :");
        jLabel5.setBounds(31, 7, 71, 20);
        jLabel5.setFont(new Font("Dialog", Font.PLAIN, 10));

        jLabel6 = new JLabel();
        getContentPane().add(jLabel6);
        // The label is wide enough for long image names and is filled by getActiveImg.
        jLabel6.setBounds(111, 7, 558, 18);
        jLabel6.setFont(new Font("Dialog", Font.BOLD, 10));

        jProgressBar7 = new JProgressBar();
        getContentPane().add(jProgressBar7);
        // The bar stands right of the first list.
        jProgressBar7.setBounds(197, 277, 14, 175);
        jProgressBar7.setStringPainted(true);
        jProgressBar7.setOrientation(SwingConstants.VERTICAL);
        jProgressBar7.setVisible(false);

        jProgressBar7CF = new JProgressBar();
        getContentPane().add(jProgressBar7CF);
        jProgressBar7CF.setBounds(657, 277, 14, 175);
        jProgressBar7CF.setStringPainted(true);
        jProgressBar7CF.setOrientation(SwingConstants.VERTICAL);
        jProgressBar7CF.setVisible(false);

        jProgressBar8 = new JProgressBar();
        getContentPane().add(jProgressBar8);
        jProgressBar8.setBounds(427, 277, 14, 175);
        jProgressBar8.setStringPainted(true);
        jProgressBar8.setOrientation(SwingConstants.VERTICAL);
        jProgressBar8.setVisible(false);

        jLabel7 = new JLabel();
        getContentPane().add(jLabel7);
        // Hidden labels placed just above each list.
        jLabel7.setBounds(31, 266, 183, 11);
        jLabel7.setFont(new Font("Dialog", Font.PLAIN, 10));
        jLabel7.setVisible(false);

        jLabel7CF = new JLabel();
        getContentPane().add(jLabel7CF);
        jLabel7CF.setBounds(491, 266, 183, 11);
        jLabel7CF.setFont(new Font("Dialog", Font.PLAIN, 10));
        jLabel7CF.setVisible(false);

        jLabel8 = new JLabel();
        getContentPane().add(jLabel8);
        jLabel8.setBounds(261, 266, 183, 11);
        jLabel8.setFont(new Font("Dialog", Font.PLAIN, 10));
        jLabel8.setVisible(false);

        jButton4CF = new JButton();
        getContentPane().add(jButton4CF);
        jButton4CF.setText("Rename");
        jButton4CF.setBounds(491, 456, 76, 13);
        jButton4CF.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton4CF.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Rename") == 0) {
                    lastclick = 0;
                    // Renames the selected CF-list entry, with device index 2 and the same name
                    // rules as the other lists.
                    int idx = jList1CF.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        Object name = jList1CF.getSelectedValue();
                        String msg = "Firmware Name";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        imgName = name.toString();
                        imgName = jmb.acceptDialog(getContentPane(), msg, title, imgName);
                        if (imgName.trim().compareTo("") != 0) {
                            // trim name
                            imgName = imgName.trim();
                            // remove _
                            imgName = imgName.replace("_", "");
                            if (imgName.length() > 22) {
                                imgName = imgName.substring(0, 21);
                            }
                            // Uniqueness is checked across all three lists, so a CF name cannot
                            // repeat one from USB or the hard disk.
                            if (!jList1Model.contains(imgName) && !jList2Model.contains(imgName) && !jList1ModelCF.contains(imgName)) {
                                closeBtns();
                                jProgressBar1CF.setVisible(true);
                                jProgressBar1CF.setValue(0);
                                tc = new TelnetClient(getContentPane(), false, true, false, false, false,
                                        false, false, false, false, false,
                                        false, false, false, false, false, JSplash.this);
                                tc.setUser(jTextField2.getText());
                                tc.setPswd(jTextField3.getText());
                                tc.renameImage(name.toString(), imgName);
                                // Index 2 goes to setDest for the CF device, in every CF handler.
                                tc.setDest(2);
                                tc.connect(jTextField1.getText(), 23);
                            } else {
                                msg = "Image name already exists !!!";
                                title = "FW Control";
                                jmb = new JMessageBox();
                                jmb.errorDialog(getContentPane(), msg, title);
                            }
                        }
                    }
                }
            }
        });

        jButton5CF = new JButton();
        getContentPane().add(jButton5CF);
        jButton5CF.setText("Delete");
        jButton5CF.setBounds(575, 456, 76, 13);
        jButton5CF.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton5CF.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Delete") == 0) {
                    lastclick = 0;
                    // Deletes the selected CF-list entry with device index 2, without
                    // confirmation.
                    int idx = jList1CF.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        closeBtns();
                        jProgressBar1CF.setVisible(true);
                        jProgressBar1CF.setValue(0);
                        Object name = jList1CF.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, true, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.deleteImage(name.toString());
                        // Same call order as the other delete buttons.
                        tc.setDest(2);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton10CF = new JButton();
        getContentPane().add(jButton10CF);
        jButton10CF.setText("Set Boot");
        jButton10CF.setBounds(491, 472, 76, 13);
        jButton10CF.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton10CF.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Set Boot") == 0) {
                    closeBtns();
                    lastclick = 0;
                    // Set Boot for the CF list. It hands the name over through deleteImage, as the
                    // other Set Boot buttons do.
                    int idx = jList1CF.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                        setBtns(false);
                    } else {
                        jProgressBar1CF.setVisible(true);
                        jProgressBar1CF.setValue(0);
                        Object name = jList1CF.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                true, false, false, false, false,
                                false, false, false, false, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.deleteImage(name.toString());
                        // Index 2 selects the CF device for this session.
                        tc.setDest(2);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton17CF = new JButton();
        getContentPane().add(jButton17CF);
        jButton17CF.setText("Backup");
        jButton17CF.setBounds(575, 472, 76, 13);
        jButton17CF.setFont(new Font("Dialog", Font.PLAIN, 10));
        jButton17CF.setToolTipText("Press for make a bkp");
        jButton17CF.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("Backup") == 0) {
                    lastclick = 0;
                    // Backs up the selected CF-list image with device index 2.
                    int idx = jList1CF.getSelectedIndex();
                    if (idx == -1) {
                        String msg = "Item not selected !!!";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        jmb.errorDialog(getContentPane(), msg, title);
                    } else {
                        closeBtns();
                        Object name = jList1CF.getSelectedValue();
                        tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, true, false, JSplash.this);
                        tc.setUser(jTextField2.getText());
                        tc.setPswd(jTextField3.getText());
                        tc.deleteImage(name.toString());
                        // Same backup flag position as the other list backups.
                        tc.setDest(2);
                        tc.connect(jTextField1.getText(), 23);
                    }
                }
            }
        });

        jButton2CF = new JButton();
        getContentPane().add(jButton2CF);
        jButton2CF.setText("CF");
        jButton2CF.setBounds(491, 236, 118, 25);
        jButton2CF.setFont(new Font("Dialog", Font.BOLD, 10));
        jButton2CF.setEnabled(false);
        jButton2CF.setToolTipText("Press for install img/bkp");
        jButton2CF.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getActionCommand().compareTo("CF") == 0) {
                    try {
                        lastclick = 0;
                        // Installs on CF with the same flow as the USB button, using index 2 and
                        // the CF progress bar.
                        if (multibkp) {
                            imgName = fwzName;
                        }
                        String msg = "Firmware Name";
                        String title = "FW Control";
                        JMessageBox jmb = new JMessageBox();
                        imgName = jmb.acceptDialog(getContentPane(), msg, title, imgName);
                        if (imgName.trim().compareTo("") != 0) {
                            // trim name
                            imgName = imgName.trim();
                            // remove _
                            imgName = imgName.replace("_", "");
                            if (imgName.length() > 22) {
                                imgName = imgName.substring(0, 21);
                            }
                            // The same three-list uniqueness rule applies, checked in a different
                            // order.
                            if (!jList1ModelCF.contains(imgName) && !jList2Model.contains(imgName) && !jList1Model.contains(imgName)) {
                                if (!multibkp) {
                                    jProgressBar1CF.setVisible(true);
                                    jProgressBar1CF.setValue(0);
                                    tc = new TelnetClient(getContentPane(), true, false, false, false, false,
                                            false, false, false, false, false,
                                            false, false, false, false, false, JSplash.this);
                                    if (jCheckBox1.isSelected()) {
                                        tc.setSettings();
                                    }
                                    tc.setImg(imgPath, imgName);
                                } else {
                                    tc = new TelnetClient(getContentPane(), false, false, false, false, false,
                                            false, false, false, false, false,
                                            false, true, false, false, false, JSplash.this);
                                    // The multiboot install passes the tar's old name with index
                                    // 2.
                                    tc.setOldName(fwzName, 2);
                                    tc.setImg(tmpextra + "imgbkp", imgName);
                                }
                                closeBtns();
                                // Index 2 is set after the buttons go off, just before connect.
                                tc.setDest(2);
                                tc.setUser(jTextField2.getText());
                                tc.setPswd(jTextField3.getText());
                                tc.connect(jTextField1.getText(), 23);
                            } else {
                                msg = "Image name already exists !!!";
                                title = "FW Control";
                                jmb = new JMessageBox();
                                jmb.errorDialog(getContentPane(), msg, title);
                            }
                        } else {
                            // A blank name clears the label and switches off Flash and the USB and
                            // hard disk install buttons, while the CF button keeps its state.
                            jButton1.setEnabled(false);
                            jButton2.setEnabled(false);
                            jButton3.setEnabled(false);
                            jLabel4.setText("");
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        });
    }
}
