/*
 * Lets a Swing file chooser show folders, so the user can browse, and only files whose path ends
 * in .fwz or .fw2, in any letter case.
 */
package jIM;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class FwzFileFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		String path = f.getPath().toLowerCase();
		if (path.endsWith(".fwz"))
			return true;

		if (path.endsWith(".fw2"))
			return true;

		return false;
	}

	@Override
	public String getDescription() {
		return "Backup files (*.fwz,*.fw2)";
	}

}
