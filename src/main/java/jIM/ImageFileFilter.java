/*
 * Swing file-chooser filter that always lets directories through, so the user can browse, and
 * accepts files whose lower-cased path ends in one of four image extensions.
 */
package jIM;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ImageFileFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		String path = f.getPath().toLowerCase();
		if (path.endsWith(".img"))
			return true;

		if (path.endsWith(".fwz"))
			return true;
		if (path.endsWith(".fw2"))
			return true;

		if (path.endsWith(".jbk"))
			return true;

		return false;
	}

	@Override
	public String getDescription() {
		return "Image files (*.img,*.jbk,*.fwz,*.fw2)";
	}

}
