/*
 * Mutable holder for a page's id, title, URL and image bytes, with public fields alongside the
 * accessors.
 */
package fast.vappsstudio.browser.bookmark;

public class PageRecord {
	public int id;
	public String title, url;
	public byte[] image;
	public PageRecord(){
		
	}
	public void setId(int id){
		this.id=id;
	}
	
	public void setUrl(String url){
		this.url=url;
	}
	public void setImage(byte [] s){
		this.image=s;
	}
	public byte[] getImage(){
		return image;
	}
	public int getId(){
		return this.id;
	}
	public void setTitle(String s){
		this.title=s;
	}
	 public String getUrl(){
		 return this.url;
	 }
	public String getTitle(){
		return this.title;
	}
	public PageRecord(int id,String title,String url,byte[] image){
		this.id=id;
		this.title=title;
		this.url=url;
		this.image=image;
	}
	/**
	 * Without an id argument the id stays 0, unlike the four-argument constructor, which sets it
	 * directly.
	 */
	public PageRecord(String title,String url,byte[] image){
		this.title=title;
		this.url=url;
		this.image=image;
	}
}
