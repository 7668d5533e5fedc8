/*
 * Writes plain text into a temporary .png file and expects null both from loadImageAsByteArray and
 * from the manager's cached image lookup for the file's URL.
 */
package org.torbelor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Images loaded from files.
 */
class ResourceManagerTest {

	@Test
	void aFileNoReaderKnowsGivesNoImage() throws Exception {
		File text = File.createTempFile("not-an-image", ".png");
		text.deleteOnExit();
		Files.writeString(text.toPath(), "no image");
		assertNull(ResourceManager.loadImageAsByteArray(text.toURI()));
		assertNull(ResourceManager.getInstance().getCachedImageRessource(text.toURI().toURL()));
	}
}
