package de.brilaro.lib.utils;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A copy into a folder that does not exist fails, for a file and for a folder of files. */
	@Test
	public void aCopyThatCanNotBeWrittenReportsFailure() throws Exception {
		File dir = tmp.newFolder("photos");
		File photo = new File(dir, "a.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		File missing = new File(tmp.getRoot(), "missing");

		assertFalse(FileUtils.copyToFile(photo, new File(missing, "a.jpg"), null));
		assertFalse(FileUtils.copyToFile(dir, new File(missing, "photos"), null));
	}
}
