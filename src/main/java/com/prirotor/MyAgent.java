/*
 * Runs as a Java agent inside the running JVM: it reads the class file whose path arrives as the
 * agent argument and redefines the already loaded class of the same name with those bytes.
 */
package com.prirotor;

import com.prirotor.hotupdate.HotUpdateManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;

public class MyAgent {
	
	
    public static void agentmain(String agentArgs, Instrumentation inst)  throws Exception{
    	HotUpdateManager.getConsole().info("hotupdate agentmain args: " + agentArgs+" begin");
		File f = new File(agentArgs);   
		byte[] classFile = new byte[(int)f.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			in.readFully(classFile);
		}
		PriroTorClassLoader loader = new PriroTorClassLoader();
		// The separate loader only supplies the class's name from the new bytes; Class.forName
		// then resolves the currently loaded class through MyAgent's own loader, and that class is
		// the one redefined.
		Class updateClass = loader.findClass(classFile);
		ClassDefinition classDefinition = new ClassDefinition(Class.forName(updateClass.getName()), classFile);
		inst.redefineClasses(classDefinition);
		HotUpdateManager.getConsole().info("hotupdate  agentmain args: " + agentArgs+" end");
    }


}
