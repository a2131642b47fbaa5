package jIM;

import java.awt.Container;

import javax.swing.JOptionPane;

public class JMessageBox {
	
	JMessageBox() {
	}

	/**
	 * The second argument becomes the dialog text and the third its window title, whatever the
	 * parameter names say; the same holds for the other dialogs here.
	 */
	public void errorDialog(Container win, Object Title, String Msg){
		JOptionPane.showMessageDialog(win,Title, Msg, JOptionPane.ERROR_MESSAGE);
	}
	
	public int confirmDialog(Container win, String Msg, Object Title){
		
		int choice = JOptionPane.showConfirmDialog(win,Title,Msg,JOptionPane.YES_NO_OPTION);
		return choice;
	} 
	
	public void infoDialog(Container win, Object Title, String Msg){
		JOptionPane.showMessageDialog(win,Title, Msg, JOptionPane.INFORMATION_MESSAGE);
	}

	public String acceptDialog(Container win, Object Title, String Msg, Object iniValue) {
		Object Name = JOptionPane.showInputDialog(win, Title, Msg,
				JOptionPane.QUESTION_MESSAGE, null, null, iniValue);
		String nm;
		// Cancel or close yields null, returned as an empty string so callers never receive null.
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
