/*
 * Searches the fonts of the local graphics environment, fetched once when the class initializes,
 * for a Lucida Sans face and returns its exact name.
 */
package icecube.fat;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

public class FontFinder 
{
  private static GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

  private static Font[] fontList = ge.getAllFonts();

  public static String findLucidaSansRegular()
  {
    for(int i = 0; i < fontList.length; ++i)
    {
      if(fontList[i].getFontName().equals("Lucida Sans Regular"))
      {
        return fontList[i].getFontName();
      }
    }
    // Tried only when the first name is absent; null means neither name is installed.
    for(int i = 0; i < fontList.length; ++i)
    {
      if(fontList[i].getFontName().equals("LucidaSans"))
      {
        return fontList[i].getFontName();
      }
    }
    return null;
  }
  
}
