/*
 * Lets a Swing file chooser show folders, for browsing, and only files whose path ends in .raw, in
 * any letter case.
 */
package jIM;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class SkinsFileFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		String path = f.getPath().toLowerCase();
		if (path.endsWith(".raw"))
			return true;

		return false;
	}

	@Override
	public String getDescription() {
		return "Skin files (*.raw)";
	}

}
