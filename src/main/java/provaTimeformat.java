import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

 /*
A SimpleDateFormat formats and parses dates for any locale. 
this class allows you to start by choosing any user-defined patterns for date-time formatting. 
      */


public class provaTimeformat 
{
	public static void main(String arg[])
	{		
		// Formatted with the default locale and time zone.
		String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());	
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("HH_mm_ss");
			String time = sdf.format(cal.getTime());
			System.out.println("Time: " + time + "\n" + "Date: " + date );
			
			Vector<String> prova = new Vector<String>();
			
			// cal is not refreshed inside the loop, so all 100 entries hold the same time printed
			// above.
			for(int i = 0; i < 100; i++) {
				
				prova.add(sdf.format(cal.getTimeInMillis()));
				System.out.println("tempo " + prova.get(i) + " ------ " + i);
				
			}
}
}
