package com.prirotor;

import com.prirotor.hotupdate.HotUpdateManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AfterUpdate {

	/**
	 * Replaces ./updateClass.txt with the list of class files updated so far.
	 */
	public static void writeToFile(String updateClasses) {
		try {
			Files.write(Paths.get("./updateClass.txt"), updateClasses.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			HotUpdateManager.getExceptionLog().info(e.getMessage(), e);
		}
	}
}
