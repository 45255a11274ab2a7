// Sostituto di jNetPcap (org.jnetpcap) scritto sopra pcap4j: l'header di cattura di un pacchetto.
package org.jnetpcap;

import java.sql.Timestamp;

public class PcapHeader {

	public final Timestamp timestamp; //tempo di cattura

	public PcapHeader(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
}
