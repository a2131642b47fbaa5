/*
 * Thin wrappers over JOptionPane modal dialogs, each parented to the given container, so callers
 * create one instance and call a method per dialog.
 */
package jIM;

import java.awt.Container;

import javax.swing.JOptionPane;

public class JMessageBox {
	
	JMessageBox() {
	}

	public void errorDialog(Container win, Object Msg, String Title){
		JOptionPane.showMessageDialog(win,Msg, Title, JOptionPane.ERROR_MESSAGE);
	}
	
	public int confirmDialog(Container win, String Title, Object Msg){
		
		// Returns the JOptionPane code of the button pressed, such as YES_OPTION, NO_OPTION or
		// CLOSED_OPTION.
		return JOptionPane.showConfirmDialog(win,Msg,Title,JOptionPane.YES_NO_OPTION);
	} 
	
	public void infoDialog(Container win, Object Msg, String Title){
		JOptionPane.showMessageDialog(win,Msg, Title, JOptionPane.INFORMATION_MESSAGE);
	}

	public String acceptDialog(Container win, Object Msg, String Title, Object iniValue) {
		Object Name = JOptionPane.showInputDialog(win, Msg, Title,
				JOptionPane.QUESTION_MESSAGE, null, null, iniValue);
		String nm;
		// A cancelled or closed input dialog yields null, mapped to an empty string, so callers
		// cannot tell cancel from empty input.
		if (Name==null) {
			nm = "";
		} else {
			nm = Name.toString();
		}
		return nm;
	}
	
	public void messageDialog(Container win, Object Msg){
		
		JOptionPane.showInternalMessageDialog(win, Msg);		
	}
	

}
