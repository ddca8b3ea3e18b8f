/*
 * Extends a selector set for an agenda with extended modes: day, time-of-day, location, now and
 * future selections kept in their own map beside the base selectorMap. Add sends these mode
 * selectors to the extended map, where several values for one mode are joined by semicolons, and
 * passes every other selector to the base class. Counting, emptiness, value lookup, removal,
 * clearing, copying and the display string all look at both maps, with the extended map checked
 * first.
 */
package com.norbera.common;

import android.text.TextUtils;

import com.norbera.common.Utils.EPTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AgendaSelectorSet extends SelectorSet
{
  public static final String MODE_DAY         =  "day";
  public static final String MODE_LOC         =  "loc";
  public static final String MODE_ONDEMAND    =  "ondemand";
  public static final String MODE_TIME        =  "mae";    // morning, afternoon, evening
  public static final String MODE_NOW         =  "now";
  public static final String MODE_FUTURE      =  "future";

  public static final String TIME_MORNING     =  "00:00:00##-##11:59:59";
  public static final String TIME_AFTERNOON   =  "12:00:00##-##16:59:59";
  public static final String TIME_EVENING     =  "17:00:00##-##23:59:59";

  public static final String LOC_DISPLAY      =  "locdisplay";

  /**
   * Plain held values; only Copy and the get/set pairs below read or write them.
   */
  protected String locDisplayValue = "";
  protected String locRoomsValue = "";

  /**
   * Maps a mode name to its selected values joined by ";", e.g. "loc" to "A;B"; removeExtendedMode
   * drops a key once its last value is gone.
   */
  private Map<String, String> mExtendedModes = new HashMap<>( );

  @Override
  public SelectorSet Copy( )
  {
    AgendaSelectorSet temp = new AgendaSelectorSet( );
    // Both maps are copied into new HashMaps, so adding to or removing from the copy leaves this
    // set's maps unchanged.
    temp.mExtendedModes = new HashMap<>( mExtendedModes );
    temp.selectorMap = new HashMap<>( selectorMap );
    temp.locDisplayValue = locDisplayValue;
    temp.locRoomsValue = locRoomsValue;
    return temp;
  }

  @Override
  public boolean Remove( String type )
  {
    // Extended modes are checked first; when one is removed the base map is not touched, even if
    // it holds the same key.
    if( mExtendedModes.remove( type) != null )  // Only checking on size of selectorMap for the Num of SelectorSet, so manually remove it from this array
    {
      return true; // Extended Mode Removed
    }
    else
    {
      return super.Remove( type );
    }
  }

  // returns the number of actual selected entries (not extended modes)
  public int NumPrimary( ) { return super.Num( ); }

  // Counts extended modes as a selection. for purposes of update needed
  @Override
  public int Num( )
  {
    if( mExtendedModes == null ) return 0;
    // Example: two base selections plus the day and loc modes give 4, so a mode-only selection
    // still makes the count non-zero.
    return mExtendedModes.size( ) + super.Num( );
  }

  // override selection if selector is in current mode
  // so that counts reflect current mode
  @Override
  public int Num( String selector )
  {
    if( selector!=null && selector.length() > 0 )
    {
      String mode = selector;
      // The base selectors "start" and "date" correspond to the time-of-day and day extended
      // modes.
      if( selector.equals( "start" ) )
        mode = MODE_TIME;
      else if( selector.equals( "date" ) )
        mode = MODE_DAY;

      if( mExtendedModes.keySet().contains( mode ) )
      {
        // When the matching mode is active, the base count for this selector has one subtracted
        // and the full count from Num() added.
        return super.Num( selector ) - 1 + Num( );
      }
    }

    // Otherwise, including for a null or empty selector, the total count is returned whatever the
    // selector is.
    return Num( );
  }

  @Override
  public int Num( Collection< String > selector )
  {
    if( selector == null || selector.size( ) <= 0 )
      return this.Num( );

    boolean match;
    // Starts from the total and subtracts one for each key set in the base map and one more for
    // each key that is an extended mode; e.g. a total of 3 with keys {"day"}, where day is only an
    // extended mode, gives 2.
    int count = Num( );

    for( Object s : selector )
    {
      String key = s.toString( );
      match = IsSet( key );
      if( match )
        count--;

      if( mExtendedModes.containsKey( key ) )
        count--;
    }
    return count;
  }


  public String getExtendedMode( String extMode )
  {
    return mExtendedModes.get( extMode );
  }

  public ArrayList< String > getExtendedModes( )
  {
    // Builds a new list of mode names in HashMap order, so changing the list does not change the
    // map.
    return new ArrayList<>( mExtendedModes.keySet( ) );
  }

  @Override
  public boolean Add( String selector, String val )
  {
    // Day, time-of-day and location values are stored as extended modes rather than as base
    // selections.
    if( selector.equals( MODE_DAY ) || selector.equals( MODE_TIME ) || selector.equals( MODE_LOC ) )
    {
      return addExtendedMode( selector, val );
    }
    else if( selector.equals( "time" ) )
    {
      if( val.equals( AgendaSelectorSet.MODE_NOW ) )
      {
        // For now and future the stored value is the current EPTime date-time for LOC_CONF,
        // formatted from year to seconds, not the given val.
        return addExtendedMode( AgendaSelectorSet.MODE_NOW, EPTime.GetDateTime( EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS ) );
      }
      else if( val.equals( AgendaSelectorSet.MODE_FUTURE ) )
      {
        return addExtendedMode( AgendaSelectorSet.MODE_FUTURE, EPTime.GetDateTime( EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS ) );
      }
      // other time values are accepted without being stored
      return true;
    }

    // Every other selector goes to the base set with an empty third argument.
    return super.Add( selector, val, "" );
  }

  @Override
  public boolean Empty( )
  {
    return selectorMap.size( ) == 0 && mExtendedModes.size( ) == 0;
  }

  /**
   * Returns false when val is already among the mode's values, so the count and display stay the
   * same; e.g. adding "A" then "B" stores "A;B", and adding "A" again returns false.
   */
  public boolean addExtendedMode( String extendedMode, String val )
  {
    // If currMode not defined, add it
    // if currMode already defined, append val
    String currMode = mExtendedModes.get( extendedMode );

    if( currMode == null )
    {
      mExtendedModes.put( extendedMode, val );
      return true; // new extended mode
    }
    else if( Arrays.asList( currMode.split( ";" ) ).contains( val ) || val.equals( currMode ) )
      return false; // mode already selected
    else
    {
      mExtendedModes.put( extendedMode, currMode + ";" + val );
      return true;
    }
  }

  public void clearExtendedMode( String extendedMode )
  {
    mExtendedModes.remove( extendedMode );
  }

  public void removeExtendedMode( String extendedMode, String val )
  {
    String currMode = mExtendedModes.get( extendedMode );

    if( currMode == null )
    {
      return;
    }

    // Only the first occurrence of val is removed; e.g. removing "A" from "A;B" leaves "B", and
    // then removing "B" drops the key entirely.
    ArrayList< String > modes = new ArrayList<>( Arrays.asList( currMode.split( ";" ) ) );

    modes.remove( val );

    String remainingMode = TextUtils.join( ";", modes );

    if( remainingMode.equals( "" ) ) // no remaining modes
    {
      mExtendedModes.remove( extendedMode );
    }
    else
    {
      mExtendedModes.put( extendedMode, remainingMode );
    }
  }

  public void clearExtendedModes( )
  {
    mExtendedModes.clear( );
  }

  @Override
  public void Clear( )
  {
    // Extended modes are cleared along with the base selections, so Empty() is true afterwards.
    clearExtendedModes( );
    super.Clear( );
  }

  @Override
  public String GetValue( String selector )
  {
    // An extended mode's joined string takes priority over a base value stored under the same key.
    String currMode = mExtendedModes.get( selector );

    if( currMode != null )
    {
      return currMode;
    }

    return super.GetValue( selector );
  }

  @Override
  public String GetValueListAsString( )
  {
    String strSelected = "";
    int nCount = 0;

    for( Map.Entry< String, String > mode : mExtendedModes.entrySet( ) )
    {
      if( nCount > 0 )
      {
        strSelected += ",";
      }

      // Now and future show fixed labels in place of their stored timestamps.
      if( mode.getKey( ).equals( AgendaSelectorSet.MODE_NOW ) )
      {
        strSelected += "Now";
      }
      else if( mode.getKey( ).equals( AgendaSelectorSet.MODE_FUTURE ) )
      {
        strSelected += "Future";
      }
      else
      {
        strSelected += mode.getValue( ); // Display the day, time, loc value
      }

      nCount++;
    }

    // Prepend the base selector values
    String strAppend = super.GetValueListAsString( );
    // Base values come first, followed by ", " only when they are non-empty; extended entries come
    // after, joined by "," in HashMap iteration order.
    return ( ! strAppend.isEmpty() ? strAppend + ", " : strAppend ) + strSelected;
  }

  public String GetLocDisplayValue( )
  {
    return this.locDisplayValue;
  }

  public void SetLocDisplayValue( String displayVal )
  {
    this.locDisplayValue = displayVal;
  }

  public String GetLocRoomsValue( )
  {
    return this.locRoomsValue;
  }

  public void SetLocRoomsValue( String roomsVal )
  {
    this.locRoomsValue = roomsVal;
  }

}
