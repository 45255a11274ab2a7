import csNd.CaptureCycle;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.ini4j.Ini;
import org.jnetpcap.Pcap;
import org.jnetpcap.PcapIf;

public class ProvaCattura {

	public static void main(String[] args) throws Exception {
	//trova lista dei dispositivi di rete disponibili
		List<PcapIf> alldevs = new ArrayList<PcapIf>();
		StringBuilder errbuf = new StringBuilder();
		// A failed lookup and an empty device list both stop here. errbuf holds text only in the
		// first case, and it is passed on to CaptureCycle below.
		if (Pcap.findAllDevs(alldevs, errbuf) == Pcap.NOT_OK || alldevs.isEmpty()) {
			System.err.printf("Impossibile leggere la lista di dispositivi: Errore \n %s", errbuf.toString());
			return;
		}
	//mostra la lista dei dispositivi richiedendo la scelta di quello per la cattura
		System.out.println("Dispositivi di rete trovati:");
		for (int i = 0; i < alldevs.size(); i++) {
			String description = alldevs.get(i).getDescription();
			System.out.printf("#%d: %s [%s]\n", i, alldevs.get(i).getName(), (description != null) ? description : "[Nessuna descrizione disponibile]");
		}
		System.out.println("\n scegliere un dispositivo (digitare: 0 - " + (alldevs.size()-1) + ") \n");
		// The typed index is not checked, so a non-numeric or out-of-range choice ends main with
		// an exception.
		PcapIf device = alldevs.get(Integer.parseInt(new Scanner(System.in).nextLine()));
	//carica il file ini e avvia un ciclo di cattura sul device scelto
		Ini inifile;
		// CONFIG.ini is read from the working directory, and the reader is closed as soon as Ini
		// has parsed it.
		try (FileReader reader = new FileReader("CONFIG.ini")) {inifile = new Ini(reader);}
		CaptureCycle ciclo = new CaptureCycle(device, errbuf, inifile, "Dump");
		ciclo.IniTest();
		// startCycle returns the path of the written dump.
		System.out.println("\ndump salvato in: " + ciclo.startCycle());
	}
}
