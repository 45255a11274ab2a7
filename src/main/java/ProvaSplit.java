/*
 * Lists the capture interfaces and lets the user pick one by number, then loads CONFIG.ini and
 * prints the comma-separated ports it finds under SPLIT_OPTION. With the chosen device and the ini
 * it builds a CaptureCycle and runs Split on one saved dump file for a fixed port. It then prints
 * where the result was saved, and every flow that Split left in the shared blacklist vector. If
 * the devices can't be listed or the ini can't be read, main returns before any split runs.
 */
import csNd.CaptureCycle;

import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;

import org.ini4j.Ini;
import org.jnetpcap.Pcap;
import org.jnetpcap.PcapIf;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.protocol.network.Ip4;
import org.jnetpcap.protocol.tcpip.Tcp;

public class ProvaSplit {

	
	
	
	public static void main(String[] args) {
	//messaggio di benvenuto
		System.out.println("Benvenuto in csNd, creato da Marco Verdi per ottimizzare gli scan della tua rete. \nGuarda la guida prima di iniziare. \nE...fanne buon uso! ;)\n \n ");
		
		
	    List<PcapIf> alldevs = new ArrayList<PcapIf>(); // Will be filled with NICs
	    StringBuilder errbuf = new StringBuilder(); // For any error msgs
    //trova lista degli dispositivi di rete disponibili
	     int r = Pcap.findAllDevs(alldevs, errbuf);
	     // Both an error code and an empty list stop here, because the pick below needs at least
	     // one device.
	     if (r == Pcap.NOT_OK || alldevs.isEmpty()) {
	       System.err.printf("Impossibile leggere la lista di dispositivi: Errore \n %s", errbuf.toString());
	       return;
	     }
	   
	    
	//mostra la lista dei dispositivi richiedendo la scelta di quello per il dump
	     System.out.println("Dispositivi di rete trovati:");

	     int i = 0;
	     for (PcapIf device : alldevs) { 
	       String description =
	           (device.getDescription() != null) ? device.getDescription()
	               : "[Nessuna descrizione disponibile]";
	       // The printed index is the position in alldevs, so the typed number is passed straight
	       // to get; a number outside 0 to size-1 throws.
	       System.out.printf("#%d: %s [%s]\n", i++, device.getName(), description);
	     }
	  //scannerizzatore testo per la scelta del device    
	     System.out.println("\n scegliere un dispositivo (digitare: 0 - " + (alldevs.size()-1) + ") \n");
	     Scanner input	= new Scanner(System.in);
	     int devAscolto = Integer.parseInt(input.nextLine());
	 //dispositivo scelto
	     PcapIf device = alldevs.get(devAscolto); 
    //feedback scelta del device su cui scansionare
	     System.out.printf("\n scelto " + device.getName() + "come predefinito"
	         , (device.getDescription() != null) ? device.getDescription()
	             : device.getName()); 
	     //inizializza e carica il file ini
	     Ini inifile = new Ini();
	     try (FileReader reader = new FileReader("CONFIG.ini")) {inifile = new Ini(reader);
	   	  System.out.println(" (Ini path Caricato)");
		      } catch (Exception e){System.out.println("Problemi con la lettura del file ini" + e.getMessage()); return;}
	     
	 //definizione delle porte del CONFIG.ini TO STRINGA
		
		String iniPORTS = inifile.get("SPLIT_OPTION", "Port");
		// For example, Port=80,443 gives two tokens and ports {80, 443}; a token with spaces
		// around it makes parseInt throw.
		StringTokenizer tokenizer = new StringTokenizer(iniPORTS,",");
		int PortNumber = tokenizer.countTokens();
		int[] ports = new int[PortNumber];
		System.out.println("\nrilevate "+ PortNumber + " porte da scansionare: \n");
		for(int j=0; j < PortNumber ; j++) {
	    	ports[j] = Integer.parseInt(tokenizer.nextToken());
	    	System.out.println("porta "+ (j+1) + ": " + ports[j]);
	    }
		//fine riga di comando
		input.close();
		
		
    //inizializzazione del ciclo di cattura e split di un dump salvato
		Vector<PcapPacket> packetBlacklist= new Vector<PcapPacket>();
		String tempDumpPath = "Dump";
		// The constructor reads FlowControl, Promisc and Cycle from the same ini; a missing or
		// non-numeric Promisc throws there.
		CaptureCycle ciclo = new CaptureCycle(device,errbuf, inifile,tempDumpPath);
		
		// Split writes Dump/Port-62874-localDump.cap and returns that path, or the same path
		// prefixed with "Error" if either dump can't be opened.
		String saved = ciclo.Split(tempDumpPath + "/" + "24-02-2018 @ 15.37.14 noFilter" + ".cap", 62874,packetBlacklist);
		
		System.out.println("\n**********************************************************");
		System.out.println("\n*                    Fine dello split!                   *");
		System.out.println("\n**********************************************************");
		System.out.println("\nfile splittato e salvato in: " + saved);
		// Fcontrol is the raw FlowControl value: "0" and "1" pick modes, and any other text is
		// used as a regex on payloads.
		System.out.println(ciclo.Fcontrol + "\n" + "\nMAC DEVICE: " + ciclo.local_MAC);
		
		System.out.println("\nFlussi attivi in blacklist:\n");
		// These header objects are reused for every packet; each getHeader call rebinds them to
		// that packet.
		final Tcp tcp = new Tcp();
		final Ip4 ip4 = new Ip4();
		for(PcapPacket p : packetBlacklist) {
			
			String PiPs = new String();
			String PiPd = new String();
			// If an address can't be converted, the strings stay empty and the flow still prints.
			try {
				PiPs = InetAddress.getByAddress(p.getHeader(ip4).source()).toString();
				PiPd = InetAddress.getByAddress(p.getHeader(ip4).destination()).toString();}
			catch(Exception e){}
			
			System.out.println("Flusso " + packetBlacklist.indexOf(p) + ":   "+ 
					p.getHeader(tcp).destination() + " - " + p.getHeader(tcp).source() + " - " +PiPs  + " - " + PiPd);
		
		}
	}
}
