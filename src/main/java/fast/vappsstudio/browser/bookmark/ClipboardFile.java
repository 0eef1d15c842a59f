/*
 * Carries one file name, which is the only column ClipboardDbHelper reads back.
 */
package fast.vappsstudio.browser.bookmark;

public class ClipboardFile {
	private String filename;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

}
