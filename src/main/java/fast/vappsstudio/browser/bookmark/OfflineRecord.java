/*
 * Row shape for offlinetable: OfflineDbHelper.insertOffline writes the title, link, location, date
 * and image bytes, and loadPages fills every field, including id, from a row.
 */
package fast.vappsstudio.browser.bookmark;

public class OfflineRecord {
	private int id;
	private String title, link, location,date;
	private byte[] image;

	public OfflineRecord() {

	}

	public int getId() {
		return this.id;
	}
	
	public void setDate(String date){
		this.date=date;
	}

	/**
	 * Leaves id at 0; the database assigns the real id on insert, and only records built by
	 * loadPages carry it.
	 */
	public OfflineRecord(String title, String link, byte[] image,String location,String date) {

		this.title = title;

		this.link = link;
		
		this.image = image;
		
		this.location=location;
		
		this.date=date;
	}
	
	public void setImage(byte[] image){
		this.image=image;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDate() {
		return this.date;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public byte[] getImage() {
		return image;
	}

	public String getLocation() {
		return this.location;
	}

	public void setTitle(String s) {
		this.title = s;
	}

	public String getLink() {
		return this.link;
	}

	public String getTitle() {
		return this.title;
	}
}
