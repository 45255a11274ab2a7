import java.util.regex.Pattern;

public class ProvaRegex {

	public static void main(String[] args) {
		// Pattern.matches must match the whole payload, so the .* on both sides lets text surround
		// "mare".
		String Fcontrol = ".*mare.*";
		String payload = new String("il mare è blu 12 volte ciao user pass PASS91"); 
		
		//se è stata trovata corrispondenza all'interno del payload con il pattern Fcontrol
		if(Pattern.matches(Fcontrol, payload))
		{
		System.out.println("Corrispondenza trovata!");
		}else {
			System.out.println("niente da fare, non c'è!");
		}
		
	}

}
