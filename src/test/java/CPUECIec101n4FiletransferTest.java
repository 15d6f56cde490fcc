/*
 * Tests a file transfer between two engine instances: A holds the file and B receives it into a
 * target file in a temporary directory. Most tests let the example host ferry messages between the
 * stations until both are back in state 1. Others call Loop on one station directly with a message
 * taken from the stubs' send queue. LinkUp and that queue are static, so they are shared by every
 * test.
 */
import static org.junit.jupiter.api.Assertions.*;

import DE.realthoughts.comprotware.testtool.CPTTEngUserV2MessageIECASDU;
import DE.realthoughts.comprotware.testtool.CPTTEngUserV2Support;
import DE.realthoughts.comprotware.testtool.jCPlibTDMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Station A holds the file, station B receives; the example's host joins them over the stand-in link.
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CPUECIec101n4FiletransferTest {
	@TempDir Path Dir;
	CPUECIec101n4Filetransfer A = new CPUECIec101n4Filetransfer();
	CPUECIec101n4Filetransfer B = new CPUECIec101n4Filetransfer();
	FiletransferExample Host = new FiletransferExample(A, B);
	byte[] Data;

	@BeforeEach
	void linkUp(){
		// Each test starts with the link up and drains any messages an earlier test left in the
		// shared queue.
		CPTTEngUserV2Support.LinkUp = true;
		while (CPTTEngUserV2Support.takeSentMessage() != null);
	}

	// A gets a file of Length random octets, B an empty target; both with 10 segments of 200 per section
	void setup(int Length, boolean KeepPathAndFilename) throws Exception {
		Data = new byte[Length];
		// Seeding with the length makes each file's content the same on every run.
		new Random(Length).nextBytes(Data);
		Files.write(Dir.resolve("send"), Data);
		Files.write(Dir.resolve("target"), new byte[0]);
		assertEquals(CPUECIec101n4Filetransfer.OK, A.setup(7, 300, 5, 10, 200, Dir.resolve("send").toString(), true));
		assertEquals(CPUECIec101n4Filetransfer.OK, B.setup(7, 300, 5, 10, 200, Dir.resolve("target").toString(), KeepPathAndFilename));
		A.Restart();
		B.Restart();
	}

	// A offers its file and the host runs until both stations are idle
	void offer(int Length, boolean KeepPathAndFilename) throws Exception {
		setup(Length, KeepPathAndFilename);
		A.sendFileReady();
		// carry credits everything queued to the index it is given, so the offer is moved to B's
		// inbox as A's message.
		Host.carry(0);
		Host.run();
	}

	void assertArrived() throws Exception {
		assertArrayEquals(Data, Files.readAllBytes(Dir.resolve("target")));
		assertEquals(1, A.Machinestate);
		assertEquals(1, B.Machinestate);
	}

	CPTTEngUserV2MessageIECASDU sent(){
		return CPTTEngUserV2MessageIECASDU.getInstanceFromMessage(CPTTEngUserV2Support.takeSentMessage());
	}

	@Test
	void loadFileErrors() throws Exception {
		assertEquals(CPUECIec101n4Filetransfer.CANNOT_OPEN_FILE, A.setup(7, 300, 5, 10, 200, Dir.resolve("missing").toString(), true));
		assertFalse(A.isFilebufferSet());
		setup(2500, true);
		// Limiting a section to one 9-octet segment makes setup reject the 2500-octet file with
		// PARSE_ERROR, leaving no buffer.
		assertEquals(CPUECIec101n4Filetransfer.PARSE_ERROR, A.setup(7, 300, 5, 1, 9, Dir.resolve("send").toString(), true));
		assertFalse(A.isFilebufferSet());
	}

	@Test
	void offerSendAndReceive() throws Exception {
		offer(2500, true);
		assertArrived();
	}

	@Test
	void lengthAMultipleOfTheSegmentLength() throws Exception {
		// 2400 is exactly 12 segments of 200, so the last segment is full; 2500 needs 13, the last
		// holding 100.
		offer(2400, true);
		assertArrived();
	}

	@Test
	void receiveWithoutPathOnlyCounts() throws Exception {
		offer(2500, false);
		// Without KeepPathAndFilename, B still counts all 13 segments but writes nothing, so the
		// target stays empty.
		assertEquals(0, Files.size(Dir.resolve("target")));
		assertEquals("2500 of 2500 bytes/13 of 13 segments received", B.Statusline);
	}

	@Test
	void callFile() throws Exception {
		setup(2500, true);
		// Here B requests the file, so its request is carried to A as B's message.
		B.sendSelectFile();
		Host.carry(1);
		Host.run();
		assertArrived();
	}

	@Test
	void directory() throws Exception {
		setup(2500, true);
		B.sendCallDirectory();
		// A answers the directory call at once, and sent() reads that reply from the queue.
		A.Loop(CPTTEngUserV2Support.takeSentMessage());
		int[] l_IOBuffer = sent().getIOBuffer();
		// Two octets low first give 5, then three give the length, e.g. 196 + 9*256 = 2500.
		assertEquals(5, l_IOBuffer[0]+l_IOBuffer[1]*256);
		assertEquals(2500, l_IOBuffer[2]+l_IOBuffer[3]*256+l_IOBuffer[4]*256*256);
		assertEquals(1, A.Machinestate);
	}

	@Test
	void interruptTransfer() throws Exception {
		setup(2500, true);
		A.sendFileReady();
		Host.carry(0);
		// State 201 is where A waits while sending segments; one more cycle runs before the
		// interrupt.
		while (A.Machinestate != 201)
			Host.cycle();
		Host.cycle();
		A.interruptTransfer();
		Host.run();
		assertEquals("Deactivation sent", A.Statusline);
		assertEquals("Deactivation received", B.Statusline);
	}

	@Test
	void resetProcess() throws Exception {
		// An empty file is enough, since a reset sends one message straight to the queue.
		setup(0, true);
		A.sendResetProcess();
		CPTTEngUserV2MessageIECASDU l_ASDU = sent();
		assertEquals(105, l_ASDU.getTypeIdent());
		assertEquals(6, l_ASDU.getCOT());
		assertArrayEquals(new int[]{1}, l_ASDU.getIOBuffer());
	}

	@Test
	void linkDownAndDirection() throws Exception {
		setup(2500, true);
		// With the link down, B ignores the offer and stays in state 1.
		CPTTEngUserV2Support.LinkUp = false;
		A.sendFileReady();
		B.Loop(CPTTEngUserV2Support.takeSentMessage());
		assertEquals(1, B.Machinestate);

		CPTTEngUserV2Support.LinkUp = true;
		A.sendFileReady();
		jCPlibTDMessage l_Message = CPTTEngUserV2Support.takeSentMessage();
		// B acts only on Direction 2 while Controlling is set; the other two combinations leave it
		// idle.
		l_Message.Direction = 1;
		CPTTEngUserV2Support.Controlling = true;
		B.Loop(l_Message);
		assertEquals(1, B.Machinestate);
		l_Message.Direction = 2;
		CPTTEngUserV2Support.Controlling = false;
		B.Loop(l_Message);
		assertEquals(1, B.Machinestate);
		CPTTEngUserV2Support.Controlling = true;
		B.Loop(l_Message);
		assertEquals(100, B.Machinestate);
	}

	@Test
	void waitsWhileSendQueueFull() throws Exception {
		setup(2500, true);
		A.sendFileReady();
		Host.carry(0);
		while (A.Machinestate != 201)
			Host.cycle();
		// 85 resets fill send queue 2 to 85 percent of its 100 messages, so A stays in 201 and
		// waits.
		for (int i=0; i<85; i++)
			A.sendResetProcess();
		A.Loop(null);
		assertEquals("Waiting for free queue space", A.Statusline);
		assertEquals(201, A.Machinestate);
		while (CPTTEngUserV2Support.takeSentMessage() != null);
		Host.run();
		assertArrived();
	}
}
