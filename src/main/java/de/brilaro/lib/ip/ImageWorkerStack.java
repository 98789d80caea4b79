package de.brilaro.lib.ip;

import de.brilaro.lib.collections.EachClosure;
import de.brilaro.lib.collections.EachResultClosure;
import de.brilaro.lib.collections.LambdaArrayList;
import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.impl.HCMD5;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;

/**
 * The ImageWorkerStack is an {@link ImageProcessor} composing other {@code de.brilaro.lib.ip.ImageAnalyzer}
 * and other {@code de.brilaro.lib.ip.ImageProcessor}.
 *
 */
public class ImageWorkerStack implements ImageProcessor<ImageWorkerStack.ImageWorkerStackSettings>, ImageWorkerContext.ImageAnalyzerResultProvider
{

	private int                   mId;
	private String                mName;

	// Settings of the stack
	private ImageWorkerStackSettings mSettings;



	private ImageAnalyzerBuilder miABuilder;
	private ImageProcessorBuilder miPBuilder;


	/**
	 * Creates a new stack with the given name and the id. Thats eventually usefull together with the {@code ImageWorkerBuilder}
	 *
	 * @param name      Name of the stack
	 * @param id        Id od the stack
	 * @param iABuilder ImageAnalyzerBuilder
	 * @param iPBuilder ImageProcessorBuilder
	 */
	public ImageWorkerStack(String name, int id, ImageAnalyzerBuilder iABuilder, ImageProcessorBuilder iPBuilder)
	{
		this.miABuilder = iABuilder;
		this.miPBuilder = iPBuilder;
		this.mName      = name;
		this.mId        = id;
	}

	@Override
	public void onCreate(final ImageWorkerContext context) throws IOException
	{
	}


	@Override
	public void setSettings(ImageWorkerStackSettings settings)
	{
		mSettings = settings;
	}


	public void invalidateWorkers()
	{
		// Drops cached results and instances, so the next run recreates every worker and reruns
		// every analyzer; onDestroy is not called on the dropped instances.
		mSettings.settings.each(new EachClosure<StackItemSetting>()
		{
			@Override
			public void onEach(StackItemSetting item)
			{
				item.imageAnalyzerLastRunSettingsHash = null;
				item.imageAnalyzerResult = null;
				item.instance = null;
			}
		});
	}
	/**
	 * Forces every analyzer to rerun on the next run while keeping the created instances.
	 */
	public void invalidateAnalyzerResults()
	{
		mSettings.settings.each(new EachClosure<StackItemSetting>()
		{
			@Override
			public void onEach(StackItemSetting item)
			{
				item.imageAnalyzerLastRunSettingsHash = null;
				item.imageAnalyzerResult = null;
			}
		});
	}




	@Override
	public int run(ImageWorkerContext context, final WDYBitmapBuffer sourceBuffer, final WDYBitmapBuffer targetBuffer)
	{
		// Every processor stage reads and writes this same buffer, so each stage sees the output
		// of the stages before it; sourceBuffer is never passed on.
		WDYBitmapBuffer buffer = targetBuffer;

		// Stages run in list order, which add() keeps sorted by type: all analyzers run before any
		// processor, so analyzers see the image before any processor has changed it.
		for(int i = 0; i < mSettings.settings.size(); i++)
		{
			StackItemSetting stage = mSettings.settings.get(i);
			if(stage.isEnabled())
			{

				// Each stage gets a fresh context whose result provider is this stack, so a worker
				// can look up analyzer results of other stages through getFirstResult.
				ImageWorkerContext stageContext = new ImageWorkerContext(context.getAndroidContext(), context.measureData(), context.getPersistence(), this);

				switch(stage.stackType)
				{
					case IMAGE_ANALYZER:
					{
						// An analyzer reruns only when its settings hash differs from the hash of
						// its last run; a null hash, set by the invalidate methods, forces a
						// rerun.
						if(stage.imageAnalyzerLastRunSettingsHash == null || !stage.imageAnalyzerLastRunSettingsHash.equals(stage.settings.getHash()))
						{
							if (stage.instance == null)
							{
								// The instance is created and onCreate'd once and then reused
								// across runs until invalidateWorkers clears it.
								stage.instance = miABuilder.createAnalyzer(stage.imageWorkerID);
								try
								{
									((ImageAnalyzer) stage.instance).onCreate(stageContext);
								}catch(IOException e){throw new RuntimeException(e);}
							}
							ImageAnalyzer analyzer = (ImageAnalyzer) stage.instance;
							analyzer.setSettings(stage.settings);

							// The analyzer gets the outer context, not stageContext.
							stage.imageAnalyzerResult = analyzer.run(context,buffer);
							stage.imageAnalyzerLastRunSettingsHash = stage.settings.getHash();
						}
						break;
					}
					case IMAGE_PROCESSOR:
					{
						if (stage.instance == null)
						{
							stage.instance = miPBuilder.createProcessor(stage.imageWorkerID);
							try
							{
								((ImageProcessor) stage.instance).onCreate(stageContext);
							}catch(IOException e){throw new RuntimeException(e);}
						}
						ImageProcessor processor = (ImageProcessor) stage.instance;
						processor.setSettings(stage.settings);

						// The same buffer is given as source and target, so the processor works in
						// place.
						int run = processor.run(stageContext, buffer, buffer);
						// A result other than SUCCESS aborts the stack; later stages do not run and the code
						// is returned unchanged.
						if (run != SUCCESS)
						{
							return run;
						}
						break;
					}
				}
			}
		}


		return SUCCESS;
	}

	@Override
	public boolean needsTargetBufferAsSource()
	{
		return true;
	}



	@Override
	public int getVersionNumber()
	{
		return 1;
	}

	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public int getID()
	{
		return mId;
	}

	@Override
	public ImageAnalyzerResult getFirstResult(final int id)
	{
		// Returns the result of the first item with this worker ID, which is null if the analyzer
		// has not run or was invalidated; find returning no item also gives null.
		StackItemSetting found = mSettings.settings.find(new EachResultClosure<StackItemSetting, Boolean>()
		{
			@Override
			public Boolean onEach(StackItemSetting item)
			{
				return item.imageWorkerID == id;
			}
		});
		return found == null ? null : found.imageAnalyzerResult;
	}

	@Override
	public ImageWorkerStackSettings getSettings()
	{
		return mSettings;
	}

	@Override
	public void onDestroy(ImageWorkerContext context) throws IOException
	{

		// Only instances created by run() are destroyed; items never run have no instance.
		if(mSettings != null && mSettings.settings != null)
		{
			for (StackItemSetting item : mSettings.settings)
			{
				if(item.instance != null)
					item.instance.onDestroy(context);
			}
		}
	}



	public static enum StackType
	{
		IMAGE_ANALYZER,
		IMAGE_PROCESSOR
	}



	/**
	 * The Settings used as StackItemSetting. This class ist holding some more metainformations about the runsettings.
	 * Each StackItemSetting contains an ImageWorker, either a {@code de.brilaro.lib.ip.ImageProcessor} or a
	 * {@code de.brilaro.lib.ip.ImageAnalyzer} using th given {@code ImageWorkerSettings}. The settings can be enabled or disabled in order
	 * to skip the execution of a stage
	 *
	 */
	public static class StackItemSetting implements Comparable<StackItemSetting>,Serializable
	{
		/**
		 * Insertion order, used by compareTo as the tie-break within a stack type; it is transient
		 * and rebuilt by add() before every sort.
		 */
		protected transient int addedNo;

		// Stack persistent informations
		private boolean enabled = true;
		private StackType stackType;
		private int imageWorkerID;
		private boolean   singelton;
		private ImageWorkerSettings settings;

		// Temporary values for analyzer
		protected transient Key imageAnalyzerLastRunSettingsHash;
		protected transient ImageAnalyzerResult imageAnalyzerResult;
		protected transient ImageWorker        instance;


		/**
		 * Creates a new stack item setting. A ImageWorker (either Analyzer or Processor which is defined by the stacktype)
		 * is identt by a unique id. In case where there can only be one instance of a imageworker the @param singelton is used.
		 *
		 * @param stackType			The stackType describes wether this stackitem contains a ImageAnalyzer or an ImageProcessor
		 * @param imageProcessorID  The ID of the worker
		 * @param singelton         Is the worker a singleton
		 * @param settings			The settings for the worker
		 *
		 */
		public StackItemSetting(StackType stackType, int imageProcessorID, boolean singelton, ImageWorkerSettings settings)
		{
			this.stackType = stackType;
			this.imageWorkerID = imageProcessorID;
			this.singelton = singelton;
			this.settings = settings;
			this.enabled = true;
		}

		/**
		 * Creates a new stack item setting. A ImageWorker (either Analyzer or Processor which is defined by the stacktype)
		 * is identt by a unique id. In case where there can only be one instance of a imageworker the @param singelton is used.
		 *
		 * @param stackType			The stackType describes whether this stackitem contains a ImageAnalyzer or an ImageProcessor
		 * @param imageProcessorID  The ID of the worker
		 * @param singelton         Is the worker a singleton
		 * @param enabled			Is the item enabled
		 * @param settings			The settings for the worker
		 *
		 */
		public StackItemSetting(StackType stackType, int imageProcessorID, boolean singelton, boolean enabled, ImageWorkerSettings settings)
		{
			this.stackType = stackType;
			this.imageWorkerID = imageProcessorID;
			this.singelton = singelton;
			this.settings = settings;
			this.enabled = enabled;
		}

		@Override
		public int compareTo(StackItemSetting another)
		{
			// Orders first by StackType ordinal, so IMAGE_ANALYZER items sort before
			// IMAGE_PROCESSOR items, then by addedNo.
			if(stackType == another.stackType)
			{
				return addedNo - another.addedNo;
			}
			else
				return stackType.ordinal() - another.stackType.ordinal();
		}

		/**
		 * Gets the hash of the settings
		 *
		 * @return hash of the settings
		 */
		public Key getHash()
		{
			return settings.getHash();
		}


		/**
		 * Gets the stacktype of this Settings object.
		 *
		 * @return StackType of the Settings
		 *
		 */
		public StackType getStackType()
		{
			return stackType;
		}

		/**
		 * Gets the id of this ImageWorker
		 *
		 * @return id of the ImageWorker
		 *
		 */
		public int getImageWorkerID()
		{
			return imageWorkerID;
		}

		/**
		 * Gets the singleton flag of this worker
		 *
		 * @return singleton flag
		 *
		 */
		public boolean isSingelton()
		{
			return singelton;
		}

		/**
		 * Gets the settings container
		 *
		 * @return ImageWorkerSettings
		 *
		 */
		public ImageWorkerSettings getSettings()
		{
			return settings;
		}

		/**
		 * Gets the status wether this item is enabled or not.
		 *
		 * @return true if this item is enabled, otherwise false.
		 *
		 */
		public  boolean isEnabled()
		{
			return enabled;
		}

		/**
		 * En- or disables the item.
		 * @param enabled
		 */
		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public StackItemSetting copy()
		{
			// The copy gets copied settings, but always starts enabled and has no cached result or
			// instance.
			return new StackItemSetting(stackType, imageWorkerID, singelton, settings.copy());
		}
		public void setSettings(final ImageWorkerSettings settings)
		{
			this.settings = settings;
		}


	}


	public static class ImageWorkerStackSettings implements ImageWorkerSettings
	{

		private LambdaArrayList<StackItemSetting> settings;


		public ImageWorkerStackSettings()
		{
			this.settings = new LambdaArrayList<StackItemSetting>();
		}


		@Override
		public String getName()
		{
			return "GenericStackSettings";
		}

		@Override
		public ImageWorkerStackSettings copy()
		{
			// The new list holds new StackItemSetting objects with copied settings and the same
			// enabled flags, but no cached result or instance.
			ImageWorkerStackSettings c = new ImageWorkerStackSettings();
			for(StackItemSetting item : settings)
			{
				c.settings.add(new StackItemSetting(item.stackType, item.imageWorkerID, item.singelton, item.enabled, item.settings.copy()));
			}
			return c;
		}


		public void add(final StackItemSetting setting)
		{
			// A singleton item replaces every existing item with the same worker ID.
			if(setting.singelton)
			{
				settings.remove(new EachResultClosure<StackItemSetting, Boolean>()
				{
					@Override
					public Boolean onEach(StackItemSetting item)
					{
						return item.imageWorkerID == setting.imageWorkerID;
					}
				});
			}
			settings.add(setting);
			// addedNo is renumbered from the current positions right before sorting, so equal-type
			// items keep their current relative order and the new item goes last within its type.
			for(int i =0;i < settings.size();i++)
			{
				StackItemSetting item = settings.get(i);
				item.addedNo = i;
			}
			Collections.sort(settings);

		}

		public <E extends ImageWorkerSettings> E getSettings(final int id, final Class<E> type)
		{
			int s = settings.size();
			for(int i =0;i < s;i++)
			{
				if(settings.get(i).imageWorkerID == id)
					return (E)settings.get(i).settings;
			}
			return null;
		}

		public StackItemSetting getStackItem(int id)
		{
			int s = settings.size();
			for(int i =0;i < s;i++)
			{
				if(settings.get(i).imageWorkerID == id)
					return settings.get(i);
			}
			return null;
		}

		@Override
		public Key getHash()
		{
			// The stack hash combines item hashes in list order, so reordering or changing any
			// item changes it; enabled flags are not part of it.
			Key[] hashes = new Key[settings.size()];
			for(int i =0;i < hashes.length;i++)
			{
				hashes[i] = settings.get(i).getHash();
			}
			return new HCMD5(hashes);
		}
	}
}
