/*
 * A standard media cell for xpub items that always shows its accessory, uses the slides cell
 * background, and takes its icon from the first slide image.
 */
package com.norbera.common.Defines;

import com.norbera.common.DownloadLibraryItem;

public class DefinesXpubView extends DefinesStandardMediaView	{

	public DefinesXpubView(){
		ShowAccessory(true);
	}

	public DefinesXpubView(DownloadLibraryItem.DownloadLibraryHandler handler){
		this();
		this.handler = handler;
	}

	@Override
	protected String GetCellBackground() {
		return "bg_cell_slides";
	}

	//uses the first slide image of the xpub as its icon
	public void SetXpubURL(String location)	{
		SetIconImage(location + "/OEBPS/images/slide1.jpg");
	}
}
