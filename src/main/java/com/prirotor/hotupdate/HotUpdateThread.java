/*
 * A single static thread loops while isRun is set: each pass sleeps SLEEP_TIME ms, logs a
 * heartbeat at most once per PRINT_TIME ms and calls checkClassFile. closeAll clears the volatile
 * flag, so the loop stops after the pass in progress, which can be up to a full sleep later.
 */
package com.prirotor.hotupdate;

public class HotUpdateThread extends Thread{
	public static HotUpdateThread thread=new HotUpdateThread();
	
	public static int SLEEP_TIME=30000;
	
	private static volatile boolean isRun=true;
	public static int PRINT_TIME=300000;
	private static long lastPrintTime=0l;
	@Override
	public void run() {
		while(isRun){
			run2();
		}
	}
	
	public void run2() {
		try{
			Thread.sleep(SLEEP_TIME);
			long now = System.currentTimeMillis();
			if((now-lastPrintTime)>PRINT_TIME){
				lastPrintTime = now;
				HotUpdateManager.getConsole().info("HotUpdateThread run!");
			}
			HotUpdateManager.checkClassFile();
		}catch (Throwable e) {
			HotUpdateManager.getExceptionLog().info(e.getMessage(), e);
		}
	}
	
	public static void closeAll(){
		isRun = false;
	}
}
