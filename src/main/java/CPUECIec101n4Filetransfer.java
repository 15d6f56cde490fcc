/*
 * Drives one side of an IEC file transfer, one step per call to Loop with a received frame, or
 * with null when there is nothing to receive. setup loads the local file into Filebuffer and
 * stores the addressing; Restart puts the machine in idle state 1. From idle, a file-ready frame
 * starts receiving through states 100 to 102, and a call-file frame starts sending through states
 * 200 to 204. Every send helper fills one shared Message and stays silent while Filebuffer is
 * null, so setup must succeed before any frame goes out, even when only receiving.
 */
import DE.realthoughts.comprotware.testtool.CPTTEngUserV2MessageIECASDU;
import DE.realthoughts.comprotware.testtool.CPTTEngUserV2Support;
import DE.realthoughts.comprotware.testtool.jCPlibTDMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

// IEC 60870-5-101/104 file transfer state machine
public class CPUECIec101n4Filetransfer {
	public static final String FVMId = 
		"<$Header: CPUECIec101n4Filetransfer.java   - 22   - 22-Jul-11 12:49:45$>";

	public static final String Version =
		"<$Version: 22$>";
	
	/**
	 * Return codes of setup, getFilelength and readFile; only OK means Filebuffer holds the file.
	 */
	public static final int		OK							= 0;
	public static final int		PARSE_ERROR 				= 1;
	public static final int		CANNOT_OPEN_FILE			= 2;
	public static final int		CANNOT_READ_FILE 			= 3;
	public static final int		CANNOT_CLOSE_FILE 			= 4;

										
	private static final int 	DiagnosisLevel 				= 0;
	
	/**
	 * Sections are numbered from 1, so section n starts at byte
	 * (n-1)*MaxSegmentsPerSection*MaxSegmentlength.
	 */
	private static final int 	FIRST_SECTIONNAME 			= 1;
	/**
	 * Also caps the file size accepted by setup: with 200-byte segments and 4 per section,
	 * 200*4*255 = 204000 bytes.
	 */
	private static final int	MAX_SECTIONS_PER_FILE 		= 255;
		
	/**
	 * Each counter grows on every update, so a poller sees a new entry even when the text repeats.
	 */
	public int					StatuslineRunningCounter;
	public int					MessageLogRunningCounter;
	
	public String 				Statusline;	// Status
	public String 				MessageLog; // Log file and/or log window
	
	public int 					Machinestate; // Current state of the state machine
	
	/**
	 * Set by interruptTransfer. Only the sending states 201 to 203 read these flags, and state 1
	 * clears them.
	 */
	private boolean 			TransferExternallyInterrupted;
	private boolean 			TransferExternallyInterrupted_QuickSend;
	
	private int 				OldMachinestate;
	
	private int					CommonAddress;
	private int					InfoObjAddr;
	private int					IECFilename;
	/**
	 * Current 1-based section while sending; state 1 resets it to FIRST_SECTIONNAME.
	 */
	private int					Sectionname;
	private int					Sectionlength;
	/**
	 * Segment index within the current section, from 0; the file-wide index is
	 * (Sectionname-1)*MaxSegmentsPerSection+Segmentname.
	 */
	private int					Segmentname;
	private int					sentFilelength;
	private int					sentSegments;
	private int					NoOfSegmentsToSend;
	private int					expectedIECFilename;
	private int					expectedFilelength;
	private int					expectedNoOfSegments;
	private int					expectedSectionlength;
	private int					expectedSectionname;
	private int					receivedFilelength;
	private int					receivedSegments;
	private int					receivedSectionlength;
	/**
	 * Received segments are written here only when it is not empty, which setup allows only with
	 * KeepPathAndFilename.
	 */
	private String				PathNFilename = "";			// Path and Filename	
	/**
	 * Both must be positive before Loop handles a file-ready or call-section frame, since Loop
	 * divides by MaxSegmentlength.
	 */
	private int					MaxSegmentsPerSection;
	private int					MaxSegmentlength;
	/**
	 * Running byte sums modulo 256, per section and per file, compared with or sent as the CHS
	 * byte.
	 */
	private int					SectionCHS;
	private int 				FileCHS;
	/**
	 * Whole file in memory; the send helpers take segment bytes from it by offset.
	 */
	private byte[]				Filebuffer;
	private long				Filelength;
	private File				Filerepresentation;
	private FileInputStream		Filereader;
	private FileOutputStream	Filewriter;
	
	/**
	 * One instance, rebuilt by each send helper, so frames are built one at a time.
	 */
	private CPTTEngUserV2MessageIECASDU Message = new CPTTEngUserV2MessageIECASDU();

	public CPUECIec101n4Filetransfer(){
		Statusline = "Ready"; StatuslineRunningCounter = 0;
		MessageLog = "Ready"; MessageLogRunningCounter = 0;
	}
	
	/**
	 * Unlike resetMachine, also clears both interrupt flags.
	 */
	public void Restart(){
		Machinestate = 1;
		OldMachinestate = -1;
		
		TransferExternallyInterrupted = false;
		TransferExternallyInterrupted_QuickSend = false;
	}


	public void Finish(){
	}

	public void Loop(jCPlibTDMessage RxMessage){ 
		int len;
		int TypeIdent;
		int VSQ;
		int COT;
		int CA;
		int IOA;
		int IOBuffer[];
		
		// A null message still runs the switch, which lets states 201 and 202 send without any
		// input.
		if (RxMessage != null){
			CPTTEngUserV2MessageIECASDU RxMessageASDU;

			len = RxMessage.len();
			RxMessageASDU = CPTTEngUserV2MessageIECASDU.getInstanceFromMessage(RxMessage);
			TypeIdent = RxMessageASDU.getTypeIdent();
			VSQ       = RxMessageASDU.getVSQ();
			COT       = RxMessageASDU.getCOT(); 
			CA        = RxMessageASDU.getCA();
			IOA       = RxMessageASDU.getIOA();
			IOBuffer  = RxMessageASDU.getIOBuffer();
		
		}else{  // RxMessage == null
			len = 0;
			TypeIdent 	= 0;
			VSQ 		= 0;
			COT 		= 0;
			CA 			= 0;
			IOA 		= 0;
			IOBuffer 	= null;
		}
	
		// Returning here freezes every state, including the sending ones, until the link comes
		// back.
		if (CPTTEngUserV2Support.isLinkUp() == false)
			return; // Do nothing if link is down
			
		// Check for Rx message direction in bidirectional mode
		if (len > 0){
			// In bidirectional mode, frames whose Direction is 1 are skipped while this side is
			// controlling, and frames whose Direction is 2 while it is controlled.
			if (RxMessage.Direction == 1 && isControlling()) return;
			if (RxMessage.Direction == 2 && isControlled()  ) return;
		}

		// State machine: 1 = idle, 100..102 = receiving a file, 200..204 = sending a file
		switch(Machinestate){
			case 1: // Init
				Sectionname = FIRST_SECTIONNAME;
				TransferExternallyInterrupted = false;
				TransferExternallyInterrupted_QuickSend = false;
				// A finished receive leaves the writer open; it is closed on the next call once
				// the machine is back in idle.
				if (Filewriter != null){
					try {
						Filewriter.close();
					}catch(Exception e){
						CPTTEngUserV2Support.print(this.getClass(), 5, "Cannot close file \""+PathNFilename+"\"");
					}; 
					Filewriter = null;
				}
				// The length check guards every IOBuffer index read below.
				if(len > 8){
					if ((TypeIdent == 120)&&(VSQ == 1)&&(COT == 13)&&(CA==CommonAddress)&&(IOA==InfoObjAddr)&&(IOBuffer[5/*QUP*/]) == 0){ 
						// Filename takes two bytes and length three, low byte first; bytes 16, 39,
						// 0 give 10000 bytes, which with 200-byte segments is 50 segments, and
						// 10001 bytes would round up to 51.
						expectedIECFilename 		= IOBuffer[0]+IOBuffer[1]*256;
						expectedFilelength			= IOBuffer[2]+IOBuffer[3]*256+IOBuffer[4]*256*256;
						expectedNoOfSegments 		= expectedFilelength/MaxSegmentlength;
						if (expectedFilelength % MaxSegmentlength > 0)
							expectedNoOfSegments++;
						sendSelectCall(/*Request*/2);
						Machinestate = 100;
						setStatusline("File ready received");
						appendMessageLog("File ready received");
					}
					if ((TypeIdent == 122)&&(VSQ == 1)&&(COT == 13)&&(CA==CommonAddress)&&(IOA==InfoObjAddr)){ 
						// A select-file request is answered with a file-ready frame only; the
						// machine stays idle.
						if (IOBuffer[3] == 1/*Take Ready*/) sendFileReady();
						if (IOBuffer[3] == 2/*SCQ*/){ 
							if ((IOBuffer[0]+IOBuffer[1]*256) != IECFilename) 
								{CPTTEngUserV2Support.print("Bad IECFilename"); break;}
							expectedSectionname 		= IOBuffer[2];
							// Section length is the full capacity, cut to what is left of the
							// file: 1050 bytes with 4 segments of 200 give 800 for section 1 and
							// 250 for section 2.
							Sectionlength = MaxSegmentsPerSection*MaxSegmentlength;
							if ((Filelength-(Sectionname-1)*MaxSegmentsPerSection*MaxSegmentlength) < Sectionlength)
								Sectionlength = (int)(Filelength-(Sectionname-1)*MaxSegmentsPerSection*MaxSegmentlength);
							sendSectionReady();
							// Resets the per-file totals before any segment is sent; SectionCHS is
							// reset in state 200.
							FileCHS 					= 0;
							sentFilelength				= 0;
							sentSegments				= 0;
							Machinestate 				= 200;
							setStatusline("Call File received");
							appendMessageLog("Call File received");
						}
					}
					// Cause of transmission 5 is a request, answered with the one-entry directory.
					if ((TypeIdent == 122)&&(VSQ == 1)&&(COT == 5)&&(CA==CommonAddress)&&(IOA==InfoObjAddr))				
						sendDirectory();
				}
				break;
// ======Controlled====================    
			case 100: //	File Ready -> Machinestate = 101
				// The frame must carry the next section's name and length, with byte 6 equal to 0.
				if((len > 8)&&(TypeIdent == 121)&&(VSQ == 1)&&(COT == 13)
					&&(CA==CommonAddress)&&(IOA==InfoObjAddr)&&(IOBuffer[6]) == 0){
					expectedSectionname 		= IOBuffer[2];
					expectedSectionlength		= IOBuffer[3]+IOBuffer[4]*256+IOBuffer[5]*256*256;
					sendSelectCall(/*SCQ*/6);
					SectionCHS 					= 0;
					FileCHS 					= 0;
					receivedFilelength			= 0;
					receivedSegments			= 0;
					receivedSectionlength		= 0;
					Machinestate 				= 101;
					try {			
						// Opening the stream truncates the path setup read from; Filebuffer
						// already holds the old content.
						if (PathNFilename.length() > 0){
							Filewriter = new	FileOutputStream(PathNFilename);
						}else{
							Filewriter = null;
						} 

					}catch(Exception e){
						CPTTEngUserV2Support.print(this.getClass(), 5, "Cannot create Writer for file \""+PathNFilename+"\"");
						Filewriter = null;
					};
				}
				break;
			case 101: // -> Machinestate = 102
				if(len > 8){
					if ((TypeIdent == 125)&&(VSQ == 1)&&(COT == 13)&&(CA==CommonAddress)&&(IOA==InfoObjAddr)){
						// LSEQ gives the data length; data starts at index 4, so the check keeps
						// 4+LSEQ within IOBuffer.
						int l_Segmentlength 	= IOBuffer[3/*LSEQ*/];
						if ((l_Segmentlength < 0) || (l_Segmentlength > IOBuffer.length-4))
							{CPTTEngUserV2Support.print("Bad Segmentlength"); break;}
						for(int i=0; i<l_Segmentlength; i++){
							int b = IOBuffer[4+i];	// Buffer[0] .. Buffer[LSEQ-1]
							SectionCHS = SectionCHS+b; SectionCHS = SectionCHS % 256;
							FileCHS    = FileCHS+b;    FileCHS    = FileCHS    % 256;
						}
						receivedFilelength 		+= l_Segmentlength;
						receivedSegments++;
						receivedSectionlength	+= l_Segmentlength;
						setStatusline(receivedFilelength+" of "+expectedFilelength+" bytes/"+
								receivedSegments+" of "+expectedNoOfSegments+" segments received");
						// A failed write drops the writer, so the rest of the transfer is still
						// counted and checksummed but not stored.
						if (Filewriter != null){
							try {			
								for(int i=0; i<l_Segmentlength; i++){
									Filewriter.write(IOBuffer[4+i]);	// Buffer[0] .. Buffer[LSEQ-1]
								}
							}catch(Exception e){
								CPTTEngUserV2Support.print(this.getClass(), 5, "Cannot write file \""+PathNFilename+"\"");
								Filewriter = null;
							};
						}
						if (TransferExternallyInterrupted_QuickSend ){
						}
					}
					if ((TypeIdent == 123)&&(VSQ == 1)&&(COT == 13)&&(CA==CommonAddress)&&(IOA==InfoObjAddr)){
						// Checksum and length mismatches are only printed; the section is
						// acknowledged anyway.
						if (IOBuffer[3] == 3/*LSQ*/){ // LastSectionOk
							if (SectionCHS != IOBuffer[4/*CHS*/]) CPTTEngUserV2Support.print("Bad Section CHS");
							if (expectedSectionlength != receivedSectionlength) CPTTEngUserV2Support.print("Expected != received Sectionlength");
							sendAckFileSection(3 /*LSQ*/);
							receivedSectionlength = 0;
							Machinestate = 102;
						}
						if (IOBuffer[3] == 4/*LSQ*/){ // Deactivation
							setStatusline("Deactivation received");
							appendMessageLog("Deactivation received");
							sendAckFileSection(4/*LSQ*/);
							Machinestate = 1;
							break;
						}
					}
				}
				break;
			// A new section-ready frame here returns to 101 and resets only SectionCHS, so FileCHS
			// and the totals run across sections.
			case 102: // Wait for LastFileOk
				if(len > 8){
					if ((TypeIdent == 123)&&(VSQ == 1)&&(COT == 13)&&(CA==CommonAddress)&&(IOA==InfoObjAddr)){
						// The writer stays open until state 1 closes it on the next call.
						if (IOBuffer[3] == 1/*LSQ*/){ // LastFileOk
							if (FileCHS != IOBuffer[4/*CHS*/]) CPTTEngUserV2Support.print("Bad File CHS");
							if (expectedFilelength != receivedFilelength) CPTTEngUserV2Support.print("Expected != received Filelength");
							sendAckFileSection(1 /*LSQ*/);
							Machinestate = 1;
						}
						if (IOBuffer[3] == 2/*LSQ*/){ 
							setStatusline("Deactivation received");
							appendMessageLog("Deactivation received");
							sendAckFileSection(2/*LSQ*/);
							Machinestate = 1;
							break;
						}
					}
					if((TypeIdent == 121)&&(VSQ == 1)&&(COT == 13)
						&&(CA==CommonAddress)&&(IOA==InfoObjAddr)&&(IOBuffer[6]) == 0){
							expectedSectionname 		= IOBuffer[2];
							expectedSectionlength		= IOBuffer[3]+IOBuffer[4]*256+IOBuffer[5]*256*256;
							sendSelectCall(/*SCQ*/6);
							SectionCHS 					= 0;
							Machinestate 				= 101;
					}
				}
				break;
// ======Controlling===================    
			case 200: 
				if(len > 8){ 
					if ((TypeIdent == 122)&&(VSQ == 1)&&(COT == 13)&&(CA==CommonAddress)&&(IOA==InfoObjAddr)&&
						(IOBuffer[3] == 6/*SCQ*/)){
						if ((IOBuffer[0]+IOBuffer[1]*256) != IECFilename) 
							{CPTTEngUserV2Support.print("Bad IECFilename"); break;}
						if (IOBuffer[2/*Sectionname*/] != Sectionname) 
							{CPTTEngUserV2Support.print("Bad Sectionname"); break;}
						Segmentname = 0;
						SectionCHS = 0;
						Machinestate = 201;
						// Total count for the whole file, rounded up, used only in the status
						// line: 1050 bytes in 200-byte segments give 6.
						NoOfSegmentsToSend = (int)(Filelength/MaxSegmentlength); 
						if (Filelength%MaxSegmentlength > 0)
							NoOfSegmentsToSend++;
					}
				}
				break;
			// Sends at most one segment per call, so the caller must keep calling Loop, with null
			// if need be, until 202 is reached.
			case 201: 				//SendSection: send MaxSegmentsPerSection segments -> Machinestate = 202
				if(Segmentname >= MaxSegmentsPerSection ){
					Machinestate = 202;
					break;
				}
				// Sends one deactivate-section frame and clears only the quick flag; the other
				// flag stays set, so state 202 ends the transfer.
				if (TransferExternallyInterrupted_QuickSend  ){
					sendLastSegmentSection(4/*LSQ*/, SectionCHS);
					setStatusline("Deactivation sent (Quick)");
					appendMessageLog("Deactivation sent (Quick)");
					TransferExternallyInterrupted_QuickSend = false;
				}
				// A full-length segment goes out only while the file reaches this segment's end.
				// With 200-byte segments, section 1 and segment 0, that needs Filelength >= 200.
				// The shorter remainder is sent by the block below.
				if (Filelength >= ((Sectionname-1)*MaxSegmentsPerSection+Segmentname+1)*MaxSegmentlength){
					// While the application queue level is 85 or more, nothing is sent and the
					// same segment is tried again on a later call.
					if ((CPTTEngUserV2Support.getApplLayerQueueLevel(2) < 85))	{
						sendSegment((Sectionname-1)*MaxSegmentsPerSection+Segmentname, MaxSegmentlength);
						sentFilelength += MaxSegmentlength;
						sentSegments++;
						setStatusline(sentFilelength+" of "+Filelength+" bytes/"+
									sentSegments+" of "+NoOfSegmentsToSend+" segments sent");
						Segmentname++;
						break;
					}else{
						setStatusline("Waiting for free queue space");
						break;
					}
				}
				// Reached once the file ends inside this segment: 1050 bytes give 5 full segments,
				// then one of 50 bytes. For an exact multiple nothing remains and the step below
				// ends the section.
				if ((Filelength % MaxSegmentlength) != 0){
					if ((CPTTEngUserV2Support.getApplLayerQueueLevel(2) < 85))	{
						sendSegment((Sectionname-1)*MaxSegmentsPerSection+Segmentname, (int)(Filelength % MaxSegmentlength));
						sentFilelength += (int)(Filelength % MaxSegmentlength);
						sentSegments++;
						setStatusline(sentFilelength+" of "+Filelength+" bytes/"+
								sentSegments+" of "+NoOfSegmentsToSend+" segments sent");
						Segmentname++;
						Machinestate = 202;
						break;
					}else{
						setStatusline("Waiting for free priority queue space");
						break;
					}
				}
				// Nothing left to send in this section
				Machinestate = 202;
				break;
			// Runs without a received frame and sends the last-segment frame with SectionCHS.
			case 202: 	// -> Machinestate = 203 
				if (TransferExternallyInterrupted){
					sendLastSegmentSection(4/*LSQ*/,SectionCHS);
					Machinestate = 1;
					setStatusline("Deactivation sent");
					appendMessageLog("Deactivation sent");
					TransferExternallyInterrupted = false;
					break;
				}else{
					sendLastSegmentSection(3,SectionCHS);
					Machinestate = 203;
				}
				break;
			case 203: 	// Wait for section acknowledge
				if(len > 8){
					if ((TypeIdent == 124)&&(VSQ == 1)&&(COT == 13)&&(CA==CommonAddress)&&(IOA==InfoObjAddr) &&
						(IOBuffer[3] == 3) /*LSQ*/){
						if ((IOBuffer[0]+IOBuffer[1]*256) != IECFilename) 
							{CPTTEngUserV2Support.print("Bad IECFilename"); break;}
						if (IOBuffer[2/*Sectionname*/] != Sectionname) 
							{CPTTEngUserV2Support.print("Bad Sectionname"); break;}
						// The file is done when the next segment's offset reaches its end: section
						// 2 ending at segment 2, with 4 segments of 200 per section, gives
						// (4+2)*200 = 1200 >= 1050.
						if (((Sectionname-1)*MaxSegmentsPerSection+Segmentname)*MaxSegmentlength >= Filelength){ 
							if (TransferExternallyInterrupted){
								sendLastSegmentSection(2,FileCHS);
								Machinestate = 1;
								setStatusline("Deactivation sent");
								appendMessageLog("Deactivation sent");
								TransferExternallyInterrupted = false;
								break;
							}else{
								// LSQ 1 closes the file with FileCHS; an interrupt sends LSQ 2
								// instead and returns to idle.
								sendLastSegmentSection(1,FileCHS);
								Machinestate = 204;
							}
						}else{
							// Send next section
							Sectionname++;
							// The section name travels in one byte. setup rejects files needing
							// more than MAX_SECTIONS_PER_FILE sections of full length.
							if (Sectionname > MAX_SECTIONS_PER_FILE) 
								{CPTTEngUserV2Support.print("Sectionname>255"); Machinestate = 1; break;}
							
							Segmentname = 0;
							SectionCHS = 0;
							// Same clipping as in state 1, now for the new section, before
							// sendSectionReady reads Sectionlength.
							Sectionlength = MaxSegmentsPerSection*MaxSegmentlength; 
							if ((Filelength - (Sectionname-1)*MaxSegmentsPerSection*MaxSegmentlength) < Sectionlength) 
								Sectionlength = (int)(Filelength-(Sectionname-1)*MaxSegmentsPerSection*MaxSegmentlength);
							sendSectionReady();
							Machinestate = 200;

							break;
						}
					}
				}
				break;
			case 204:
				if(len > 8){
					// Any acknowledge with the right file and section ends the transfer.
					if ((TypeIdent == 124)&&(VSQ == 1)&&(COT == 13)&&(CA==CommonAddress)&&(IOA==InfoObjAddr)){
						if ((IOBuffer[0]+IOBuffer[1]*256) != IECFilename) 
							{CPTTEngUserV2Support.print("Bad IECFilename"); break;}
						if (IOBuffer[2/*Sectionname*/] != Sectionname) 
							{CPTTEngUserV2Support.print("Bad Sectionname"); break;}
						Machinestate = 1;
					}
				}
				break;
			default:
				Machinestate = 1;
				break;
		}
		OldMachinestate = Machinestate;
	} // END STATE MACHINE

	/**
	 * Stores the addressing and sizes first, so they are set even when loading the file fails. Any
	 * failure leaves Filebuffer null, which silences all send helpers.
	 */
	public int setup(int CommonAddress, int InfoObjAddr, int Filename, 
		int MaxSegmentsPerSection, int MaxSegmentlength, String PathNFile, boolean KeepPathAndFilename){

		this.CommonAddress	 		= CommonAddress;
		this.InfoObjAddr 	 		= InfoObjAddr;
		this.IECFilename 	 		= Filename;
		this.MaxSegmentsPerSection 	= MaxSegmentsPerSection;
		this.MaxSegmentlength 		= MaxSegmentlength;
		
		int ReturnCode;
		
		if ((ReturnCode=getFilelength(PathNFile))!=OK) {
			setStatusline("Cannot get filelength");
			appendMessageLog("Cannot get filelength");
			Filebuffer = null;
			return ReturnCode;
		}; // Get filelength
		
		if (Filelength > MaxSegmentlength * MaxSegmentsPerSection * MAX_SECTIONS_PER_FILE){
			setStatusline("File too long");
			appendMessageLog("File too long");
			Filebuffer = null;
			return PARSE_ERROR;
		}; 
			
		if ((ReturnCode=readFile(PathNFile))!= OK) { 
			setStatusline("Cannot read file");
			appendMessageLog("Cannot read file");
			Filebuffer = null;
			return ReturnCode;
		}; // Read file
			
		// Without KeepPathAndFilename the path is cleared, so state 100 opens no writer and
		// received data is only checked.
		if (KeepPathAndFilename){
			this.PathNFilename = PathNFile;
		}else{
			this.PathNFilename = "";
		};
		
		return OK;
	} 
		
	public int getFilelength(String PathNFile){
		Filerepresentation = new File(PathNFile);
		if (Filerepresentation == null){ 
			CPTTEngUserV2Support.print(this.getClass(), 5, "Cannot create filerepresentation for file \""+PathNFile+"\"");
			Filelength = 0;
			Filebuffer = null; 
			return CANNOT_OPEN_FILE;
		}; 
		// File.length gives 0 for a missing file, so that case passes here and fails when readFile
		// opens the stream.
		Filelength = Filerepresentation.length();
		return OK;
	}
		
	public int readFile(String PathNFile){
		try {
			Filerepresentation = new File(PathNFile);
			// A missing or unreadable file throws here and returns CANNOT_OPEN_FILE.
			Filereader = new FileInputStream(PathNFile);
		}catch (Exception e){
			Filebuffer = null;
			return CANNOT_OPEN_FILE;
		}
		if (Filebuffer != null){
			Filebuffer = null;
			System.runFinalization();
		}	
		Filelength = Filerepresentation.length();
		// The cast to int is kept small by setup's size limit, which runs before this call.
		Filebuffer = new byte[(int)Filelength];

		// read the contents of the file to buffer, beginning at start address 0 
		try{
			// One read call fills the buffer from offset 0.
			Filereader.read(Filebuffer, 0, (int)Filelength);
		}catch (Exception e){
			Filebuffer = null; 
			return CANNOT_READ_FILE;
		}
		try {
			Filereader.close();
		}catch(Exception e){
			CPTTEngUserV2Support.print(this.getClass(), 5, "Cannot close file \""+PathNFile+"\"");
			// A close failure drops the buffer even though the data was read.
			Filebuffer = null;
			return CANNOT_CLOSE_FILE;
		};
		Filereader = null;
		return OK;
	}
	
	public void resetMachine(){
		// Changes only the state; interrupt flags are kept.
		Machinestate = 1;
	}
	
	/**
	 * Takes effect only while sending: 201 reacts to the quick flag, 202 and 203 to the other one.
	 */
	public void interruptTransfer(){ 
		TransferExternallyInterrupted = true;
		TransferExternallyInterrupted_QuickSend = true;
	}
	
	/**
	 * Tells the caller whether the last setup succeeded.
	 */
	public boolean isFilebufferSet(){ 
		if (Filebuffer != null)
			return true;
		else
			return false;
	}
	
	public int sendFileReady(){
		int l_Filelength;
					
		if (Filebuffer != null){
			l_Filelength = (int)Filelength;
		
			Message.setTypeIdent(120);
			Message.setVSQ(1);
			Message.setCOT(13,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr);
			// Length split: 70000 bytes go out as 112, 17 and 1, low byte first.
			Message.copy(IECFilename % 256, IECFilename / 256);
			Message.cat(  l_Filelength % 256, 
						( l_Filelength % 65536)/256, 
							l_Filelength/65536);
			Message.cat(0); // QUP
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * Sends the current Sectionname and Sectionlength fields, so Loop sets both before calling it.
	 */
	public int sendSectionReady(){
		if (Filebuffer != null){
			Message.setTypeIdent(121);
			Message.setVSQ(1);
			Message.setCOT(13,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr); 
			Message.copy(IECFilename % 256, IECFilename / 256);
			Message.cat(Sectionname);
			Message.cat(  Sectionlength % 256, 
						( Sectionlength % 65536)/256, 
							Sectionlength/65536);
			Message.cat(0); //RQP
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * Echoes the filename and section taken from received frames. Loop passes 2 when idle and 6 in
	 * states 100 and 102.
	 */
	public int sendSelectCall(int Qualifier){
		if (Filebuffer != null){
			Message.setTypeIdent(122);
			Message.setVSQ(1);
			Message.setCOT(13,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr);
			Message.copy(expectedIECFilename % 256, expectedIECFilename / 256);
			Message.cat(expectedSectionname);
			Message.cat(Qualifier); 
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * Asks for the directory with filename 0 and qualifier 0.
	 */
	public int sendCallDirectory(){ 
		if (Filebuffer != null){
			Message.setTypeIdent(122);
			Message.setVSQ(1);
			Message.setCOT(5,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr);
			Message.copy(0,0);
			Message.cat(0); // Filename 16 -> 0
			Message.cat(0); //SCQ -> 0
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * Selects the local file with qualifier 1.
	 */
	public int sendSelectFile(){ 
		if (Filebuffer != null){
			Message.setTypeIdent(122);
			Message.setVSQ(1);
			Message.setCOT(13,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr);
			Message.copy(IECFilename % 256, IECFilename / 256);
			Message.cat(Sectionname);
			Message.cat(1); // Qualifier
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * SegmentNo is file-wide, so bytes start at SegmentNo*MaxSegmentlength. Each sent byte is
	 * added to both checksums, so SectionCHS must be reset per section and FileCHS per file.
	 */
	public int sendSegment(int SegmentNo, int Length){ 
		if (Filebuffer != null){
			Message.setTypeIdent(125);
			Message.setVSQ(1);
			Message.setCOT(13,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr);
			Message.copy(IECFilename % 256, IECFilename / 256);
			Message.cat(Sectionname);
			Message.cat(Length);
			for(int i=0; i<Length; i++){
				byte b = Filebuffer[SegmentNo*MaxSegmentlength+i];
				Message.cat(b);
				SectionCHS = SectionCHS+b; SectionCHS = SectionCHS % 256;
				FileCHS    = FileCHS+b;    FileCHS    = FileCHS    % 256;
			}
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * Loop passes 3 for last segment, 4 to deactivate a section, 1 for last section and 2 to
	 * deactivate the file; CHS is the matching sum.
	 */
	public int sendLastSegmentSection(int LSQ,int CHS){ 
		if (Filebuffer != null){
			Message.setTypeIdent(123);
			Message.setVSQ(1);
			Message.setCOT(13,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr);
			Message.copy(IECFilename % 256, IECFilename / 256);
			Message.cat(Sectionname);
			Message.cat(LSQ);
			Message.cat(CHS);
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * Uses the expected filename and section from received frames, with the LSQ being
	 * acknowledged.
	 */
	public int sendAckFileSection(int LSQ){ 
		if (Filebuffer != null){
			Message.setTypeIdent(124);
			Message.setVSQ(1);
			Message.setCOT(13,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr);
			Message.copy(expectedIECFilename % 256, expectedIECFilename / 256);
			Message.cat(expectedSectionname);
			Message.cat(LSQ);
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * VSQ 128+1 marks a sequence with one entry: the local file's name and length, status byte 0,
	 * then fixed bytes.
	 */
	public int sendDirectory(){ 
		int l_Filelength;
		int Directoryentries=1;
		if (Filebuffer != null){
			l_Filelength = (int)Filelength;
			Message.setTypeIdent(126);
			Message.setVSQ(128+Directoryentries);
			Message.setCOT(3,0); 
			Message.setCA(CommonAddress);
			Message.setIOA(InfoObjAddr);
			Message.copy(IECFilename % 256, IECFilename / 256);
			Message.cat(  l_Filelength % 256, 
						( l_Filelength % 65536)/256, 
							l_Filelength/65536);
			Message.cat(0); // SOF
			Message.cat(0,0,0,15,15);
			Message.cat(5,99);
		
			// Io message to transmit to MessageClient
			// and send to the MessageClient:
			CPTTEngUserV2Support.sendApplLayerMsg(Message);
		}
		return OK; 
	}
	
	/**
	 * Sent whether or not a file is loaded; IOA is 0 and the single byte 1 is the reset qualifier.
	 */
	public int sendResetProcess(){
		Message.setTypeIdent(105);
		Message.setVSQ(1);
		Message.setCOT(6,0); 
		Message.setCA(CommonAddress);
		Message.setIOA(0);
		Message.copy(1); // Send global reset

		// Io message to transmit to MessageClient
		// and send to the MessageClient:
		CPTTEngUserV2Support.sendApplLayerMsg(Message);
		return OK; 
	}
	
	private void setStatusline(String s){
		Statusline = s;
		StatuslineRunningCounter++;
	}
	
	/**
	 * Replaces the text rather than adding to it; readers rely on the counter to notice each
	 * entry.
	 */
	private void appendMessageLog(String s){
		MessageLog  		= s;
		MessageLogRunningCounter++;
	}

	/**
	 * Both only pass on the support library's current role, used to filter frames by direction.
	 */
	public static boolean isControlling(){
		return CPTTEngUserV2Support.isControlling();
	}
	
	public static boolean isControlled(){
		return CPTTEngUserV2Support.isControlled();
	}
}
