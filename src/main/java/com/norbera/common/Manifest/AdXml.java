/*
 * Reports UsesIndex as false and returns the text of the Desc sub-element of the element chosen
 * for a page, either by index or by (0, pageNum).
 */
package com.norbera.common.Manifest;

public class AdXml extends MediaXml {

	public AdXml( final String routePath, final String filePath ) {
		super( routePath, filePath );
	}

	@Override
	protected boolean UsesIndex() {
		return false;
	}
	
	@Override
	public String GetDescriptionFirst( int pageNum )
	{
		Element ele;
		if( bUseIndex )
			ele = GetElement( pageNum );
		else
			ele = GetElement(0, pageNum);
		return ele.GetSubElement( "Desc" ).GetText();
	}
}
