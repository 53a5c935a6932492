package app.ui;

import javax.microedition.lcdui.Image;

/**
 * Representation of the ad data.
 */
public final class AdModel
{
	private int		type	= -1;
	private String	url;
	private String	text;
	private Image	image;


	public AdModel( final String url, final String text )
	{
		this( 0, url );
		if ( text == null )
		{
			throw new NullPointerException( "AdModel text cannot be null" );
		}
		this.text = text.trim();
	}


	public AdModel( final String url, final Image image )
	{
		this( 1, url );
		if ( image == null )
		{
			throw new NullPointerException( "AdModel image cannot be null" );
		}
		this.image = image;
	}


	/**
	 * Builds the ad model.
	 * 
	 * @param type Kind of the model (i.e. image, text, etc.)
	 * @param url Url binded to the content.
	 */
	private AdModel( final int type, final String url )
	{
		if ( url == null )
		{
			throw new NullPointerException( "AdModel url cannot be null" );
		}
		this.type = type;
		this.url = url;
	}


	/**
	 * @return the type
	 */
	public final int getType()
	{
		return type;
	}


	/**
	 * @return the url
	 */
	public final String getURL()
	{
		return url;
	}


	/**
	 * @return the image
	 */
	public final Image getImage()
	{
		return image;
	}


	/**
	 * @return the text
	 */
	public final String getText()
	{
		return text;
	}

}
