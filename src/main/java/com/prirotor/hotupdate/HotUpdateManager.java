/*
 * Watches ./class and hot-swaps changed .class files into this same JVM. init checks the ./lib
 * setup and that self-attach works, then starts HotUpdateThread, which calls checkClassFile
 * periodically. For each new or changed file, checkClassFile calls updateClass, which attaches to
 * its own process and loads ./lib/hotUpateAgent.jar with the file path as the agent argument. The
 * shared static state holds per-file modification times, the success and failure lists and an
 * optional reflective callback. The loggers must be set before any check runs, because the checks
 * log through them.
 */
package com.prirotor.hotupdate;

import com.sun.tools.attach.VirtualMachine;
import com.prirotor.AfterUpdate;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class HotUpdateManager {

	
    public static final int MAGIC = 0xCAFEBABE;
    /**
     * Collects every successfully swapped path, each followed by a comma, across all scans, so
     * each write after a swap receives the whole history.
     */
    private static StringBuffer updateClassBuff=new StringBuffer();
	private static Logger console;
	private static Logger exceptionLog;
	
	private static String version="1.4";
	
	private static String lastUpdateSucClass = "";
	private static String lastUpdateFailClass = "";
	
	private static String callBackClassName="";
	private static String callBackMethod="";
	
	private static long lastUpdateSucTime = 0l;

    /**
     * Keyed by bare file name, not path; a file is swapped again only when its modification time
     * differs from the one recorded here.
     */
    private static ConcurrentMap<String, Long> lastModifiedTimeMap = new ConcurrentHashMap<String, Long>();

    /**
     * 检测热更配置是否有误（lib目录下存在hotswap包或缺少hotUpateAgent.jar），有误时不启动热更新工具
     * @return 配置有误时返回true
     */
    public static boolean checkHotSwap(){
        File files = new File("./lib");
        File[] listFiles = files.listFiles();
        // A missing or unreadable ./lib yields null here and counts as a correct setup.
        if(listFiles == null) {
        	return false;
        }
        boolean hasUpdateAgent = false;
        for (File file : listFiles) {
        	// A "hotswap" match returns at once, before the agent jar is checked; for example, lib
        	// holding hotUpateAgent.jar and x-hotswap.jar gives true.
        	if(file.getName().contains("hotswap")){
        		exceptionLog.info("热更配置错误，请删除lib目录下的"+file.getName());
        		return true;
        	}
        	if(file.getName().contains("hotUpateAgent.jar")){
        		hasUpdateAgent = true;
        	}
		}
        if(hasUpdateAgent){
        	return false;
        }else{
        	exceptionLog.info("热更配置错误，请在lib目录下添加 hotUpateAgent.jar 文件");
        	return true;
        }
       
    }
    
	public static boolean init(Logger console,Logger exceptionLog){
		HotUpdateManager.console=console;
		HotUpdateManager.exceptionLog=exceptionLog;
		console.info("HotUpdate version="+version);
		if(checkHotSwap()){
			return false;
		}
		// The runtime name has the form "pid@host", so the part before '@' is this process's id.
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        try {
		// This attach only proves that attaching works; the handle is detached at once.
		VirtualMachine.attach(pid).detach();
        }catch (Throwable e) {
        	exceptionLog.info("lib的tool.jar包不匹配版本，请拿对应版本（Linux or windows）修正");
        	exceptionLog.info(e.getMessage(), e);
        	return false;
        }
		// The single static thread is started only after both checks pass; Thread.start throws if
		// init succeeds a second time.
		HotUpdateThread.thread.start();
		
		return true;
	}
	


	public static Logger getConsole() {
		return console;
	}


	public static void setConsole(Logger console) {
		HotUpdateManager.console = console;
	}


	public static Logger getExceptionLog() {
		return exceptionLog;
	}


	public static void setExceptionLog(Logger exceptionLog) {
		HotUpdateManager.exceptionLog = exceptionLog;
	}

	public static String getClassNameFromClassFile(String filename)
	        throws IOException {  
		String name=null;
	        try (DataInputStream in = new DataInputStream(new FileInputStream(filename))) {  
	            if (in.readInt() != MAGIC)  
	                throw new IOException("Not a class file");  
	            in.readUnsignedShort(); // 读取次版本号  
	            in.readUnsignedShort(); // 读取主版本号  
	            in.readUnsignedShort(); // 读取常量池的计数  
	            // The name is read from the second constant-pool entry, so the result is the class
	            // name, in slash-separated internal form, only when the pool starts with a Class
	            // entry followed by its Utf8 name.
	            in.readByte(); // 读取Tag，其值为7表示它是一个类的定义  
	            in.readUnsignedShort(); // 此处表示类名的在常量池的中的位置  
	            in.readByte(); // 读取Tag，其值为1表示它是一个utf-8常量值  
	              
	            // 以下数据为UTF-8编码的字符串
	            name = in.readUTF();  
	        } catch (IOException ioe) {  
	            // The "Not a class file" exception is caught here too, so any unreadable or
	            // non-class file yields null.
	            ioe.printStackTrace();  
	        }  
	        return name;  
	}  
	/**
	 * True means only that attaching and loading the agent raised no exception; detach in finally
	 * frees the attach handle even when loading fails.
	 */
	public static boolean updateClass(String classFilePath) {
		try {
			String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
			VirtualMachine vm = VirtualMachine.attach(pid);
			try {
				vm.loadAgent("./lib/hotUpateAgent.jar", classFilePath);
			} finally {
				vm.detach();
			}
			return true;
		} catch (Exception e) {
			exceptionLog.info(e.getMessage(), e);
			return false;
		}
    }
	
	public static void deleteAllClass(){
		File files = new File("./class");
        File[] listFiles = files.listFiles();
        if(listFiles == null){
			return;
        }
        for (File file : listFiles) {
			file.delete();
		}
	}
	/**
	 * Synchronized because each scan rewrites the shared map, lists and buffer.
	 */
	public static synchronized String checkClassFile(){
        File files = new File("./class");
        File[] listFiles = files.listFiles();
        if(listFiles == null){
			return null;
        }
        String classFilePath =null;
        long now = System.currentTimeMillis();
        boolean updateSuc=false;
        String updateSucClass="";
        String updateFailClass="";
        for (File file : listFiles) {
        	try {
        		if(file.getName().contains(".class")){
		        	// The timer restarts for each file, so the logged time covers one swap, and
		        	// lastUpdateSucTime ends as the start time of the last successful file.
		        	now = System.currentTimeMillis();
		        	classFilePath=file.getPath();
			    	Path path=Paths.get(classFilePath);
			    	long lastModifiedTime = Files.getLastModifiedTime(path).toMillis();
			    	if(!lastModifiedTimeMap.containsKey(file.getName()) || (lastModifiedTime!=lastModifiedTimeMap.get(file.getName()))){//第一次或者文件修改时间发生了变化
			    		// The time is recorded before the swap, so a failed file is not retried
			    		// until its modification time changes again.
			    		lastModifiedTimeMap.put(file.getName(), lastModifiedTime);
			    		console.info("开始 热更 "+classFilePath);
				    	if(updateClass(classFilePath)){
				    		console.info("热更 "+classFilePath+" 成功"+"|耗时="+(System.currentTimeMillis()-now));
				    		updateClassBuff.append(classFilePath).append(",");
				    		// Built with a leading comma, for example
				    		// ",./class/A.class,./class/B.class".
				    		updateSucClass= updateSucClass+","+classFilePath;
				    		updateSuc=true;
				    		lastUpdateSucTime=now;
				        }else{
				        	updateFailClass= updateFailClass+","+classFilePath;
				        	console.info("热更 "+classFilePath+" 失败");
				        }
			    	}
        		}
		    } catch (Exception e) {
		    	exceptionLog.info(e.getMessage(), e);
		    }
		}
        // Overwritten on every scan, so a scan with no changes leaves both lists empty.
        lastUpdateSucClass = updateSucClass;
        lastUpdateFailClass = updateFailClass;
        
        if(updateSuc){
        	 try {
            	// The callback is optional and must be a public static method taking one String,
            	// since it is invoked with a null target.
            	if(callBackClassName!=null&&callBackClassName.trim().length()>0){
            		Class callBackClass=Class.forName(callBackClassName);
   	        	    Method method=callBackClass.getMethod(callBackMethod, String.class);
   	        	    method.invoke(null, "热更"+lastUpdateSucClass+" 成功 ");
            	}
  	         }catch (Exception e) {
  	        	exceptionLog.info(e.getMessage(), e);
  	         }
        	console.info("已热更的类文件 "+updateClassBuff.toString());
    	    AfterUpdate.writeToFile(updateClassBuff.toString());
    	    // Returns the success list only when at least one file was swapped in this scan,
    	    // otherwise null.
    	    return lastUpdateSucClass;
        }else{
        	return null;
        }
    }
    

	public static String getVersion() {
		return version;
	}


	public static String getLastUpdateSucClass() {
		return lastUpdateSucClass;
	}


	public static void setLastUpdateSucClass(String lastUpdateSucClass) {
		HotUpdateManager.lastUpdateSucClass = lastUpdateSucClass;
	}


	public static String getLastUpdateFailClass() {
		return lastUpdateFailClass;
	}


	public static void setLastUpdateFailClass(String lastUpdateFailClass) {
		HotUpdateManager.lastUpdateFailClass = lastUpdateFailClass;
	}


	public static long getLastUpdateSucTime() {
		return lastUpdateSucTime;
	}


	public static void setLastUpdateSucTime(long lastUpdateSucTime) {
		HotUpdateManager.lastUpdateSucTime = lastUpdateSucTime;
	}


	public static String getCallBackClassName() {
		return callBackClassName;
	}


	public static void setCallBackClassName(String callBackClassName) {
		HotUpdateManager.callBackClassName = callBackClassName;
	}


	public static String getCallBackMethod() {
		return callBackMethod;
	}


	public static void setCallBackMethod(String callBackMethod) {
		HotUpdateManager.callBackMethod = callBackMethod;
	}


	public static StringBuffer getUpdateClassBuff() {
		return updateClassBuff;
	}


	public static void setUpdateClassBuff(StringBuffer updateClassBuff) {
		HotUpdateManager.updateClassBuff = updateClassBuff;
	}

	
	
	
}
