/*
 * Keeps the simulator's current context ID and selected channel, taking channel contexts from
 * SimChannelManager. Selecting a channel, or updating the selected channel's context, resets the
 * current context, while callInstall swaps it only for the length of an applet install.
 */
package com.sun.javacard.jcwde;

/**
 * The Simulator privileged access methods.
 * Provides privileged methods when the simulated card is running.
 *
 */
public class SimPrivAccess { 

  private static byte currentContextId;
  private static byte selectChannelId;
  public static void setCurrentContext(byte contextId){
    currentContextId = contextId;
  }
  public static byte getCurrentContext(){
    return currentContextId;
  }

  public static byte getPreviousContext(){
    // Reads the context stored for the selected channel, so it can differ from getCurrentContext
    // while setCurrentContext has overridden it, as inside callInstall.
    return SimPrivAccess.getChannelContext(SimPrivAccess.getCurrentlySelectedChannel());
  }
  public static void setJCREentry(Object theObject, boolean temporary){
  }

  public static void setCurrentlySelectedChannel(byte theChannelId){
    selectChannelId = theChannelId;
    currentContextId = SimChannelManager.getActiveContext(theChannelId);
  }
  public static byte getCurrentlySelectedChannel(){
    return selectChannelId;
  }
  public static void setChannelContext(byte theChannelId, byte theContextId, boolean isMultiSelectable){
    SimChannelManager.setChannelInfo(theChannelId, theContextId, isMultiSelectable);
    // Contexts for other channels are stored without touching the current context.
    if( theChannelId == getCurrentlySelectedChannel() ){
      currentContextId = theContextId;
    }
  }
  public static byte getChannelContext(byte theChannelId){
    return SimChannelManager.getActiveContext(theChannelId);
  }

  public static void callInstall(short address, byte contextId, 
                                 byte[] bArray, short bOffset, byte bLength){
    byte myContextId = getCurrentContext();
    try { 
      setCurrentContext(contextId);
      com.sun.javacard.jcwde.MaskedApplets.install((byte)address, bArray, bOffset, bLength );
    } finally 
    {
      // Runs in finally so the caller's context comes back even when install throws.
      setCurrentContext(myContextId);
    }
   }
}
