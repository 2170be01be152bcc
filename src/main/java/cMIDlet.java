/*
 * Hands the MIDlet lifecycle to one BlockBreakerCanvas made in the constructor and kept statically
 * with the instance: start calls refresh, pause calls pause, and destroy calls resume and then
 * notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;

 public class cMIDlet extends MIDlet {
	 public void startApp() {
		game.refresh();
	 }
	 public void pauseApp() {
		 game.pause(); 
	 }
	 public void destroyApp(boolean unconditional) {
		 game.resume(); 
		 notifyDestroyed();  
	}
   
  public cMIDlet() {
    instance = this;
    game = new BlockBreakerCanvas();
  }

  public static cMIDlet instance;
  public static BlockBreakerCanvas game;

  public static long versionId = 2306697437463511041L;
}
