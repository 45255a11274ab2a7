// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: l'header TCP.
package org.jnetpcap.protocol.tcpip;

import org.jnetpcap.packet.JHeader;
import org.pcap4j.packet.TcpPacket;

public class Tcp extends JHeader<TcpPacket> {

	public static final int ID = 4;

	public Tcp() {
		super(TcpPacket.class);
	}

	public int source() {
		return bound.getHeader().getSrcPort().valueAsInt();
	}

	public int destination() {
		return bound.getHeader().getDstPort().valueAsInt();
	}

	public long ack() {
		return bound.getHeader().getAcknowledgmentNumberAsLong();
	}

	public boolean flags_SYN() {
		return bound.getHeader().getSyn();
	}

	public boolean flags_ACK() {
		return bound.getHeader().getAck();
	}

	public boolean flags_FIN() {
		return bound.getHeader().getFin();
	}
}
