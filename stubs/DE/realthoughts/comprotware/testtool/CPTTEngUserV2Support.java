package DE.realthoughts.comprotware.testtool;

import java.util.ArrayDeque;

// Stand-in for the test tool's API: the link, the station's role, the log and send queue 2.
// The host's side sets LinkUp and Controlling and takes the sent messages out.
public class CPTTEngUserV2Support {
	public static final int		QUEUE_CAPACITY	= 100;	// Messages that send queue 2 holds when full

	public static boolean		LinkUp;
	public static boolean		Controlling;

	private static final ArrayDeque<jCPlibTDMessage> SendQueue = new ArrayDeque<>();

	public static boolean isLinkUp(){
		return LinkUp;
	}

	public static boolean isControlling(){
		return Controlling;
	}

	public static boolean isControlled(){
		return !Controlling;
	}

	public static void print(String s){
		System.out.println(s);
	}

	public static void print(Class<?> Sender, int Level, String s){
		System.out.println(Sender.getName()+" ["+Level+"]: "+s);
	}

	// Queues a copy of the octets, since the engine reuses its message object
	public static void sendApplLayerMsg(CPTTEngUserV2MessageIECASDU Message){
		SendQueue.add(new jCPlibTDMessage(Message.Octets.clone()));
	}

	// Fill level in percent of the capacity; only send queue 2 is kept here
	public static int getApplLayerQueueLevel(int Queue){
		return (Queue == 2) ? SendQueue.size()*100/QUEUE_CAPACITY : 0;
	}

	// For the host's side: the next message sent, or null
	public static jCPlibTDMessage takeSentMessage(){
		return SendQueue.poll();
	}
}
