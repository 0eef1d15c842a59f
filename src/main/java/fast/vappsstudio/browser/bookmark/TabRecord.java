/*
 * Row shape shared by TabsDbHelper and IncognitoDbHelper: title, link, mode and image go into the
 * insert, while id is set only when a row is loaded.
 */
package fast.vappsstudio.browser.bookmark;

public class TabRecord {
	private String title, link,mode;
	private byte[] image;
	int id;
	public TabRecord() {
		
	}
	/**
	 * The id stays 0 here; note the argument order title, link, mode, image.
	 */
	public TabRecord(String title, String link,String mode, byte[] image) {
		this.title = title;
		this.image = image;
		this.link = link;
		this.mode=mode;
	}
	public String getMode(){
		return mode;
	}
	public void setId(int id){
		this.id=id;
	}
	public void setMode(String mode){
		this.mode=mode;
	}
	public void setImage(byte[] image){
		this.image=image;
	}
	public String getLink(){
		return this.link;
	}
	public void setLink(String link) {
		this.link = link;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public int getId(){
		return this.id;
	}
	public byte[] getImage() {
		return this.image;
	}
}
