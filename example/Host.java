import com.prirotor.hotupdate.HotUpdateManager;
import com.prirotor.hotupdate.HotUpdateThread;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Example host program: starts the hot update and prints message() every 3 s. In the default
 * package, so that javac -d class puts its class file directly in class/.
 */
public class Host {

	public static void main(String[] args) throws InterruptedException {
		BasicConfigurator.configure();
		HotUpdateThread.SLEEP_TIME = 2000;
		if(!HotUpdateManager.init(Logger.getLogger("console"), Logger.getLogger("exception"))){
			System.exit(1);
		}
		HotUpdateManager.setCallBackClassName("Host");
		HotUpdateManager.setCallBackMethod("afterUpdate");
		while(true){
			System.out.println("message: " + message());
			Thread.sleep(3000);
		}
	}

	public static String message() {
		return "version 1";
	}

	public static void afterUpdate(String info) {
		System.out.println("callback: " + info);
	}
}
