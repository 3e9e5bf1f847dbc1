/**
 * Describes one user's type, ids, operating system and desktop geometry, and writes or reads it as
 * a fixed binary record through CByteStream. The default constructor fills in an attendee on Java
 * with an 800x600, 16-bit desktop and user id 0, leaving node id at 0. SerializeTo writes a size
 * int and a version short followed by ten ints. SerializeFrom reads the same order back and
 * rejects a size that is too small or any other version before touching a field. The DV_UT_ values
 * are single distinct bits.
 */
class JASUser {

    /**
     * Written as a short and required to match exactly when reading.
     */
    public static final int  DV_USER_INFO_VERSION = 0x0100;
    /**
     * The ten 4-byte ints after the header take 40 bytes.
     */
    public static final int   DV_USER_DATA_LEN     =       40;

    public static final int    DV_UT_SERVER       =      0x01;
    public static final int    DV_UT_PRESENTER    =     0x02;
    public static final int    DV_UT_HOST         =    0x04;
    public static final int    DV_UT_ATTENDEE     =   0x08;

	public static final int DvOsUnknown = 0;
	public static final int DvOsWin95 = 1;
	public static final int DvOsWinNT = 2;
	public static final int DvOsJava = 100;
	
    /**
     * Holds one of the DV_UT_ values; SerializeFrom stores whatever int it reads.
     */
    int  m_dwUserType;	   // (DV_UT_XXXX)
    int  m_dwNodeId;
    int  m_dwUserId;
    int  m_osType;
    int  m_osVersion;
    int  m_nDesktopXRes;	   // desktop resolution x
    int  m_nDesktopYRes;  
    int  m_nDesktopXSize;    // desktop size x
    int  m_nDesktopYSize;    // desktop size y
    int  m_nColorBitCount;   // Bits of desktop color depth



  // -----------------------------------------------------------------
  public    JASUser()
  // -----------------------------------------------------------------
  {
    // The setters only assign fields, so these calls just give the default values listed for a new
    // user.
    SetUserType(DV_UT_ATTENDEE);
    SetUserID(0);
    SetOsType(DvOsJava);
    SetOsVersion(0);
    SetDesktopResolution(800, 600);
    SetDesktopSize(800, 600);
    SetColorNumber(16);
  }

  // -----------------------------------------------------------------
  void   SetUserType(int dwUserType)
  // -----------------------------------------------------------------
  { m_dwUserType = dwUserType; }

  // -----------------------------------------------------------------
  int   GetUserType()
  // -----------------------------------------------------------------
  { return m_dwUserType; }


  // -----------------------------------------------------------------
  void   SetNodeID(int dwNodeId)
  // -----------------------------------------------------------------
  { m_dwNodeId = dwNodeId; }

  // -----------------------------------------------------------------
  int   GetNodeID()
  // -----------------------------------------------------------------
  { return m_dwNodeId; }


  // -----------------------------------------------------------------
  void   SetUserID(int dwUserId)
  // -----------------------------------------------------------------
  { m_dwUserId = dwUserId; }

  // -----------------------------------------------------------------
  int   GetUserID()
  // -----------------------------------------------------------------
  { return m_dwUserId; }

 
  // -----------------------------------------------------------------
  void   SetOsType(int dwOsType)
  // -----------------------------------------------------------------
  { m_osType = dwOsType; }

  // -----------------------------------------------------------------
  int   GetOsType()
  // -----------------------------------------------------------------
  { return m_osType; }

  // -----------------------------------------------------------------
  void   SetOsVersion(int dwOsVersion)
  // -----------------------------------------------------------------
  { m_osVersion = dwOsVersion; }

  // -----------------------------------------------------------------
  int   GetOsVersion()
  // -----------------------------------------------------------------
  { return m_osVersion; }


  // -----------------------------------------------------------------
  // * DESCRIPTION : This function purpose to set desktop resolution.
  // -----------------------------------------------------------------
  void   SetDesktopResolution(int  rX,      // desktop resolution x
                                    int  rY)      // desktop resolution y
  {
    m_nDesktopXRes = rX;
    m_nDesktopYRes = rY;
  }

  // -----------------------------------------------------------------
  // * DESCRIPTION : This function purpose to get desktop resolution X
  // -----------------------------------------------------------------
  int GetDesktopXResolution()
  {
    return m_nDesktopXRes;
  }
  // -----------------------------------------------------------------
  // * DESCRIPTION : This function purpose to get desktop resolution Y
  // -----------------------------------------------------------------
  int GetDesktopYResolution()
  {
    return m_nDesktopYRes;
  }




  // -----------------------------------------------------------------
  // * DESCRIPTION : This function purpose to set desktop size.
  // -----------------------------------------------------------------
  void   SetDesktopSize(int  dX,      // desktop size x
                              int  dY)      // desktop size y
  {
    m_nDesktopXSize = dX;
    m_nDesktopYSize = dY;
  }
  // -----------------------------------------------------------------
  // * DESCRIPTION : This function purpose to get desktop size x
  // -----------------------------------------------------------------
  int GetDesktopXSize()
  {
    return m_nDesktopXSize;
  }
  // -----------------------------------------------------------------
  // * DESCRIPTION : This function purpose to get desktop size y
  // -----------------------------------------------------------------
  int GetDesktopYSize()
  {
    return m_nDesktopYSize;
  }


  // -----------------------------------------------------------------
  void   SetColorNumber(int  n)
  // -----------------------------------------------------------------
  {
    m_nColorBitCount = n;
  }

  // -----------------------------------------------------------------
  int  GetColorNumber()
  // -----------------------------------------------------------------
  {
    return m_nColorBitCount;
  }


//<--------------------------------------------------------------->



	boolean SerializeTo(CByteStream cb){
		int dwSize, wVersion;
		
		// The 6 covers the size int and version short, so dwSize is 46, the full length of what
		// this method writes.
		dwSize = DV_USER_DATA_LEN + 6;
		wVersion = DV_USER_INFO_VERSION;
		cb.writeInt(dwSize);
	    cb.writeShort((short)wVersion);	
	    cb.writeInt(GetUserType());
	    cb.writeInt(GetNodeID());
	    cb.writeInt(GetUserID());
        cb.writeInt(GetOsType());
	    cb.writeInt(GetOsVersion());
	    cb.writeInt(GetDesktopXResolution());	
	    cb.writeInt(GetDesktopYResolution());	
	    cb.writeInt(GetDesktopXSize());
	    cb.writeInt(GetDesktopYSize());
	    cb.writeInt(GetColorNumber());
	    return true;
	}
    boolean SerializeFrom(CByteStream cb){
    	int dwSize;
    	short wVersion;
    	
    	dwSize = cb.readInt();
    	// The size is checked only from below; a larger record is accepted and any bytes past the
    	// 46 read here stay in the stream.
    	if(dwSize < DV_USER_DATA_LEN + 6){
    		log.trace("[JDVUser] Decode error : dwSize wrong...");
    		return false;
    	}
    	// On a failed check the stream has already moved past the values read, and no field has
    	// been changed.
    	wVersion = cb.readShort();
    	if(wVersion != DV_USER_INFO_VERSION){
    		log.trace("[JDVUser] Decode error : wVersion = " + wVersion);
    		return false;
    	}
    	
    	// Fields are read in exactly the order SerializeTo writes them; changing one order
    	// requires changing the other.
    	m_dwUserType = cb.readInt();
    	m_dwNodeId = cb.readInt();
    	m_dwUserId = cb.readInt();
        m_osType = cb.readInt();
        m_osVersion = cb.readInt();
        m_nDesktopXRes = cb.readInt();
        m_nDesktopYRes = cb.readInt();
        m_nDesktopXSize = cb.readInt();
        m_nDesktopYSize = cb.readInt();
        m_nColorBitCount = cb.readInt();
    	return true;
    }
	
}
