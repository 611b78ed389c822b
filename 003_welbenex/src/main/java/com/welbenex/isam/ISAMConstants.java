package com.welbenex.isam;

/**
 * <p>
 * The Constants interface contains the constants used by the ISAM package.
 * 
 */

public interface ISAMConstants {

  // For ISAMOpen Character Mode
  public static final int ISADMIN = 0x0001; // Open for logging
  /**
   * Several open flags share the value 1, so they cannot be told apart in a combined mode.
   */
  public static final int ISAUDIT = 0x0001; // Open for auditing
  public static final int ISLOGGING = 0x0001; // Open for logging
  public static final int ISVARIABLE = 0x0001; // Open for variable length records
  /**
   * Value 3 overlaps ISAUDIT and ISLOGGING, so testing it with a bit mask also matches those
   * flags.
   */
  public static final int ISLOCKING = 0x0003; // Open for lock mode logging
  public static final int ISDECLARE = 0x0001; // Open for logging
  public static final int ISDATAVOID = 0x0000; // Open for data void
  public static final int ISCUSTOM = 0x0000; // Open for custom
  public static final int ISDYNAMIC = 0x0004; // Open for Dinamic record locking
  public static final int ISHUGE = 0x0000; // Open for Large File
  public static final int ISNOWAIT = 0x0000; // Open for No record locking
  public static final int ICLIENT = 0x0000; // Open as a client
  public static final int ISLONGID = 0x00000; // Open as 2 gigabyte file

  public static final int ISIDXBLK = 1024; // Size of index block
  public static final int ISDUPLEN = 4; // Length of duplicate index
  public static final int ISMAXIDX = 10; // Maximum number of user parts

  /**
   * Matches NPARTS, the index part limit used in ISAMIndex.
   */
  public static final int ISMAXPARTS = 20; // 10(I) + 10(I)
  public static final int ISMAXPARTS_O = 16; // 8(I) + 8(I)
  public static final int ISMAXKEY = 128; // Maximum length of a key value
  public static final int MAXKEYSIZE = 120; // Maximum key value
  public static final int MAXKEYSIZE_O = 230; // Maximum key value
  public static final int ISMAXBUF = 20; // Maximum length of a buffer

  public static final int ISERRBASE = 100; // Error base

  // For ISAMStart parameters
  public static final int ISCISAM = 0x00; // Logging mode to CISAM

  // For ISAMRead Character Mode
  public static final int ISINPUT = 0x00; // Open for input mode
  public static final int ISOUTPUT = 0x01; // Open for output mode
  public static final int ISINOUT = 0x02; // Open for inout mode
  public static final int ISTRANS = 0x04; // With transaction logging
  public static final int ISNOLOG = 0x08; // Without transaction
  public static final int ISFIXLEN = 0x00; // Open for fixed length records
  public static final int ISVARLEN = 0x10; // Open for variable length records
  /**
   * 0x30 includes the ISVARLEN bit 0x10, so a test for ISVARLEN also matches ISVARCMP.
   */
  public static final int ISVARCMP = 0x30; // Open for var length records with compression
  public static final int ISSYNCWR = 0x40;
  public static final int ISMASKED = 0x80; // Open for masked records
  public static final int ISNOCARE = 0x8000; // Write without care
  /**
   * Lies above the 16-bit range, so it only fits in an int mode field.
   */
  public static final int ISVARLEN_X = 0x10000; // Open for variable records in Extended mode
  /**
   * The same bit as ISIREADLOCK; the two cannot be told apart in one mode value.
   */
  public static final int ISKEEPLOCK = 0x2000; // Keep records locking

  public static final int ISKEEPLOCK_CISAM = 0x0800; // Keep records locking in CISAM mode
  public static final int ISRDONLY = 0x0100; // Read only mode

  // For ISAMOpen C mode
  public static final int ISAUTOLOCK = 0x0200; // Automatic record locking
  public static final int ISMANULOCK = 0x0400; // Manual record locking

  /**
   * Shares 0x0800 with ISKEEPLOCK_CISAM and ISREADLOCK, so which meaning applies depends on the
   * call.
   */
  public static final int ISEXCLLOCK = 0x0800; // Exclusive files locking
  public static final int ISEXCLLOCK_O = 0x0100; // Exclusive files locking

  /* Added for enhanced Multi-User C-ISAM */
  public static final int ISIREADLOCK = 0x2000;
  public static final int ISISHARELOCK = 0x4000;
  public static final int ISIWRITELOCK = 0x8000;
  public static final int ISRISHARE = 0x0010;
  public static final int ISRIWRITE = 0x0020;
  public static final int ISSIWRITE = 0x0040;
  public static final int ISSWRITE = 0x0080;
  public static final int ISREADLOCK = 0x0800;
  public static final int ISSHARELOCK = 0x1000;

  // For Transaction Handling features
  public static final int ISNORECOVER = 4;

  // For Index Segment type
  public static final int CHARTYPE = 0; // Character Type
  /**
   * Decimal keys share the char type code 0, so a type value alone cannot tell them apart.
   */
  public static final int DECIMALTYPE = CHARTYPE; // Decimal Type

  public static final int INTTYPE = 1; // Integer Type
  public static final int LONGTYPE = 2; // 32 bit Long Type
  public static final int DOUBLETYPE = 3; // 64 bit (double) Type
  public static final int FLOATTYPE = 4; // 32 bit (float) Type
  public static final int MINTTYPE = 5; // 16 bit minimum
  public static final int MLONGTYPE = 6; // 32 bit minimum
  public static final int STRINGTYPE = 7; // null terminated char[] Type

  public static final int MAXTYPE = STRINGTYPE;
  public static final int MAXTYPE_X = MINTTYPE;

  /**
   * Shares code 5 with MINTTYPE.
   */
  public static final int VARCHARTYPE = 5; // Varchar type

  /**
   * This high bit marks a descending key part; TYPEMASK takes it off to get the base type.
   */
  public static final int ISDESC = 0x80; // must be a positive value
  public static final int TYPEMASK = 0x7f;
  public static final int BYTEMASK = 0xff;
  public static final int BYTESHFT = 8;

  // For SPI ISAMProcess Functions
  public static final int ISMAXOBJPC = 32000; // Maximum size of object

  // For ISAMErase Functions
  public static final int ISNOCASE = 0x0100;

  // For Type size
  public static final int CHARSIZE = 1; // 1 byte
  public static final int INTSIZE = 2; // 2 bytes
  public static final int LONGSIZE = 4; // 4 bytes
  public static final int DOUBLESIZE = 8; // 8 bytes
  public static final int FLOATSIZE = 4; // 4 bytes

  public static final int MINTSIZE = 2; // 2 bytes minimum
  public static final int MLONGSIZE = 4; // 4 bytes minimum
  public static final int STRINGSIZE = 1; // 1 byte
  public static final int VARCHARSIZE = CHARSIZE; // 1 byte

  public static final int ISIZE = 2; // size of isam data type

  /* User defined types definitions */
  public static final int ISUSERTYPESTART = 100;

  public static final int COLLATE1 = 0x10;
  public static final int COLLATE2 = 0x20;
  public static final int COLLATE3 = 0x30;
  public static final int COLLATE4 = 0x40;
  public static final int COLLATE5 = 0x50;
  public static final int COLLATE6 = 0x60;
  public static final int COLLATE7 = 0x70;

  // For ISAMIndex Index Parts
  public static final int NPARTS = 20;

  // For ISAMIndex Index Types
  public static final int ISNODUPS = 0x00;
  public static final int ISDUPS = 0x01;
  public static final int DCOMPRESS = 0x02;
  public static final int LCOMPRESS = 0x04;
  /**
   * Value 0x0E, which combines the DCOMPRESS, LCOMPRESS and 0x08 bits.
   */
  public static final int TCOMPRESS = (DCOMPRESS | LCOMPRESS | 0x08);
  public static final int TCOMPRESS_C = 0x08;
  public static final int TCOMPRESS_O = 0x0A;
  public static final int COMPRESS = TCOMPRESS;
  public static final int COMPRESS_O = 0x10;
  /**
   * TNULL is the same bit as COMPRESS_O, and NULLKEY the same as ISCLUSTER.
   */
  public static final int TNULL = 0x10;
  public static final int NULLKEY = 0x20;
  public static final int ISCLUSTER = 0x20;

  /**
   * 0x11 contains the ISDUPS bit.
   */
  public static final int ISALL = 0x11;
  public static final int ISALL_C = 0x00;
  public static final int ISALL_CISAM = ISALL_C;
  public static final int ISNOCHANGE = 0x40;

  // For ISAMRead Mode
  public static final int ISFIRST = 0;
  public static final int ISLAST = 1;
  public static final int ISNEXT = 2;
  public static final int ISPREV = 3;
  public static final int ISCURR = 4;
  public static final int ISEQUAL = 5;
  public static final int ISGREAT = 6;
  public static final int ISGTEQ = 7;

  // For ISAMRead Lock
  public static final int ISLOCK = 0x00100;
  public static final int ISWAIT = 0x00400;
  public static final int ISWAIT_O = 0x0000;
  /**
   * Value 0x500: ask for a lock and wait for it.
   */
  public static final int ISLCKW = (ISLOCK | ISWAIT);
  public static final int ISSKIPLOCK = 0x1000;
  public static final int ISSKIPLOCK_C = 0x0200;
  public static final int ISSKIPLOCK_CISAM = ISSKIPLOCK_C;
  public static final int ISNOWAIT_O = 0x8;
  /**
   * The low three bits of a read mode give the positioning value, ISFIRST to ISGTEQ.
   */
  public static final int ISLTYPMASK = 0x07;

  // For ISAMSpanPages
  public static final int ISSPANNING = 0x0020;
  public static final int ISNONSPANNING = 0x0040;

  // For ISAMAudit Functions
  public static final int AUDSETNAME = 0;
  public static final int AUDGETNAME = 1;
  public static final int AUDSTART = 2;
  public static final int AUDSTOP = 3;
  public static final int AUDINFO = 4;
  /**
   * The sum of ISAMAudHead's field sizes without au_reclen: 2+4+2+2+4.
   */
  public static final int AUDHEADSIZE = 14;
  public static final int VAUDHEADSIZE = 16; // Header for user defined audit
  public static final int USERINFOSIZE = 10;

  /*
   * ERROR Definitions
   */

  public static final int EDUPL = 100;
  public static final int ENOTOPEN = 101;
  public static final int EBADARG = 102;
  public static final int EBADKEY = 103;
  public static final int ETOOMANY = 104;
  public static final int EBADFILE = 105;
  public static final int ENOTEXCL = 106;
  public static final int ELOCKED = 107;
  public static final int EKEXISTS = 108;
  public static final int EPRIMKEY = 109;
  public static final int EENDFILE = 110;
  public static final int ENOREC = 111;
  public static final int ENOCURR = 112;
  public static final int EFLOCKED = 113;
  public static final int EFNAME = 114;
  public static final int ENOLOK = 115;
  public static final int EBADMEM = 116;
  public static final int EBADCOLL = 117;
  public static final int ELOGREAD = 118;
  public static final int EBADLOG = 119;
  public static final int ELOGOPEN = 120;
  public static final int ELOGWRIT = 121;
  public static final int ENOTRANS = 122;
  public static final int ENOSHMEM = 123;
  public static final int ENOBEGIN = 124;
  public static final int ENONFS = 125;
  public static final int EBADROWID = 126;
  public static final int ENOPRIM = 127;
  public static final int ENOLOG = 128;
  public static final int EUSER = 129;
  public static final int ENODBS = 130;
  public static final int ENOFREE = 131;
  public static final int EROWSIZE = 132;
  public static final int EAUDIT = 133;
  public static final int ENOLOCKS = 134;
  public static final int EEXPIRED = 135;
  public static final int ENOCONNECT = 136;
  public static final int ENOCLIENTS = 137;
  /**
   * From here on several error names share codes, so a code alone cannot tell them apart.
   */
  public static final int ENOPARTN = 135;
  public static final int ENOEXTN = 136;
  public static final int EOYCHUNK = 137;
  public static final int EOVCHUNK = 137;
  public static final int EOYDBS = 138;
  public static final int EOVDBS = 138;
  public static final int EOYLOG = 139;
  public static final int EOVLOG = 139;
  public static final int EGBLSECT = 140;
  public static final int EOYPARTN = 141;
  public static final int EOVPARTN = 141;
  public static final int EOYPPAGE = 142;
  public static final int EOVPPAGE = 142;
  public static final int EDEADLOCK = 143;
  public static final int EDEADLOK = 143;
  public static final int EKLOCKED = 144;
  public static final int ENOMIRROR = 145;
  public static final int EDISKMODE = 146;
  public static final int EARCHIVE = 147;
  public static final int EARCHBUSY = 147;
  public static final int ENEMPTY = 148;
  public static final int EDEADDEM = 149;
  public static final int EDEMO = 150;
  public static final int EBADVCLEN = 151;
  public static final int EBADRMSG = 152;
  public static final int ENOMANU = 153;
  public static final int EDEADTIME = 154;
  public static final int EPMCHKBAD = 155;
  public static final int EBADSHMEM = 156;
  public static final int EINTERUPT = 157;
  public static final int ENOSMI = 158;
  public static final int ECOL_SPEC = 159;
  public static final int ENLS_LANG = 159; // same as ECOL_SPEC

  /* For AIX Buffer Manager */
  public static final int EB_BUSY = 160;
  public static final int EB_NOOPEN = 161;
  public static final int EB_NOBS = 162;
  public static final int EB_PAGE = 163;
  public static final int EB_STAMP = 164;
  public static final int EB_NOCOL = 165;
  public static final int EB_FULL = 166;
  public static final int EB_PSIZE = 167;
  public static final int EB_ARCH = 168;
  public static final int EB_CHKNLOG = 169;
  public static final int EB_IUBS = 170;
  public static final int EBADFORMAT = 171;

  public static final int ERECFULL = 21501;
  public static final int ELOGINCOMPAT = 21502;

  public static final int EB_SFULL = 180;
  public static final int EB_NOSUBSYS = 181;
  public static final int EB_DUPBS = 182;

  /* SPI Error Definitions */
  public static final int ES_PROCDEFS = 21584;
  public static final int ES_IILLVAL = 21586;
  public static final int ES_ICONFIG = 21595;
  public static final int ES_ILLUSRS = 21596;
  public static final int ES_ILLLCKS = 21597;
  public static final int ES_ILLFILE = 21598;
  public static final int ES_ILLBUFF = 21599;
  /* Operation System Error definition */
  public static final int ES_SHMGET = 25501;
  public static final int ES_SHMCTL = 25502;
  public static final int ES_SEMGET = 25503;
  public static final int ES_SEMCTL = 25504;

  // ISLKDEAD returned when deadlock
  // detected in lock manager
  public static final int ISLKDEAD = EDEADLOCK;

  /**
   * The high nibble holds the operation and the low part the file kind (IO_IDX to IO_LCK).
   */
  public static final int IS_OPEN = (1 << 4);
  public static final int IS_CREA = (2 << 4);
  public static final int IS_SEEK = (3 << 4);
  public static final int IS_READ = (4 << 4);
  public static final int IS_WRIT = (5 << 4);
  public static final int IS_LOCK = (6 << 4);
  public static final int IS_IOCTL = (7 << 4);

  public static final int IO_OPEN = (1 << 4);
  public static final int IO_CREA = (2 << 4);
  public static final int IO_SEEK = (3 << 4);
  public static final int IO_READ = (4 << 4);
  public static final int IO_WRIT = (5 << 4);
  public static final int IO_LOCK = (6 << 4);
  public static final int IO_IOCTL = (7 << 4);

  public static final int IO_IDX = 1;
  public static final int IO_DAT = 2;
  public static final int IO_AUD = 3;
  public static final int IO_LOK = 4;
  public static final int IO_SEM = 5;
  public static final int IO_LOG = 6;
  public static final int IO_LCK = 7;

  // for incore pointers in isam_data_list struct

  public static final int IC_DATREAD = 0;
  public static final int IC_BADDATA = 1;
  public static final int IC_DATFREE = 2;
  public static final int IC_IDXREAD = 3;
  public static final int IC_ORDER = 4;
  public static final int IC_COUNT = 5;
  public static final int IC_BADMAGIC = 6;
  public static final int IC_MATCH = 7;

  public static final int SUCCESS = 0;
  public static final int ISCLOSED = -1;
  public static final int NO_SUCH_FUNCTION = -2;
  public static final int INVALID_ARGS = -3;

}
