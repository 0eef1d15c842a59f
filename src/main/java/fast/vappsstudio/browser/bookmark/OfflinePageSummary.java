/*
 * Mutable holder with the same id, title, link, date, image, mode and location fields as
 * OfflinePage, all String except the int id. The fields are package-private, so code in this
 * package can read or write them without the accessors.
 */
package fast.vappsstudio.browser.bookmark;

public class OfflinePageSummary {
	int id;
	String title,link,date,image,mode,location;
	
	
	public String getLink() {
		return link;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDate() {
		return date;
	}
	public int getId(){
		return id;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setImage(String image){
		this.image=image;
	}
	
	public String getImage(){
		return image;
	}
	
	public void setMode(String mode){
		this.mode=mode;
	}
	
	public String getMode(){
		return mode;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getLocation() {
		return location;
	}

}
