package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;

class ElfLinux extends ElfType {
  /**
   * Maintain a reference to the elf processor specific register
   * description class.
   */
  ElfRegister elfRegister;
  ElfRegister elfFPRRegister;

  int signal;

  /**
   * If a thread has been found in a NOTES section then set this variable
   * to point at the
   * entry for it in process.thread. If we find another NT_PRSTATUS NOTE entry
   * then this is cleared and a new one added into process.thread.
   */
  ExThread lastThread = null;

  static final int NT_PRSTATUS    = 0x01;
  static final int NT_PRFPREG     = 0x02;
  static final int NT_PRPSINFO    = 0x03;
  static final int NT_TASKSTRUCT  = 0x04;
  static final int NT_AUXV 	  = 0x06;
  static final int NT_PRXFPREG    = 0x46e62b7f;

  /**
   * @param elf  the Elf object that will read from
   * @param elfMachine the ELF machine type of the core file
   */
  ElfLinux(Elf elf, int elfMachine) {
    super(elf);
    DvUtils.trace("Elf type Linux", 2, false);
    // Only machine 21 gets an FPR reader and falls through to the general PPC one. An unlisted
    // machine leaves both readers null.
    switch (elfMachine) {
    case 3:
      this.elfRegister = new ElfNoteIA32();
      break;
    case 21:
      this.elfFPRRegister = new ElfFPRNotePPC();
      // falls through: also needs the general PPC registers
    case 20:
      this.elfRegister = new ElfNotePPC();
      break;
    case 22:
      this.elfRegister = new ElfNoteS390();
      break;
    case 50:
      this.elfRegister = new ElfNoteIA64();
      break;
    default:
      System.err.println("JVMRAS011: Unsupported machine type "+elfMachine+".");
    }
  }

  /**
   * Read a note with the Elf LINUX environment.
   * @param type the note type.
   * @param copyPos the position in the file to move to after processing this
   * note to ensure that the next note will be read.
   */
  void readNote(int type,long copyPos) throws IOException {

    switch(type) {

      case NT_PRSTATUS: {
        // The prStatus constructor writes the signal and pid into process, so process must exist
        // before the thread is built.
        if (process == null) {
          process = new ExProcess();
        }
        // Kept so that a following NT_PRFPREG note attaches its registers to this thread.
        process.addThread(lastThread = new prStatus());
        if (elfRegister == null) {
          /* No register reader for this machine, read past the registers */
          reader.setPos(copyPos);
        }
        break;
        }

      case NT_PRFPREG: {
        // Without a status note before it, or on a machine with no FPR reader, the note is skipped
        // by seeking to copyPos.
        if ( (this.elfFPRRegister != null) && (lastThread != null)) {

          elfFPRRegister.read(reader,lastThread);
        } else {
          /* Reset position */
          reader.setPos(copyPos);
        }

        break;
      }

      case NT_PRPSINFO: {
        // Replaces any process built from earlier status notes, carrying their state over. This
        // lets NT_PRPSINFO arrive before or after them.
        process = new PrPsInfo(process);
        break;
      }

      case NT_TASKSTRUCT: {
        reader.setPos(copyPos);
        break;
      }

      case NT_AUXV: {
        reader.setPos(copyPos);
        break;
      }

      case NT_PRXFPREG: {
        reader.setPos(copyPos);
        break;
      }


      /* Default, we're not sure what Note this is, read past it! */
      default:{
        System.err.println("JVMRAS012: Unexpected note type "+type+" found in core file - ignored.");
        reader.setPos(copyPos);
        break;
      }
    }
  }


   /*
    * Defn for struct prStatus in elf.h

    struct elf_prstatus
    {
	struct elf_prstatus_version version;

	struct elf_siginfo pr_info;	// Info associated with signal.
	short int pr_cursig;		// Current signal.
	struct sigaccum pr_sigaccum;	// Set of accumulating signals.

	__pid_t pr_pid;

	__pid_t pr_ppid;	// Parent's process ID.
	__pid_t pr_pgrp;	// Group number.
	__pid_t pr_sid;		// Session number.
	struct timeval pr_utime;	// User time.
	struct timeval pr_stime;	// System time.
	struct timeval pr_cutime;	// Cumulative user time.
	struct timeval pr_cstime;	// Cumulative system time.
	elf_gregset_t pr_reg;	// GP registers.
	int pr_fpvalid;		// True if math copro being used.
} ;


   struct elf_siginfo
 {
    int si_signo;			// Signal number.
    int si_code;			// Extra code.
    int si_errno;			// Errno.
 };


struct sigaccum
{
  unsigned long sa_flags;		// Flags.
  unsigned long sa_mask;		// Set of signals.
};


typedef long	intptr_t;
typedef unsigned long	uintptr_t;
}

*/

class prStatus extends ExThread {


 prStatus() throws IOException {

    // Reads follow the elf_prstatus layout in order. Each one advances the reader, so none may be
    // reordered or dropped.
    ElfLinux.this.process.signalNumber = reader.readWord();
    long code        = reader.readWord();
    long errno       = reader.readWord();
    long cursig      = reader.readHalf();
    // Skips the half-word after pr_cursig so the next fields line up.
    reader.readHalf(); // padding
    // The sigaccum fields are unsigned long, so they are read at address size, like the timeval
    // halves below.
    long pending     = reader.readAddress();
    long blocked     = reader.readAddress();
    ElfLinux.this.process.pid = reader.readWord();
    long ppid        = reader.readWord();
    long pgroup      = reader.readWord();
    long session     = reader.readWord();
    long utimeSec    = reader.readAddress();
    long utimeUsec   = reader.readAddress();
    long stimeSec    = reader.readAddress();
    long stimeUsec   = reader.readAddress();
    long cutimeSec   = reader.readAddress();
    long cutimeUsec  = reader.readAddress();
    long cstimeSec   = reader.readAddress();
    long cstimeUsec  = reader.readAddress();


    DvUtils.trace("signalNumber = " + ElfLinux.this.process.signalNumber, 2, false);
    DvUtils.trace("code = " + code, 2, false);
    DvUtils.trace("errno = " + errno, 2, false);
    DvUtils.trace("cursig = " + cursig, 2, false);
    DvUtils.trace("pending = " + Long.toHexString(pending), 2, false);
    DvUtils.trace("blocked = " + Long.toHexString(blocked), 2, false);

    DvUtils.trace("pid = " + ElfLinux.this.process.pid, 2, false);
    DvUtils.trace("ppid = " + ppid, 2, false);
    DvUtils.trace("pgroup = " + pgroup, 2, false);

    DvUtils.trace("session = " + session, 2, false);
    DvUtils.trace("utime = " + utimeSec + "." + utimeUsec, 2, false);
    DvUtils.trace("stime = " + stimeSec + "." + stimeUsec, 2, false);
    DvUtils.trace("cutime = " + cutimeSec + "." + cutimeUsec, 2, false);
    DvUtils.trace("cstime = " + cstimeSec + "." + cstimeUsec, 2, false);

    // pr_reg follows the last timeval and is parsed by the machine-specific reader from the
    // current position.
    if (elfRegister != null) {
      elfRegister.read(reader,this);
    }
 }

}

 /**
  * Picks out information from a NT_PRPSINFO note such as what program created
  * the core dump.

   struct elf_prpsinfo
{
  char	pr_state;		// numeric process state
  char	pr_sname;		// printable char representing pr_state
  char	pr_zomb;		// zombie
  char	pr_nice;		// nice val
  unsigned long	pr_flag; 	// flags
#ifdef BFD64
  int	pr_uid;
  int	pr_gid;
  pid_t	pr_pid, pr_ppid, pr_pgrp, pr_sid;
#else
  __u16   __pr_uid;
  __u16	__pr_gid;
  pid_t	pr_pid, pr_ppid, pr_pgrp, pr_sid;
#endif
  // Lots missing
  char	pr_fname[16];		//NULL terminated about a filename
  char	pr_psargs[80];		// Initial part of argument list
};

  */
class PrPsInfo extends ExProcess {
   PrPsInfo(ExProcess embryoProcess) throws IOException {

       // Null when this note comes before any status note. pid, signal and threads then keep their
       // defaults.
       if (embryoProcess != null) {

         DvUtils.trace("Copy over values from the embryonic process", 2, false);
         this.pid = embryoProcess.pid;
         this.signalNumber = embryoProcess.signalNumber;
         // Assigns the same thread reference, so the two processes share it.
         this.thread         = embryoProcess.thread;
         this.currentThread   = embryoProcess.currentThread;
       }

    // The four char fields sit in the first word. Reading a whole word also skips its padding;
    // with a size of 8, bytes 4–7 are skipped.
    byte wordArray[] = new byte[reader.wordLength.size];
    reader.readBuffer(wordArray);

    // Bytes are signed, so values from 0x80 up become negative.
    long state = wordArray[0];
    long sname = wordArray[1];
    long zombie = wordArray[2];
    long nice = wordArray[3];


    long flags = reader.readAddress();

    long  uid  = reader.readUid();

    long  gid  = reader.readUid();

    // These are local and only traced. this.pid keeps the value from the status note.
    long pid    =  reader.readWord();
    long ppid   =  reader.readWord();
    long pgrp   =  reader.readWord();
    long sid    =  reader.readWord();

    // Fixed 16- and 80-byte fields are read in full to stay aligned, then trimmed.
    String command     = reader.readString(16).trim();
    String commandLine = reader.readString(80).trim();

    generateExecutable(command,commandLine);


    DvUtils.trace("state = " + Long.toHexString(state), 2, false);
    DvUtils.trace("sname = " + Long.toHexString(sname), 2, false);
    DvUtils.trace("zombie = " + Long.toHexString(zombie), 2, false);
    DvUtils.trace("nice = " + Long.toHexString(nice), 2, false);
    DvUtils.trace("flags = " + Long.toHexString(flags), 2, false);
    DvUtils.trace("uid = " + uid, 2, false);
    DvUtils.trace("gid = " + gid, 2, false);
    DvUtils.trace("pid = " + pid, 2, false);
    DvUtils.trace("ppid = " + ppid, 2, false);
    DvUtils.trace("pgrp = " + Long.toHexString(pgrp), 2, false);
    DvUtils.trace("sid = " + Long.toHexString(sid), 2, false);

    DvUtils.trace("command = " + command, 2, false);
    DvUtils.trace("executable = " + this.executable, 2, false);
    DvUtils.trace("commandLine = " + commandLine, 2, false);

  }
}
 }
