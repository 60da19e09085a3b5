import org.dorvezo.DorveZo;

/**
 * Example: turns the image at args[0] into an 8-bit palette PNG at args[1].
 */
public class Quantize {
	public static void main(String[] args) throws Exception {
		if (DorveZo.quantize(args[0], args[1])) {
			System.out.println("wrote palette PNG " + args[1]);
		} else {
			System.out.println("could not quantize " + args[0]);
		}
	}
}
