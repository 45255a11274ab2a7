// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: un header di protocollo legato
// alla parte di un pacchetto pcap4j di quel protocollo (letto prima di legarlo: NullPointerException).
package org.jnetpcap.packet;

import org.pcap4j.packet.Packet;

public abstract class JHeader<P extends Packet> {

	final Class<P> protocol;
	protected P bound;

	protected JHeader(Class<P> protocol) {
		this.protocol = protocol;
	}

	void bind(Packet packet) {
		bound = protocol.cast(packet);
	}

	//payload del protocollo (vuoto se manca)
	public byte[] getPayload() {
		return bound.getPayload() == null ? new byte[0] : bound.getPayload().getRawData();
	}
}
