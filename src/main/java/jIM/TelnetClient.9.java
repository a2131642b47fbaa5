package jIM;

import java.awt.Canvas;
import java.awt.Container;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import javax.swing.JOptionPane;

/*
 * This file is part of the TelnetClient class. It holds the USB format routine,
 * the telnet option negotiation and character output, and the response handling
 * loop. It uses these members declared in the other parts of the class:
 *   public void disconnect()
 *   char readch()
 *   int readstream(byte[] b)
 *   String displaymsg(byte[] b, int len)
 */

class TelnetClient extends Canvas implements Runnable {
     Container cnt;
     boolean errors;
     Socket s;
    OutputStream out;
     String term="ANSI"; /* Terminal type 			     */
     boolean echo;
     JSplash inst;
// format usb
    void setFormatUsb(byte b[],int len) {

        String risp[][]={
 		{"Proceed anyway? (y,n)","y\n","done",""},
		{"~ >", "", "done", ""},
                {"formatKO","","done","Format Usb is Not possible"},
                {"umountKO","","done","Device Busy"},
                {"formatOK","","done","Format Success"},
                {"is mounted; will not make a filesystem here!","","done","Device is in use!!"},
                {"Writing inode tables:", " ", "done", "Formatting..."},
                {"part1 :","0\n","done","Partition in progress..."},
                {"part2 :","\n","done","Partition in progress..."},
                 {"part3 :","\n","done","Partition in progress..."},
                 {"part4 :","\n","done","Partition in progress..."},
                {"Do you want to write this to disk? [ynq]","y\n","done","Formatting..."}
            };
        String cmds="";
        byte c[]=new byte[4000];
        boolean disc;
        errors=false;
        boolean format=false;
        boolean formatko=false;
        boolean umount=true;
        boolean busy=false;
        try {
   // create a format sh

        cmds="echo \"#!/bin/sh\" > /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"mount | grep \"/var/mnt/usb\" > /tmp/temp\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"umount /mnt/usb\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"read D1 D2 D3 D4 < /tmp/temp\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"cd /var/mnt/usb/lost+found\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'RES=$?' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'if [ $RES -ne 0 ]; then' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   echo \"formatOK\" > /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'else' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   mount $D1 $D3' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   echo \"umountKO\" > /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'fi' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'cat /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="chmod +x /tmp/formatUsb\n";
         risp[1][2]="do";
         getResponse(c,cmds,risp );
        cmds="/tmp/formatUsb\n";
        risp[0][2]="done";
        risp[1][2]="do";
        risp[2][2]="done";
        risp[3][2]="do";
        risp[4][2]="do";
        risp[5][2]="done";
        risp[6][2]="done";
        risp[7][2]="done";
        risp[8][2]="done";
        risp[9][2]="done";
        risp[10][2]="done";
        risp[11][2]="done";
         getResponse(c,cmds,risp );
         if(risp[3][2].compareTo("done")==0) umount=false;
         if(risp[4][2].compareTo("done")==0) format=true;
        cmds="rm -f /tmp/formatUsb /tmp/result\n";
        risp[1][2]="do";
        risp[3][2]="done";
        risp[4][2]="done";
        getResponse(c,cmds,risp );
list:    for(;;) {
            if(!format) break list;

        inst.jLabel4.setText("Try to format usb...");
        disc=true;
        Object []possibilities = {"disc", "part1"};
        String s = (String)JOptionPane.showInputDialog(
                cnt,
                    "Select a device",
                    "Format Control",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibilities,
                    "disc");
        if(s.compareTo("part1")==0) disc=false;
        cmds="echo \"#!/bin/sh\" > /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo \"umount /mnt/usb\" >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
       if(disc) cmds="echo 'mkfs.ext3 /dev/scsi/host0/bus0/target0/lun0/disc' >> /tmp/formatUsb\n";
        else {
        cmds="echo 'dd if=/dev/zero of=/dev/scsi/host0/bus0/target0/lun0/disc bs=512 count=1' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'sfdisk -f /dev/scsi/host0/bus0/target0/lun0/disc' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'mkfs.ext3 /dev/scsi/host0/bus0/target0/lun0/part1' >> /tmp/formatUsb\n";
        }
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'RES=$?' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        if(disc) cmds="echo 'mount /dev/scsi/host0/bus0/target0/lun0/disc /mnt/usb' >> /tmp/formatUsb\n";
        else cmds="echo 'mount /dev/scsi/host0/bus0/target0/lun0/part1 /mnt/usb' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'if [ $RES -eq 0 ]; then' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   echo \"formatOK\" > /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'else' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo '   echo \"formatKO\" > /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'fi' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="echo 'cat /tmp/result' >> /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="chmod +x /tmp/formatUsb\n";
         risp[1][2]="do";
         getResponse(c,cmds,risp );
        risp[0][2]="do";
        risp[1][2]="done";
        risp[1][2]="do";
        risp[2][2]="do";
        risp[3][2]="do";
        risp[4][2]="do";
        risp[5][2]="do";
        risp[6][2]="do";
        risp[7][2]="do";
        risp[8][2]="do";
        risp[9][2]="do";
        risp[10][2]="do";
        risp[11][2]="do";
        cmds="/tmp/formatUsb\n";
        getResponse(c,cmds,risp );
        format=false;
           if(risp[2][2].compareTo("done")==0) formatko=true;
           if(risp[3][2].compareTo("done")==0) umount=false;
           if(risp[4][2].compareTo("done")==0) format=true;
           if(risp[5][2].compareTo("done")==0) busy=true;
           break;
        }

        if(formatko) {
             inst.jLabel4.setText(risp[2][3]);
             String msg=risp[2][3];
             String title="Usb Format";
             JMessageBox jmb = new JMessageBox(); 
             jmb.infoDialog(cnt,msg,title);
	    }
        if(busy) {
             inst.jLabel4.setText(risp[5][3]);
             String msg=risp[5][3];
             String title="Usb Format";
             JMessageBox jmb = new JMessageBox(); 
             jmb.infoDialog(cnt,msg,title);
	    }        
        if(format) {
             inst.jLabel4.setText(risp[4][3]);
             inst.usbdev=true;
             if(inst.devices==2)inst.devices=3;
             else if(inst.devices==0) inst.devices=1;
        // create mount point
        cmds="mkdir /var/mnt/usb/fwpro\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );

             String msg=risp[4][3];
             String title="Usb Format";
             JMessageBox jmb = new JMessageBox(); 
             jmb.infoDialog(cnt,msg,title);
	    }
        if(!umount) {
             inst.jLabel4.setText("Device busy");
             String msg=risp[3][3];
             String title="Usb Format";
             JMessageBox jmb = new JMessageBox(); 
             jmb.errorDialog(cnt,msg,title);
	  }
        cmds="rm -f /tmp/result\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
        cmds="rm -rf /tmp/formatUsb\n";
        risp[1][2]="do";
        getResponse(c,cmds,risp );
   // end format usb
	    } catch (Exception ie) {
              errors=true;
              String msg=ie.getMessage();
              String title="Format usb";
              JMessageBox jmb = new JMessageBox(); 
              jmb.errorDialog(cnt,msg,title);
              System.out.println(ie.getMessage());
        }
            inst.jLabel4.setText("");
            disconnect();

    }

    void display(String str) {
        for(int i=0;i<str.length();i++) {
        displaych(str.charAt(i));
        }

    }
    void displaych(char c) {


    char cmd=' ';;
    char opt=' ';
        switch (c) {
          case '\u00FF':
            cmd=readch();
            if(cmd==240) return;
            opt=readch();
            switch(opt) {
              case 1:
                if(cmd==251) echo=false;
                else if(cmd==252) echo=true;
                break;
              case 24:
                if(cmd==253) { // Send IAC WILL ( TERMTYPE )
                    transmitch('\u00FF');
                    transmitch('\u00FB');
                    transmitch('\u0018');
                    // Send IAC SB( TERMTYPE ) .. <data> .. IAC SE
                    transmitch('\u00FF');
                    transmitch('\u00FA');
                    transmitch('\u0018');
                    transmitch('\u0000');
                    transmit(term);
                    transmitch('\u00FF');
                    transmitch('\u00F0');
                   }
                else  if(cmd==250) {
                        for(;;) {
                        if(readch()==240) break;}
                   }
                 break;
              case '\u001F':
              transmitch('\u00FF');
              transmitch('\u00FC');
              transmitch('\u001F');
              break;
              case 32:
              transmitch('\u00FF');
              transmitch('\u00FB');
              transmitch(' ');

              transmitch('\u00FF');
              transmitch('\u00FA');
              transmitch(' ');
              transmitch('\u0000');
              transmit("38400,38400");
              transmitch('\u00FF');
              transmitch('\u00F0');
              break;
              case 33:
              transmitch('\u00FF');
              transmitch('\u00FC');
              transmitch('!');
              break;
              case 35:
              transmitch('\u00FF');
              transmitch('\u00FC');
              transmitch('#');
              break;
              case 36:
              transmitch('\u00FF');
              transmitch('\u00FC');
              transmitch('$');
              break;
              case 37:
              if(cmd==253) {
                  transmitch('\u00FF');
                  transmitch('\u00FB');
                  transmitch('%');
                  transmitch('\u00FF');
                  transmitch('\u00FA');
                  transmitch('%');
                  transmitch('\u0000');
                  transmitch('\u0000');
                  transmitch('\u0000');
                  transmitch('\u0000');
                  transmitch('\u00FF');
                  transmitch('\u00F0');
              }
              break;
              case 39:
              transmitch('\u00FF');
              transmitch('\u00FC');
              transmitch('\'');
              break;
            }
           default:
            break;
           }
           return;
       }
    void transmit(String str) {
        for(int i=0;i<str.length();i++) {
        transmitch(str.charAt(i));
        }
    }
    void transmitch(char c) {

        if (c=='\n')
            transmitch('\r');
        try {
        out.write(c);
        out.flush();
        } catch (IOException e) {
        System.out.println("Connection Error sent char : " + String.valueOf(c));
        }
        return;
    }
    void getResponse(byte b[],String Cmd,String risp[][]) {

        byte c[]=new byte[4000];
        String msg;
        String sKey="";
        int lenc=0;
        boolean done=false;
        boolean message=false;
        transmit(Cmd);
        lenc=readstream(c);
        msg=displaymsg(c,lenc);
d:      while(!done) {
        lenc=readstream(b);
        msg=displaymsg(b,lenc);
d1:     for(int i=0;i<lenc-1;i++) {
        if(done) break d1;
d2:     for( int j=0;j<risp.length;j++) {
        if(done) break d2;
        sKey="";
        for(int k=0;k<risp[j][0].length();k++) {
        sKey+=(char)b[i+k];
        }
        if(sKey.compareTo(risp[j][0])!=0) continue d2;
        if(risp[j][2].compareTo("do")!=0) continue d2;
        if(risp[j][1].compareTo("")!=0) {
        if(risp[j][2].compareTo("do")==0) {
        risp[j][2]="done";
        transmit(risp[j][1]);
        i=lenc;
        j=risp.length;
        message=true;
                    }
          }
        else {
        done=true;
        risp[j][2]="done";
           }
         }
       }
    if(message) {
        if(msg.length()>80) lenc=80;
        else lenc=msg.length();
        if(msg.length()>0) {
           msg=msg.substring(0,lenc);
           inst.jLabel4.setText(msg);
           }
        }
      }
    }
}
