package DE.realthoughts.comprotware.testtool;

import java.util.Arrays;

// Stand-in for the test tool's API: an ASDU laid out as IEC 60870-5-104 does. Octets: type ident,
// VSQ, cause of transmission, originator address, common address (2, low octet first),
// information object address (3, low octet first), then the information elements, one octet each.
public class CPTTEngUserV2MessageIECASDU {
	private static final int	HEADER	= 9;

	int[]						Octets	= new int[HEADER];

	public static CPTTEngUserV2MessageIECASDU getInstanceFromMessage(jCPlibTDMessage m){
		CPTTEngUserV2MessageIECASDU l_ASDU = new CPTTEngUserV2MessageIECASDU();
		l_ASDU.Octets = m.Octets.clone();
		return l_ASDU;
	}

	public void setTypeIdent(int TypeIdent){
		Octets[0] = TypeIdent & 0xFF;
	}

	public void setVSQ(int VSQ){
		Octets[1] = VSQ & 0xFF;
	}

	public void setCOT(int COT, int Originator){
		Octets[2] = COT & 0xFF;
		Octets[3] = Originator & 0xFF;
	}

	public void setCA(int CA){
		Octets[4] = CA & 0xFF;
		Octets[5] = (CA >> 8) & 0xFF;
	}

	public void setIOA(int IOA){
		Octets[6] = IOA & 0xFF;
		Octets[7] = (IOA >> 8) & 0xFF;
		Octets[8] = (IOA >> 16) & 0xFF;
	}

	// Replaces the information elements
	public void copy(int... Elements){
		Octets = Arrays.copyOf(Octets, HEADER);
		cat(Elements);
	}

	// Appends information elements; signed bytes and negative values are kept as octets
	public void cat(int... Elements){
		int l_Length = Octets.length;
		Octets = Arrays.copyOf(Octets, l_Length+Elements.length);
		for (int i=0; i<Elements.length; i++)
			Octets[l_Length+i] = Elements[i] & 0xFF;
	}

	public int getTypeIdent(){
		return Octets[0];
	}

	public int getVSQ(){
		return Octets[1];
	}

	public int getCOT(){
		return Octets[2];
	}

	public int getCA(){
		return Octets[4]+Octets[5]*256;
	}

	public int getIOA(){
		return Octets[6]+Octets[7]*256+Octets[8]*256*256;
	}

	// The information elements, as many as the message holds
	public int[] getIOBuffer(){
		return Arrays.copyOfRange(Octets, HEADER, Octets.length);
	}
}
