/*
 * Lets a Swing file chooser show only folders, so the user picks a whole settings folder.
 */
package jIM;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class SettingsFileFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		return f.isDirectory();
	}

	@Override
	public String getDescription() {
		return "Settings folders";
	}

}
