package de.brilaro.athentech.perfectlyclear.graphics;

import de.brilaro.doc.IP_FaceBeautifier;
import de.brilaro.doc.IP_FaceBeautifierSettings;
import de.brilaro.lib.io.nfs.KString;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;
import de.brilaro.lib.ip.ImageProcessor;
import de.brilaro.lib.ip.ImageProcessorBuilder;
import de.brilaro.lib.ip.ImageProcessorFileBuilder;
import de.brilaro.lib.ip.ImageProcessorFileSettingsBuilder;
import de.brilaro.lib.ip.ImageWorkerSettings;
import de.brilaro.lib.ip.ImageWorkerStack;
import de.brilaro.lib.ip.processors.LibProcessors;
import de.brilaro.lib.utils.Log;
import de.brilaro.perfectlyclear.PerfectlyClearPro;
import de.brilaro.perfectlyclear.PerfectlyClearSettings;

import java.io.File;
import java.io.IOException;

/**
 * The app's image pipeline: a stack of the Perfectly Clear correction followed by the face
 * beautifier, its settings per image file, and the builders the editor and the batch export use.
 */
public class ImageProcessorFactory
{
	private static final String TABLE_SETTINGS = "editor_settings";
	private static final String STACK_NAME = "PerfectlyClear";

	/**
	 * The settings partition is made on first use; the editor keeps the settings of each image under
	 * the image's file name there, and the user's preset too.
	 */
	public static SynchronousLocatedPersistenceView<Object> createSettingsPersistence(PersistenceConnection con)
	{
		try
		{
			if (!con.partitionExists(TABLE_SETTINGS))
			{
				// Made only when missing, so settings stored earlier are kept across starts.
				con.partitionCreate(TABLE_SETTINGS, new PartitionOptions());
			}
			return PersistenceManager.getSerializableLocatedConnection(con, TABLE_SETTINGS);
		}
		catch (IOException e)
		{
			// The IOException is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The stored settings of the image, or null if none were stored or they can't be read.
	 */
	public static ImageWorkerStack.ImageWorkerStackSettings loadSettings(String fname, SynchronousLocatedPersistenceView<Object> store)
	{
		// The key is the name exactly as passed. The export passes the absolute path, so the same
		// image under another path string finds no settings.
		Key key = new KString(fname);
		try
		{
			if (store.exists(key))
			{
				return (ImageWorkerStack.ImageWorkerStackSettings) store.read(key, null);
			}
		}
		catch (IOException e)
		{
			// Read errors are logged and treated like missing settings.
			Log.e(ImageProcessorFactory.class, e);
		}
		return null;
	}

	/**
	 * The default preset of both processors, Perfectly Clear first.
	 */
	public static ImageWorkerStack.ImageWorkerStackSettings createDefaultSettings()
	{
		ImageWorkerStack.ImageWorkerStackSettings settings = new ImageWorkerStack.ImageWorkerStackSettings();
		PerfectlyClearSettings pc = new PerfectlyClearSettings();
		pc.setPresetDefault();
		settings.add(new ImageWorkerStack.StackItemSetting(ImageWorkerStack.StackType.IMAGE_PROCESSOR,
				PerfectlyClearPro.IMAGEPROCESSOR_PERFECTLYCLEARPRO, true, pc));
		// Added second, so it follows Perfectly Clear in the stack.
		IP_FaceBeautifierSettings doc = new IP_FaceBeautifierSettings();
		doc.setPresetDefault();
		settings.add(new ImageWorkerStack.StackItemSetting(ImageWorkerStack.StackType.IMAGE_PROCESSOR,
				IP_FaceBeautifier.IMAGEPROCESSOR_FACEBEAUTIFIER, true, doc));
		return settings;
	}

	/**
	 * The id under which the batch export asks for the app's processor, the whole stack.
	 */
	public static int getPCProcessorId()
	{
		// The export builder accepts only this id; checkProcessorId throws for any other.
		return LibProcessors.IMAGEPROCESSOR_GENERICSTACK;
	}

	public static ImageProcessorFileBuilder createImageProcessorFileBuilder()
	{
		return new ImageProcessorFileBuilder()
		{
			@Override
			public ImageProcessor<?> createImageProcessor(File f) throws IOException
			{
				// A new stack for each file, bound to that file's path.
				return createStack(f);
			}
		};
	}

	/**
	 * For the batch export: the stack of an image with the settings stored for it in the editor, or
	 * the default ones.
	 */
	public static ImageProcessorFileSettingsBuilder createImageProcessorFileSettingsBuilder(PersistenceConnection con)
	{
		final SynchronousLocatedPersistenceView<Object> store = createSettingsPersistence(con);
		return new ImageProcessorFileSettingsBuilder()
		{
			@Override
			public ImageProcessor<?> createProcessor(int procid, File settings) throws IOException
			{
				checkProcessorId(procid);
				// The file is used as the image: its absolute path keys both the processor and the
				// stored settings.
				return createStack(settings);
			}

			@Override
			public ImageWorkerSettings createSettings(int procid, File settings) throws IOException
			{
				checkProcessorId(procid);
				ImageWorkerStack.ImageWorkerStackSettings s = loadSettings(settings.getAbsolutePath(), store);
				// Without stored settings the default preset is used, and nothing is written back.
				return s != null ? s : createDefaultSettings();
			}
		};
	}

	private static void checkProcessorId(int procid)
	{
		if (procid != getPCProcessorId())
		{
			throw new IllegalArgumentException("unknown image processor id: " + procid);
		}
	}

	private static ImageWorkerStack createStack(File f)
	{
		// The path is taken once, so every processor built for this stack gets the same file.
		final String fname = f.getAbsolutePath();
		return new ImageWorkerStack(STACK_NAME, getPCProcessorId(), null, new ImageProcessorBuilder()
		{
			@Override
			public ImageProcessor<?> createProcessor(int id)
			{
				switch (id)
				{
					case PerfectlyClearPro.IMAGEPROCESSOR_PERFECTLYCLEARPRO:
						// Only Perfectly Clear is given the file; the face beautifier is built
						// without it.
						return new PerfectlyClearPro(fname);
					case IP_FaceBeautifier.IMAGEPROCESSOR_FACEBEAUTIFIER:
						return new IP_FaceBeautifier();
					default:
						// Any id not listed here throws, so settings that name another processor
						// can't be built.
						throw new IllegalArgumentException("unknown image processor id: " + id);
				}
			}
		});
	}
}
