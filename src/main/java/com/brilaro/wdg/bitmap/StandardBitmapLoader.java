package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.ds.DTTypedExif;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTPixelUnrotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.implementations.DataSourceCache;

/**
 * Naming for the behaviour regarding caching:
 * <ul>
 * <li>NO_CACHE: just load from the original, always just 1 bitmap (low or hi-res) and do not use cache</li>
 * <li>OFFLINE: not implemented</li>
 * <li>EXACT: try to do everything best, report when something is wrong inside cache (e.g. wrong revision)</li>
 * <li>SLOPPY: try to do everything best, return the closest resolution bitmap even if faults inside cache</li>
 * </ul>
 * <p>
 * The first step is to prepare/update the cache, while the second step is to actually load this hopefully updated cache.
 */
public enum StandardBitmapLoader implements BitmapLookAndFeel.BitmapLoader
{
	NO_CACHE
			{
				@Override
				public BitmapLookAndFeel.CacheUsage getCacheUsage()
				{
					return BitmapLookAndFeel.CacheUsage.Ignored;
				}

				@Override
				public Path onPrepareCache(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx)
				{
					throw new Panic("cache is ignored and should not be called");
				}

				@Override
				public BitmapLookAndFeel.AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, @Nullable DataSourceTransaction cacheTx, @Nullable Path cachedPath)
				{
					Result<DTO, DSErr> idMeta = DS.get(tx, id);
					if (idMeta.hasErr())
					{
						return BitmapLookAndFeel.AdvancedBitmapResult.failed(enrichErr(id, idMeta.getErr()));
					}
					DTPixelRotatedDimension.Dimension rotatedDimension = idMeta.get().get(DTPixelRotatedDimension.class, null);
					if (rotatedDimension == null)
					{
						// No stored rotated dimension: only the image header is decoded to get the
						// size, not the full bitmap.
						Result<Result<ImageInfo, DecErr>, DSErr> infoResult = DS.read(tx, id, elm -> Result.ok(UtilBitmap.decodeInfo(laf.getGraphics(), elm)));
						if (infoResult.hasErr())
						{
							return BitmapLookAndFeel.AdvancedBitmapResult.failed(enrichErr(id, infoResult.getErr()));
						}
						if (infoResult.get().hasErr())
						{
							return BitmapLookAndFeel.AdvancedBitmapResult.failed(infoResult.get().getErr().enrichErr(id));
						}
						rotatedDimension = new DTPixelRotatedDimension.Dimension(infoResult.get().get().getRotatedSize().getWidth(), infoResult.get().get().getRotatedSize().getHeight());
					}

					// The target size is the rotated dimension passed through the configured
					// scale, so the result depends on orientation.
					Result<BitmapLookAndFeel.AdvancedBitmapResult, DSErr> bitmapResult = decodeUncached(tx, id, laf, laf.getOptions().getScale().apply(new Dimension(rotatedDimension.getWidth(), rotatedDimension.getHeight())));
					if (bitmapResult.hasErr())
					{
						return BitmapLookAndFeel.AdvancedBitmapResult.failed(enrichErr(id, bitmapResult.getErr()));
					}

					// Hooks run only when a bitmap was produced; a failed result is returned as
					// is.
					if (bitmapResult.get().getBitmap().isPresent())
					{
						Result<IBitmap, DecErr> hookResult = laf.execute(bitmapResult.get().getBitmap().get());
						if (hookResult.hasErr())
						{
							return BitmapLookAndFeel.AdvancedBitmapResult.failed(hookResult.getErr().enrichErr(id));
						}

						return BitmapLookAndFeel.AdvancedBitmapResult.withNewBitmap(bitmapResult.get(), hookResult.get());
					}

					return bitmapResult.get();
				}
			},
	OFFLINE
			{
				@Override
				public BitmapLookAndFeel.CacheUsage getCacheUsage()
				{
					throw new Panic("not implemented");
				}

				@Override
				public Path onPrepareCache(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx)
				{
					throw new Panic("not implemented");
				}

				@Override
				public BitmapLookAndFeel.AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, @Nullable DataSourceTransaction cacheTx, @Nullable Path cachedPath)
				{
					throw new Panic("not implemented");
				}
			},
	EXACT
			{
				@Override
				public BitmapLookAndFeel.CacheUsage getCacheUsage()
				{
					return BitmapLookAndFeel.CacheUsage.Required;
				}

				@Nullable
				@Override
				public Path onPrepareCache(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx) throws BitmapLookAndFeel.PreparationFailedException
				{

					Category category = Category.detect(id);
					switch (category)
					{
						case Remote:
						case Unkown:
						{
							// remote and unknown might be cached properly
							Result<Path, DSErr> val = downloadRemote(laf, tx, id, cacheTx);
							// AbstractionNotAvailable means the source is not remote; returning
							// null lets loading continue straight from the source.
							if (val.isErr(DSErr.DSErrType.AbstractionNotAvailable))
							{
								return null; // this is acceptable
							}
							else
							{

								if (val.hasErr())
								{
									// Any other download error aborts preparation; SLOPPY catches
									// this exception, EXACT propagates it.
									throw new BitmapLookAndFeel.PreparationFailedException(enrichErr(id, val.getErr()).asException());
								}

								return val.get();
							}
						}
						case Local:
						{
							log("onPrepareCache", "no preparation needed: {}", id);
							return null; // this is expected, no preparation needed
						}
					}

					// Reached only if a new Category constant is added without a case above.
					throw new Panic();
				}

				@Override
				public BitmapLookAndFeel.AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, @Nullable DataSourceTransaction cacheTx, @Nullable Path cachedPath)
				{
					// EXACT requires a cache transaction; callers must pass one, as its cache
					// usage is Required.
					if (cacheTx == null)
					{
						throw new Panic();
					}

					Result<DTO, DSErr> gatheredDTO = DataSourceCache.gatherDTO(tx, id, cacheTx, false);
					if (gatheredDTO.hasErr())
					{
						return BitmapLookAndFeel.AdvancedBitmapResult.failed(gatheredDTO.getErr());
					}

					Path blobPath = DataSourceCache.getCachePath(id, laf.getOptionsHash());
					String blobRev = DataSourceCache.getRevision(cacheTx, blobPath);
					String rev = gatheredDTO.get().get(DTRevision.class, null);
					DSPathRead osFs = cacheTx.getAbstraction(DSPathRead.class).assertOk().get();

					// if both internal and cache revision match, we will certainly have a valid image
					if (Lang.equals(rev, blobRev))
					{
						Result<Result<IBitmap, DecErr>, DSErr> readBlobBmp = osFs.read(blobPath, cis -> Result.ok(UtilBitmap.decodeBitmap(laf.getGraphics(), cis)));
						if (readBlobBmp.isOk() && readBlobBmp.get().isOk())
						{
							log("onLoad", "simply from cache: {}", id);
							return BitmapLookAndFeel.AdvancedBitmapResult.ok(readBlobBmp.get().get());
						}
					}

					Result<Result<IBitmap, DecErr>, DSErr> infoBmpResult;
					if (cachedPath == null)
					{
						// if the cache entry does not exist, we still could talk to the original source
						log("onLoad", "no cache entry, taking from source: {}", id);
						// No cache entry: decodes the original with decoder options, so scaling
						// and auto rotation come from the look-and-feel options.
						infoBmpResult = tx.getAbstraction(DSIdRead.class).assertOk().get().read(id, elm -> Result.ok(UtilBitmap.decodeBitmap(laf.getGraphics(), elm, getDecoderOptions(laf))));

					}
					else if (cachedPath.getName().equals("blob.bin"))
					{
						// the original binary is stored and can be cheaply and efficiently decoded
						log("onLoad", "taking blob.bin from cache: {}", id);
						infoBmpResult = osFs.read(cachedPath, elm -> Result.ok(UtilBitmap.decodeBitmap(laf.getGraphics(), elm, getDecoderOptions(laf))));
					}
					else
					{
						// this is a thumbnail path
						log("onLoad", "taking thumbnail from cache: {}", id);
						// Thumbnails are decoded without decoder options, as they are already
						// reduced in size.
						infoBmpResult = osFs.read(cachedPath, elm -> Result.ok(UtilBitmap.decodeBitmap(laf.getGraphics(), elm)));
					}

					if (infoBmpResult.hasErr() || infoBmpResult.get().hasErr())
					{
						// neither cache nor source is readable, lets give up
						if (infoBmpResult.hasErr())
						{
							return BitmapLookAndFeel.AdvancedBitmapResult.failed(infoBmpResult.getErr());
						}
						else
						{
							return BitmapLookAndFeel.AdvancedBitmapResult.failed(infoBmpResult.get().getErr());
						}
					}

					// if its readable maybe our hooks created a completely broken image
					// e.g. when someone missed the correct rotation order
					Result<IBitmap, DecErr> hookResult = laf.execute(infoBmpResult.get().get());
					if (hookResult.hasErr())
					{
						return BitmapLookAndFeel.AdvancedBitmapResult.failed(hookResult.getErr());
					}

					log("onLoad", "regenerated with success: {}", id);

					// so fallback worked and executed hooks are fine, write back a corrected version (or simply force the revision)
					boolean hasAlpha = UtilBitmap.containsTransparentPixels(hookResult.get());
					// PNG is chosen only when the hooked bitmap has transparent pixels, since JPEG
					// cannot hold alpha; opaque images are stored as JPEG with the configured
					// quality.
					Result<None, EncErr> encErrResult = UtilBitmap.encodeBitmap(hookResult.get(), cacheTx, blobPath, hasAlpha ? IGraphics.IImageFormat.PNG : IGraphics.IImageFormat.JPEG, laf.getCompressQuality());
					if (encErrResult.hasErr())
					{
						encErrResult.logErr();
						// A failed cache write is only logged; the freshly hooked bitmap is still
						// returned, and no revision is set, so the next load regenerates again.
						return BitmapLookAndFeel.AdvancedBitmapResult.ok(hookResult.get());
					}

					// now mark our new blob as valid by setting the revision from original
					if (rev != null)
					{
						DataSourceCache.putRevision(cacheTx, blobPath, rev).logErr();
					}

					return BitmapLookAndFeel.AdvancedBitmapResult.ok(hookResult.get());
				}
			},
	SLOPPY
			{
				@Override
				public BitmapLookAndFeel.CacheUsage getCacheUsage()
				{
					return BitmapLookAndFeel.CacheUsage.Required;
				}

				@Nullable
				@Override
				public Path onPrepareCache(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx)
				{
					try
					{
						// same behaviour
						return EXACT.onPrepareCache(laf, tx, id, cacheTx);
					}
					catch (BitmapLookAndFeel.PreparationFailedException e)
					{
						// the case here: when prepare fails, we still are able to load (arguably with a worse resolution image but at least something))
						LoggerFactory.getLogger(getClass()).warn("failed to prepare cache, trying to go on without {}", e);
						return null;
					}
				}

				@Override
				public BitmapLookAndFeel.AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, @Nullable DataSourceTransaction cacheTx, @Nullable Path cachedPath)
				{
					BitmapLookAndFeel.AdvancedBitmapResult val = EXACT.onLoad(laf, tx, id, cacheTx, cachedPath);
					// The fallback only runs when EXACT produced no bitmap and a cache transaction
					// exists; otherwise the EXACT result is returned unchanged.
					if (val.getBitmap().isPresent() || cacheTx == null)
					{
						return val;
					}

					// if exact fails to load, we try to load anything else for sure
					Result<List<DTO>, DSErr> dtos = DS.list(cacheTx, DataSourceCache.getCachePath(id));
					if (dtos.hasErr())
					{
						// no cache found, this is maybe the first access after all
						// this is acceptable (but unexpected, if prepare was called)
						return val;
					}

					// search the list for the biggest thumb, yes, i think the biggest one is appropriate
					class DTOWithRes
					{
						DTO dto;
						Dimension res;

						public DTOWithRes(DTO dto, Dimension res)
						{
							this.dto = dto;
							this.res = res;
						}
					}
					List<DTOWithRes> suitable = new ArrayList<>();
					for (DTO dto : dtos.get())
					{
						Path dtoPath = dto.get(DTPath.class, null);
						// Only entries whose name starts with "thb_" are considered; blob entries
						// and those without a path are skipped, and unreadable thumbnails are
						// silently dropped.
						if (dtoPath != null && dtoPath.getName().startsWith("thb_"))
						{
							// just read the bitmap info and read the rotated dim
							Result<Result<ImageInfo, DecErr>, DSErr> info = cacheTx.getAbstraction(DSPathRead.class).assertOk().get().read(dtoPath, elm -> Result.ok(UtilBitmap.decodeInfo(laf.getGraphics(), elm)));
							if (info.hasErr() || info.get().hasErr())
							{
								continue;
							}

							suitable.add(new DTOWithRes(dto, info.get().get().getRotatedSize()));
						}
					}

					// no suitable cache file found, nothing we can do
					if (suitable.isEmpty())
					{
						return val;
					}

					// if the source changed, the cache may be in some inconsistent state with different scales
					// resort by res and use the heaviest thumb
					Collections.sort(suitable, (a, b) -> Lang.compare(a.res.getWidth() * a.res.getHeight(), b.res.getWidth() * b.res.getHeight()));

					// use the heaviest candidate
					DTOWithRes tmp = suitable.get(suitable.size() - 1);

					Result<Result<IBitmap, DecErr>, DSErr> readBlobBmp = cacheTx.getAbstraction(DSPathRead.class).assertOk().get().read(tmp.dto.get(DTPath.class, null), cis -> Result.ok(UtilBitmap.decodeBitmap(laf.getGraphics(), cis)));
					if (readBlobBmp.isOk() && readBlobBmp.get().isOk())
					{
						Result<IBitmap, DecErr> hookResult = laf.execute(readBlobBmp.get().get());
						if (hookResult.hasErr())
						{
							// A hook failure on the fallback keeps the original EXACT result,
							// including its error.
							return val;
						}

						// The fallback bitmap is attached to the EXACT result, keeping its error
						// information.
						return BitmapLookAndFeel.AdvancedBitmapResult.withNewBitmapSloppyDecErr(val, hookResult.get());
					}

					return val;
				}
			};

	private static final boolean DEBUG = false;

	void log(String category, String fmt, Object... args)
	{

	}

	Result<Path, DSErr> downloadRemote(BitmapLookAndFeel<?> laf, DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx)
	{
		// because we are special, we just assume that dtos are the key for everything
		// thus we have to get the dto into the cache, if the source is a remote one
		// merely storing a blob is not enough because it may be the same id with different dtos

		Result<Boolean, DSErr> isRemote = tx.getAbstraction(DSRemote.class).ifOk(elm -> Result.ok(true).ifErr(err -> Result.ok(false)));
		if (isRemote.isOk() && isRemote.get())
		{
			log("downloadRemote", "remote: {}", id);

			// just merge the DTO, a fetch is done anyway and most of the fields should be present and returned
			// somewhat naive approach if cache is write-only and touching the original destroys the benefits completely
			Result<DTO, DSErr> dtoResult = DataSourceCache.gatherDTO(tx, id, cacheTx, false);
			if (dtoResult.hasErr())
			{
				return Result.castErr(dtoResult);
			}

			// to determine our de/resolution we really need the rotated dimension in the dto
			Result<DTPixelRotatedDimension.Dimension, DSErr> rotDim = cacheRotatedDimension(laf.getGraphics(), tx, id, cacheTx, dtoResult.get());
			if (rotDim.hasErr())
			{
				return Result.castErr(rotDim);
			}

			// ok, we get a mapped thumbnail or just the original blob, depending on the provider
			return cacheThumbOrBlob(tx, id, cacheTx, laf.getOptions().getScale().apply(new Dimension(rotDim.get().getWidth(), rotDim.get().getHeight())), dtoResult.get());
		}
		else
		{
			if (isRemote.hasErr())
			{
				return Result.castErr(isRemote);
			}

			log("downloadRemote", "no remote: {}", id);
			return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "not a remote"));
		}
	}

	Result<Path, DSErr> cacheThumbOrBlob(DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx, Dimension pixel, DTO cachedDTO)
	{
		// store and reuse thumbnails, maybe there is already one stored by the source
		Result<DataSourceCache.Gathering<?>, DSErr> thumbDtoResult = DataSourceCache.gatherThumbnail(tx, id, cacheTx, false, pixel.getWidth(), pixel.getHeight(), elm -> Result.none());
		if (thumbDtoResult.hasErr())
		{
			// Sources without thumbnail support fall back to caching the whole blob; any other
			// thumbnail error is returned.
			if (thumbDtoResult.isErr(DSErr.DSErrType.AbstractionNotAvailable))
			{
				// ok, we fall down gracefully by just downloading the full image and return the blob path
				Result<DataSourceCache.Gathering<?>, DSErr> gatherResult = DataSourceCache.gatherBlob(tx, id, cacheTx, false, elm -> Result.none());
				if (gatherResult.hasErr())
				{
					return Result.castErr(gatherResult);
				}

				return Result.ok(gatherResult.get().getCacheBinary());
			}
			return Result.castErr(thumbDtoResult);
		}

		return Result.ok(thumbDtoResult.get().getCacheBinary());
	}

	Result<DTPixelRotatedDimension.Dimension, DSErr> cacheRotatedDimension(IGraphics graphics, DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx, DTO cachedDTO)
	{
		DTPixelRotatedDimension.Dimension dim = cachedDTO.get(DTPixelRotatedDimension.class, null);

		// if missing, lets just guess it by decoding the bmp
		if (dim == null)
		{
			log("cacheRotatedDimension", "no DTPixelRotatedDimension, decoding and merging to cache: {}", id);

			Result<Result<ImageInfo, DecErr>, DSErr> imgInfoResult = tx.getAbstraction(DSIdRead.class).ifOk(elm -> elm.read(id, stream -> Result.ok(UtilBitmap.decodeInfo(graphics, stream))));
			if (imgInfoResult.hasErr())
			{
				// maybe the source really does not exist
				return Result.castErr(imgInfoResult);
			}

			if (imgInfoResult.get().hasErr())
			{
				// so image in the source is corrupt by some reason, should not happen as source
				return Result.err(new DSErr(DSErr.DSErrType.ChannelError, DSErr.DSChannelErr.createFromOther(imgInfoResult.get().getErr())));
			}

			ImageInfo info = imgInfoResult.get().get();

			// write back exif and rotated dimension to cache
			List<Field> fields = new ArrayList<>();

			if (info.getExif() != null)
			{
				fields.add(new DTTypedExif(new MetaTags.TypedExif(info.getExif())));
			}

			fields.add(new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(info.getRotatedSize().getWidth(), info.getRotatedSize().getHeight())));
			// The unrotated field is filled with the rotated size, so width and height match the
			// rotated one.
			fields.add(new DTPixelUnrotatedDimension(new DTPixelRotatedDimension.Dimension(info.getRotatedSize().getWidth(), info.getRotatedSize().getHeight())));


			Result<DTO, DSErr> mergeResult = DataSourceCache.mergeDTO(cachedDTO, cacheTx, fields.toArray(new Field[fields.size()]));
			if (mergeResult.hasErr())
			{
				return Result.castErr(mergeResult);
			}
			dim = new DTPixelRotatedDimension.Dimension(info.getRotatedSize().getWidth(), info.getRotatedSize().getHeight());

		}

		return Result.ok(dim);
	}

	Result<BitmapLookAndFeel.AdvancedBitmapResult, DSErr> decodeUncached(DataSourceTransaction tx, Id id, BitmapLookAndFeel laf, Dimension targetDim)
	{
		// try special thumbnails or scaled up original

		// prefer thumbnail if available
		return tx.getAbstraction(DSImageThumbnails.class).ifOk(elm -> {
			Optional<DSImageThumbnails.ThumbnailMapping> thumbnailMappingOpt = elm.mapSize(targetDim.getWidth(), targetDim.getHeight());
			if (!thumbnailMappingOpt.isPresent())
			{
				return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "thumb mapping not present"));
			}

			Result<Result<IBitmap, DecErr>, DSErr> readThumb = elm.read(id, thumbnailMappingOpt.get(), cis -> Result.ok(UtilBitmap.decodeBitmap(laf.getGraphics(), cis)));
			if (readThumb.hasErr())
			{
				return Result.ok(BitmapLookAndFeel.AdvancedBitmapResult.failed(readThumb.getErr()));
			}
			if (readThumb.get().hasErr())
			{
				return Result.ok(BitmapLookAndFeel.AdvancedBitmapResult.failed(readThumb.get().getErr()));
			}
			return Result.ok(BitmapLookAndFeel.AdvancedBitmapResult.ok(readThumb.get().get()));
		}).ifErr(err -> {
			return tx.getAbstraction(DSIdRead.class).ifOk(elm -> {
				// worst-case: live cost, scale down ourselves (live via cpu via bitmap api and memory)
				ImageDecoderOptions options = getDecoderOptions(laf);
				Result<Result<IBitmap, DecErr>, DSErr> tmp = elm.read(id, cis -> Result.ok(UtilBitmap.decodeBitmap(laf.getGraphics(), cis, options)));
				if (tmp.hasErr())
				{
					return Result.ok(BitmapLookAndFeel.AdvancedBitmapResult.failed(tmp.getErr()));
				}
				if (tmp.get().hasErr())
				{
					return Result.ok(BitmapLookAndFeel.AdvancedBitmapResult.failed(tmp.get().getErr()));
				}

				IBitmap decodedBitmap = tmp.get().get();
				// Both sides must reach the target; e.g. a 800x600 decode for a 1024x768 target is
				// smaller and is marked as a low-res original.
				if (decodedBitmap.getWidth() >= targetDim.getWidth() && decodedBitmap.getHeight() >= targetDim.getHeight())
				{
					return Result.ok(BitmapLookAndFeel.AdvancedBitmapResult.ok(decodedBitmap));
				}
				else
				{
					// the decoded bitmap is smaller than requested; pass it on as a low-res original
					// because we never want to upscale bitmaps
					return Result.ok(BitmapLookAndFeel.AdvancedBitmapResult.lowResOriginal(decodedBitmap));
				}
			});
		});
	}

	DSErr enrichErr(@Nullable Id id, DSErr err)
	{
		// Both the id and the error must be non-null; the error is changed in place and returned.
		if (err != null && id != null)
		{
			err.setFailedId(id);
			err.setFailedDataSourceId(id.getDataSourceId());
		}

		return err;
	}

	DataSource getCache(DataSourcePool pool)
	{
		// Uses the pool's cache when present, otherwise the global VFS cache.
		return pool.getCache().asNullable() == null ? VFS.getCache() : pool.getCache().asNullable();
	}

	ImageDecoderOptions getDecoderOptions(BitmapLookAndFeel<?> laf)
	{
		ImageDecoderOptions imOpts = new ImageDecoderOptions();
		imOpts.setScale(laf.getOptions().getScale());
		imOpts.setAutoRotate(laf.getOptions().isPreferPreRotate());
		imOpts.setPreferQualityOverSpeed(laf.getOptions().isPreferQuality());
		return imOpts;
	}


	/**
	 * Checks the id if it is well known, i.e.uses known sources and makes assumptions if the source was remote or local.
	 */
	private enum Category
	{
		Remote, Local, Unkown;

		/**
		 * Classifies by data source id only; ids not listed count as Unkown, which preparation
		 * handles like Remote.
		 */
		static Category detect(Id id)
		{
			// if unknown, we assume remote
			switch (id.getDataSourceId())
			{
				case "dropbox": // yes, we could do a better job and check if the resource comes from remote or local (wiz and dropbox), but we just execute the shortest and most generic approach
				case "picasa":
				case "cmp":
					return Remote;
				case "mediastore":
				case "smb":
				case "cw":
				case "local-fs":
				case "wiz":
					return Local;
			}

			return Unkown;
		}
	}

}
