/*
 * Mutable holder for a download's title, location, URL, image bytes and id; the fields are public,
 * so the accessors and direct field writes change the same state.
 */
package fast.vappsstudio.browser.bookmark;

public class DownloadItem {
	public String title, location, url;
	public byte[] image;
	public int id;
	
	public void setId(int id){
		this.id=id;
	}
	public void setTitle(String s){
		this.title=s;
	}
	public void setImage(byte[] s){
		this.image=s;
	}
	public byte[] getImage(){
		return image;
	}
	public int getId(){
		return id;
	}
	public void setLocation(String s){
		this.location=s;
	}
	public String getTitle(){
		return this.title;
	}
	public void setUrl(String s){
		this.url=s;
	}
	public String getLocation(){
		return location;
	}
	public String getUrl(){
		return url;
	}
}
