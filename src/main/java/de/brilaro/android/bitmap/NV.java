package de.brilaro.android.bitmap;

public class NV
{
	/**
	 * Plain holder for system and GL capability values. Most fields are package-private, and only
	 * the GL strings are public.
	 */
	public static class NvSysCaps 
	{
		/// Number of total CPU cores on the machine.
		int			cpu_num_cores;

		/// CPU speed in MHz.
		int			cpu_max_mhz;

		/// Is a Tegra processor?
		boolean		cpu_is_tegra;

		/// Is at least a T3 processor?
		boolean		cpu_is_t3plus;

		/// Has NEON instruction set?
		boolean		cpu_has_neon;

		/// Has VFP instructions?
		boolean		cpu_vfp_vers;

		/// Total amount of memory available.
		int			mem_total_mb;

		/// Total amount of memory available on the GPU. If unified memory, this is 0
		int			gpu_mem_total_mb;
		/// Amount of memory free on the GPU. If unified memory, this is 0
		int			gpu_mem_free_mb;

		/// Last padding entry.
		boolean		z_has_padding;

		/// ATITC compression supported (OpenGL extension)
		boolean		has_atitc;
		/// S3TC compression supported (OpenGL extension)
		boolean		has_s3tc;
		/// PVRTC compression supported (OpenGL extension)
		boolean		has_pvrtc;
		/// Coverage Sampling AA supported (NV extension). Normal MSAA is always supported
		boolean		has_csaa;
		/// Non Linear Z functionality available (NV extension)
		boolean		has_nlz;
		/// Check whether nvtiming is available
		boolean		has_nvtime;

		/// Active OpenGL renderer
		public String		gl_renderer;
		/// OpenGL vendor
		public String		gl_vendor;
		/// OpenGL version
		public String		gl_version;
	}
}
