import DE.realthoughts.comprotware.testtool.CPTTEngUserV2Support;
import DE.realthoughts.comprotware.testtool.jCPlibTDMessage;

import java.util.ArrayDeque;
import java.util.Arrays;

// Example host: plays the test tool's part for two stations, A and B, joined over the stand-in link.
// A offers the file to send, B receives it into the target file, which must exist.
// Start: java -cp target/classes FiletransferExample <file to send> <file to receive into>
public class FiletransferExample {
	CPUECIec101n4Filetransfer[]		Station;
	@SuppressWarnings("unchecked")
	ArrayDeque<jCPlibTDMessage>[]	Inbox = new ArrayDeque[]{new ArrayDeque<>(), new ArrayDeque<>()};
	int[]							StatuslineCounter = new int[2];

	FiletransferExample(CPUECIec101n4Filetransfer A, CPUECIec101n4Filetransfer B){
		Station = new CPUECIec101n4Filetransfer[]{A, B};
	}

	public static void main(String[] args){
		FiletransferExample Host = new FiletransferExample(new CPUECIec101n4Filetransfer(), new CPUECIec101n4Filetransfer());
		CPTTEngUserV2Support.LinkUp = true;
		for (int i=0; i<2; i++){
			int l_ReturnCode = Host.Station[i].setup(1, 1, 1, 10, 200, args[i], true);
			if (l_ReturnCode != CPUECIec101n4Filetransfer.OK){
				System.out.println("setup \""+args[i]+"\" failed: return code "+l_ReturnCode);
				return;
			}
			Host.Station[i].Restart();
		}
		Host.Station[0].sendFileReady();
		Host.carry(0);
		Host.run();
		Host.Station[0].Finish();
		Host.Station[1].Finish();
	}

	// Cycles until both stations are idle with nothing in flight
	void run(){
		do cycle();
		while (Station[0].Machinestate != 1 || Station[1].Machinestate != 1 || !Inbox[0].isEmpty() || !Inbox[1].isEmpty());
	}

	// One host cycle: each station's Loop gets the next message the other one sent, or null
	void cycle(){
		for (int i=0; i<2; i++){
			Station[i].Loop(Inbox[i].poll());
			carry(i);
			if (StatuslineCounter[i] != Station[i].StatuslineRunningCounter){
				StatuslineCounter[i] = Station[i].StatuslineRunningCounter;
				System.out.println("AB".charAt(i)+": "+Station[i].Statusline);
			}
		}
	}

	// Takes what station i sent out of send queue 2 and hands it on to the other station
	void carry(int i){
		jCPlibTDMessage l_Message;
		while ((l_Message = CPTTEngUserV2Support.takeSentMessage()) != null){
			System.out.println("AB".charAt(i)+" sent type "+l_Message.Octets[0]+": "+Arrays.toString(l_Message.Octets));
			Inbox[1-i].add(l_Message);
		}
	}
}
