/*
 * Holds a title with an optional URL and image bytes; only the title has a setter, so the URL and
 * image are fixed by whichever constructor is used.
 */
package fast.vappsstudio.browser.bookmark;

public class ThumbnailEntry {
	private String title;
	private byte[] image;
	private String url;
	public ThumbnailEntry(){
		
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
	/**
	 * The URL comes first here, unlike the title-first order of CachedEntry.
	 */
	public ThumbnailEntry(String url,String title,byte[] image){
		this.url=url;
		this.title=title;
		this.image=image;
	}
	public ThumbnailEntry(String title,byte[] image){
		this.title=title;
		this.image=image;
	}
	public ThumbnailEntry(String title){
		this.title=title;
	}
}
