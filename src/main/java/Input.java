/**
 * Input state shared between screens. pressed is read and cleared by BlockBreakerCanvas.
 */
class Input {
	static boolean pressed;
}
