package com.sun.javacard.jcwde;

/**
 * The Simulator Channel Manager.
 * Manages logical channels.
 * <p>
 */
public class SimChannelManager {

  /* NULL contextID */
  public static final byte NULL_CONTEXTID = 15;

  static ChannelInfo[] logicChannel = null;
  static byte maxChannels = -1;

  /**
   * Simulator channel management initialization method.
   * <p>
   *
   * @param maxChn IN number of channels to support
   */
  public static void init(byte maxChn ){
    // maxChn must be at least 1, because channel 0 is opened below. A negative value makes the
    // array allocation fail.
    maxChannels = maxChn;
    logicChannel = new ChannelInfo[maxChannels];

    for(int i = 0; i < maxChn; i++){
      logicChannel[i] = new ChannelInfo();
      // Every channel starts with NULL_CONTEXTID and closed. This way lookups such as
      // isAppletActive see no applet until setChannelInfo is called.
      logicChannel[i].setChannelInfo(NULL_CONTEXTID, false);
      logicChannel[i].closeChannel();
    }
    // We know that, in channel 0 Basic Channel is always open
    logicChannel[0].openChannel();
  }

  public static byte getActiveContext(byte channelID){
    return logicChannel[channelID].getActiveContext();
  }

  public static void setChannelInfo(byte channelID, byte ContextID, boolean isMultiSelect){
    logicChannel[channelID].setChannelInfo(ContextID, isMultiSelect);
  }

  public static boolean isPkgMultiSelectable(byte channelID){
    return logicChannel[channelID].isPkgMultiSelectable();
  }

  public static boolean isChannelOpen(byte channelID){
    return logicChannel[channelID].isChannelOpen();
  }

  public static boolean openChannel(byte channelID){
    return logicChannel[channelID].openChannel();
  }

  public static boolean closeChannel(byte channelID){
    return logicChannel[channelID].closeChannel();
  }

  /**
   * Returns maximum numbers of channels supported by Card Simulator.
   * <p>
   *
   * @return byte number of channels
   */
  public static byte getMaxChannels(){
    return maxChannels;
  }

  /**
   * Opens available channel (One with first index).
   * <p>
   *
   * @return byte channel number, or -1 if no channel is available
   */
  public static byte openAvailableChannel(){
    //Start search from 1, as basic logical channel (0) always open
    byte foundChannel = (byte)-1;
    // The search starts at 1, so the basic channel 0 is never handed out. It returns -1 when all
    // channels from 1 to maxChannels-1 are open.
    for ( byte i = 1; i < maxChannels; i++ ){
      if( !logicChannel[i].isChannelOpen() ){
        foundChannel = i;
        logicChannel[ i ].openChannel();
        break;
      }
    }
    return foundChannel;
  }

  /**
   * Returns if specified applet is already selected.
   * NULL_CONTEXTID is never active.
   *
   * Note: Compares the whole contextID.
   *
   * @param contextID ID of the applet trying to select
   * @return boolean true if active false otherwise
   */
  public static boolean isAppletActive(int contextID) {

    if(contextID == NULL_CONTEXTID)
       return false;

    boolean activeApp = false;
    for(byte i=0; i < maxChannels; i++)
      if( (logicChannel[i].getActiveContext() == contextID) &&
           logicChannel[i].isChannelOpen() )
        activeApp = true;

    return activeApp;
  }

  /*
  * Note: contextID is 8-bit and Bit4-7 holds PackageID and Bit0-3 holds AppletID.
  */
  /**
   * Returns if specified package is active.
   * 
   * Note: Queries only the package ID details skipping applet ID details.
   *
   * @param contextID ID of the applet trying to select
   * @return boolean true if active false otherwise
   */
  public static boolean isContextActive(byte contextID) {
    if(contextID == NULL_CONTEXTID)
      return false;

    boolean activePkg = false;
    byte pkgCtx;
    // Only the high nibble, the package part, is compared. Contexts 0x21 and 0x23 belong to the
    // same package.
    byte tgtCtx = (byte)(contextID & 0xF0);

    for(byte i=0; i < maxChannels; i++){
      pkgCtx = logicChannel[i].getActiveContext();

      if(pkgCtx == NULL_CONTEXTID)
        continue;

      pkgCtx &= 0xF0;
      if( (tgtCtx == pkgCtx) && logicChannel[i].isChannelOpen() )
        activePkg = true;
    }
    return activePkg;
  }

  /**
   * Check if package declaring sharebale interface object is selected.
   * Notice: Ignores the aplet ID and only considers the package ID.
   *
   * @param contextID ID of the applet trying to select
   * @return boolean true if package declaring sharebale interface is multi selected
   *                 false otherwise
   */
  public static boolean isPkgMultiSelected(byte contextID) {
    boolean isMS = false;
    byte targetCount = 0;

    if(contextID == NULL_CONTEXTID)
      return false;

    // The cast to byte sign-extends. For a contextID of 0x80 or above, tgtCtx is negative, and
    // pkgCtx below goes through the same cast, so the two still compare equal.
    int tgtCtx = (byte)(contextID & 0xF0);

    for(int i=0; i < maxChannels; i++){
      // Masked to 0 to 255 before the NULL_CONTEXTID check, so a context byte with the high bit
      // set is not taken as null.
      int pkgCtx = logicChannel[i].getActiveContext() & 0xFF;
      if(pkgCtx == NULL_CONTEXTID)
        continue;

      pkgCtx = (byte)(pkgCtx & 0xF0);

      if( (tgtCtx == pkgCtx) &&
            logicChannel[i].isChannelOpen() )
         targetCount++;
    }

    // Needs more than one open channel running the package; a single selection does not count.
    if(targetCount > 1)
      isMS = true;

    return isMS;
  }

  /**
   * Check if same applet is selected more than once.
   *
   * @param contextID ID of the applet trying to select
   * @return boolean true if applet multi selected false otherwise
   */
  public static boolean isAppletMultiSelected(byte contextID) {
    boolean isMS = false;
    int targetCount = 0;

    if(contextID == NULL_CONTEXTID)
      return false;

    for(byte i=0; i < maxChannels; i++){
      byte pkgCtx = (byte)(logicChannel[i].getActiveContext() & 0xFF);

      if( (contextID == pkgCtx) &&
            logicChannel[i].isChannelOpen() )
         targetCount++;
    }

    if(targetCount > 1)
      isMS = true;

    return isMS;
  }// isAppletMultiSelected



  public static boolean isShareableAccessAllowed(byte contextID) {

    // Access is allowed when the target package is not active on any channel;
    // otherwise it depends on whether the active package is multiselectable.

    if(!isContextActive(contextID))
      return true;

    boolean msFlag = false;
    int tgtCtx = contextID & 0xF0;
    for(byte i=0; i < maxChannels; i++){
      int pkgCtx = logicChannel[i].getActiveContext();

      if(pkgCtx == NULL_CONTEXTID)
        continue;

      pkgCtx &= 0xF0;

      // If several open channels match, the last one found in index order sets the result.
      if( (tgtCtx == pkgCtx) &&
            logicChannel[i].isChannelOpen() ){
         msFlag = logicChannel[i].isPkgMultiSelectable();
      }
    }
    return msFlag;
  }// isShareableAccessAllowed


  public static boolean isAppletSelectionAllowed(int contextID) {
      int pkgCtx;
      int tgtCtx = contextID & 0xF0;

      // NULL_CONTEXTID never blocks selection, and it is checked before any channel is looked at.
      if(contextID == NULL_CONTEXTID)
         return true;

      for(byte i=0; i < maxChannels; i++){
          pkgCtx = logicChannel[i].getActiveContext();
          if(pkgCtx == NULL_CONTEXTID)
              continue;

          pkgCtx &= 0xF0;

          // Selection is refused as soon as any open channel holds the same package and that
          // package is not multiselectable.
          if( (tgtCtx == pkgCtx) &&
              logicChannel[i].isChannelOpen() &&
              !logicChannel[i].isPkgMultiSelectable())
              return false;
      }
      return true;
  }// isAppletSelectionAllowed

}// end SimChannelManager
