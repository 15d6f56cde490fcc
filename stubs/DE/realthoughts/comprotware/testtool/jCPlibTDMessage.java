package DE.realthoughts.comprotware.testtool;

// Stand-in for the test tool's API: a message as the tool hands it to an engine.
public class jCPlibTDMessage {
	public int		Direction;	// 0, or 1/2 when a bidirectional monitor sets it
	public int[]	Octets;		// The message's octets, 0..255

	public jCPlibTDMessage(int[] Octets){
		this.Octets = Octets;
	}

	public int len(){
		return Octets.length;
	}
}
