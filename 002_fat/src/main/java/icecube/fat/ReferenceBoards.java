package icecube.fat;

public class ReferenceBoards {

  /**
   * The sync arrays are parallel: index i of syncMBID, syncNickname, syncDomID and syncOffsetTime
   * describes one board. The refPMT arrays work the same way. Adding a board means adding to every
   * array of its group at one index.
   */
  static long syncMBID[] = {
    154788303859051L, // -sync RanDOM-
    84359314000226L, // -sync SelDOM-
    172644618205432L, // -sync BoreDOM-
  };

  static String syncNickname[] = {
    "RanDOM",
    "SelDOM",
    "BoreDOM",
  };

  static String syncDomID[] = {
    "DFLREF01", 
    "TSLREF01",    
    "DSYREF01",       
  };
  
  
  static long syncOffsetTime[] = {
    1800,
    0,
    0,
  };
  
  
  // mainboard IDs of reference _pulsing_ PMTs
  static long refPMTMBID[] = {
    106363038584106L, // -pmt WisDOM-
    128633918118309L, // -pmt KingDOM-
    270769515586265L, // -pmt FiefDOM-
  };

  static String refPMTNickname[] = {
    "WisDOM",
    "KingDOM",
    "FiefDOM",
  };
  
  static String refPMTDomID[] = {
    "DFLREF02", 
    "TSLREF02",    
    "DSYREF02",       
  };


  /** true if mbid belongs to a reference sync board */
  public static boolean isSyncBoard(long mbid) {
    for (int i=0; i<syncMBID.length; i++) {
      if (mbid==syncMBID[i]) return true;
    }
    return false;
  }
  
  /** true if mbid belongs to a reference PMT board */
  public static boolean isRefPMTBoard(long mbid) {
    for (int i=0; i<refPMTMBID.length; i++) {
      if (mbid==refPMTMBID[i]) return true;
    }
    return false;
  }  
  
  /** true if mbid belongs to any reference board */  
  public static boolean isKnown(long mbid) {
    for (int i=0; i<syncMBID.length; i++) {
      if (mbid==syncMBID[i]) {
        return true;
      }
    }

    for (int i=0; i<refPMTMBID.length; i++) {
      if (mbid==refPMTMBID[i]) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * An unknown mbid throws Error, which a catch of Exception does not stop, so check isSyncBoard
   * first.
   */
  public static long getSyncOffsetTime(long mbid) {
    for (int i=0; i<syncMBID.length; i++) {
      if (mbid==syncMBID[i]) return syncOffsetTime[i];
    }

    throw new Error("\nUnknown sync board.\n");
  }


  
}
