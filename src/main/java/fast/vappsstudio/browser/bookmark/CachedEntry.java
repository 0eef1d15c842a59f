/*
 * Plain holder for an id, title, URL and image bytes; the image array is kept by reference, not
 * copied.
 */
package fast.vappsstudio.browser.bookmark;

public class CachedEntry {
	private int id;
	private String title;
	private byte[] image;
	private String url;
	
	public CachedEntry(){}
	
	public int getId(){
		return id;
	}
	
	public void setId(int id){
		this.id=id;
	}
	
	public void setUrl(String url){
		this.url=url;
	}
	
	/**
	 * Argument order is title, URL, image; the id stays 0 until setId is called.
	 */
	public CachedEntry(String title,String url,byte[] image){
		this.title=title;
		this.url=url;
		this.image=image;
	}
	
	public void setImage(byte [] s){
		this.image=s;
	}
	
	public void setTitle(String s){
		this.title=s;
	}
	
	public byte[] getImage(){
		return image;
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getTitle(){
		return this.title;
	}

}
