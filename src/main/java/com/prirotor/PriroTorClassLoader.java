package com.prirotor;

/**
 * Defines a class from the bytes of a class file, so that MyAgent can read the name of the class
 * to redefine.
 */
public class PriroTorClassLoader extends ClassLoader {

	public Class findClass(byte[] classFile) {
		return defineClass(null, classFile, 0, classFile.length);
	}
}
