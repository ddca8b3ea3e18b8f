/*
 * Media cell with its own background name, whose icon URL is built by appending the ISBN to the
 * domain plus the book image define.
 */
package com.norbera.common.Defines;

import com.norbera.common.App;

public class DefinesBookView extends DefinesStandardMediaView
{
    @Override
    protected String GetCellBackground()
    {
        return "bg_cell_book";
    }

    public void SetISBN(String ISBN)
    {
        String url = App.data().defines().getDomain() + App.data().getDefine("EP_AMAZON_BOOK_IMAGE_GEN_URL");
        SetIconImage(url + ISBN);
    }
}
